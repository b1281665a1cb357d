package com.mivaria.operate.account;

import android.app.Activity;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * The account calls of the SDK: login (the game's), logout, relogin, the switch of the game
 * account, and whether someone is logged in.
 */
public class ApiAccount {

    /** Logs in (by the saved token, else through the login popup); the listener hears each login. */
    public static void login(Activity activity, AlListener<LoginEntity> listener) {
        Login.getInstance().setGameListener(listener);
        LoginPresenter.getInstance().start(activity);
    }

    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().getLoginEntity() != null;
    }

    /** Ends the login here and on the server; the next login asks the player again. */
    public static void logout() {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        if (loginEntity == null) {
            return;
        }
        new LoginModel().logout(loginEntity.getToken(), result -> AlLog.v("[login] logout: %s", result));
        LoginPresenter.getInstance().forgetLogin();
        userProvider.clear();
        OperateProvider.getInstance().setAntiPresenter(null);
        Login.getInstance().dispatchLogout();
    }

    /** Logs out and opens the login again on the activity on top. */
    public static void relogin() {
        logout();
        LoginPresenter.getInstance().start(OperateProvider.getInstance().getCurrentActivity());
    }

    /** The player now plays this game account: observers and the game hear a login. */
    public static void switchRole(UserInfoEntity userInfoEntity) {
        OperateProvider.getInstance().getUserProvider().setUserInfo(userInfoEntity);
        Login.getInstance().dispatchResult(AlResult.OK);
    }

    /** Makes sure the account part has read its saved state (last login type, account, token). */
    public static void ensureInit() {
        LoginPresenter.getInstance();
    }
}
