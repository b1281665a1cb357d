/*
 * Launches the vending app for OAuth and turns its answer into an SDK login. startVendingAppOauth
 * sends an action intent with the game id and an origin trace through the fragment's
 * startActivityForResult under request code 520. The fragment's onActivityResult then calls
 * handleOauthResult. On success the returned ids are stored, and uid and token go to
 * loginWithToken, which logs in through the LoginPresenter singleton and dispatches the result to
 * Login. Failures while reading the answer and failures while logging in are reported as the same
 * event, told apart by the stage extra.
 */
package com.mivaria.operate.account.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

class AppLoginHandler {
    public AppLoginHandler() {}

    public void startVendingAppOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        String pkg = PlatformHelper.getVendingPackage();
        // When a vending package is known the intent is pinned to it, so only that app can answer
        // the action; otherwise any app declaring the action may resolve it.
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        // TheeOperate.getOptions() must be non-null here; AppLoginFragment checks this before
        // calling.
        intent.putExtra("game_key", TheeOperate.getOptions().getGameId());
        intent.putExtra("intent_external_trace", new FromPathBuilder()
                .append(Res.getString(Res.string("thee_ope_vending_app_from_login"))).build());
        Activity context = fragment.getActivity();
        AlLog.v("Use Intent, %s", Misc.toJSONObject(intent));
        boolean valid = AlChecker.isActivityValid(context);
        if (valid) {
            try {
                // Starting through the fragment rather than the activity routes the result to that
                // fragment's onActivityResult, where request code 520 is matched again.
                fragment.startActivityForResult(intent, 520);
                AlContext.Options options = AlContext.options();
                context.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } catch (Exception e) {
                e.printStackTrace();
                new OpeExpReport().event("operate.action.launch_vending").intent(intent).exception(e)
                        .page(context.getClass().getSimpleName()).report();
                // Nothing was launched: end as a cancel would, back to the login popup
                fragment.onActivityResult(520, Activity.RESULT_CANCELED, null);
            }
        } else {
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid");
            fragment.onActivityResult(520, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Called for every activity result of the fragment; only request code 520 is acted on, and any
     * other code is just logged.
     */
    public void handleOauthResult(Activity activity, ProgressDialog progressDialog,
                                  int requestCode, int resultCode, Intent data) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (data != null) {
            // The token extra is left out of the log
            Intent loggedData = new Intent(data);
            loggedData.removeExtra("token");
            AlLog.v("Receive Intent: %s", Misc.toJSONObject(loggedData));
        }
        if (requestCode == 520) {
            // Success needs both RESULT_OK and a non-null intent. Example: RESULT_OK (-1) with
            // null data fails this test and is not RESULT_CANCELED (0), so it falls to the last
            // branch and is reported with code -1.
            if (resultCode == Activity.RESULT_OK && data != null) {
                OperateProvider.getInstance().setIds(data.getStringExtra("ids"));
                String uid = data.getStringExtra("uid");
                String token = data.getStringExtra("token");
                loginWithToken(activity, progressDialog, uid, token);
                // The host activity is finished right after loginByToken is called; the progress
                // dialog is handed to the presenter instead of being dismissed here.
                activity.finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity.finish();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new OpeExpReport()
                        .event("login.auth.refresh_token")
                        .intent(data)
                        .code(resultCode)
                        .extra("vending_app_version", App.vendingAppVersionName())
                        .extra("stage", "parse")
                        .report();
                activity.finish();
            }
        }
    }

    /**
     * Uses the same event name as the parse-stage report in handleOauthResult, with stage
     * "refresh" and the presenter's code and message.
     */
    public final void reportRefreshFailure(Activity activity, AlResult<Void> result) {
        new OpeExpReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .extra("vending_app_version", App.vendingAppVersionName())
                .extra("stage", "refresh")
                .report();
    }

    public final void loginWithToken(Activity activity, ProgressDialog progressDialog, String uid, String token) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        // The listener is set before loginByToken is called, so the outcome of that call is
        // handled here. Success records "quick" as the login type and dispatches the result;
        // failure is reported and its message is shown as a toast.
        presenter.setLoginListener(result -> {
            if (result.success()) {
                presenter.saveLoginType("quick");
                Login.getInstance().dispatchResult(result);
            } else {
                reportRefreshFailure(activity, result);
                ActivityExt.toast(result.message());
            }
        });
        presenter.loginByToken(progressDialog, uid, token);
    }
}
