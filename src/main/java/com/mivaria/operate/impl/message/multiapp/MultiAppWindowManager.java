/*
 * The notice that the game runs as a second copy (a multi-app / dual-open install): a dialog the
 * player closes; the listener hears OK once it is closed.
 */
package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

public class MultiAppWindowManager {
    public ConfirmDialog dialog;

    @SuppressWarnings("unchecked")
    public void show(AlListener<?> listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("thee_ope_impl_multi_app_title"))
                .positiveButton(Res.string("thee_ope_impl_multi_app_confirm"), null);
        dialog = new ConfirmDialog(ImplOpeProvider.getInstance().getActivity(), builder,
                Res.getString(Res.string("thee_ope_impl_multi_app_content")));
        dialog.setOnDismissListener(d -> ((AlListener<Object>) listener).onFinished(AlResult.OK));
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
