package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.io.File;
import java.util.Locale;

class DownloadDialog extends AbsDialog {

    public final UrlProjection projection;
    public boolean downloadComplete;

    public DownloadDialog(Activity activity, UrlProjection projection) {
        super(activity, new Builder().layout(Res.layout("thee_ope_impl_vending_download_dialog")));
        setOwnerActivity(activity);
        this.projection = projection;
    }

    @Override
    public void setupWindow() {
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void initViews() {
        VendingAppDownloadModel model = ImplOpeProvider.getInstance().config().vending.appDownload;
        TextView title = findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
        final TextView action = findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        ProgressBar bar = findViewById(Res.id("thee_ope_impl_vdl_progress"));
        NetworkImageView niv = findViewById(Res.id("thee_ope_impl_vending_download_logo"));
        NetworkImageLoader.newInstance(3)
                .url(model.iconUrl).extraHeaders("referer", "https://sdk.example").into(niv);
        ((TextView) findViewById(Res.id("thee_ope_impl_vdl_tv_logo_title"))).setText(model.appName);
        TextView size = findViewById(Res.id("thee_ope_impl_vdl_tv_completed_size"));
        final AlProgress<Void> progress = createProgressListener(title, action, bar, size);
        DownloadActionHandler.startDownload(projection, progress);
        action.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                if (DownloadActionHandler.isDownloaded(projection)
                        && action.getText().toString().equals(
                        Res.getString(Res.string("thee_ope_impl_vending_app_download_install")))) {
                    DownloadActionHandler.installApk(projection, false);
                } else if (action.getText().toString().equals(
                        Res.getString(Res.string("thee_ope_impl_download_btn_retry")))) {
                    DownloadActionHandler.startDownload(projection, progress);
                } else {
                    DownloadActionHandler.dismissDialog(DownloadDialog.this);
                }
                // 上报点击日志
                ImplEventId.EventAttribute.clickText = action.getText().toString();
                ImplEventReport.reportClick();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (DownloadActionHandler.hasRouteHandlers() && !new File(projection.filepath()).exists()) {
            if (downloadComplete) {
                new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 500);
            }

        }
    }

    public final AlProgress<Void> createProgressListener(final TextView titleView, final TextView actionView,
                                                         final ProgressBar progressBar, final TextView sizeTv) {
        return new AlProgress<Void>() {
            public static final float BYTES_PER_MB = 1048576.f;

            @Override
            public void onProgress(long... values) {
                // 下载中

                titleView.setText(Res.string("thee_ope_impl_vending_app_downloading"));
                findViewById(Res.id("thee_ope_impl_id_tv_negative")).setVisibility(View.GONE);
                findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.GONE);
                actionView.setTextColor(Color.parseColor("#a3000000"));
                actionView.setText(Res.string("thee_ope_impl_vending_app_download_hide"));
                int progress = (int) ((double) values[0] / (double) values[1] * 100.0);
                String completedSize = String.format(Locale.getDefault(), "%.1fM / %.1fM",
                        values[0] / BYTES_PER_MB,
                        values[1] / BYTES_PER_MB);
                boolean complete = (values[1] > 0 && values[0] >= values[1]);
                progressBar.setProgress(complete ? 100 : progress);
                sizeTv.setText(completedSize);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    // 下载完成
                    downloadComplete = true;
                    titleView.setText(Res.string("thee_ope_impl_vending_app_download_complete"));
                    actionView.setText(Res.string("thee_ope_impl_vending_app_download_install"));
                    actionView.setTextColor(Color.parseColor("#FF4F5B"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    TextView negative = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    negative.setVisibility(View.VISIBLE);
                    negative.setText(Res.string("thee_ope_impl_vending_app_download_un_install"));
                    negative.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View view) {
                            dismiss();
                            ImplEventId.EventAttribute.clickText = negative.getText().toString();
                            ImplEventReport.reportClick();
                        }
                    });
                    ImplEventReport.reportDownloadComplete();
                    if (!isShowing()) return;
                    DownloadActionHandler.installApk(projection, true);
                    ActivityExt.toast(Res.string(
                            "thee_ope_impl_vending_app_download_detail_complete_toast"));
                } else {
                    // 下载失败
                    downloadComplete = false;
                    titleView.setText(
                            Device.noAvailableNetwork() ? Res.string(
                                    "thee_ope_impl_vending_app_download_download_error_title")
                                    : Res.string(
                                    "thee_ope_impl_vending_app_download_download_error_tip"));
                    actionView.setText(
                            Res.string(
                                    "thee_ope_impl_download_btn_retry"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    TextView negative = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    negative.setVisibility(View.VISIBLE);
                    negative.setText(
                            Res.string("thee_ope_impl_vending_app_download_un_download"));
                    negative.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View view) {
                            dismiss();
                            ImplEventId.EventAttribute.clickText = Res.getString(Device.noAvailableNetwork() ?
                                    Res.string("thee_ope_impl_vending_app_download_un_download_network_error")
                                    : Res.string("thee_ope_impl_vending_app_download_un_download_continue"));
                            ImplEventReport.reportClick();
                        }
                    });
                    actionView.setTextColor(Color.parseColor("#FF4F5B"));
                    if (!Device.noAvailableNetwork()) {
                        ActivityExt.toast(result.message());
                    } else {
                        ActivityExt.toast(Res.string("thee_ope_impl_download_error_io"));
                    }
                }
            }
        };
    }
}
