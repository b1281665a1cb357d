/*
 * A welfare offer in the popup queue: when needShow is 1 it asks the player with the entry's
 * title, content and button texts; the positive button runs the entry's protocol action (e.g.
 * opening the vending app's welfare page). Closing the dialog either way finishes the message.
 */
package com.mivaria.operate.impl.message.welfare;

import android.app.Activity;
import android.text.Html;

import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

public class WelfareMessage extends MessageModel {
    public ConfirmDialog dialog;

    public WelfareMessage(int index, JSONObject data) {
        super(index, data);
    }

    @Override
    public void consume(MessageModel m) {
        AlLog.v("[MSG] consuming four: %s", System.currentTimeMillis());
        if (!isNeedShow()) {
            finish();
            return;
        }
        final Activity activity = ImplOpeProvider.getInstance().getActivity();
        final JSONObject action = data.optJSONObject("action");
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(data.optString("title"))
                .negativeButton(data.optString("negative_text"), (d, which) -> d.dismiss())
                .positiveButton(data.optString("positive_text"), (d, which) -> {
                    d.dismiss();
                    if (action != null) {
                        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                        model.parse(action);
                        OperateActionImpl.openProtocolIfValid(activity, model);
                    }
                });
        dialog = new ConfirmDialog(activity, builder, Html.fromHtml(data.optString("content")));
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }

    @Override
    public void discard() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
