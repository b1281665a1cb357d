/*
 * Drives one UrlProjection's download through a single dialog whose title, action button and
 * negative button are rewritten to show one of three states. initViews picks the first state from
 * the projection's status and, unless the file is already there, starts ApiVendingDownload with
 * the progress callback, which then calls showProgress and at the end showInstallState or
 * showFailedState. The click handler tells the states apart only by the action button's current
 * label, so those labels are the state shared between the show methods and onAction. The show
 * methods use the views found in initViews, so they need it to have run first.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.download.UrlProjection;

import java.util.Locale;

/**
 * The state of the vending app's download: its progress (hide keeps it running in the
 * background), then install, or retry when it failed. A download that finishes while the dialog
 * shows goes to the installer at once.
 */
class VADStatueDialog extends AbsDialog {
    /**
     * 1024 × 1024, so byte counts show as megabytes in the size line.
     */
    public static final float BYTES_PER_MB = 1048576.f;

    public final UrlProjection projection;
    private TextView titleView;
    private TextView actionView;
    private TextView negativeView;
    private TextView sizeView;
    private ProgressBar progressBar;

    /**
     * ApiVendingDownload reports through this; onProgress reads two values, bytes done then bytes
     * in all.
     */
    private final AlProgress<Void> progress = new AlProgress<Void>() {
        @Override
        public void onProgress(long... values) {
            showProgress(values[0], values[1]);
        }

        @Override
        public void onFinished(AlResult<Void> result) {
            if (result.success()) {
                showInstallState();
                // When the dialog is hidden the download only switches the state; the installer
                // then waits for the install button.
                if (isShowing()) {
                    install();
                }
            } else {
                showFailedState(result.message());
            }
        }
    };

    public VADStatueDialog(Activity activity, UrlProjection projection) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_vending_download_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false));
        this.projection = projection;
    }

    @Override
    protected void initViews() {
        titleView = findViewById(Res.id("thee_ope_id_tv_dialog_title"));
        actionView = findViewById(Res.id("thee_ope_id_tv_positive"));
        negativeView = findViewById(Res.id("thee_ope_id_tv_negative"));
        sizeView = findViewById(Res.id("thee_ope_vending_download_size"));
        progressBar = findViewById(Res.id("thee_ope_vending_download_progress"));
        actionView.setOnClickListener(v -> onAction());
        negativeView.setOnClickListener(v -> dismiss());
        // A file already downloaded goes straight to the install state; otherwise the bar starts
        // empty with the total unknown (-1) and the download starts.
        if (projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
            showInstallState();
        } else {
            showProgress(0, -1);
            ApiVendingDownload.start(projection, progress);
        }
    }

    /**
     * The label decides: the install label installs, the retry label restarts the download, and
     * any other label (the hide label while downloading) only dismisses, leaving the download
     * running.
     */
    private void onAction() {
        String action = actionView.getText().toString();
        // The compare only works because the show methods set these same string resources as the
        // label.
        if (action.equals(Res.getString(Res.string("thee_ope_vending_app_download_install")))) {
            install();
        } else if (action.equals(Res.getString(Res.string("thee_ope_download_btn_retry")))) {
            showProgress(0, -1);
            ApiVendingDownload.start(projection, progress);
        } else {
            dismiss();
        }
    }

    /**
     * The installer's state is not used here; whatever message it reports is only shown as a
     * toast.
     */
    private void install() {
        VendingDownloadController.installApk(projection, new DownloadProgress() {
            @Override
            public void report(int state, String message) {
                ActivityExt.toast(message);
            }
        });
    }

    /** Bytes done and in all (-1 when not known yet). */
    public void showProgress(long done, long total) {
        titleView.setText(Res.string("thee_ope_vending_app_downloading"));
        actionView.setText(Res.string("thee_ope_vending_app_download_hide"));
        // While downloading the negative button and divider are hidden, so hide is the only
        // choice.
        setViewVisible(Res.id("thee_ope_id_tv_negative"), false);
        setViewVisible(Res.id("thee_ope_id_divider"), false);
        // The percent is taken in long before the int cast: 5,242,880 of 20,971,520 bytes gives
        // 524,288,000 / 20,971,520 = 25. With the total unknown or 0 the bar stays at 0 and only
        // the bytes done show, such as "5.0M".
        progressBar.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
        sizeView.setText(total > 0
                ? String.format(Locale.getDefault(), "%.1fM / %.1fM", done / BYTES_PER_MB, total / BYTES_PER_MB)
                : String.format(Locale.getDefault(), "%.1fM", done / BYTES_PER_MB));
    }

    public void showInstallState() {
        titleView.setText(Res.string("thee_ope_vending_app_download_complete"));
        progressBar.setProgress(100);
        actionView.setText(Res.string("thee_ope_vending_app_download_install"));
        negativeView.setText(Res.string("thee_ope_vending_app_download_un_install"));
        setViewVisible(Res.id("thee_ope_id_tv_negative"), true);
        setViewVisible(Res.id("thee_ope_id_divider"), true);
    }

    public void showFailedState(String message) {
        // The title tells a missing network apart from other failures, and the result's message
        // takes the size line.
        titleView.setText(Res.string(Device.noAvailableNetwork()
                ? "thee_ope_vending_app_download_network_error_normal"
                : "thee_ope_vending_app_download_error_title"));
        sizeView.setText(message);
        actionView.setText(Res.string("thee_ope_download_btn_retry"));
        negativeView.setText(Res.string("thee_ope_vending_app_download_un_download"));
        setViewVisible(Res.id("thee_ope_id_tv_negative"), true);
        setViewVisible(Res.id("thee_ope_id_divider"), true);
    }
}
