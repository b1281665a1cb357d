package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.message.MessageController;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The impl module's entry: answers the host's calls by method name. After login "initImpl" sets
 * the kept game speed again and starts the popup queue (the callback hears 0); "destroyImpl"
 * drops the queue and stops its clock at logout; "getSpeedupState" and "newImplNative" serve the ball's badge and the
 * user centre's game-tool page.
 */
public class OperateImpl implements IOperate {
    /** The popup queue of the logged-in user; one for the process, as the impl is. */
    private static final MessageController messageController = new MessageController();
    private static boolean floatWindowShown;

    @Override
    public Object invoke(Args args) {
        AlLog.v("[IMPL] invoke %s", args);
        switch (args.method()) {
            case "initImpl":
                GameTool.getInstance().init(args.activity());
                // a login while one is on (an account switch) replaces the queue and its timer tasks
                messageController.discard();
                messageController.reset();
                if (args.callback() != null) {
                    args.callback().onResult(0);
                }
                return null;
            case "destroyImpl":
                messageController.discard();
                ImplOpeProvider.getInstance().getTimeMachine().stop();
                return null;
            case "destroyClicker":
                // The builtin impl has no auto-clicker running: nothing to tear down.
                return null;
            case "forceShowHideFloatWindow":
                floatWindowShown = !floatWindowShown;
                return floatWindowShown;
            case "getSpeedupState":
                return GameTool.getInstance().getSpeedupState();
            case "newImplNative":
                return new GameToolNative(args.activity(), args.callback());
            default:
                AlLog.v("[IMPL] method '%s' not supported", args.method());
                return null;
        }
    }

    /**
     * The game-tool page's bridge: "getSpeed" answers {"speed"}, "setSpeed" {"speed": value}
     * answers {"status": 0 when set, else 1, "speed"} and tells the page "onSpeedChanged(speed)".
     */
    static class GameToolNative implements IOperateNative {
        private final Activity activity;
        private final Callback callback;

        GameToolNative(Activity activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public String invoke(String json) {
            try {
                JSONObject call = new JSONObject(json);
                GameTool tool = GameTool.getInstance();
                switch (call.optString("name")) {
                    case "getSpeed":
                        return new JSONObject().put("speed", tool.getSpeed()).toString();
                    case "setSpeed": {
                        Activity context = activity != null ? activity : ImplOpeProvider.getInstance().getActivity();
                        boolean set = tool.setSpeed(context, call.optDouble("speed", 1));
                        if (set && callback != null) {
                            callback.onResult(new JSONObject().put("methodName", "onSpeedChanged")
                                    .put("args", new JSONArray().put(tool.getSpeed())));
                        }
                        return new JSONObject().put("status", set ? 0 : 1).put("speed", tool.getSpeed()).toString();
                    }
                    default:
                        return new JSONObject().put("status", 1).toString();
                }
            } catch (JSONException e) {
                AlLog.e(e);
                return "{}";
            }
        }

        @Override
        public String name() {
            return "gameToolNativeApi";
        }
    }
}
