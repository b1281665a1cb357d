/*
 * Flips the arrow's check box on any click, which changes its state and so fires its
 * checked-change listeners.
 */
package com.mivaria.operate.component;

import android.view.View;

class OnClickToggleCheckBox implements View.OnClickListener {

    public final FoldUpArrow arrow;

    public OnClickToggleCheckBox(FoldUpArrow arrow) {
        this.arrow = arrow;
    }

    @Override
    public void onClick(View v) {
        arrow.checkBox.setChecked(!arrow.checkBox.isChecked());
    }
}
