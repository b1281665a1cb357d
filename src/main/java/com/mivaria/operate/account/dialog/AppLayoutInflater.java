/*
 * Wires the app-login tab of LoginDialog. It fills the tab's views from the APPLoginEntity held by
 * LoginDialogEntity and keeps the tab's agreement checkbox in step with the main one. Before each
 * EventReport.reportClick it sets the shared EventId.EventAttribute fields, and it starts the
 * vending-app login. That login opens AppLoginFragment in a translucent OperateActivity when the
 * vending app is installed and shows the download prompt otherwise. Every method looks views up by
 * resource name on the dialog, so they rely on its layout holding these ids.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivaria.operate.account.app.AppLoginFragment;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.util.ArrayList;

class AppLayoutInflater {
    public AppLayoutInflater() {}

    /**
     * Copies the app tab's checkbox state onto the main agreement checkbox after each tap;
     * setupHelpAndAgreement does the reverse, so the two stay equal whichever one is tapped.
     */
    public static void bindAgreementCheckBox(final LoginDialog d) {
        CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        appCbAgreement.setOnClickListener(v -> {
            cbAgreement.setChecked(appCbAgreement.isChecked());

            // These are shared static fields read by EventReport.reportClick, so they are set
            // before each report; here a report is sent only when the box becomes checked, not
            // when it is cleared.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check"));
            EventId.EventAttribute.tabName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));

            if (appCbAgreement.isChecked()) {
                EventReport.reportClick();
            }
        });
    }

    public static void bindAuthClick(final LoginDialog d, final LoginDialogEntity entity) {
        final Activity context = d.getOwnerActivity();
        TextView appTvAuth = d.findViewById(Res.id("thee_ope_account_id_app_tv_auth"));
        final CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        appTvAuth.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventId.EventAttribute.tabName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                EventReport.reportClick();

                // Without consent a protocol dialog is shown instead; its callback ticks both
                // checkboxes before starting, so the other tabs also show the agreement as given.
                if (appCbAgreement.isChecked()) {
                    AppLayoutInflater.startAppLogin(context);
                } else {
                    new CheckProtocolDialog(context, entity.getProtocol(), "quick", result -> {
                        appCbAgreement.setChecked(true);
                        cbAgreement.setChecked(true);
                        AppLayoutInflater.startAppLogin(context);
                    }).show();
                }
            }
        });
    }

    public static void bindAppLoginView(final LoginDialog d, final LoginDialogEntity entity, ArrayList<String> tabTypes) {
        final Activity context = d.getOwnerActivity();
        TextView appTvTypeApp = d.findViewById(Res.id("thee_ope_account_id_app_tv_type_app"));
        NetworkImageView appNivLogo = d.findViewById(Res.id("thee_ope_account_id_app_niv_logo"));
        AlignTextView appAtvAgreement = d.findViewById(Res.id("thee_ope_account_id_app_atv_agreement"));
        TextView appTvAuth = d.findViewById(Res.id("thee_ope_account_id_app_tv_auth"));
        TextView appTvStartCollection = d.findViewById(Res.id("thee_ope_account_id_app_tv_start_collection"));
        TextView appTvHelp = d.findViewById(Res.id("thee_ope_account_id_app_tv_help"));

        // The entity's app-login part must be present, because its getters are called without a
        // null check.
        APPLoginEntity appLoginEntity = entity.getAppLogin();
        appTvTypeApp.setText(appLoginEntity.getTitle());
        NetworkImageLoader.newInstance(3)
                .url(appLoginEntity.getLogo())
                .extraHeaders("referer", "https://sdk.publisher.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(appNivLogo);
        appAtvAgreement.setAlignText(appLoginEntity.getTips(), Res.color("thee_ope_color_bind_skip"), 3, 12);
        appAtvAgreement.setOnALabelClick(result -> ALabelSupport.open(context, result.data()));
        appTvAuth.setText(appLoginEntity.getButtonName());
        appTvStartCollection.setText(appLoginEntity.getOtherButtonName());
        appTvHelp.setText(appLoginEntity.getHelp());

        // The other-account row is shown only when tabTypes has at least one entry; an empty list
        // makes it INVISIBLE, which keeps its space so the rest of the layout does not move.
        d.findViewById(Res.id("thee_ope_account_id_app_ll_start_collection"))
                .setVisibility(!tabTypes.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    public static void bindHelpClick(final LoginDialog d) {
        TextView appTvHelp = d.findViewById(Res.id("thee_ope_account_id_app_tv_help"));
        appTvHelp.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // Opens customer service first, then records the click under the app-login tab
                // name.
                CustomerProvider.getInstance().openWithRefresh(d.getOwnerActivity(), true);
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_help_button"));
                EventId.EventAttribute.tabName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                EventReport.reportClick();
            }
        });
    }

    public static void bindOtherLoginClick(LoginDialog d, final AlListener<Void> callback) {
        d.findViewById(Res.id("thee_ope_account_id_app_ll_start_collection"))
                .setOnClickListener(v -> {
                    EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_other_login_action"));
                    EventId.EventAttribute.tabName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                    EventReport.reportClick();

                    // The tap carries no data: the callback always gets AlResult.OK, and what
                    // happens next is left to the caller.
                    callback.onFinished(AlResult.OK);
                });
    }

    public static void startAppLogin(Activity context) {
        startAppLoginOrDownload(context);
    }

    /**
     * An installed vending app leads to AppLoginFragment inside a translucent OperateActivity,
     * where the fragment's onCreate starts the OAuth launch; otherwise the download prompt is
     * shown.
     */
    public static void startAppLoginOrDownload(Activity context) {
        boolean isInstalled = PlatformHelper.isVendingAppInstalled(true);
        if (isInstalled) {
            AbsActivity.Launcher(context, OperateActivity.class)
                    .fragment(AppLoginFragment.class)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();
        } else {
            // The shared referrer field is set before show, so it holds the login-dialog value
            // while the download prompt runs.
            EventId.EventAttribute.downloadPopSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_referrer_login_dialog"));
            new VendingAppDownload().show(context, false);
        }
    }
}
