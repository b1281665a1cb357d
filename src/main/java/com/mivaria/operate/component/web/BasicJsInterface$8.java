package com.mivaria.operate.component.web;

import android.text.TextUtils;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;

class BasicJsInterface$8 implements Runnable {

    public final BasicJsInterface bji;
    public final int maxNum;
    public final String funcName;

    public BasicJsInterface$8(BasicJsInterface basicjsinterface, int i, String s) {
        bji = basicjsinterface;
        maxNum = i;
        funcName = s;
    }

    @Override
    public void run() {

        AbsActivity.Launcher(OperateProvider.getInstance().getCurrentActivity(), OperateActivity.class)
                .fragment(MediaChooser.class)
                .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();

        MediaChooser.onChosenListener = new MediaChooser.OnChosenListener() {
            @Override
            public void onChosen(String chosen) {
                if (!TextUtils.isEmpty(funcName)) {
                    bji.webView.invokeJsMethod(funcName, chosen);
                }
            }
        };
    }
}
