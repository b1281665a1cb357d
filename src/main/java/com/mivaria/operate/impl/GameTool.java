package com.mivaria.operate.impl;

import android.content.Context;

import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.SpeedupNative;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game tool: the speed-up. Its settings come from the impl settings' "game_tool"; the speed
 * the player chose is kept and set again when the impl starts after the next login.
 */
public class GameTool {
    public static final String KEY_SPEED = "GameTool.key_speed";
    private static final GameTool INSTANCE = new GameTool();

    private boolean engineReady;

    public static GameTool getInstance() {
        return INSTANCE;
    }

    public Params getParams() {
        return new Params(ImplOpeProvider.getInstance().config().gameTool);
    }

    /** Sets the kept speed again, when it is not the normal one. */
    public void init(Context context) {
        double speed = savedSpeed();
        if (speed != 1) {
            setSpeed(context, speed);
        }
    }

    /**
     * Hooks the game's engine on first use, then changes its speed; false when the speed-up is
     * off in the settings or no engine could be hooked.
     */
    public boolean setSpeed(Context context, double speed) {
        Config.SpeedUp speedUp = getParams().getConfig().speedUp;
        if (!speedUp.enabled) {
            return false;
        }
        if (!engineReady) {
            engineReady = SpeedupNative.initSpeedEngine(context, speedUp.hookType, 0, 0);
            AlLog.v("[GT] speed engine ready: %s", engineReady);
            if (!engineReady) {
                return false;
            }
        }
        SpeedupNative.speedChange(speed);
        SdkPreference.set(KEY_SPEED, String.valueOf(speed));
        return true;
    }

    /** The speed the engine runs at (1 = normal). */
    public double getSpeed() {
        return engineReady ? DLLJni.getSpeed() : 1;
    }

    /** {"speedup_enabled": the game runs sped up, "speedup_badge_icon": the ball's badge}. */
    public JSONObject getSpeedupState() {
        JSONObject state = new JSONObject();
        try {
            state.put("speedup_enabled", getSpeed() != 1);
            state.put("speedup_badge_icon", getParams().getConfig().speedUp.badgeIcon);
        } catch (JSONException e) {
            AlLog.e(e);
        }
        return state;
    }

    private static double savedSpeed() {
        try {
            return Double.parseDouble(SdkPreference.get(KEY_SPEED, "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static class Params {
        private final Config config;

        Params(JSONObject json) {
            config = new Config(json);
        }

        public Config getConfig() {
            return config;
        }
    }

    /** {"speed_up":{"enabled","badge_icon","hook_type","hook_lib","hook_symbols"}} */
    public static class Config {
        public final SpeedUp speedUp;

        Config(JSONObject json) {
            JSONObject s = json.optJSONObject("speed_up");
            speedUp = new SpeedUp(s == null ? new JSONObject() : s);
        }

        public static class SpeedUp {
            public final boolean enabled;
            public final String badgeIcon;
            public final int hookType;
            /** The library to hook directly (hook type 4); null when none is set. */
            public final String hookLib;
            /** Comma-separated symbols to hook (hook type 6). */
            public final String hookSymbols;

            SpeedUp(JSONObject json) {
                enabled = json.optBoolean("enabled");
                badgeIcon = json.optString("badge_icon");
                hookType = json.optInt("hook_type");
                hookLib = json.has("hook_lib") ? json.optString("hook_lib") : null;
                hookSymbols = json.optString("hook_symbols");
            }
        }
    }
}
