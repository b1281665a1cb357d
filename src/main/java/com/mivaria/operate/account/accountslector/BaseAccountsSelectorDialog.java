package com.mivaria.operate.account.accountslector;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the account selectors: at most one is open per activity; opening one closes the
 * former, and {@link #dismissExisting(Activity)} closes it from outside.
 */
public abstract class BaseAccountsSelectorDialog extends AbsDialog {
    private static final Map<Activity, BaseAccountsSelectorDialog> OPEN = new WeakHashMap<>();

    protected BaseAccountsSelectorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    public static void dismissExisting(Activity activity) {
        BaseAccountsSelectorDialog dialog = OPEN.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void show() {
        dismissExisting(getOwnerActivity());
        OPEN.put(getOwnerActivity(), this);
        super.show();
    }
}
