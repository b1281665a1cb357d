package com.mivaria.operate.api;

/**
 * A JS bridge object that a page reaches under {@link #name()}; each call is a JSON text with a
 * "name" and its arguments, answered with JSON text.
 */
public interface IOperateNative {
    String invoke(String json);

    String name();
}
