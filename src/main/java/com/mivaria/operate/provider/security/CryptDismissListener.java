/*
 * Dialog button handler that dismisses the clicked dialog first and then exits the app through
 * ApiMain.exit, using the activity passed in at construction.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.main.ApiMain;

class CryptDismissListener implements DialogInterface.OnClickListener {

	private final TheeCryptProvider provider;
	private final Activity activity;

	CryptDismissListener(TheeCryptProvider provider, Activity activity) {
		this.provider = provider;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ApiMain.exit(activity);
	}
}
