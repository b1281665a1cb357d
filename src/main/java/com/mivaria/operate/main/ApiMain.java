package com.mivaria.operate.main;

import android.app.Activity;
import android.os.Process;

import com.mivaria.operate.provider.OperateProvider;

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

    /** Whether a user is logged in. */
    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().getLoginEntity() != null;
    }
}
