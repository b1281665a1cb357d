package com.mivaria.operate.impl.vending.download;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fold/unfold switch made of a row: a tap toggles it, its text says what the next tap does, and
 * the toggle listener hears the new state. The row's first TextView shows the text.
 */
public class PromptAccordionHelper {
    private final TextView label;
    private CompoundButton.OnCheckedChangeListener listener;
    private String checkedText = "";
    private String uncheckedText = "";
    private boolean checked;

    public PromptAccordionHelper(LinearLayout row) {
        TextView found = null;
        for (int i = 0; i < row.getChildCount() && found == null; i++) {
            if (row.getChildAt(i) instanceof TextView) {
                found = (TextView) row.getChildAt(i);
            }
        }
        if (found == null) {
            found = new TextView(row.getContext());
            row.addView(found);
        }
        label = found;
        row.setOnClickListener(v -> setChecked(!checked));
    }

    public void onToggle(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void checkedText(String text) {
        checkedText = text;
        label.setText(checked ? checkedText : uncheckedText);
    }

    public void uncheckedText(String text) {
        uncheckedText = text;
        label.setText(checked ? checkedText : uncheckedText);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        label.setText(checked ? checkedText : uncheckedText);
        if (listener != null) {
            listener.onCheckedChanged(null, checked);
        }
    }
}
