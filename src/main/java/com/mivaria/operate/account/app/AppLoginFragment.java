/*
 * Hosts the vending-app login screen. On creation it either shows a loading dialog and asks
 * AppLoginHandler to launch the vending app for OAuth, or reports a failed result through Login
 * and closes when options are missing or vending-app login is turned off. The launched app's
 * answer comes back through onActivityResult and is passed to the same handler along with the
 * dialog, so the handler can dismiss it.
 */
package com.mivaria.operate.account.app;

import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

public class AppLoginFragment extends MediatorFragment {
    public static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";
    public final AppLoginHandler loginHandler = new AppLoginHandler();
    /**
     * Stays null unless the vending-login branch of onCreate ran; the handler checks for null
     * before dismissing it.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginHandler.handleOauthResult(getActivity(), progressDialog, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchScreenCompat.adapt(getActivity());
        TheeOptions options = TheeOperate.getOptions();
        // Both checks must pass before launching, because the handler reads the game id from these
        // options without a null check.
        if (options != null && OperateProvider.getInstance().isVendingAppLoginEnabled()) {
            this.progressDialog = ProgressDialog.show(getMediator().getContext(), Res.string("thee_ope_loading"));
            // A new Bundle holds no values, so the default action is used
            Bundle args = new Bundle();
            loginHandler.startVendingAppOauth(this,
                    args.getString(KEY_ACTION_OAUTH, "com.ssbq.vending.action.OAUTH"));
        } else {
            // With no activity, nothing is reported and no result is dispatched to Login.
            if (getActivity() == null) {
                AlLog.v("AppLoginFragment onCreate getContext is null");
                return;
            }
            onInvalidState(getActivity(), options);
            Login.getInstance().dispatchResult(new AlResult<Void>(5, false,
                    Res.string("thee_error_broken_state")));
            finish();
        }
    }
}
