package com.mivaria.operate.dll;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.support.AlLog;

/**
 * Non-Integer results are ignored and leave implStatus unchanged. It notifies the waiting WebView
 * proxy at most once, and loads the speedup badge only when the impl code is 0.
 */
class DLLHelper$3 implements IOperate.Callback {
    public final DLLHelper helper;

    public DLLHelper$3(DLLHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onResult(Object obj) {
        if (!(obj instanceof Integer)) return;

        this.helper.implStatus = (int) ((Integer) obj);
        AlLog.v("[DLL] Init impl fished: %s, %s", this.helper.implStatus, this.helper.nativeProxy);

        if (this.helper.initStatus == 0 && this.helper.nativeProxy != null && this.helper.nativeProxy.onInitImplSuccess != null) {
            this.helper.nativeProxy.onInitImplSuccess();
            this.helper.nativeProxy = null;
        }

        if (this.helper.implStatus == 0)
            this.helper.fetchSpeedupBadge();
    }
}
