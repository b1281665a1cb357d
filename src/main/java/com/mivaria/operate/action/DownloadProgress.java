/*
 * Defines download state codes and progress callbacks whose bodies are empty, so an instance
 * passed as is ignores every report.
 */
package com.mivaria.operate.action;

/**
 * 进度
 */
public class DownloadProgress {

    public static final int UNKNOWN = -1;

    public static final int IDLE = 0;

    public static final int PAUSED = 3;

    public static final int DONE = 5;

    public void report(int state, String message) {}

    public void update(long... progress) {}

    public void reset() {}
}
