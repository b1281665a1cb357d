/*
 * Posts the common parameters to the backend's crypt-uris endpoint and receives a UriModel through
 * the listener. UriModel decides whether an answer counts as success and turns the "key" and
 * "token" paths of the result object into full URLs under the API base.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Fetches where the security key and the token are issued:
 * {"code":0,"result":{"key":"path","token":"path"}}, paths under the API base.
 */
public class UrisProvider {
    public static final String URIS_URL = ApiProvider.BASE_URL + "crypt-uris";

    public void fetch(AlListener<UriModel> listener) {
        Request.post().api(URIS_URL).body(OperateProvider.getInstance().getCommonParams()).execute(UriModel.class, listener);
    }

    public static class UriModel implements ResponseModel {
        public String keyUri;
        public String tokenUri;

        public UriModel() {
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // HTTP 200 alone is not enough: the body's "code" must be 0 and "result" must be
            // non-empty.
            return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        /** Given the "result" object. */
        @Override
        public void parse(JSONObject result) {
            // optString gives "" for a missing key, so a missing path leaves the bare base URL
            // rather than null.
            keyUri = ApiProvider.BASE_URL + result.optString("key");
            tokenUri = ApiProvider.BASE_URL + result.optString("token");
        }
    }
}
