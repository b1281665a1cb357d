package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

public class PromptDialog extends ActionDialog {

    public final String message;

    public static VendingAppDownloadModel getDownloadModel(){
        return ImplOpeProvider.getInstance().config().vending.appDownload;
    }

    public PromptDialog(final Activity activity, final UrlProjection projection, boolean forceUpgrade) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false)
                .title((forceUpgrade ? getDownloadModel().upgradePrompt :
                        getDownloadModel().downloadPrompt).title)
                .negativeButton((forceUpgrade ? getDownloadModel().upgradePrompt :
                                getDownloadModel().downloadPrompt).negativeText,
                        (dialog, which) -> {
                            dialog.dismiss();
                            ImplEventId.EventAttribute.clickText
                                    = projection.status() == DownloadManager.STATUS_PAUSED ?
                                    Res.getString(Res.string(
                                            "thee_ope_impl_event_id_vending_app_download_pop_download_later")) :
                                    Res.getString(Res.string(
                                    "thee_ope_speed_exit_cancel"));
                            ImplEventReport.reportClick();
                        })
                .positiveButton(projection.status() == DownloadManager.STATUS_PAUSED ?
                        Res.getString(Res.string("thee_ope_impl_vending_app_download_continue")) :
                                (forceUpgrade ? getDownloadModel().upgradePrompt :
                                getDownloadModel().downloadPrompt).positiveText,
                        (dialog, which) -> {
                    ImplEventId.EventAttribute.clickText
                            = projection.status() == DownloadManager.STATUS_PAUSED ?
                            Res.getString(Res.string(
                                    "thee_ope_impl_vending_app_download_continue")) :
                            Res.getString(forceUpgrade ? Res.string(
                                    "thee_ope_impl_event_id_vending_app_download_pop_click_upgrade") :
                                    Res.string(
                                            "thee_ope_impl_event_id_vending_app_download_pop_click_download"));
                    ImplEventReport.reportClick();
                    try {
                        if (!Device.noAvailableNetwork()) {
                            DownloadDialogController.show(activity, projection);
                            dialog.dismiss();
                        } else {
                            ActivityExt.toast(Res.string(
                                    "thee_ope_impl_vending_app_download_network_error_normal"));
                        }
                    } catch (Throwable thr) {
                        AlLog.e(thr, " exception: %s", thr.getMessage());
                        ActivityExt.toast(
                                Res.string(
                                        "thee_ope_impl_vending_app_download_download_error_parameter"));
                    }
                }));
        message = forceUpgrade ? getModel().upgradePrompt.message : getModel().downloadPrompt.message;
        setOwnerActivity(activity);
    }

    public PromptDialog(final Activity activity, final Builder builder, final String message) {
        super(activity, builder.
                layout(Res.layout("thee_ope_impl_box_download_dialog_layout")).
                width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false));
        this.message = message;
        setOwnerActivity(activity);
    }

    @Override
    public void initViews() {
        TextView msgTxt = findViewById(Res.id("thee_ope_impl_box_download_dialog_content"));
        PromptAlignTextHelper msgHelper = new PromptAlignTextHelper(msgTxt);
        msgHelper.text(TextUtils.isEmpty(message) ? getModel().downloadPrompt.message : message, Res.color(
                "thee_ope_impl_color_de000000"), 2, 14);
        msgHelper.onLinkClick((it) -> {
        });
        if (AlText.nonEmpty(getModel().iconUrl, getModel().cardContent)) {
            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView cardLogo = findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            NetworkImageLoader.newInstance(3)
                    .url(getModel().iconUrl).extraHeaders("referer", "https://sdk.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(cardLogo);
            TextView cardContentTv = findViewById(Res.id("thee_ope_impl_box_download_dialog_card_content"));
            PromptAlignTextHelper cardHelper = new PromptAlignTextHelper(cardContentTv);
            cardHelper.text(getModel().cardContent, Res.color(
                    "thee_ope_impl_color_bind_skip"), 2, 11);
            cardHelper.onLinkClick((it) -> {
                // 以全屏网页打开卡片链接
                try {
                    Class<? extends AbsActivity> activityClass =
                            Class.forName("com.mivaria.operate.component.OperateActivity").asSubclass(
                                    AbsActivity.class);
                    Class<? extends HtmlFragment> fragmentClass =
                            Class.forName("com.mivaria.operate.component.HtmlJsFullScreenFragment").asSubclass(
                                    HtmlFragment.class);
                    HtmlFragment.Creator().
                            clazz(fragmentClass).
                            navigation(HtmlFragment.NAVIGATION_NONE).
                            url(it.data()).
                            start(getOwnerActivity(), activityClass);
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            });
            // 是否显示折叠操作
            if (getModel().foldable) {
                LinearLayout ll = findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
                lp.height = Res.dip2px(34);
                ll.setLayoutParams(lp);
                LinearLayout linearLayout = findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                linearLayout.setVisibility(View.VISIBLE);
                PromptAccordionHelper accordion = new PromptAccordionHelper(linearLayout);
                accordion.onToggle((button, isChecked) -> {
                    if (!isChecked) {
                        lp.height = Res.dip2px(34);
                    } else {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    ll.setLayoutParams(lp);
                });
                accordion.checkedText(Res.getString(
                        Res.string("thee_ope_impl_fold_arrow_checked")));
                accordion.uncheckedText(Res.getString(
                        Res.string("thee_ope_impl_fold_arrow_uncheck")));
                accordion.setChecked(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        ImplEventReport.reportShow();
    }

    public final VendingAppDownloadModel getModel(){
        return ImplOpeProvider.getInstance().config().vending.appDownload;
    }
}
