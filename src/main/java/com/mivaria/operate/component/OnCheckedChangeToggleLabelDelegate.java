/*
 * Updates the fold-up arrow's label the same way OnCheckedChangeToggleLabel does, then forwards
 * the same event to the wrapped listener, so adding label updates keeps that listener's behaviour.
 */
package com.mivaria.operate.component;

import android.widget.CompoundButton;

class OnCheckedChangeToggleLabelDelegate implements CompoundButton.OnCheckedChangeListener {

    public final FoldUpArrow arrow;
    public final CompoundButton.OnCheckedChangeListener originListener;

    public OnCheckedChangeToggleLabelDelegate(FoldUpArrow arrow, CompoundButton.OnCheckedChangeListener originListener) {
        this.arrow = arrow;
        this.originListener = originListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        arrow.label.setText(isChecked ? arrow.expandedText : arrow.collapsedText);
        originListener.onCheckedChanged(buttonView, isChecked);
    }
}
