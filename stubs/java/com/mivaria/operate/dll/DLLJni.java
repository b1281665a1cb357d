/*
 * Stand-in for the SDK's native speed hook (a device-level library that hooks the game engine's
 * clock inside the game's process and can't run here). It keeps what it is given: the hooked
 * libraries and the speed, so what the SDK reads back is the state it set.
 */
package com.mivaria.operate.dll;

import java.util.LinkedHashSet;
import java.util.Set;

public class DLLJni {
    private static boolean loaded;
    private static final Set<String> hooks = new LinkedHashSet<>();
    private static double speed = 1;

    public static void initLib() {
        loaded = true;
    }

    /** Hooks the library (or "library|symbol"); false before initLib or for an empty name. */
    public static boolean startHook(String lib, int type, long option) {
        if (!loaded || lib == null || lib.isEmpty()) {
            return false;
        }
        hooks.add(lib);
        return true;
    }

    /** Whether the .so file is a Cocos engine: its name says so. */
    public static boolean getCocosLib(String path) {
        return path != null && path.toLowerCase().contains("cocos");
    }

    public static void changeSpeed(double value) {
        speed = value;
    }

    public static double getSpeed() {
        return speed;
    }
}
