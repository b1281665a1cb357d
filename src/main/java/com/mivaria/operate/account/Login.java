package com.mivaria.operate.account;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * One login run as the game asked for it: keeps the game's listener and tells it the outcome.
 * A success also tells OperateProvider's observers (onLogin); a logout tells them onLogout and
 * the game's listener {@link #CODE_LOGOUT}.
 */
public class Login {
    /** The code the game's listener hears when the player logged out. */
    public static final int CODE_LOGOUT = 10;

    private static final Login INSTANCE = new Login();

    private AlListener<LoginEntity> gameListener;

    public static Login getInstance() {
        return INSTANCE;
    }

    public void setGameListener(AlListener<LoginEntity> listener) {
        this.gameListener = listener;
    }

    /** Ends a login: on success the observers hear onLogin; the game hears the result with the login. */
    public void dispatchResult(AlResult<Void> result) {
        AlLog.v("[login] result: %s", result);
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        if (result.success()) {
            OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        }
        if (gameListener != null) {
            gameListener.onFinished(new AlResult<>(result, result.success() ? userProvider.getLoginEntity() : null));
        }
    }

    /** After a logout: the observers hear onLogout, the game {@link #CODE_LOGOUT}. */
    public void dispatchLogout() {
        OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogout);
        if (gameListener != null) {
            gameListener.onFinished(new AlResult<>(CODE_LOGOUT, false, "logout"));
        }
    }
}
