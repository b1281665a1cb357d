package com.mivaria.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A question with two buttons: the builder's title, an optional message under it and the
 * builder's buttons. Uses the layout {@code thee_ope_support_dialog_confirm_message} unless the
 * builder names another.
 */
public class ConfirmDialog extends ActionDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder) {
        this(activity, builder, (CharSequence) null);
    }

    /** With a theme (a style id) in place of the builder's. */
    public ConfirmDialog(Activity activity, Builder builder, int theme) {
        this(activity, builder.theme(theme), (CharSequence) null);
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        super(activity, builder.layout != 0 ? builder : builder.layout(Res.layout("thee_ope_support_dialog_confirm_message")));
        this.message = message;
    }

    @Override
    protected void setupContent() {
        super.setupContent();
        TextView messageView = findViewById(Res.id("thee_ope_id_tv_dialog_message"));
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }
}
