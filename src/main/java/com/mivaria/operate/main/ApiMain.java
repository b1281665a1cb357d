package com.mivaria.operate.main;

import android.app.Activity;
import android.os.Process;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * Game-wide actions of the SDK.
 */
public class ApiMain {

    /** Closes the game: finishes its activities and ends the process. */
    public static void exit(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Before the game quits on a cloud device: tells the player (prompt) how to come back quickly;
     * trace and from say where the quit came from. Elsewhere nothing is shown.
     */
    public static void showCloudQuickPrompt(Activity activity, int traceRes, int fromRes, int promptRes) {
        if (!OperateProvider.getInstance().isCloudDevice()) {
            return;
        }
        AlLog.v("[quit] cloud quick prompt: %s / %s", Res.getString(traceRes), Res.getString(fromRes));
        ActivityExt.toast(promptRes);
    }

    /** Whether a user is logged in. */
    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().getLoginEntity() != null;
    }
}
