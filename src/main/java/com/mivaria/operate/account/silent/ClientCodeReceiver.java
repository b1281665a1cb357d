package com.mivaria.operate.account.silent;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * Gets a one-time client code for the logged-in user from the backend ("client-code"): the
 * vending app logs in with it without asking the player. Without a login, or when the call
 * fails, the listener gets a failure with the code "".
 */
public class ClientCodeReceiver {

    public static void request(final AlListener<String> listener) {
        LoginEntity login = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        if (login == null) {
            listener.onFinished(new AlResult<>(3, false, "not logged in", ""));
            return;
        }
        Request.post().api(ApiProvider.BASE_URL + "client-code")
                .body(OperateProvider.getInstance().getCommonParams().chain("token", login.getToken()))
                .execute(JSONModel.class, result -> listener.onFinished(
                        new AlResult<>(result, result.success() ? result.data().json().optString("code") : "")));
    }
}
