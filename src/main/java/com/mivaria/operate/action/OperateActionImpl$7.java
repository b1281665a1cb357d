package com.mivaria.operate.action;

import android.content.DialogInterface;

class OperateActionImpl$7 implements DialogInterface.OnClickListener {
  public OperateActionImpl$7() {}
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
