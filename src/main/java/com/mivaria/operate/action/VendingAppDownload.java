/*
 * Posts the common params to the backend, keeps the answer in one static model shared by every
 * instance, then routes by the state of that download. Running or finished downloads go to the
 * download dialog of VendingDownloadController; all others get the offer dialog. open reads
 * whatever the model holds, so calling it without show uses the last fetched offer, or the blank
 * starting model whose empty URL gives no usable projection.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Request;

/**
 * Offers the vending app: asks the backend where it is downloaded from, then opens the offer
 * (download, or update when it must be), the running download, or the install of the file that
 * is there.
 */
public class VendingAppDownload {
    public static final String DOWNLOAD_URL = ApiProvider.BASE_URL + "vending-download";

    /**
     * Starts with empty fields and is replaced only by a successful answer.
     */
    private static VendingAppDownloadModel model = new VendingAppDownloadModel();

    /** The offer as the backend last gave it. */
    public static VendingAppDownloadModel getModel() {
        return model;
    }

    public void show(final Activity activity, final boolean isMustDownload) {
        Request.post().api(DOWNLOAD_URL).body(OperateProvider.getInstance().getCommonParams())
                .execute(VendingAppDownloadModel.class, result -> {
                    if (result.success()) {
                        model = result.data();
                    } else {
                        // On failure the earlier model stays, so an offer fetched before can still
                        // open.
                        AlLog.e("vending download: %d %s", result.code(), result.message());
                    }
                    // An empty URL, from the backend or from a model never filled, stops here with
                    // a toast.
                    if (TextUtils.isEmpty(model.downloadUrl)) {
                        ActivityExt.toast(Res.string("thee_ope_vending_app_download_download_error_parameter"));
                        return;
                    }
                    // The activity may have been finished by the time the answer arrives.
                    if (AlChecker.isActivityValid(activity)) {
                        open(activity, isMustDownload);
                    }
                });
    }

    public void open(Activity activity, boolean isMustDownload) {
        // Without a package name from the backend the projection is tied to com.ssbq.vending.
        UrlProjection projection = WebkitDownloader.getProjection(model.downloadUrl)
                .pkgName(TextUtils.isEmpty(model.packageName) ? PlatformHelper.VENDING_PACKAGE : model.packageName);
        switch (projection.status(isMustDownload)) {
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_SUCCESSFUL:
                VendingDownloadController.showDownloadDialog(activity, projection, null);
                break;
            default:
                new VendingAppDownloadDialog(activity, projection, isMustDownload).show();
                break;
        }
    }
}
