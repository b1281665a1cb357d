/*
 * Dialog button handler that closes the clicked dialog and then calls ApiMain.exit with the
 * activity given at construction, so this choice leaves through the app's exit path.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.main.ApiMain;

class CryptDismissAltListener implements DialogInterface.OnClickListener {

	private final TheeCryptProvider provider;
	private final Activity activity;

	CryptDismissAltListener(TheeCryptProvider provider, Activity activity) {
		this.provider = provider;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ApiMain.exit(activity);
	}
}
