package com.mivaria.operate.action;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class OperateActionImpl$1$1 implements AlListener<String> {
  public final OperateActionImpl$1 this$0;
  
  public OperateActionImpl$1$1(OperateActionImpl$1 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public void onFinished(AlResult<String> event) {
    OperateActionImpl.authCode = event.data();
    OperateActionImpl.launchIntent(this.this$0.val$ac, this.this$0.val$intent, this.this$0.val$args, this.this$0.val$actionType);
  }
}
