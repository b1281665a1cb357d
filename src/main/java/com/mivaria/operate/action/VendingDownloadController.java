/*
 * Coordinates the vending app download status dialog and the APK install step through static state
 * shared by all callers. showDownloadDialog reuses or rebuilds one VADStatueDialog per owner
 * activity and installs straight away when the download already finished; installApk reports each
 * outcome through a DownloadProgress and sets installed on success. checkInstallDialog offers the
 * install prompt for a finished download at most once per stored preference, and resetDownload
 * clears the dialog and marks the download paused.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;

import com.mivaria.operate.action.broadcast.InstallReceiverHelper;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

public class VendingDownloadController {
    public static final String KEY_SHOW_INSTALL_DIALOG = "key_show_install_dialog";
    /**
     * When true, checkInstallDialog does not re-offer the install prompt through an existing
     * status dialog.
     */
    public static boolean skipInstallCheck = false;
    public static VADStatueDialog statusDialog = null;
    /**
     * Set after a successful install hand-off; from then on checkInstallDialog returns at once.
     */
    public static boolean installed = false;

    public static void checkInstallDialog(final Activity activity) {
        if (installed) {
            return;
        }

        if (statusDialog != null) {
            if (statusDialog.projection.status()== DownloadManager.STATUS_SUCCESSFUL
                    && !skipInstallCheck
                    && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                // A dialog owned by another activity is rebuilt for this one with the same
                // projection before it is shown.
                if (statusDialog.getOwnerActivity() != activity) {
                    UrlProjection projection = statusDialog.projection;
                    statusDialog = new VADStatueDialog(activity, projection);
                }
                statusDialog.show();
                statusDialog.showInstallState();
                SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
            }
            // Once a status dialog exists, the installed-app lookup below is skipped even when no
            // prompt was shown.
            return;
        }
        if (!PlatformHelper.isVendingAppInstalled(true)) {
            UrlProjection projection = WebkitDownloader.getProjection(VendingAppDownload.getModel().downloadUrl);
            if (projection.status() == DownloadManager.STATUS_SUCCESSFUL
                    && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                // This branch attaches the dialog to the provider's current activity, not to the
                // activity passed in.
                statusDialog = new VADStatueDialog(
                        OperateProvider.getInstance().getCurrentActivity(),
                        projection);
                statusDialog.show();
                statusDialog.showInstallState();
                SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
            }
        }
    }

    public static void showDownloadDialog(
            final Activity activity,
            final UrlProjection projection,
            DialogInterface.OnDismissListener listener) {
        projection.addDownloadByCustom();
        if (statusDialog == null || statusDialog.getOwnerActivity() != activity) {
            statusDialog = new VADStatueDialog(activity, projection);
        }
        // A reused dialog keeps any earlier dismiss listener when null is passed here.
        if (listener != null) {
            statusDialog.setOnDismissListener(listener);
        }
        if (projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
            ActivityExt.toast(Res.string("thee_download_toast_success"));
            installApk(projection, new DownloadProgress());
        } else {
            statusDialog.show();
        }
    }

    public static void installApk(final UrlProjection projection, final DownloadProgress progress) {
        // Status 0 is accepted along with a finished download; any other status reports 3 with the
        // no-file message and stops before the file is touched.
        if (projection.status() != DownloadManager.STATUS_SUCCESSFUL
                && projection.status() != 0) {
            progress.report(
                    3,
                    Res.getString(Res.string("thee_ope_upd_error_no_file")));
            return;
        }
        if (OperateProvider.getInstance().getConfig().installConfig.listenInstall) {
            InstallReceiverHelper.register();
        }
        progress.update(5L);
        File destFile = new File(projection.filepath());
        if (!App.install(destFile)) {
            progress.report(
                    3,
                    Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")));
            return;
        }
        progress.report(
                0,
                Res.getString(Res.string("thee_ope_vending_app_install_complete")));
        installed = true;
    }

    public static void resetDownload(String applicationId) {
        // Dropping the dialog makes the next showDownloadDialog build a fresh one, and the paused
        // status makes VendingAppDownloadDialog label its button as continue.
        ApiVendingDownload.cancel();
        statusDialog = null;
        UrlProjection projection = WebkitDownloader.getProjection(applicationId);
        projection.setStatus(DownloadManager.STATUS_PAUSED);
    }
}
