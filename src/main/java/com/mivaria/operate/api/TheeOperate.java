package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

/**
 * The game's entry to the SDK.
 */
public final class TheeOperate {

    /** Told whether the player chose to quit the game. */
    public interface OnQuitGameListener {
        void onQuitGame(boolean quit);
    }

    private static TheeOptions options;

    private TheeOperate() {
    }

    /** The options given to init, null before init. */
    public static TheeOptions getOptions() {
        return options;
    }

    /**
     * Starts the SDK: stores the options, tracks the game's activities, fetches the server config,
     * runs the security steps and collects the device ids; the listener hears the outcome.
     */
    public static void init(Activity activity, TheeOptions options, final TheeListener listener) {
        AlContext.init(activity);
        AlContext.options().debuggable = options.isDebugEnabled();
        TheeOperate.options = options;
        OperateProvider.getInstance().start(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                listener.onResult(result.success(), result.code(), result.message());
            }
        });
    }

    /** Posts the player's role to the backend; the outcome is logged. */
    public static void sendRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        final TheeListener listener = new RoleInfoListener();
        ChainedMap<String, String> params = OperateProvider.getInstance().getCommonParams()
                .chain("server_id", serverId).chain("server_name", serverName)
                .chain("role_id", roleId).chain("role_name", roleName).chain("role_level", roleLevel);
        Request.post().api(ApiProvider.BASE_URL + "role-info").body(params).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                AlLog.v("role info: %s", result);
                listener.onResult(result.success() && result.code() == 0, result.code(), result.message());
            }
        });
    }

    /**
     * Logs the player in: by the last login's token, else through the login popup. The listener
     * hears each login (also an account switch): on success the message is JSON with "uid",
     * "token" and "account"; after a logout it hears code {@link Login#CODE_LOGOUT}.
     */
    public static void login(Activity activity, final TheeListener listener) {
        ApiAccount.login(activity, result -> {
            LoginEntity login = result.data();
            if (!result.success() || login == null) {
                listener.onResult(false, result.code(), result.message());
                return;
            }
            String account = OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
            listener.onResult(true, 0, new ChainedJSON().put("uid", login.getUid()).put("token", login.getToken())
                    .put("account", account).toString());
        });
    }

    /** Logs the player out; the login's listener hears it. */
    public static void logout() {
        ApiAccount.logout();
    }

    public static boolean isLogin() {
        return ApiAccount.isLoggedIn();
    }

    /**
     * Shows the quit popup (the backend's, else the default one); the listener hears whether the
     * player chose to quit the game (the game then ends itself).
     */
    public static void quit(Activity activity, OnQuitGameListener listener) {
        QuitGame.quitGame(activity, listener);
    }

    /** Opens the cashier for the game's order; the listener hears the payment's outcome once. */
    public static void pay(Activity activity, TheeOrder order, TheeListener listener) {
        ApiRecharge.getInstance().startRecharge(activity, order, listener);
    }
}
