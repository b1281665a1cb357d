/*
 * Runs the login popup. It opens on either an app-login panel or a tabbed panel of one-key, SMS,
 * password and test forms, and any login tap checks the agreement box before it calls the
 * presenter or the quick-login helper. setupTabs picks the first panel. setContentVisibility shows
 * one content area and calls its setup method, where a bound flag limits view setup to the first
 * call while setupBottomLayout rebinds the bottom bar on every call. The mode field is shared by
 * the code text watcher, startCountdown and doLogin, so a new code can be requested only while
 * mode is MODE_FILLED.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;

import java.util.ArrayList;

/**
 * 登录弹框
 */
class LoginDialog extends BaseLoginDialog implements LoginDialogView, AlListener<String> {

    /**
     * Values held in mode for the SMS code button. MODE_EMPTY means the watched field is empty,
     * MODE_LOADING means a countdown is running, and MODE_FILLED is the only value that lets
     * doLogin request a code.
     */
    public static final int MODE_EMPTY = 0;
    public static final int MODE_LOADING = 1;
    public static final int MODE_FILLED = 2;

    /**
     * Parallel lists filled by setupTabs, so index i of tabTitles is the title for the type at
     * index i of tabTypes. Both are rebuilt on each setupTabs call.
     */
    public ArrayList<String> tabTypes, tabTitles;

    /**
     * Name of the tab picked by the user, or null until setSelectedTab is first called. The app
     * panel's other-login action uses null to mean the tabs were never built.
     */
    public String selectedTab;

    public enum OnTapSelector {
        APP, MOBILE, QUICK, PASSWORD
    }

    /**
     * Source of the login type entries, phone number, protocol, app-login settings and check
     * entity used by all the setup and click code.
     */
    public final LoginDialogEntity dialogEntity;

    /**
     * Each bound flag stops a form's one-time view setup from running again when its tab is shown
     * again. appTabShown does the same for setupAppLayout. All four start false.
     */
    public boolean oneKeyViewBound, smsViewBound, passwordViewBound, appTabShown;
    /**
     * Changed from the text watcher callback, the countdown ticks and setMode, and read by doLogin
     * and by the watcher itself.
     */
    public int mode;

    public final QuickLogin quickLogin;

    public LoginDialog(Activity context, LoginDialogEntity dialogEntity, QuickLogin quickLogin) {
        // The dialog is built with the container layout and the medium dialog width, and it can be
        // cancelled with back.
        super(context, new AbsDialog.Builder().layout(Res.layout("thee_ope_account_login_dialog_collection_container")).cancelable(true).width(Res.dimen("thee_dialog_width_medium")));
        // The owner activity is set here because the protocol dialogs, SMS intent, label opening
        // and keyboard calls all get their activity or context from getOwnerActivity.
        setOwnerActivity(context);
        this.dialogEntity = dialogEntity;
        this.quickLogin = quickLogin;
        // Outside taps are turned off after the builder made the dialog cancelable, so back still
        // closes it but a stray tap does not.
        this.setCanceledOnTouchOutside(false);
        oneKeyViewBound = smsViewBound = passwordViewBound = appTabShown = false;
    }

    /**
     * Writes the mode straight onto the given dialog and returns the same value, so a caller can
     * assign and test in one expression.
     */
    public static int setMode(LoginDialog dialog, int mode) {
        dialog.mode = mode;
        return mode;
    }

    @Override
    public void show() {
        super.show();
        // The exposure event is sent after super.show, so it is reported only on the show path and
        // not when the dialog is merely built.
        EventReport.reportEvent("login_popup_exposure");
    }

    @Override
    public void setupTabs() {
        // The last login type from the presenter decides whether the app panel or the tabs open
        // first. It may be empty on a first login.
        String lastType = LoginPresenter.getInstance().getLastLoginType();
        ArrayList<Object> list = dialogEntity.getLoginTypes();
        tabTypes = new ArrayList<>();
        tabTitles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // The cast assumes every entry in getLoginTypes is a LoginTypeEntity. Any other
            // element throws ClassCastException before the tabs are built.
            LoginTypeEntity loginTypeEntity = (LoginTypeEntity) list.get(i);
            tabTypes.add(loginTypeEntity.getType());
            tabTitles.add(loginTypeEntity.getTitle());
        }
        // The app panel opens in three cases: the app login has a title, there is no last type and
        // the app is installed; the last type was "quick" and the app is installed; or the entity
        // forces selection. For example, lastType "quick" with the app installed opens it even if
        // the title is empty.
        if (((!TextUtils.isEmpty(dialogEntity.getAppLogin().getTitle()) && TextUtils.isEmpty(lastType)) && PlatformHelper.isVendingAppInstalled(false)) || ("quick".equals(lastType) && (PlatformHelper.isVendingAppInstalled(false)))
                || dialogEntity.getAppLogin().isForceSelection()) {
            TabClickReportHelper.setAppLoginShowType();
            showAppLayout();
            setupAppLayout();
            // Set here so that a later tap on the app tab in setupBottomLayout shows the panel
            // without binding its views a second time.
            appTabShown = true;
        } else {
            // 统计登录方式点击tab的比例
            TabClickReportHelper.setShowLoginType(lastType, tabTypes);
            // Called before showTabs, so the current tab recorded for reporting is taken from the
            // tab list and selectedTab as they are before the tab UI is built.
            TabClickReportHelper.setCurrentLoginType(LoginPresenter.getInstance().getLastLoginType(), tabTypes, selectedTab);
            showTabs(true);
        }
    }

    @Override
    public void reloadTabs() {
        // Rebuilds both tab lists and runs the app-or-tabs choice again from the presenter's
        // current last login type.
        setupTabs();
    }

    @Override
    public void setupAppLayout() {
        // Binds the app panel. It binds the login view, the agreement box, the auth click, the
        // other-login link and the help link, and it needs tabTypes already filled by setupTabs.
        AppLayoutInflater.bindAppLoginView(this, dialogEntity, tabTypes);
        AppLayoutInflater.bindAgreementCheckBox(this);
        AppLayoutInflater.bindAuthClick(this, dialogEntity);
        AppLayoutInflater.bindOtherLoginClick(this, result -> {
            TabClickReportHelper.setCurrentLoginType(LoginPresenter.getInstance().getLastLoginType(), tabTypes, selectedTab);
            // An empty selectedTab means no tab has been picked, so the full tab set is built.
            // Otherwise the collection layout is restored and switched straight back to that tab.
            if (TextUtils.isEmpty(selectedTab)) {
                showTabs(false);
            } else {
                TabHelper.showCollectionLayout(this);
                TabHelper.switchTab(this, selectedTab, tabTypes);
            }
        });
        AppLayoutInflater.bindHelpClick(this);
    }

    public final void showAppLayout() {
        // Shows only the app container. It hides the tab header, the footer and all four content
        // areas.
        findViewById(Res.id("thee_ope_account_id_app_ll_container")).setVisibility(View.VISIBLE);
        findViewById(Res.id("thee_ope_account_id_collection_ll_top")).setVisibility(View.GONE);
        // All four areas are GONE, so setContentVisibility runs none of the per-form setup methods
        // here.
        setContentVisibility(View.GONE, View.GONE, View.GONE, View.GONE);
        findViewById(Res.id("thee_ope_account_id_collection_ll_bottom")).setVisibility(View.GONE);
    }

    @Override
    public void showTabs(boolean animation) {
        // Builds the tab views from the two parallel lists. It then restores the last used login
        // and updates the tab visibility, in that order.
        TabHelper.setupTabs(this, tabTypes, tabTitles);
        TabHelper.restoreLastLogin(this, tabTypes);
        TabHelper.updateTabVisibility(this);
    }

    @Override
    public void setupOneKeyLayout() {
        // Every OneKeyLoginEntity in the list is handled. The views are filled only on the first
        // visit, while the bottom bar is set up for each matching entry on every call.
        for (Object object : dialogEntity.getLoginTypes()) {
            if (object instanceof OneKeyLoginEntity) {
                OneKeyLoginEntity entity = (OneKeyLoginEntity) object;
                if (!oneKeyViewBound) {
                    TextView phoneView = findViewById(Res.id("thee_ope_account_id_quick_tv_phone"));
                    TextView desView = findViewById(Res.id("thee_ope_account_id_quick_tv_des"));
                    // The phone number comes from the dialog entity and the description from the
                    // matching one-key entry.
                    phoneView.setText(dialogEntity.getPhone());
                    desView.setText(entity.getDescription());
                    oneKeyViewBound = true;
                }
                setupBottomLayout("onekey", entity.getAgreementText(), entity.getButtonText(), entity.getTabText(), entity.getHelpText());
            }
        }
    }

    @Override
    public void setupSmsLayout() {
        // Follows the one-key pattern. The SMS views, focus listeners, text watcher and clear
        // buttons are set up once, guarded by smsViewBound.
        for (Object object : dialogEntity.getLoginTypes()) {
            if (object instanceof SMSLoginEntity) {
                SMSLoginEntity entity = (SMSLoginEntity) object;
                if (!smsViewBound) {
                    SmsLayoutInflater.initViews(this, entity);
                    SmsLayoutInflater.setupFocusListeners(this);
                    // 状态监听
                    SmsLayoutInflater.setupTextWatchers(this, result -> {
                        // While a countdown holds mode at MODE_LOADING, typing leaves the code
                        // label and mode alone, so the countdown keeps control until it ends.
                        if (mode != MODE_LOADING) {
                            boolean isEmptyCode = TextUtils.isEmpty(result.data());
                            TextView tv = findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
                            // An empty watched value dims the code label and sets MODE_EMPTY. Any
                            // text turns it to the active color and sets MODE_FILLED, which lets
                            // doLogin send.
                            tv.setTextColor(Color.parseColor(isEmptyCode ? "#66000000" : "#FF4F5B"));
                            mode = isEmptyCode ? MODE_EMPTY : MODE_FILLED;
                        }
                    });
                    SmsLayoutInflater.setupClearButtons(this);
                    smsViewBound = true;
                }
                setupBottomLayout("phone", entity.getAgreementText(), entity.getButtonText(), entity.getTabText(), entity.getHelpText());
            }
        }
    }

    @Override
    public void setupPasswordLayout() {
        // Same pattern for the password form. The inflate and view setup run once, guarded by
        // passwordViewBound, and the bottom bar is rebuilt on every visit.
        for (Object object : dialogEntity.getLoginTypes()) {
            if (object instanceof PSWLoginEntity) {
                PSWLoginEntity entity = (PSWLoginEntity) object;
                if (!passwordViewBound) {
                    PasswordLayoutInflater.inflate(this, entity);
                    PasswordLayoutInflater.initViews(this);
                    passwordViewBound = true;
                }
                setupBottomLayout("password", entity.getAgreementText(), entity.getButtonText(), entity.getTabText(), entity.getHelpText());
            }
        }
    }

    @Override
    public void setupTestLayout() {
        // The test tab does no one-time setup. Its click listener and bottom bar are set again
        // each time the test area becomes visible.
        TextView testView = findViewById(Res.id("thee_ope_account_id_tv_test"));
        testView.setOnClickListener(v -> {
            setSelectedTab("test");
            TabHelper.switchTab(this, "test", tabTypes);
        });
        // The bottom bar texts come from string resources, not from a login type entity.
        setupBottomLayout("test", Res.getString(Res.string("thee_ope_account_login_disagreement")), Res.getString(Res.string("thee_ope_account_mobile_btn")), Res.getString(Res.string("thee_ope_account_app_tab")), Res.getString(Res.string("thee_ope_account_reset_pwd_help")));
    }

    @Override
    public void setupBottomLayout(String type, String agreement, String button, String tabText, String help) {
        // Applies the texts for the given type, then sets up help and agreement. The app-tab link,
        // agreement label and commit button are rebound each call, so the last call's type is the
        // one in effect.
        BottomLayoutHelper.applyLayout(this, type, agreement, button, tabText, help);
        BottomLayoutHelper.setupHelpAndAgreement(this);
        // The first tap builds the app layout unless setupTabs did, and appTabShown stops later
        // taps from building it again. Each tap still hides and clears the tabs.
        TextView app = findViewById(Res.id("thee_ope_account_id_tv_app"));
        app.setOnClickListener(v -> {
            // The soft keyboard is hidden and code inputs are cleared before the panel changes, so
            // no open keyboard or typed code is left behind the app panel.
            TabHelper.hideSoftInputs(this);
            TabHelper.clearCodeInputs(this);
            showAppLayout();
            if (!appTabShown) {
                setupAppLayout();
                appTabShown = true;
            }
            // clickName is a shared static field that reportClick reads, so it has to be assigned
            // before each report. Here it is the app-login label with "tab" appended.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login")) + "tab";
            EventReport.reportClick();
        });
        AlignTextView atv = findViewById(Res.id("thee_ope_account_id_atv_agreement"));
        // Label taps in the agreement text come back to this dialog through onFinished.
        atv.setOnALabelClick(this);
        // The commit button is bound for the type passed in, so the type of the last shown form
        // sets the action the button triggers.
        BottomLayoutHelper.bindCommitClick(this, dialogEntity, type);
    }

    @Override
    public void onTabChanged(String selectedTabName) {
        setSelectedTab("phone");
        TabHelper.switchTab(this, "phone", tabTypes);
    }

    public void setContentVisibility(int onekey, int mobile, int password, int test) {
        // The four arguments map in order to the one-key, mobile, password and test content areas.
        findViewById(Res.id("thee_ope_account_id_quick_ll_content")).setVisibility(onekey);
        findViewById(Res.id("thee_ope_account_id_mobile_rl_content")).setVisibility(mobile);
        findViewById(Res.id("thee_ope_account_id_psw_rl_content")).setVisibility(password);
        findViewById(Res.id("thee_ope_account_id_test_ll_content")).setVisibility(test);
        // Only areas set to VISIBLE run their setup method, and they run in the fixed order
        // one-key, SMS, password, test.
        if (onekey == View.VISIBLE) {
            setupOneKeyLayout();
        }
        if (mobile == View.VISIBLE) {
            setupSmsLayout();
        }
        if (password == View.VISIBLE) {
            setupPasswordLayout();
        }
        if (test == View.VISIBLE) {
            setupTestLayout();
        }
    }

    @Override
    public void showSmsDialog(String phone, String type, String message) {
        // Opens a confirm dialog on the owner activity showing the given message. The close button
        // only dismisses it.
        new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder().negativeButton(Res.string("thee_action_close"), (dialog, which) -> dialog.dismiss())
                .positiveButton(Res.string("thee_ope_account_sms_send"), (dialog, which) -> {
                    Activity activity = getOwnerActivity();
                    // With no owner activity the tap returns early, and the confirm dialog stays
                    // open.
                    if (activity == null) return;
                    // The smsto URI addresses the message to the given number, and the type
                    // argument is put in the message body through the sms_body extra.
                    Uri uri = Uri.parse("smsto:" + phone);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", type);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }), message).show();
    }

    @Override
    public void startCountdown(TextView code, EditText phone, int countdownTime, String type) {
        ActivityExt.toast(Res.string("thee_ope_account_send_sms_success"));
        // A new TimeMachine is built on every call, and it cancels itself and drops its task when
        // the count runs out.
        TimeMachine machine = new TimeMachine(1);
        machine.addTask(new TimeMachine.PeriodTask(countdownTime) {
            @Override
            public void onRepeat(boolean isReset, long preRepeatCount, long repeatCount, long currentTime) {
                // Ends on the tick where repeatCount + 1 reaches total. With countdownTime 3,
                // ticks 0 and 1 show 2 and 1, and tick 2 ends the countdown.
                if (repeatCount + 1 >= total) {
                    // At the end, the phone field's text decides the state. Empty gives the dim
                    // color and MODE_EMPTY, and any text gives the active color and MODE_FILLED,
                    // ready for a resend.
                    boolean isEmptyCode = TextUtils.isEmpty(phone.getText());
                    code.setTextColor(Color.parseColor(isEmptyCode ? "#959595" : "#FF4F5B"));
                    mode = isEmptyCode ? MODE_EMPTY : MODE_FILLED;
                    code.setText(Res.string("thee_ope_account_code_send"));
                    machine.cancel();
                    machine.removeTask(this);
                } else {
                    if (repeatCount == 0) {
                        code.setTextColor(Color.parseColor("#959595"));
                        mode = MODE_EMPTY;
                    }
                    code.setText(Res.getString(Res.string("thee_ope_account_code_interval"), new Object[]{total - repeatCount - 1}));
                    // Every tick that is not the last one leaves mode at MODE_LOADING, which keeps
                    // doLogin and the text watcher idle while the countdown runs.
                    mode = MODE_LOADING;
                }
            }
        });
        machine.start();
    }

    @Override
    public void doLogin(EditText phone, TextView codeView) {
        // Nothing is sent unless mode is MODE_FILLED. This blocks a new request while a countdown
        // runs or while the watched field is empty.
        if (mode != MODE_FILLED) return;
        CheckBox appCbAgreement = findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        CheckBox cbAgreement = findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        // A checked form agreement box sends the code at once. Otherwise the protocol dialog runs
        // first, and on its result both the form box and the app panel box are checked before
        // sending.
        if (cbAgreement.isChecked()) {
            LoginPresenter.getInstance().sendSmsCode(this, phone, codeView);
        } else {
            new CheckProtocolDialog(getOwnerActivity(), dialogEntity.getProtocol(), "phone", result -> {
                cbAgreement.setChecked(true);
                appCbAgreement.setChecked(true);
                LoginPresenter.getInstance().sendSmsCode(this, phone, codeView);
            }).show();
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Callback from the agreement label bound in setupBottomLayout. The label data from the
        // result is passed to ALabelSupport together with the owner activity.
        ALabelSupport.open(getOwnerActivity(), result.data());
    }

    public void setSelectedTab(String selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void focusInput(EditText etv) {
        // The 300 ms delay gives the view time to be ready before it takes focus. The cursor is
        // then placed after the last character.
        etv.postDelayed(() -> {
            etv.requestFocus();
            etv.setSelection(etv.getText().length());
            // In landscape the field gets focus but no soft keyboard is requested.
            if (!TheeOperate.getOptions().isPortrait()) return;
            InputMethodManager manager = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // 用于执行显示键盘的操作
            manager.showSoftInput(etv, InputMethodManager.SHOW_IMPLICIT);
        }, 300);
    }

    /**
     * 清空输入框的点击事件
     */
    private static final class ClearInputClickListener extends OnPreventMultipleClickListener {
        /**
         * The field this listener empties. The dialog reference is used only to reach the owner
         * activity for the input method service.
         */
        public final EditText et;
        public final LoginDialog dialog;

        ClearInputClickListener(LoginDialog dialog, EditText et) {
            this.dialog = dialog;
            this.et = et;
        }

        @Override
        public void OnPreventMultipleClick(View v) {
            // The field is emptied, takes focus and asks for the keyboard with no flags, so the
            // user can retype at once.
            this.et.setText("");
            this.et.requestFocus();
            ((InputMethodManager) this.dialog.getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.et, 0);
        }
    }

    /**
     * 验证码检测，有内容则可以点击登录按钮
     */
    private static final class MobileInputWatcher extends DefaultTextWatcher {
        /**
         * et holds the phone number and etCode the code. Both are checked on every change to
         * either field this watcher is attached to.
         */
        public final EditText et;
        public final EditText etCode;
        public final LoginDialog dialog;
        public final TextView tvLogin;

        MobileInputWatcher(LoginDialog dialog, EditText et, EditText etCode, TextView tvLogin) {
            this.dialog = dialog;
            this.et = et;
            this.etCode = etCode;
            this.tvLogin = tvLogin;
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            String phone = this.et.getText().toString().trim();
            String code = this.etCode.getText().toString().trim();
            // Both values are trimmed first, so a field with only spaces counts as empty and keeps
            // the login button off.
            boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code);
            this.tvLogin.setEnabled(enabled);
            // The text color follows the enabled state, so a disabled button also looks disabled.
            this.tvLogin.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#FF959D"));
        }
    }

    /**
     * 倒计时
     */
    private static final class CodeCountdownTask extends TimeMachine.PeriodTask {
        /**
         * Holds the countdown views and the machine, so the task can stop itself, and the dialog,
         * so it can write the shared mode.
         */
        public final EditText etCode;
        public final TimeMachine machine;
        public final TextView tvCode;
        public final LoginDialog dialog;

        /**
         * total is handed to PeriodTask and bounds the ticks.
         */
        CodeCountdownTask(LoginDialog dialog, long total, EditText etCode, TextView tvCode, TimeMachine machine) {
            super(total);
            this.dialog = dialog;
            this.etCode = etCode;
            this.tvCode = tvCode;
            this.machine = machine;
        }

        @Override
        public void onRepeat(boolean isReset, long preRepeatCount, long repeatCount, long currentTime) {
            if (repeatCount + 1 >= this.total) {
                // At the end, the code field is trimmed and checked. Its state picks the label
                // color and whether mode becomes MODE_EMPTY or MODE_FILLED.
                boolean isEmptyCode = TextUtils.isEmpty(this.etCode.getText().toString().trim());
                this.tvCode.setTextColor(Color.parseColor(isEmptyCode ? "#959595" : "#FF4F5B"));
                this.dialog.mode = isEmptyCode ? MODE_EMPTY : MODE_FILLED;
                this.tvCode.setText(Res.string("thee_ope_account_code_send"));
                // The machine is cancelled and the task removed so no later tick rewrites the
                // label.
                this.machine.cancel();
                this.machine.removeTask(this);
                return;
            }
            if (repeatCount == 0) {
                this.tvCode.setTextColor(Color.parseColor("#959595"));
                this.dialog.mode = MODE_EMPTY;
            }
            // With total 60, tick 0 shows 59 and tick 58 shows 1. Mode always ends at MODE_LOADING
            // here, overriding the MODE_EMPTY set on the first tick.
            this.tvCode.setText(Res.getString(Res.string("thee_ope_account_code_interval"), new Object[]{this.total - repeatCount - 1}));
            this.dialog.mode = MODE_LOADING;
        }
    }

    /**
     * 登录逻辑
     */
    private static final class MobileLoginClickListener extends OnPreventMultipleClickListener {
        /**
         * The two fields read when the login runs. Both are trimmed before they are passed to
         * phoneLogin.
         */
        public final EditText et;
        public final EditText etCode;
        public final LoginDialog dialog;

        MobileLoginClickListener(LoginDialog dialog, EditText et, EditText etCode) {
            this.dialog = dialog;
            this.et = et;
            this.etCode = etCode;
        }

        @Override
        public void OnPreventMultipleClick(View v) {
            CheckBox cb_agree;
            // The shared click name is set before reportClick, so the login-button click is
            // reported before the agreement check.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
            EventReport.reportClick();
            cb_agree = this.dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
            if (cb_agree.isChecked()) {
                LoginPresenter.getInstance().phoneLogin(this.dialog.getOwnerActivity(), this.et.getText().toString().trim(), this.etCode.getText().toString().trim());
            } else {
                // After the protocol result only the form agreement box is checked, then phone
                // login runs with the trimmed values read at that moment.
                new CheckProtocolDialog(this.dialog.getOwnerActivity(), this.dialog.dialogEntity.getProtocol(), "phone", result -> {
                    cb_agree.setChecked(true);
                    LoginPresenter.getInstance().phoneLogin(this.dialog.getOwnerActivity(), this.et.getText().toString().trim(), this.etCode.getText().toString().trim());
                }).show();
            }
        }
    }

    /**
     * 验证码检测，有内容则可以点击登录按钮
     */
    private static final class PasswordInputWatcher extends DefaultTextWatcher {
        /**
         * Same enable rule as the mobile watcher, applied to the account and password fields.
         */
        public final EditText et;
        public final EditText etCode;
        public final LoginDialog dialog;
        public final TextView tvLogin;

        PasswordInputWatcher(LoginDialog dialog, EditText et, EditText etCode, TextView tvLogin) {
            this.dialog = dialog;
            this.et = et;
            this.etCode = etCode;
            this.tvLogin = tvLogin;
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            String phone = this.et.getText().toString().trim();
            String code = this.etCode.getText().toString().trim();
            // Both fields must hold non-blank text after trimming before the login button is
            // enabled.
            boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code);
            this.tvLogin.setEnabled(enabled);
            this.tvLogin.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#FF959D"));
        }
    }

    /**
     * 登录逻辑
     */
    private static final class PasswordLoginClickListener extends OnPreventMultipleClickListener {
        /**
         * Account and password fields. Their text is passed to accountLogin as entered, without
         * trimming.
         */
        public final EditText et;
        public final EditText etCode;
        public final LoginDialog dialog;

        PasswordLoginClickListener(LoginDialog dialog, EditText et, EditText etCode) {
            this.dialog = dialog;
            this.et = et;
            this.etCode = etCode;
        }

        /**
         * Runs once the protocol dialog returns. It checks the box and then starts the same
         * account login as a direct tap.
         */
        private void loginAfterAgreement(CheckBox cb_agree, EditText et, EditText etCode, AlResult result) {
            cb_agree.setChecked(true);
            // Besides the check entity and the two field values, accountLogin gets an empty string
            // and false in both the direct and the deferred path.
            LoginPresenter.getInstance().accountLogin(this.dialog, this.dialog.dialogEntity.getCheckEntity(), et.getText().toString(), etCode.getText().toString(), "", false);
        }

        @Override
        public void OnPreventMultipleClick(View v) {
            // The tap is reported before the agreement check, so it is counted even if the
            // protocol dialog is then dismissed.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
            EventReport.reportClick();
            CheckBox cb_agree = this.dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
            if (cb_agree.isChecked()) {
                LoginPresenter.getInstance().accountLogin(this.dialog, this.dialog.dialogEntity.getCheckEntity(), this.et.getText().toString(), this.etCode.getText().toString(), "", false);
            } else {
                // The protocol dialog is tagged "password" here, while the other login paths use
                // "phone", "quick" or "onekey".
                new CheckProtocolDialog(this.dialog.getOwnerActivity(), this.dialog.dialogEntity.getProtocol(), "password", result -> loginAfterAgreement(cb_agree, this.et, this.etCode, result)).show();
            }
        }
    }

    /**
     * 登录
     */
    private static final class AppLoginClickListener extends OnPreventMultipleClickListener {
        /**
         * Used to reach the form agreement box, the owner activity and the protocol from the
         * dialog entity.
         */
        public final LoginDialog dialog;

        AppLoginClickListener(LoginDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * The result argument is not used. The box is checked, then the app login starts just as on a
         * direct tap.
         */
        private void loginAfterAgreement(CheckBox cb_agree, AlResult result) {
            cb_agree.setChecked(true);
            AppLayoutInflater.startAppLogin(this.dialog.getOwnerActivity());
        }

        /**
         * The click is reported first. An unchecked agreement box defers the app login until the protocol
         * dialog returns a result.
         */
        @Override
        public void OnPreventMultipleClick(View v) {
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
            EventReport.reportClick();
            // The box checked here is the form agreement box, not the one with the app_cb id.
            CheckBox cb_agree = this.dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
            if (cb_agree.isChecked()) {
                AppLayoutInflater.startAppLogin(this.dialog.getOwnerActivity());
            } else {
                new CheckProtocolDialog(this.dialog.getOwnerActivity(), this.dialog.dialogEntity.getProtocol(), "quick", result -> loginAfterAgreement(cb_agree, result)).show();
            }
        }
    }

    /**
     * 获取验证码
     */
    private static final class SendCodeClickListener extends OnPreventMultipleClickListener {
        /**
         * etCode is stored but not passed on. Only the phone field and the code label go to
         * doLogin.
         */
        public final EditText et;
        public final EditText etCode;
        public final LoginDialog dialog;
        /**
         * The code label that doLogin passes to the presenter's SMS send.
         */
        public final TextView tvCode;

        SendCodeClickListener(LoginDialog dialog, EditText et, EditText etCode, TextView tvCode) {
            this.dialog = dialog;
            this.et = et;
            this.etCode = etCode;
            this.tvCode = tvCode;
        }

        /**
         * Passes the phone field and code label to LoginDialog.doLogin, which asks for the code.
         */
        @Override
        public void OnPreventMultipleClick(View v) {
            this.dialog.doLogin(this.et, this.tvCode);
        }
    }

    /**
     * 登录逻辑
     */
    private static final class OneKeyLoginClickListener extends OnPreventMultipleClickListener {
        /**
         * The one-key login goes through the dialog's QuickLogin instance.
         */
        public final LoginDialog dialog;

        OneKeyLoginClickListener(LoginDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void OnPreventMultipleClick(View v) {
            CheckBox cb_agree;
            // The click is reported before the agreement check, as with the other login buttons.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
            EventReport.reportClick();
            cb_agree = this.dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
            if (cb_agree.isChecked()) {
                // With the agreement checked, one-key login starts at once on the owner activity.
                this.dialog.quickLogin.oneKeyLogin(this.dialog.getOwnerActivity());
            } else {
                // If the box is unchecked, the protocol dialog tagged "onekey" runs first. Its
                // result checks the form box and then starts the same one-key login.
                new CheckProtocolDialog(this.dialog.getOwnerActivity(), this.dialog.dialogEntity.getProtocol(), "onekey", result -> {
                    cb_agree.setChecked(true);
                    this.dialog.quickLogin.oneKeyLogin(this.dialog.getOwnerActivity());
                }).show();
            }
        }
    }
}
