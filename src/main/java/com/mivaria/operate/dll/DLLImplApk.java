package com.mivaria.operate.dll;

/**
 * The loaded impl module: how it was loaded, its version, the host services it is given (the
 * provider) and its entry object. The SDK compiles its impl in (the Builtin strategy).
 */
public class DLLImplApk {
    private static final DLLImplApk SINGLETON = new DLLImplApk(LoadStrategy.Builtin, 602);

    private final LoadStrategy mode;
    private final int versionCode;
    private IDLLProvider provider;
    private Object implObject;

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

    /** e.g. "Builtin-602": which impl answers, as the pages and reports name it. */
    public String getVersionSymbol() {
        return mode.name() + "-" + versionCode;
    }

    /** The id that the calls into the impl are tracked under. */
    public String getTrackId() {
        return "dll-" + getVersionSymbol();
    }

    /** The host services the impl calls back through; null until the module is loaded. */
    public IDLLProvider getProvider() {
        return provider;
    }

    public boolean hasImplObject() {
        return implObject != null;
    }

    /** The entry object when it is of the type, else null. */
    public <T> T getImplObject(Class<T> type) {
        return type.isInstance(implObject) ? type.cast(implObject) : null;
    }

    /** Called by {@link DLL#init} once the module is loaded. */
    void attach(IDLLProvider provider, Object implObject) {
        this.provider = provider;
        this.implObject = implObject;
    }
}
