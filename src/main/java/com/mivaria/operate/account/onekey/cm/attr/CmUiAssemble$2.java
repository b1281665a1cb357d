package com.mivaria.operate.account.onekey.cm.attr;

import android.content.Context;

import com.cmic.gen.sdk.view.GenLoginClickListener;

import org.json.JSONObject;

/**
 * Shows a progress dialog while the login click is being processed, and hides it once processing
 * completes.
 */
class CmUiAssemble$2 implements GenLoginClickListener {

  public CmProgressDialog progressDialog;
  public final CmUiAssemble assemble;

  public CmUiAssemble$2(CmUiAssemble assemble) {
    this.assemble = assemble;
  }

  @Override
  public void onLoginClickComplete(Context context, JSONObject jsonObject) {
    // Dismisses only a dialog that is still showing. The reference is then cleared so a later
    // start creates a new dialog.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onLoginClickStart(Context context, JSONObject jsonObject) {
    // Each start creates a new dialog, themed by the assembler's progressTheme.
    progressDialog = new CmProgressDialog(context, this.assemble.uiConfig.progressTheme);
    progressDialog.show();
  }
}
