package com.mivaria.operate.dll.LayaAir;

import java.lang.reflect.Method;

/**
 * Speed for LayaAir games: the timer scale, set by running JS through the engine's ConchJNI.
 */
public class LayaSpeedUp {

    public static void layaChangeSpeed(double value) {
        try {
            Method runJs = Class.forName("layaair.game.browser.ConchJNI").getMethod("RunJS", String.class);
            runJs.invoke(null, "Laya.timer.scale=" + value + ";");
        } catch (Exception ignored) {
            // not a LayaAir game: nothing to change
        }
    }
}
