/*
 * Holds the SDK's startup settings, built through a nested Builder whose values the constructor
 * copies into mostly final fields. The Builder starts from defaults (debug off, landscape,
 * environment check on) and checks orientation and passthrough entries before storing them.
 * Passthrough entries end up in one static map shared by every instance, so each build merges into
 * it and nothing is removed. Orientation reads are live: when a current activity exists, its
 * requested orientation wins over the configured one.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 参数类
 */
public class TheeOptions {

    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_OAID = "oaid";

    public static class Builder {

        public Context appContext;
        public boolean debugEnabled;
        public int orientation;
        public String gameId;
        public boolean compatNotchEnabled;
        public boolean checkEnabled;
        public Map<String, String> passthroughValues = new HashMap<>();

        /**
         * Keeps only the application context, so the builder does not hold onto an activity; a
         * null context leaves appContext null. Defaults are applied last.
         */
        public Builder(Context context) {
            if (context != null) {
                this.appContext = context.getApplicationContext();
            }
            applyDefaults();
        }

        /**
         * 添加自定义参数
         */
        public Builder addPassthrough(String key, String value) {
            // An empty or null key, or a null value, is dropped without notice; a repeated key
            // replaces the earlier value.
            if (TextUtils.isEmpty(key) || value == null) {
                return this;
            }
            passthroughValues.put(key, value);
            return this;
        }

        public TheeOptions build() {
            return new TheeOptions(this);
        }

        /**
         * 设置全局状态栏的高度兼容
         */
        public Builder compatNotch(boolean value) {
            compatNotchEnabled = value;
            return this;
        }

        /**
         * 设置环境检测状态
         */
        public Builder setCheckEnable(boolean value) {
            checkEnabled = value;
            return this;
        }

        /**
         * 设置debug状态
         */
        public Builder setDebugEnabled(boolean value) {
            debugEnabled = value;
            return this;
        }

        /**
         * 设置游戏ID
         */
        public Builder setGameId(String value) {
            gameId = value;
            return this;
        }

        /**
         * 设置游戏横竖屏信息
         */
        public Builder setOrientation(int value) {
            // Values other than the four accepted constants are ignored, so the previous
            // orientation stays in place, which is landscape by default.
            if (isValidOrientation(value)) {
                orientation = value;
            }
            return this;
        }

        /**
         * gameId and compatNotchEnabled are not set here and keep Java defaults, null and false.
         */
        public final void applyDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            checkEnabled = true;
        }

        public final boolean isValidOrientation(int value) {
            return value == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || value == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || value == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || value == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
    }

    public static final Map<String, String> passthroughValues = new HashMap<>();

    public final Context appContext;
    public final boolean debugEnabled;
    public final int orientation;
    public final String gameId;
    public boolean compatNotchEnabled;
    public final boolean checkEnabled;

    public TheeOptions(Builder builder) {
        this.appContext = builder.appContext;
        this.debugEnabled = builder.debugEnabled;
        this.orientation = builder.orientation;
        this.gameId = builder.gameId;
        this.compatNotchEnabled = builder.compatNotchEnabled;
        this.checkEnabled = builder.checkEnabled;
        // Merges rather than replaces: if builder A adds x=1 and a later builder B adds y=2, the
        // shared map ends up holding both x and y.
        passthroughValues.putAll(builder.passthroughValues);
    }

    public static void addPassthrough(String key, String value) {
        // Only null is rejected here, so an empty key is accepted, unlike in
        // Builder.addPassthrough.
        if (key != null && value != null) {
            passthroughValues.put(key, value);
        }
    }

    public boolean compatNotch() {
        return compatNotchEnabled;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameId() {
        return gameId;
    }

    public int getOrientation() {
        // An activity's requested orientation can be any ActivityInfo constant, including ones
        // setOrientation would reject.
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        return activity == null ? orientation : activity.getRequestedOrientation();
    }

    public boolean isCheckEnable() {
        return checkEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isPortrait() {
        int orientation = getOrientation();
        // Only the two portrait constants count; for example, an activity requesting
        // SCREEN_ORIENTATION_UNSPECIFIED makes this false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public Map<String, String> passthrough() {
        // Returns the live static map itself, so changes made through it are seen by every
        // instance.
        return passthroughValues;
    }

    public void resetCompatNotch(boolean value) {
        compatNotchEnabled = value;
    }

    @Override
    public String toString() {
        return "TheeOptions{"
                + "mAppContext=" + appContext
                + ", mDebugEnabled=" + debugEnabled
                + ", mOrientation=" + orientation
                + ", mGameId='" + gameId + '\''
                + ", mCompatNotch=" + compatNotchEnabled
                + ", mCheckEnable=" + checkEnabled
                + ", mPassthrough=" + passthroughValues
                + '}';
    }
}
