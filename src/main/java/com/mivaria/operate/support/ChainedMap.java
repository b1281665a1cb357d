/*
 * A HashMap whose chain puts an entry and returns the map.
 */
package com.mivaria.operate.support;

import java.util.HashMap;

public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }
}
