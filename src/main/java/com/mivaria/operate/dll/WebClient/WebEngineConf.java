package com.mivaria.operate.dll.WebClient;

/**
 * Settings of the speed hook for games that run in a WebView.
 */
public class WebEngineConf {
    private static final WebEngineConf INSTANCE = new WebEngineConf();
    private boolean webSpeedUp;

    public static WebEngineConf getInstance() {
        return INSTANCE;
    }

    public void setIsWebSpeedUp(boolean webSpeedUp) {
        this.webSpeedUp = webSpeedUp;
    }

    public boolean isWebSpeedUp() {
        return webSpeedUp;
    }
}
