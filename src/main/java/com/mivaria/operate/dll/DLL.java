package com.mivaria.operate.dll;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * Loads the impl module. The SDK compiles its impl in (the Builtin strategy): the module is the
 * singleton DLLImplApk given the host's provider and a new OperateImpl.
 */
public class DLL {

    private DLL() {
    }

    /** Answers on the main looper, after the caller has stored its listener. */
    public static void init(Activity activity, final AlListener<DLLImplApk> listener) {
        final DLLImplApk apk = DLLImplApk.singleton();
        if (!apk.hasImplObject()) {
            apk.attach(new DLLProvider(), new OperateImpl());
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(new AlResult<>(0, true, "ok", apk)));
    }

    /** The name of the strategy that loads the impl. */
    public static String getLoadStrategy() {
        return DLLImplApk.singleton().getMode().name();
    }
}
