package com.mivaria.operate.im;

import android.app.Activity;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.security.TokenProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

class InstantMessage$5 implements AlListener<TokenProvider.TokenModel> {
    public final InstantMessage val$instantMessage;
    public final Activity val$activity;
    public final ConfigModel.Im val$imConfig;

    public InstantMessage$5(final InstantMessage val$instantMessage, final Activity val$activity,
            final ConfigModel.Im val$imConfig) {
        this.val$instantMessage = val$instantMessage;
        this.val$activity = val$activity;
        this.val$imConfig = val$imConfig;
    }

    @Override
    public void onFinished(final AlResult<TokenProvider.TokenModel> result) {
        if (result.success()) {
            final TokenProvider.TokenModel data = result.data();
            this.val$instantMessage.initMobileIM(this.val$activity, this.val$imConfig.clientId,
                    this.val$imConfig.clientSecret, data.userId, data.token);
        }
        else {
            AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
        }
    }
}
