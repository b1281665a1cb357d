/*
 * Shows the prompt to download the vending app, or in mandatory mode to update it, and opens links
 * tapped in its text. The isMustDownload flag picks the update or download section of the shared
 * VendingAppDownload model for title, body and button labels, while the UrlProjection's download
 * status picks the positive label and the event names reported on clicks. The positive button
 * passes the projection to VendingDownloadController.showDownloadDialog once a network is
 * available. Link taps in either text view arrive in onFinished as a URL string and open a
 * full-screen HTML page, at most one per interval.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.FoldUpArrow;
import com.mivaria.operate.component.HtmlJsFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class VendingAppDownloadDialog extends ActionDialog implements AlListener<String> {
    /**
     * Milliseconds that must pass after the last opened link before another tap opens a page.
     */
    public static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Time of the last tap that actually opened a page; starting at 0 lets the first tap always
     * pass.
     */
    public long lastFinishTime = 0;
    /**
     * Body text chosen at construction; initViews falls back to the download model's content when
     * it is empty.
     */
    public final String content;

    public VendingAppDownloadDialog(final Activity activity,
                                    final UrlProjection projection,
                                    boolean isMustDownload) {
        super(activity, buildBuilder(activity, projection, isMustDownload));
        content = isMustDownload ? model().updateModel.content : model().downloadModel.content;
        setOwnerActivity(activity);
    }

    /**
     * Static because it runs inside the super call before the instance exists, which is why it
     * reads VendingAppDownload.getModel() directly instead of model().
     */
    private static AbsDialog.Builder buildBuilder(
            final Activity activity,
            final UrlProjection projection,
            final boolean isMustDownload) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false)
                .title(isMustDownload ? VendingAppDownload.getModel().updateModel.title : VendingAppDownload.getModel().downloadModel.title)
                .negativeButton(isMustDownload
                                ? VendingAppDownload.getModel().updateModel.negativeText
                                : VendingAppDownload.getModel().downloadModel.negativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A paused download reports the download-later event name; any
                                // other status, a finished one included, reports the cancel event
                                // name.
                                EventId.EventAttribute.clickName = Res.getString(Res.string(
                                        projection.status() == DownloadManager.STATUS_PAUSED
                                                ? "thee_ope_event_id_vending_app_download_pop_download_later"
                                                : "thee_ope_event_id_update_click_cancel"));
                                EventReport.reportClick();
                            }
                        });
        String positiveText = null;
        if (isMustDownload) {
            positiveText = VendingAppDownload.getModel().updateModel.positiveText;
        } else {
            // Outside mandatory mode a paused download relabels the button as continue; any other
            // status keeps the model's download label.
            if (projection.status() == DownloadManager.STATUS_PAUSED) {
                positiveText = Res.getString(Res.string("thee_ope_vending_app_download_continue"));
            } else {
                positiveText = VendingAppDownload.getModel().downloadModel.positiveText;
            }
        }
        builder.positiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isMustDownload) {
                            EventId.EventAttribute.clickName = Res.getString(Res.string(
                                    projection.status() == DownloadManager.STATUS_PAUSED
                                            ? "thee_ope_event_id_vending_app_download_pop_download_continue"
                                            : "thee_ope_event_id_vending_app_download_pop_click_download"));

                        } else {
                            EventId.EventAttribute.clickName = Res.getString(
                                    Res.string("thee_ope_event_id_update_click_immediately"));

                        }
                        EventReport.reportClick();
                        try {
                            // With no network only the toast shows and the dialog stays open;
                            // dismiss follows a successful hand-off, so an exception there also
                            // leaves it open with an error toast.
                            if (Device.noAvailableNetwork()) {
                                ActivityExt.toast(Res.string("thee_ope_vending_app_download_network_error_normal"));
                                return;
                            }
                            VendingDownloadController.showDownloadDialog(activity, projection, null);
                            dialog.dismiss();
                        } catch (Throwable e) {
                            AlLog.e(e, " exception: %s", e.getMessage());
                            ActivityExt.toast(Res.string("thee_ope_vending_app_download_download_error_parameter"));
                        }
                    }
                });
        return builder;
    }
    public static void onStatus(int status, String message) {}

    private VendingAppDownloadModel model() {
        return VendingAppDownload.getModel();
    }

    @Override
    public void initViews() {
        AlignTextView tv = findViewById(Res.id("thee_ope_box_download_dialog_content"));
        tv.setAlignText(TextUtils.isEmpty(content) ? model().downloadModel.content : content,
                Res.color("thee_ope_color_de000000"), 2f, 14);
        // Registering this dialog as the label click listener routes link taps in the body text to
        // onFinished.
        tv.setOnALabelClick(this);
        // The card row is made visible only when AlText.nonEmpty accepts both the image URL and
        // the card text; otherwise it keeps the layout's own visibility.
        if (AlText.nonEmpty(model().cardImageUrl, model().cardContent) ) {
            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView iv = findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            NetworkImageLoader.newInstance(3)
                    .url(model().cardImageUrl)
                    .extraHeaders("referer", "https://sdk.vendor.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(iv);
            AlignTextView tvCard = findViewById(Res.id("thee_ope_box_download_dialog_card_content"));
            tvCard.setAlignText(model().cardContent, Res.color("thee_ope_color_bind_skip"),2f, 11);
            tvCard.setOnALabelClick(this);
            if (model().cardFoldable) {
                LinearLayout cardLL = findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                // A foldable card is clamped to 34dp; the listener below mutates this same
                // LayoutParams object and re-applies it, switching between 34dp when unchecked and
                // wrap-content when checked.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cardLL.getLayoutParams();
                lp.height = Res.dip2px(34);
                cardLL.setLayoutParams(lp);
                FoldUpArrow foldUpArrow = findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                foldUpArrow.setVisibility(View.VISIBLE);
                foldUpArrow.setCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            lp.height = Res.dip2px(34);
                        } else {
                            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                        cardLL.setLayoutParams(lp);
                    }
                });
                // Starting unchecked keeps the card collapsed until the user expands it.
                foldUpArrow.setCheck(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // dismiss runs after the base handling so back closes the dialog even though the builder
        // set it non-cancelable.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        long now = System.currentTimeMillis();
        // ignore repeated link clicks within MIN_CLICK_INTERVAL
        if (now - lastFinishTime < MIN_CLICK_INTERVAL) {
            return;
        }
        String title = null;
        // Everything after the marker becomes the title, and marker plus title are cut from the
        // URL; "...?id=7&android-custom-title=Terms" opens "...?id=7" with title Terms and a title
        // bar, while a URL without the marker opens unchanged with no navigation.
        if (result.data().contains("&android-custom-title=")) {
            title = result.data().substring(result.data()
                    .indexOf("&android-custom-title="))
                    .replace("&android-custom-title=", "");
        }
        HtmlFragment.Creator()
                .clazz(HtmlJsFullScreenFragment.class)
                .navigation(title == null ? HtmlFragment.NAVIGATION_NONE : HtmlFragment.NAVIGATION_TITLE)
                .title(title)
                .url(title == null ? result.data() : result.data().replace("&android-custom-title=" + title, ""))
                .start(getOwnerActivity(), OperateActivity.class);
        // Recorded only after a page opened, so taps dropped by the interval check do not extend
        // the wait.
        lastFinishTime = now;
    }

    @Override
    public void show() {
        super.show();
        // The show event is reported on each show call, after the base class displays the dialog.
        EventReport.reportShow();
    }

    /**
     * Lets a caller supply its own builder and body text; layout, width and non-cancelable
     * settings are applied on top of whatever the caller configured.
     */
    public VendingAppDownloadDialog(Activity activity, AbsDialog.Builder builder, String content) {
        super(activity,
                builder.layout(Res.layout("thee_ope_box_download_dialog_layout"))
                        .width(Res.dimen("thee_dialog_width_medium"))
                        .cancelable(false));
        this.content = content;
        setOwnerActivity(activity);
    }
}
