package com.mivaria.operate.dll;

import android.graphics.Bitmap;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * Puts the downloaded badge on the floating button only on success. A failed download leaves the
 * current icon untouched and logs nothing.
 */
class DLLHelper$4 implements AlListener<Bitmap> {
    public final DLLHelper helper;

    public DLLHelper$4(DLLHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFinished(AlResult<Bitmap> result) {
        if (result.success()) {
            Bitmap bitmap = result.data();
            AlLog.v("[FAB] bitmap size: %s * %s", bitmap.getWidth(), bitmap.getHeight());
            OperateProvider.getInstance().getFabController().setBallBitmap(bitmap);
        }
    }
}
