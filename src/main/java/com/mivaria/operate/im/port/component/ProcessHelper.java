package com.mivaria.operate.im.port.component;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.mivaria.operate.support.AlContext;

/** Tells which of the app's processes this code runs in. */
public class ProcessHelper {

    /** The name of this process ("" when it can't be told); the main process has the package's name. */
    public static String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            return name == null ? "" : name;
        }
        ActivityManager manager = (ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }
}
