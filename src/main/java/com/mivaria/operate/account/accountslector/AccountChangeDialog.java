/*
 * Builds one tappable row for each game account of the platform user under a title that carries
 * the user's nick. A row whose account equals the account in use shows the "current" string in
 * red. Tapping any row makes that account the one in use, closes the dialog and then hands the
 * account to the listener with OK. Because this is a selector, showing it first closes any other
 * selector open on the same activity.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lets the player pick one of the game accounts of the platform user: the current one is marked;
 * a pick makes it the account in use (UserProvider) and is handed to the listener.
 */
public class AccountChangeDialog extends BaseAccountsSelectorDialog {
    private final PlatformUserInfoEntity platformUser;
    private final AccountsEntity accounts;
    private final AlListener<UserInfoEntity> listener;

    public AccountChangeDialog(Activity activity, String token, PlatformUserInfoEntity platformUser,
                               AccountsEntity accounts, AlListener<UserInfoEntity> listener) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("thee_ope_account_dialog_account_change"))
                .cancelable(true).width(Res.dimen("thee_dialog_width_medium")));
        this.platformUser = platformUser;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        TextView title = findViewById(Res.id("thee_ope_account_id_tv_change_title"));
        title.setText(Res.getString(Res.string("thee_ope_account_change_title"), platformUser.getNick()));
        LinearLayout list = findViewById(Res.id("thee_ope_account_id_ll_accounts"));
        // Rows are matched to this by their account string, so two entries with the same account
        // would both be marked as in use.
        String current = OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
        List<UserInfoEntity> items = accounts.getAccounts();
        // The same index serves both the account and nickAt, because AccountsEntity keeps its
        // nicks list parallel to its accounts list.
        for (int i = 0; i < items.size(); i++) {
            final UserInfoEntity item = items.get(i);
            TextView row = new TextView(getContext());
            boolean inUse = item.getAccount().equals(current);
            row.setText(inUse ? Res.getString(Res.string("thee_ope_account_change_current"), accounts.nickAt(i))
                    : accounts.nickAt(i));
            row.setTextColor(inUse ? Color.parseColor("#FF4F5B") : Color.parseColor("#333333"));
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, Res.dip2px(12), 0, Res.dip2px(12));
            row.setOnClickListener(v -> {
                // The account is set before dismiss and the listener, so the listener already
                // finds it as the account in use.
                OperateProvider.getInstance().getUserProvider().setUserInfo(item);
                dismiss();
                listener.onFinished(new AlResult<>(AlResult.OK, item));
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
