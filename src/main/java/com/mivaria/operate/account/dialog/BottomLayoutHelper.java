/*
 * Drives the bottom area of LoginDialog shared by the onekey, phone, password and test tabs.
 * applyLayout fills the agreement, commit, service and help views and decides how the commit
 * button is enabled, and bindCommitClick sends a commit tap to the login routine for the tab type
 * given at bind time. The phone and password tabs enable commit only while both of their inputs
 * are non-empty, rechecked by text watchers on every edit. Every login except the test one first
 * needs the main agreement checkbox; when it is unchecked, a CheckProtocolDialog is shown, and on
 * acceptance both agreement boxes are ticked before the same login runs.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;
import com.mivaria.operate.support.security.Sign;

class BottomLayoutHelper {
    public BottomLayoutHelper() {}

    /**
     * The refresh and submit methods only delegate, giving the text watchers and the commit
     * listener a single entry point per tab.
     */
    public static void refreshMobileCommit(final LoginDialog d) {
        updateMobileCommit(d);
    }

    public static void refreshPasswordCommit(final LoginDialog d) {
        updatePasswordCommit(d);
    }

    public static void submitPassword(final LoginDialog d, LoginDialogEntity entity) {
        resolvePasswordLogin(d, entity);
    }

    /**
     * Commit is enabled only when both password-tab fields hold text, shown with white text;
     * otherwise it is disabled and takes the other colour. Example: phone filled and code empty
     * gives a disabled button. No trimming happens here, so a field holding only spaces still
     * counts as filled.
     */
    public static void updatePasswordCommit(LoginDialog d) {
        EditText editTextPhone = d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText editTextCode = d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        boolean enable = !TextUtils.isEmpty(editTextPhone.getText()) && !TextUtils.isEmpty(editTextCode.getText());
        TextView tvCommit = d.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setTextColor(Color.parseColor(enable ? "#FFFFFF" : "#FF959D"));
        tvCommit.setEnabled(enable);
    }

    /**
     * The help listener sets only buttonName, so tabName keeps whatever value the previous report
     * left in the shared field.
     */
    public static void setupHelpAndAgreement(final LoginDialog d) {
        TextView tvHelp = d.findViewById(Res.id("thee_ope_account_id_tv_help"));
        final CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        tvHelp.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                CustomerProvider.getInstance().openWithRefresh(d.getOwnerActivity(), true);
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_help_button"));
                EventReport.reportClick();
            }
        });
        cbAgreement.setOnClickListener(v -> {
            // Mirrors the main box onto the app tab's box, the reverse of
            // AppLayoutInflater.bindAgreementCheckBox.
            appCbAgreement.setChecked(cbAgreement.isChecked());
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check"));
            EventReport.reportClick();
        });
    }

    public static void watchMobileInputs(final LoginDialog d) {
        EditText mobileEditTextPhone = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText mobileEditTextCode = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        // The state is computed once before the watcher is attached, so pre-filled text is
        // reflected immediately; one watcher instance serves both fields.
        updateMobileCommit(d);
        DefaultTextWatcher mobileWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                refreshMobileCommit(d);
            }
        };
        mobileEditTextPhone.addTextChangedListener(mobileWatcher);
        mobileEditTextCode.addTextChangedListener(mobileWatcher);
    }

    public static void watchPasswordInputs(final LoginDialog d) {
        EditText pswEditTextPhone = d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText pswEditTextCode = d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        // Same order as the mobile case: check once now, then recheck after every edit of either
        // field.
        updatePasswordCommit(d);
        DefaultTextWatcher pswWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                refreshPasswordCommit(d);
            }
        };
        pswEditTextPhone.addTextChangedListener(pswWatcher);
        pswEditTextCode.addTextChangedListener(pswWatcher);
    }

    public static void submitOneKey(final LoginDialog d, LoginDialogEntity entity) {
        doOneKeyLogin(d, entity);
    }

    public static void submitPhone(final LoginDialog d, LoginDialogEntity entity) {
        doPhoneLogin(d, entity);
    }

    /**
     * Same rule as updatePasswordCommit but for the phone tab's fields; both write to the one
     * commit view, so whichever runs last decides its state.
     */
    public static void updateMobileCommit(LoginDialog d) {
        EditText editTextPhone = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCode = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        boolean enable = !TextUtils.isEmpty(editTextPhone.getText()) && !TextUtils.isEmpty(editTextCode.getText());
        TextView tvCommit = d.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setTextColor(Color.parseColor(enable ? "#FFFFFF" : "#FF959D"));
        tvCommit.setEnabled(enable);
    }

    public static void submitTest(final LoginDialog d, CheckEntity entity) {
        doTestLogin(d, entity);
    }

    /**
     * The test login trims both fields, needs no agreement, and passes an empty password hash and
     * true as the last argument, where doPasswordLogin passes false.
     */
    public static void doTestLogin(LoginDialog d, CheckEntity entity) {
        EditText editTextName = d.findViewById(Res.id("thee_ope_account_test_id_edt_name"));
        EditText editTextPsw = d.findViewById(Res.id("thee_ope_account_test_id_edt_psw"));
        String name = editTextName.getText().toString().trim();
        String psw = editTextPsw.getText().toString().trim();
        LoginPresenter.getInstance().accountLogin(d, entity, name, psw, "", true);
    }

    /**
     * te must not be null, since a switch on a null String throws NullPointerException. onekey and
     * test enable commit at once, password and phone attach input watchers, and any other value
     * leaves commit as the layout had it. A null or empty service text hides its view with GONE,
     * so it takes no space.
     */
    public static void applyLayout(LoginDialog d, String te, String agreement, String commit, String service, String help) {
        AlignTextView tvAgreement = d.findViewById(Res.id("thee_ope_account_id_atv_agreement"));
        TextView tvCommit = d.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        TextView tvService = d.findViewById(Res.id("thee_ope_account_id_tv_app"));
        TextView tvHelp = d.findViewById(Res.id("thee_ope_account_id_tv_help"));

        tvAgreement.setAlignText(agreement, Res.color("thee_ope_color_bind_skip"), 3, 12);
        tvCommit.setText(commit);
        tvService.setText(service);
        tvService.setVisibility(TextUtils.isEmpty(service) ? View.GONE : View.VISIBLE);
        tvHelp.setText(help);

        switch (te) {
            case "onekey":
            case "test":
                tvCommit.setTextColor(Color.parseColor("#FFFFFF"));
                tvCommit.setEnabled(true);
                break;
            case "password":
                watchPasswordInputs(d);
                break;
            case "phone":
                watchMobileInputs(d);
                break;
        }
    }

    /**
     * tabType is captured when the listener is bound, so one dialog layout needs a new binding to
     * change tabs. The click is reported before dispatch, and an unknown type is reported but
     * starts no login.
     */
    public static void bindCommitClick(final LoginDialog d, final LoginDialogEntity entity,
                                       final String tabType) {
        TextView tvCommit = d.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportClick();

                switch (tabType) {
                    case "onekey":
                        submitOneKey(d, entity);
                        break;
                    case "phone":
                        submitPhone(d, entity);
                        break;
                    case "password":
                        submitPassword(d, entity);
                        break;
                    case "test":
                        submitTest(d, entity.getCheckEntity());
                        break;
                }
            }
        });
    }

    /**
     * The presenter's saved hash for the phone comes first, and getSavedPassword must return a
     * non-null string because isEmpty is called on it directly. If it is empty, the hash is read
     * from storage under md5(phone) plus verifyPassFileName, and a failed read falls back to an empty
     * hash. If it is present, the login starts with it and the same value is written to that
     * storage key.
     */
    public static void resolvePasswordLogin(final LoginDialog d, final LoginDialogEntity entity) {
        EditText pswEditTextPhone = d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText pswEditTextCode = d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        final String phone = pswEditTextPhone.getText().toString();
        final String code = pswEditTextCode.getText().toString();
        String pswHash = LoginPresenter.getInstance().getSavedPassword(phone);
        if (pswHash.isEmpty()) {
            // The storage read answers through a callback, so the login starts only after the read
            // completes, with "" when it fails.
            StorageUtils.readStorageFile(Sign.md5(phone) + StorageUtils.verifyPassFileName, result -> {
                String md5 = "";
                if (result.success()) {
                    md5 = result.message();
                }
                doPasswordLogin(d, entity, phone, code, md5);
            });
        } else {
            doPasswordLogin(d, entity, phone, code, pswHash);
            StorageUtils.writeFile(Sign.md5(phone) + StorageUtils.verifyPassFileName, pswHash);
        }
    }

    public static void doOneKeyLogin(LoginDialog d, LoginDialogEntity entity) {
        final CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));

        if (cbAgreement.isChecked()) {
            // The one-click login is run by the dialog's own quickLogin object rather than the
            // presenter.
            d.quickLogin.oneKeyLogin(d.getOwnerActivity());
        } else {
            new CheckProtocolDialog(d.getOwnerActivity(), entity.getProtocol(), "onekey", result -> {
                appCbAgreement.setChecked(true);
                cbAgreement.setChecked(true);
                d.quickLogin.oneKeyLogin(d.getOwnerActivity());
            }).show();
        }
    }

    public static void doPasswordLogin(final LoginDialog d, final LoginDialogEntity entity,
                                       final String phone, final String code, final String pswHash) {
        final CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));

        if (cbAgreement.isChecked()) {
            // The password-tab login passes the dialog's check entity, the phone text as the
            // account name, the code, the resolved hash and false.
            LoginPresenter.getInstance().accountLogin(d, entity.getCheckEntity(), phone, code, pswHash, false);
        } else {
            new CheckProtocolDialog(d.getOwnerActivity(), entity.getProtocol(), "password", result -> {
                appCbAgreement.setChecked(true);
                cbAgreement.setChecked(true);
                LoginPresenter.getInstance().accountLogin(d, entity.getCheckEntity(), phone, code, pswHash, false);
            }).show();
        }
    }

    public static void doPhoneLogin(final LoginDialog d, LoginDialogEntity entity) {
        final CheckBox appCbAgreement = d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox cbAgreement = d.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        EditText mobileEditTextPhone = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText mobileEditTextCode = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        // Phone and code are trimmed and captured before any protocol dialog appears, so text
        // edited while that dialog is open is not used.
        final String phone = mobileEditTextPhone.getText().toString().trim();
        final String code = mobileEditTextCode.getText().toString().trim();

        if (cbAgreement.isChecked()) {
            LoginPresenter.getInstance().phoneLogin(d.getOwnerActivity(), phone, code);
        } else {
            final Activity ctx = d.getOwnerActivity();
            new CheckProtocolDialog(ctx, entity.getProtocol(), "phone", result -> {
                appCbAgreement.setChecked(true);
                cbAgreement.setChecked(true);
                LoginPresenter.getInstance().phoneLogin(ctx, phone, code);
            }).show();
        }
    }
}
