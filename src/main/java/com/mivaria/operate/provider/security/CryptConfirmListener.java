/*
 * Dialog button handler that reruns crypt provider initialization, reporting to the listener it
 * was built with, and then dismisses the dialog that was clicked.
 */
package com.mivaria.operate.provider.security;

import android.content.DialogInterface;

import com.mivaria.operate.support.data.ResultListenerIS;

class CryptConfirmListener implements DialogInterface.OnClickListener {

	private final TheeCryptProvider provider;
	private final ResultListenerIS listener;

	CryptConfirmListener(TheeCryptProvider provider, ResultListenerIS listener) {
		this.provider = provider;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		provider.init(listener);
		dialog.dismiss();
	}
}
