package com.mivaria.operate.dll;

/**
 * How the impl module is loaded: compiled into the SDK, or from a separately shipped apk.
 */
public enum LoadStrategy {
    Builtin, External
}
