package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.support.AlChecker;

/**
 * How protocol actions check for and start other programs' pages.
 */
public class CloudCompat {

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** Whether some installed program answers the intent. */
    public static boolean canResolve(Intent intent) {
        return AlChecker.isIntentSupported(intent);
    }

    public static boolean isInstalled(String packageName) {
        return AlChecker.isAppInstalled(packageName);
    }
}
