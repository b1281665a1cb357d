package com.mivaria.operate.im;

import com.mivaria.operate.component.web.AbsFileUploader;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;

import java.util.Map;

/**
 * Uploads a file the chat page sends (a chosen photo) to the backend's "im-upload", with the
 * common parameters and the chat's client id and secret from the config.
 */
public class FileUploader extends AbsFileUploader {

    public void upload(String filePath, String ext, Listener listener) {
        ConfigModel.Im im = OperateProvider.getInstance().getConfig().im;
        Map<String, String> fields = OperateProvider.getInstance().getCommonParams();
        fields.put("client_id", im.clientId);
        fields.put("client_secret", im.clientSecret);
        send(ApiProvider.BASE_URL + "im-upload", filePath, ext, fields, listener);
    }
}
