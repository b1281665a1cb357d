package com.mivaria.operate.dll;

/**
 * The loaded impl module. The SDK compiles its impl in (the Builtin strategy).
 */
public class DLLImplApk {
    private static final DLLImplApk SINGLETON = new DLLImplApk(LoadStrategy.Builtin, 602);

    private final LoadStrategy mode;
    private final int versionCode;

    private DLLImplApk(LoadStrategy mode, int versionCode) {
        this.mode = mode;
        this.versionCode = versionCode;
    }

    public static DLLImplApk singleton() {
        return SINGLETON;
    }

    public LoadStrategy getMode() {
        return mode;
    }

    public boolean isBuiltinMode() {
        return mode == LoadStrategy.Builtin;
    }

    public boolean isExternalMode() {
        return mode == LoadStrategy.External;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
