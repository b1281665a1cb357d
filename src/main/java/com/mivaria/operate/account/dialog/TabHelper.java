/*
 * Drives the login dialog's tab strip and switches among its four panels: quick or one-key, phone
 * code, password and test. setupTabs shows up to three tab views from the given keys and names and
 * attaches click handlers that call switchTabWithFlag. restoreLastLogin picks the opening tab.
 * switchTabWithFlag highlights the chosen tab, asks the dialog to show one panel, hands a valid
 * phone number between the phone and password forms, and places focus. The static currentTab
 * remembers the previous tab for that hand-over, and a tab's text color doubles as its selected
 * state.
 */
package com.mivaria.operate.account.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.ArrayList;

class TabHelper {

    /**
     * PublicSetting key whose boolean, default false, decides in updateTabVisibility whether the
     * fourth (test) tab view is shown.
     */
    public static final String SP_USERNAME_LOGIN_KEY = "sdk_username_login";
    /**
     * Key of the tab last switched to. It starts as "quick", which matches no case in
     * switchTabWithFlag, so the first switch never copies a number from the other form. Being
     * static, it keeps its value across dialog instances.
     */
    public static String currentTab = "quick";

    public TabHelper() {}

    /**
     * tabs holds the keys and tabNames the matching labels, index for index, so tabNames must be
     * at least as long as tabs. Only the first three entries get a view. Views past tabs.size()
     * keep the visibility the layout gave them.
     */
    public static void setupTabs(LoginDialog dialog, ArrayList<String> tabs, ArrayList<String> tabNames) {

        TextView tv1 = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tv2 = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tv3 = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        final View tv4 = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        for (int i = 0; i < tabs.size(); i++) {
            if (i == 0) {
                tv1.setVisibility(View.VISIBLE);
                tv1.setText(tabNames.get(0));
                tv1.setOnClickListener(v -> {
                    String selectedType = tabs.get(0);
                    int currentColor = tv1.getCurrentTextColor();
                    // A click on a tab that already shows the highlight color, which only
                    // highlightTab sets, counts as a repeat. A repeat keeps the keyboard and skips
                    // the portrait refocus in switchTabWithFlag.
                    boolean isRepeatClick = currentColor == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(selectedType);
                    switchTabWithFlag(dialog, selectedType, tabs, isRepeatClick);

                    //数据收集操作
                    // 埋点 Tab 点击
                    TabClickReportHelper.reportTabClick(selectedType);

                });
            } else if (i == 1) {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(tabNames.get(1));
                tv2.setOnClickListener(v -> {
                    String selectedType = tabs.get(1);
                    int currentColor = tv2.getCurrentTextColor();
                    boolean isRepeatClick = currentColor == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(selectedType);
                    switchTabWithFlag(dialog, selectedType, tabs, isRepeatClick);

                    //数据收集操作
                    // 埋点 Tab 点击
                    TabClickReportHelper.reportTabClick(selectedType);
                });
            } else if (i == 2) {
                tv3.setVisibility(View.VISIBLE);
                tv3.setText(tabNames.get(2));
                tv3.setOnClickListener(v -> {
                    String selectedType = tabs.get(2);
                    int currentColor = tv3.getCurrentTextColor();
                    boolean isRepeatClick = currentColor == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(selectedType);
                    switchTabWithFlag(dialog, selectedType, tabs, isRepeatClick);

                    //数据收集操作
                    // 埋点 Tab 点击
                    TabClickReportHelper.reportTabClick(selectedType);

                });

                // 每个 Tab 使用独立的 LayoutParams，按标题长度分配权重
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weights are set only when a third tab exists. Each tab's weight is its title
                // length, so titles of 4, 2 and 2 characters share spare width 4:2:2, and the test
                // view gets a fixed weight of 4.
                layoutParams.weight = tabNames.get(0).length();
                tv1.setLayoutParams(layoutParams);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = tabNames.get(1).length();
                tv2.setLayoutParams(layoutParams);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = tabNames.get(2).length();
                tv3.setLayoutParams(layoutParams);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 4.0F;
                tv4.setLayoutParams(layoutParams);
            }
        }

        // 显示快捷登录布局
        showCollectionLayout(dialog);
    }

    // 显示快捷登录布局
    public static void showCollectionLayout(LoginDialog dialog) {
        // 跳转到快捷登录布局
        dialog.findViewById(Res.id("thee_ope_account_id_app_ll_container")).setVisibility(View.GONE);
        // The app container is hidden and the collection top bar shown. setContentVisibility then
        // shows all four panels at once until a switchTabWithFlag call hides all but one.
        dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_top")).setVisibility(View.VISIBLE);

        // 设置各登录布局的显隐状态
        dialog.setContentVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE); // 顺序：快捷登录, 手机登录, 密码登录, 测试登录

        // 设置底部布局
        View bottomLayout = dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_bottom"));
        bottomLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Hides the keyboard for the phone and code fields of both the phone and password forms, one
     * window token at a time. The dialog must have an owner activity, because getOwnerActivity
     * supplies the InputMethodManager.
     */
    public static void hideSoftInputs(LoginDialog dialog) {
        InputMethodManager inputManager = (InputMethodManager) dialog.getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editTextPhoneM = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCodeM = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        IBinder mToken = editTextPhoneM.getWindowToken();
        inputManager.hideSoftInputFromWindow(mToken, 0);
        mToken = editTextCodeM.getWindowToken();
        inputManager.hideSoftInputFromWindow(mToken, 0);

        EditText editTextPhoneP = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText editTextCode = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        mToken = editTextPhoneP.getWindowToken();
        inputManager.hideSoftInputFromWindow(mToken, 0);
        mToken = editTextCode.getWindowToken();
        inputManager.hideSoftInputFromWindow(mToken, 0);
    }

    /**
     * If any of the first three tabs is hidden, all four are centered. The test tab's visibility
     * then comes from the stored setting, and when it shows, the third tab is centered as well.
     */
    public static void updateTabVisibility(LoginDialog dialog) {
        TextView tv1 = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tv2 = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tv3 = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView tv4 = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        if (tv1.getVisibility() == View.GONE || tv2.getVisibility() == View.GONE || tv3.getVisibility() == View.GONE) {
            tv1.setGravity(Gravity.CENTER);
            tv2.setGravity(Gravity.CENTER);
            tv3.setGravity(Gravity.CENTER);
            tv4.setGravity(Gravity.CENTER);
        }

        // 使用 PublicSetting 控制显示状态
        boolean show = PublicSetting.get(SP_USERNAME_LOGIN_KEY, false);
        tv4.setVisibility(show ? View.VISIBLE : View.GONE);


        if (tv4.getVisibility() == View.VISIBLE) {
            tv3.setGravity(Gravity.CENTER);
        }
    }


    /**
     * The tab at selectedTab's index in tabs gets the highlight color and the others the normal
     * color. "test" is checked separately after the loop and always maps to the fourth view. A key
     * found only at index 3 or later, or not found at all, changes no colors.
     */
    public static void highlightTab(LoginDialog dialog, String selectedTab, ArrayList<String> tabs) {
        for (int i = 0; i < tabs.size(); i++) {
            if (selectedTab.equals(tabs.get(i))) {
                if (i == 0) {
                    setTabColors(dialog, "#FF4F5B", "#DE000000", "#DE000000", "#DE000000");
                } else if (i == 1) {
                    setTabColors(dialog, "#DE000000", "#FF4F5B", "#DE000000", "#DE000000");
                } else if (i == 2) {
                    setTabColors(dialog, "#DE000000", "#DE000000", "#FF4F5B", "#DE000000");
                }
            }
        }

        if (selectedTab.equals("test")) {
            setTabColors(dialog, "#DE000000", "#DE000000", "#DE000000", "#FF4F5B");
        }
    }

    /**
     * Opens on the last login type if it is non-empty and listed in tabs. First the saved account
     * is put into that form's phone field, and for phone the send-code button is also given the
     * highlight color. Otherwise the order is onekey, then phone, then password, with the phone
     * field focused for the last two. If none of these is listed, no switch happens.
     */
    public static void restoreLastLogin(LoginDialog dialog, ArrayList<String> tabs) {
        String lastSelectedType = LoginPresenter.getInstance().getLastLoginType();
        if (!TextUtils.isEmpty(lastSelectedType) && tabs.contains(lastSelectedType)) {
            String lastPhone = LoginPresenter.getInstance().getLastAccount();
            if (lastSelectedType.equals("phone") && !TextUtils.isEmpty(lastPhone)) {
                EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                editTextPhone.setText(lastPhone);
                TextView textPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
                textPhone.setTextColor(Color.parseColor("#FF4F5B"));
            } else if (lastSelectedType.equals("password") && !TextUtils.isEmpty(lastPhone)) {
                EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                editTextPhone.setText(lastPhone);
            }

            // switchTab passes isRepeatClick as false, so the keyboard is hidden first and
            // portrait focus rules apply.
            switchTab(dialog, lastSelectedType, tabs);
        } else {
            if (tabs.contains("onekey")) {
                switchTab(dialog, "onekey", tabs);
            } else if (tabs.contains("phone")) {
                EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                switchTab(dialog, "phone", tabs);
                dialog.focusInput(editTextPhone);
            } else if (tabs.contains("password")) {
                EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                switchTab(dialog, "password", tabs);
                dialog.focusInput(editTextPhone);
            }
        }
    }


    /**
     * Empties both code fields. It is called when moving to one-key login, so no typed code stays
     * in the hidden forms.
     */
    public static void clearCodeInputs(LoginDialog dialog) {
        EditText editTextCodeOne = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        EditText editTextCodeTwo = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        editTextCodeOne.setText("");
        editTextCodeTwo.setText("");
    }

    /**
     * <pre>
     * 切换Tab
     * </pre>
     */
    public static void switchTab(LoginDialog dialog, String selectedType, ArrayList<String> tabs) {
        // Switches made from code are never treated as repeat clicks.
        switchTabWithFlag(dialog, selectedType, tabs, false);
    }

    /**
     * 重载方法，增加一个参数，是否重复点击当前已选中的 Tab
     */
    public static synchronized void switchTabWithFlag(LoginDialog dialog, String selectedType, ArrayList<String> tabs, boolean isRepeatClick) {
        // A repeat click leaves the keyboard as it is. Any other switch hides it from all four
        // fields first.
        if (!isRepeatClick) {
            hideSoftInputs(dialog);
        }
        // An unknown key skips every case but still becomes currentTab below.
        switch (selectedType) {
            case "onekey": {
                clearCodeInputs(dialog);
                highlightTab(dialog, "onekey", tabs);
                dialog.setContentVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE);
                break;
            }
            case "test": {
                highlightTab(dialog, "test", tabs);
                dialog.setContentVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                break;
            }
            case "phone": {
                highlightTab(dialog, "phone", tabs);
                dialog.setContentVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE);

                EditText mModeEditText = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                EditText mPswEditText = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                // Coming from the password tab, a number there that LoginPresenter.isValidPhone
                // accepts is copied into the phone field, overwriting it.
                if (TabHelper.currentTab.equals("password")
                        && LoginPresenter.getInstance().isValidPhone(mPswEditText.getText())) {
                    mModeEditText.setText(mPswEditText.getText());
                }
                // With a valid number, the cursor goes to index length, after the last digit, so
                // typing continues at the end.
                if (LoginPresenter.getInstance().isValidPhone(mModeEditText.getText())) {
                    mModeEditText.requestFocus();
                    mModeEditText.setSelection(mModeEditText.getText().length());
                }

                // Only in portrait and not on a repeat click does an invalid or empty number get
                // focus through the dialog's focusInput. Otherwise only the requestFocus above may
                // apply.
                if (TheeOperate.getOptions().isPortrait() && !isRepeatClick
                        && !LoginPresenter.getInstance().isValidPhone(mModeEditText.getText())) {
                    dialog.focusInput(mModeEditText);
                }
                break;
            }

            case "password": {
                highlightTab(dialog, "password", tabs);
                dialog.setContentVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE);

                EditText mModeEditText = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                EditText mPswEditText = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                EditText mPswEditCode = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
                // Mirror of the phone case: a valid number from the phone tab is copied into the
                // password form's phone field.
                if (TabHelper.currentTab.equals("phone")
                        && LoginPresenter.getInstance().isValidPhone(mModeEditText.getText())) {
                    mPswEditText.setText(mModeEditText.getText());
                }
                if (LoginPresenter.getInstance().isValidPhone(mPswEditText.getText())) {
                    mPswEditText.requestFocus();
                    mPswEditText.setSelection(mPswEditText.getText().length());
                }

                if (TheeOperate.getOptions().isPortrait() && !isRepeatClick) {
                    // Focus goes to the password form's code field when the number is already
                    // valid, and to the number field otherwise.
                    EditText focusView = LoginPresenter.getInstance().isValidPhone(mPswEditText.getText()) ? mPswEditCode : mPswEditText;
                    dialog.focusInput(focusView);
                }
                break;
            }
        }
        // Recorded last, so the next switch can tell which form to copy the number from.
        TabHelper.currentTab = selectedType;
    }


    /**
     * Takes the colors for the first, second, third and test views, in that order. All four are
     * reset to normal weight, then only the first one given the highlight color is made bold. If
     * none has the highlight color, none is bold.
     */
    public static void setTabColors(LoginDialog dialog, String color1, String color2, String color3, String color4) {
        TextView tv1 = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView tv2 = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView tv3 = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView tv4 = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));

        tv1.setTextColor(Color.parseColor(color1));
        tv2.setTextColor(Color.parseColor(color2));
        tv3.setTextColor(Color.parseColor(color3));
        tv4.setTextColor(Color.parseColor(color4));

        tv1.setTypeface(null, Typeface.NORMAL);
        tv2.setTypeface(null, Typeface.NORMAL);
        tv3.setTypeface(null, Typeface.NORMAL);
        tv4.setTypeface(null, Typeface.NORMAL);


        if (color1.equals("#FF4F5B")) {
            tv1.setTypeface(null, Typeface.BOLD);
        } else if (color2.equals("#FF4F5B")) {
            tv2.setTypeface(null, Typeface.BOLD);
        } else if (color3.equals("#FF4F5B")) {
            tv3.setTypeface(null, Typeface.BOLD);
        } else if (color4.equals("#FF4F5B")) {
            tv4.setTypeface(null, Typeface.BOLD);
        }
    }
}
