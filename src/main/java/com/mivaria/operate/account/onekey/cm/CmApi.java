package com.mivaria.operate.account.onekey.cm;

import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;

import java.util.Map;

/** China Mobile's one-key service at the address the config names: exchanges the SDK's token for a login. */
class CmApi {
    private final String url;
    private final LoginResultProvider provider;

    CmApi(String url, LoginResultProvider provider) {
        this.url = url;
        this.provider = provider;
    }

    void login(CmLoginResult result, Map<String, String> params, OnLoginFinishedListener listener) {
        params.put("token", result.token);
        provider.requestLogin(url, params, listener);
    }
}
