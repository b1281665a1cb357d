package com.mivaria.operate.dll;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * Stores the dll init result code, then fires the pending init listener once and clears it so it
 * cannot fire again.
 */
class DLLHelper$1 implements AlListener<DLLImplApk> {
    public final DLLHelper helper;

    public DLLHelper$1(DLLHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFinished(AlResult<DLLImplApk> result) {
        AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
        this.helper.initStatus = result.code();

        if (this.helper.initListener == null) return;

        this.helper.initListener.onFinished(result);
        this.helper.initListener = null;
    }
}
