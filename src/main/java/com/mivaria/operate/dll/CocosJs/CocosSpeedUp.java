package com.mivaria.operate.dll.CocosJs;

import java.lang.reflect.Method;

/**
 * Speed for Cocos games on the JS engine: the scheduler's time scale, set through the engine's
 * Java-to-JS bridge (Cocos2d-x JS or Cocos Creator 3), when the game has one.
 */
public class CocosSpeedUp {
    private static final String[] BRIDGES = {
            "org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge", "com.cocos.lib.CocosJavascriptJavaBridge"};

    /** Whether the game runs a Cocos JS engine whose speed can be set this way. */
    public static boolean isCocosSpeedUp() {
        return bridge() != null;
    }

    public static void changeSpeed(double value) {
        Class<?> bridge = bridge();
        if (bridge == null) {
            return;
        }
        try {
            Method evalString = bridge.getMethod("evalString", String.class);
            evalString.invoke(null, "cc.director.getScheduler().setTimeScale(" + value + ")");
        } catch (Exception ignored) {
            // an engine without evalString keeps its speed
        }
    }

    private static Class<?> bridge() {
        for (String name : BRIDGES) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
                // try the next engine
            }
        }
        return null;
    }
}
