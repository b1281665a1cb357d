/*
 * Confirm dialog that sets the static ExpiredHandler.dialogShown flag each time it is shown; the
 * flag is set after the base show call, and nothing here clears it.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

class ExpiredConfirmDialog extends ConfirmDialog {

	private final ExpiredHandler handler;

	ExpiredConfirmDialog(ExpiredHandler handler, Activity owner, AbsDialog.Builder builder, int theme) {
		super(owner, builder, theme);
		this.handler = handler;
	}

	@Override
	public void show() {
		super.show();
		ExpiredHandler.dialogShown = true;
	}
}
