package com.mivaria.operate.im;

import android.text.TextUtils;

import com.mivaria.operate.component.web.MediaChooser;

class ChatJsInterface$1 implements MediaChooser.OnChosenListener {
    public final ChatJsInterface val$chatJsInterface;
    public final String val$successFuncName;

    public ChatJsInterface$1(final ChatJsInterface val$chatJsInterface, final String val$successFuncName) {
        this.val$chatJsInterface = val$chatJsInterface;
        this.val$successFuncName = val$successFuncName;
    }

    @Override
    public void onChosen(final String paramString) {
        if (!TextUtils.isEmpty(this.val$successFuncName)) {
            this.val$chatJsInterface.webView.invokeJsMethod(this.val$successFuncName, paramString);
        }
    }
}
