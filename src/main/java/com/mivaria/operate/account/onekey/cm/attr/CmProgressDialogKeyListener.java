/*
 * Dismisses the dialog handed to onKey on any key release. It reports the event as consumed only
 * for the back key, so other keys keep their normal handling.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CmProgressDialogKeyListener implements DialogInterface.OnKeyListener {

  public final CmProgressDialog dialog;

  public CmProgressDialogKeyListener(CmProgressDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP) {
      dialog.dismiss();
    }
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}
