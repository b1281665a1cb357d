package com.mivaria.operate.component.web;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;

import java.util.Map;

/**
 * Uploads a file of a web page to the backend's "upload", with the common parameters and the
 * client id and secret that the page gives.
 */
public class FileUploader extends AbsFileUploader {

    public void upload(String filePath, String ext, String clientId, String clientSecret, Listener listener) {
        Map<String, String> fields = OperateProvider.getInstance().getCommonParams();
        fields.put("client_id", clientId);
        fields.put("client_secret", clientSecret);
        send(ApiProvider.BASE_URL + "upload", filePath, ext, fields, listener);
    }
}
