package com.mivaria.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A fold/unfold switch: a label ("展开"/"收起") beside an arrow check box. Checked means unfolded.
 * A tap anywhere on it flips the check box; the label follows the state.
 */
public class FoldUpArrow extends LinearLayout {

    public final TextView label;
    public final CheckBox checkBox;
    public final CharSequence expandedText;
    public final CharSequence collapsedText;

    public FoldUpArrow(Context context) {
        this(context, null);
    }

    public FoldUpArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        expandedText = Res.getString(Res.string("thee_ope_fold_up"));
        collapsedText = Res.getString(Res.string("thee_ope_fold_expand"));
        label = new TextView(context);
        label.setTextColor(Res.getColor(Res.color("thee_ope_fold_label")));
        label.setText(collapsedText);
        checkBox = new CheckBox(context);
        checkBox.setButtonDrawable(Res.drawable("thee_ope_fold_arrow"));
        addView(label);
        addView(checkBox);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeToggleLabel(this));
        setOnClickListener(new OnClickToggleCheckBox(this));
    }

    /** Told each change after the label has followed it. */
    public void setCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeToggleLabelDelegate(this, listener));
    }

    /** Sets the state; the label follows even when the state does not change. */
    public void setCheck(boolean checked) {
        checkBox.setChecked(checked);
        label.setText(checked ? expandedText : collapsedText);
    }
}
