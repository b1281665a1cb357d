package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.support.download.UrlProjection;

class OperateActionImpl$6 implements DialogInterface.OnClickListener {
    public final UrlProjection val$projection;
    public final Activity val$ac;
  
  public OperateActionImpl$6(UrlProjection val$projection, Activity val$ac) {

    this.val$projection = val$projection;
    this.val$ac = val$ac;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    if (null != val$projection) {
      VendingDownloadController.showDownloadDialog(val$ac, val$projection, null);
    }
  }
}
