package com.mivaria.operate.dll;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * Runs after dll init on login. Any non-zero result code stops here, so impl init and clicker
 * teardown happen only after a successful load.
 */
class DLLHelper$2 implements AlListener<DLLImplApk> {
    public final DLLHelper helper;
    public final Activity val$activity;

    public DLLHelper$2(DLLHelper helper, Activity activity) {
        this.helper = helper;
        this.val$activity = activity;
    }

    @Override
    public void onFinished(AlResult<DLLImplApk> result) {
        AlLog.v("[DLL] Continue initialize after login");

        if (result.code() != 0) return;

        this.helper.initImpl(this.val$activity);
        this.helper.destroyClicker();
    }
}
