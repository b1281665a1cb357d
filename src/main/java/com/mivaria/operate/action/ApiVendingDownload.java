package com.mivaria.operate.action;

import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.download.UrlProjection;

/**
 * The SDK's own download of the vending app's APK as the download dialog follows it: starts it
 * (unless it runs or is done), hands its progress to the dialog, and cancels it.
 */
public class ApiVendingDownload {
    private static UrlProjection running;

    public static synchronized void start(UrlProjection projection, AlProgress<Void> progress) {
        running = projection;
        projection.listen(progress);
        projection.addDownloadByCustom();
    }

    public static synchronized void cancel() {
        if (running != null) {
            running.listen(null);
            running.cancel();
            running = null;
        }
    }
}
