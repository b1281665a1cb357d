package com.mivaria.operate.impl.vending.download;

import android.app.Activity;

import com.mivaria.operate.support.download.UrlProjection;

/**
 * Shows the download progress dialog of a projection, one at a time: while one is showing for the
 * same download, it is kept.
 */
public class DownloadDialogController {
    private static DownloadDialog current;

    public static void show(Activity activity, UrlProjection projection) {
        if (current != null && current.isShowing() && current.projection == projection) {
            return;
        }
        current = new DownloadDialog(activity, projection);
        current.show();
    }
}
