package com.mivaria.operate.dll;

import com.mivaria.operate.api.IOperate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards an impl request to JavaScript on the WebView's thread. The result must be a JSONObject
 * holding methodName and optional args. Every arg is passed as a string, and without args the
 * method is called with none.
 */
class DLLHelper$OperateNativeProxy$1 implements IOperate.Callback {
    public final DLLHelper.OperateNativeProxy proxy;

    public DLLHelper$OperateNativeProxy$1(DLLHelper.OperateNativeProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void onResult(Object obj) {
        this.proxy.alWebView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject it = ((JSONObject) obj);
                String methodName = it.optString("methodName");
                JSONArray argsArray = it.optJSONArray("args");
                if (argsArray != null) {
                    Object[] array = new Object[argsArray.length()];
                    for (int i = 0; i < argsArray.length(); ++i) {
                        array[i] = argsArray.optString(i);
                    }

                    proxy.alWebView.invokeJsMethod(methodName, array);
                    return;
                }

                proxy.alWebView.invokeJsMethod(methodName);
            }
        });
    }
}
