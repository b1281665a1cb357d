/*
 * Drives a one-tap phone-number login. login initializes the non-password SDK once with the app id
 * and configured key, then checkSupport asks whether the device can use it and reports that to the
 * caller, starting hackQuickLogin.watch only when the code is 0. oneKeyLogin shows a loading
 * dialog, hooks the activity and opens the full-screen login page. On success the returned mobile,
 * token and first-check flag go to loginWithToken, which hands them to the shared LoginPresenter
 * and routes its outcome either to Login's dispatch or to a failure report and toast.
 */
package com.mivaria.operate.account.onekey;

import android.app.Activity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.data.DataListener;

/**
 * 一键登录总类
 */
public class QuickLogin {

    /**
     * One helper per QuickLogin instance, so watch, hook and unhook act on the same object across
     * calls; release also unhooks it.
     */
    public final HackQuickLogin hackQuickLogin = new HackQuickLogin();

    /**
     * 初始化一键登录并检测设备是否支持
     */
    public void login(Activity activity, AlListener<Void> initListener, DataListener<String> failureListener) {
        //一键登陆初始化
        if (!LoginNonPassword.isInitialized()) {
            // Initialization runs only while the SDK reports it is not yet initialized. The
            // support check runs in the init callback whatever its code, so a failed init still
            // reaches initListener through canSupport.
            LoginNonPassword.init(
                    new Options().debug(false).context(AlContext.appContext()),
                    new Client()
                            .appId(OperateProvider.getInstance().getAppId())
                            .appKey(OperateProvider.getInstance().getConfig().oneKey.appKey),
                    (code, message) -> {
                        AlLog.v("QuickLogin init: %s, %s", code, message);
                        checkSupport(activity, initListener, failureListener);
                    });
        } else {
            checkSupport(activity, initListener, failureListener);
        }
    }

    /**
     * 检测设备是否支持登录
     */
    public final void checkSupport(Activity activity, AlListener<Void> initListener, DataListener<String> failureListener) {
        LoginNonPassword.canSupport((code, message) -> {
            AlLog.v("QuickLogin canSupport: %s, %s", code, message);
            // Success is code 0 alone: code 0 gives AlResult(0, true, message), and any other code
            // gives success false with that code.
            initListener.onFinished(new AlResult<>((int) code, code == 0, message));
            if (code == 0) {
                // Watching with the failure listener starts only once the device is known to
                // support the login.
                hackQuickLogin.watch(activity, failureListener);
            }
        });
    }

    /**
     * 进入一键登录页面
     */
    public void oneKeyLogin(Activity activity) {
        // The hook must be in place before LoginNonPassword.login opens the page; the callback
        // undoes it on both branches.
        hackQuickLogin.hook(activity);
        ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();
        LoginNonPassword.login(
                activity,
                (code, message, user) -> {
                    AlLog.v("After quick login : %s, %s", code, message);
                    // On success the progress dialog is not dismissed here but passed on, so
                    // LoginPresenter.login can use it.
                    if (code == 0) {
                        loginWithToken(activity, progressDialog, user.getMobile(), user.getToken(), user.isFirstCheck());
                    } else {
                        // A message equal to either network-error string becomes one generic
                        // network toast; any other message is shown as is. message must be
                        // non-null here, or equals throws.
                        if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))
                                || message.equals(Res.getString(Res.string("thee_ope_account_one_key_net_work_error")))) {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        } else {
                            ActivityExt.toast(message);
                        }
                        // Only the failure path dismisses the dialog here.
                        progressDialog.dismiss();
                    }
                    hackQuickLogin.unhook(activity);
                },
                new LoginUiModel().fullScreen(true));
    }

    /**
     * 释放资源
     */
    public void release(Activity activity) {
        hackQuickLogin.unhook(activity);
    }

    public final void loginWithToken(Activity activity, ProgressDialog dialog,
                                String mobile, String token, boolean isFirstCheck) {
        LoginPresenter loginPresenter = LoginPresenter.getInstance();
        // The listener is set on the shared presenter before login is called, so this call's
        // result reaches it; a later loginWithToken replaces it.
        loginPresenter.setLoginListener(result -> {
            if (result.success()) {
                // The login type is set before dispatchResult, and only on success.
                loginPresenter.saveLoginType("onekey");
                Login.getInstance().dispatchResult(result);
            } else {
                // Failures are reported under the refresh-token event with the result's code and
                // message, then shown as a toast.
                reportFailure(activity, result);
                ActivityExt.toast(result.message());
            }
        });

        loginPresenter.login(dialog, token, mobile, isFirstCheck);
    }

    /**
     * 上报登录失败
     */
    public final void reportFailure(Activity activity, AlResult<Void> result) {
        new OpeExpReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
    }
}
