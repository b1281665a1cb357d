package com.mivaria.operate.dll;

import com.mivaria.operate.dll.WebClient.WebEngineConf;

/**
 * Speed for games in a WebView: the native hook of the page's clock, once the web speed-up is on.
 */
public class WebEnginePreHook {

    public static void changewebspeed(double value) {
        if (WebEngineConf.getInstance().isWebSpeedUp()) {
            DLLJni.changeSpeed(value);
        }
    }
}
