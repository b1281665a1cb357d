/*
 * Keeps a fold-up arrow's label in step with its check box, showing the expanded text when checked
 * and the collapsed text otherwise.
 */
package com.mivaria.operate.component;

import android.widget.CompoundButton;

class OnCheckedChangeToggleLabel implements CompoundButton.OnCheckedChangeListener {

    public final FoldUpArrow arrow;

    public OnCheckedChangeToggleLabel(FoldUpArrow arrow) {
        this.arrow = arrow;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        arrow.label.setText(isChecked ? arrow.expandedText : arrow.collapsedText);
    }
}
