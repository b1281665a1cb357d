package com.mivaria.operate.im;

import com.mivaria.operate.component.web.AbsFileUploader;

class ChatJsInterface$2 implements AbsFileUploader.Listener {
    public final ChatJsInterface val$chatJsInterface;
    public final String val$successFuncName;
    public final String val$failFuncName;

    public ChatJsInterface$2(final ChatJsInterface val$chatJsInterface, final String val$successFuncName,
            final String val$failFuncName) {
        this.val$chatJsInterface = val$chatJsInterface;
        this.val$successFuncName = val$successFuncName;
        this.val$failFuncName = val$failFuncName;
    }

    @Override
    public void onResult(final boolean paramBoolean, final String paramString) {
        if (paramBoolean) {
            this.val$chatJsInterface.webView.invokeJsMethod(this.val$successFuncName, paramString);
            return;
        }
        this.val$chatJsInterface.webView.invokeJsMethod(this.val$failFuncName, paramString);
    }
}
