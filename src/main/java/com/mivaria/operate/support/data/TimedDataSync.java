package com.mivaria.operate.support.data;

/**
 * A value that is loaded again once it is older than the given time.
 */
public abstract class TimedDataSync<T> {
    private final long maxAgeMillis;
    private T value;
    private long loadedAt;

    public TimedDataSync(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public abstract T load();

    public synchronized T get() {
        long now = System.currentTimeMillis();
        if (value == null || now - loadedAt >= maxAgeMillis) {
            value = load();
            loadedAt = now;
        }
        return value;
    }
}
