/*
 * Bridges a user-center web page shown in an AlWebView to native actions: navigation and closing,
 * placeholder hiding, a JSON-driven invoke dispatcher, logout confirmation, fullscreen images,
 * opening other HTML pages, account and role switching, and page updates. JavaScript interface
 * calls arrive on a background thread, so most methods post their work with runOnUiThread; invoke
 * and switchAccount instead run directly on the calling thread. The account flows share state
 * through OperateProvider's user provider, whose login token feeds LoginModel requests whose
 * callbacks end in doRoleSwitch.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {

    /**
     * Used to post work to the UI thread and as the owner of every dialog and page opened here.
     */
    private final Activity      activity;
    private final AlWebView     alWebView;
    /**
     * Used only to find the placeholder whose visibility hidePlaceholder changes.
     */
    private final View          rootView;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, View rootView) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = rootView;
    }

    @JavascriptInterface
    public void goBack() {
        // WebView history must be queried and changed on the UI thread, so the whole check runs
        // inside the posted task.
        activity.runOnUiThread(() -> {
            AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());
            if (alWebView.canGoBack()) {
                alWebView.goBack();
            } else {
                // With no history left, back means leaving the page, so the whole user center is
                // dismissed.
                UserCenterNewHandler.dismissUserCenter(activity);
            }
        });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(() -> UserCenterNewHandler.dismissUserCenter(activity));
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(() -> UserCenterNewHandler.setPlaceholderParentVisibility(rootView, View.GONE));
    }

    /**
     * Expects a JSON request such as {"name":"refreshToken","args":{"token":"..."}}, dispatches on
     * name and returns the serialized result object; a JSONException is only logged, so the caller
     * still receives that string.
     */
    @JavascriptInterface
    public String invoke(String jsonObjectStr) {
        JSONObject result = new JSONObject();
        try {
            JSONObject jo = new JSONObject(jsonObjectStr);

            JSONObject args      = jo.optJSONObject("args");
            // optString yields a non-null string for a missing name, so such a request reaches the
            // default branch instead of failing in the switch.
            String     methodStr = jo.optString("name");

            AlLog.v("[userJs] invoke native method: %s", methodStr);

            JSONObject callbacks = jo.optJSONObject("callbacks");

            switch (methodStr) {
                case "openCoupPop":
                    CouponFloat.getInstance().openCouponPop(activity, args);
                    break;
                case "addCoupon":
                    CouponFloat.getInstance().addCoupon(activity, args);
                    break;
                case "refreshToken":
                    // A refreshToken request without args does nothing.
                    if (args != null) {
                        String token = args.optString("token");
                        AlLog.v("[userJs] invoke refresh token success");

                        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();

                        // The provider gets the new token before the requests start, so other code
                        // reading it sees the refreshed token while they are in flight.
                        userProvider.updateToken(token);

                        LoginModel loginModel = new LoginModel();
                        // Login info is stored only on success; a failed request leaves the
                        // previously saved value untouched.
                        loginModel.requestLoginInfo(token, loginResponse -> {
                            if (loginResponse.success()) {
                                StorageUtils.save(StorageUtils.KEY_LOGIN_INFO, XBoxUtils.serialize(loginResponse.data()));
                            }
                        });


                        // This request runs independently of the login-info request, and nothing
                        // here orders their callbacks; success switches to the returned account,
                        // failure restarts login.
                        loginModel.requestUserInfo(token, userProvider.getUserInfo().getAccount(), getAccountResponse -> {
                            if (getAccountResponse.success()) {
                                doRoleSwitch(getAccountResponse.data());
                            } else {
                                // 重新开始登陆
                                ApiAccount.relogin();
                            }
                        });

                    }
                    break;
                default:
                    AlLog.v("[userJs] method not support");
                    break;
            }

        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs invoke method exception: %s", e.getMessage());
        }
        String resultStr = result.toString();
        AlLog.v("[userJs] end invoke method: %s", resultStr);
        return resultStr;
    }

    /**
     * The shared endpoint of the refreshToken, switchAccount and switchAltAccount flows.
     */
    private void doRoleSwitch(final UserInfoEntity userInfoEntity) {
        ApiAccount.switchRole(userInfoEntity);
    }

    @JavascriptInterface
    public void logoutClick() {

        activity.runOnUiThread(() -> {
            // The positive button dismisses the dialog, logs out and reports the quit event in
            // that order; cancel only dismisses.
            ConfirmDialog confirmDialog = new ConfirmDialog(activity, new AbsDialog.Builder().
                    positiveButton(Res.string("thee_ope_uc_action_logout"), (dialog, which) -> {
                        dialog.dismiss();
                        ApiAccount.logout();
                        EventReport.reportEvent("minetab_quit");
                    }).title(Res.string("thee_ope_uc_logout_warning_msg"))
                    .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> {
                        dialog.dismiss();
                    }));
            confirmDialog.show();
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(String imgUrl) {
        activity.runOnUiThread(() -> {
            // The dialog receives the current page URL along with the image URL.
            FullscreenImgDialog dialog = new FullscreenImgDialog(activity, alWebView.getUrl(),
                    imgUrl);
            dialog.show();
        });
    }

    @JavascriptInterface
    public void openHtmlPage(String jsonStr) throws JSONException {
        // Parsing happens on the bridge thread before posting, so malformed JSON throws back to
        // the JavaScript call and nothing is opened.
        final JSONObject jo = new JSONObject(jsonStr);
        activity.runOnUiThread(() -> {
            // The float window is forced into its show/hide state before the new page is opened.
            OperateProvider.getInstance().getDLLHelper().forceShowHideFloatWindow(activity);
            HtmlOrientation.show(activity,
                    jo.optString("title"),
                    jo.optString("url"),
                    jo.optString("orientation"));
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // Analytics attributes are set before the request so any login events raised during the
        // switch carry the mine-tab entrance and source.
        EventId.EventAttribute.loginEntrance = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        EventId.EventAttribute.loginAccountSource = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
        // Closes any open account selector before requesting the list; the same dismissal is
        // repeated on success because another selector may have opened while the request was
        // pending.
        BaseAccountsSelectorDialog.dismissExisting(OperateProvider.getInstance().getCurrentActivity());
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        String currentAccount = OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
        LoginModel loginModel = new LoginModel();
        // Token, platform info and current account are captured before the request, so the dialog
        // uses values from when the switch began.
        loginModel.requestAccounts(loginEntity.getToken(), response -> {
            if (response.success()) {
                BaseAccountsSelectorDialog.dismissExisting(OperateProvider.getInstance().getCurrentActivity());
                EventId.EventAttribute.loginAccountSource = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
                AccountChangeDialog dialog = new AccountChangeDialog(OperateProvider.getInstance().getCurrentActivity(),
                        loginEntity.getToken(),
                        platformUserInfoEntity,
                        response.data(),
                        accountSelectedEntity -> {
                            // The selected entity is not used; the role switch takes whatever user
                            // info the provider holds when this callback fires.
                            doRoleSwitch(OperateProvider.getInstance().getUserProvider().getUserInfo());
                        });
                // The floating button stays suppressed while the dialog is open; the dismiss
                // listener lifts it, so every exit path of the dialog restores the button.
                OperateProvider.getInstance().getFabController().setSuppressed(true);
                dialog.show();
                dialog.setOnDismissListener(dialog1 -> OperateProvider.getInstance().getFabController().setSuppressed(false));

            } else {
                // A failed account request only shows its message; no dialog appears.
                ActivityExt.toast(response.message());
            }
        });
    }

    @JavascriptInterface
    public void switchAltAccount(String accountStr) throws JSONException {
        // The source attribute is set and the JSON parsed on the bridge thread, so bad input
        // throws before any progress dialog appears.
        EventId.EventAttribute.loginAccountSource = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));
        final JSONObject jo = new JSONObject(accountStr);
        activity.runOnUiThread(() -> {
            // The progress dialog is dismissed after either branch of the response callback, so it
            // never outlives the request's reply.
            ProgressDialog switchDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));

            LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            LoginModel loginModel = new LoginModel();
            loginModel.requestAccounts(loginEntity.getToken(), response -> {
                if (response.success()) {
                    response.data().containDefaultAccountEntity();
                    // The role switch uses the account and token from the JavaScript argument, not
                    // from the fetched account list.
                    doRoleSwitch(new UserInfoEntity(jo.optString("account"), jo.optString("token")));
                } else {
                    ActivityExt.toast(response.message());
                }
                switchDialog.dismiss();
            });
        });
    }

    @JavascriptInterface
    public void updatePage(String jsonStr) {
        // The JSON string is passed through unparsed; the fab controller interprets it.
        activity.runOnUiThread(() -> OperateProvider.getInstance().getFabController().updatePage(jsonStr));
    }
}
