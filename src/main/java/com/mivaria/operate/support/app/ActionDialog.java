package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A dialog with a title and up to two buttons from its {@link AbsDialog.Builder}. Its layout
 * holds them under the ids {@code thee_ope_id_tv_dialog_title}, {@code thee_ope_id_tv_negative},
 * {@code thee_ope_id_tv_positive} and {@code thee_ope_id_divider} (the line between the buttons);
 * the ones a layout lacks are skipped. A title or button without text is hidden; a button without
 * a listener just dismisses the dialog.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void setupContent() {
        super.setupContent();
        TextView title = findViewById(Res.id("thee_ope_id_tv_dialog_title"));
        if (title != null) {
            CharSequence text = textOf(builder.title, builder.titleRes);
            title.setText(text);
            title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        boolean negative = bindButton(Res.id("thee_ope_id_tv_negative"),
                textOf(builder.negativeText, builder.negativeTextRes), builder.negativeListener, BUTTON_NEGATIVE);
        boolean positive = bindButton(Res.id("thee_ope_id_tv_positive"),
                textOf(builder.positiveText, builder.positiveTextRes), builder.positiveListener, BUTTON_POSITIVE);
        View divider = findViewById(Res.id("thee_ope_id_divider"));
        if (divider != null) {
            divider.setVisibility(negative && positive ? View.VISIBLE : View.GONE);
        }
    }

    private CharSequence textOf(CharSequence text, int textRes) {
        return textRes != 0 ? getContext().getText(textRes) : text;
    }

    /** Returns whether the button is shown. */
    private boolean bindButton(int id, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        TextView button = findViewById(id);
        if (button == null) {
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            } else {
                dismiss();
            }
        });
        return true;
    }
}
