package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.util.Map;

/**
 * The ball's red dot: asks the backend ("red-dot") when the ball is made and then on each tick of
 * OperateProvider's dispatcher, and hides the dot once the user centre has shown it.
 */
public class RedDotProvider {
    static final String API = "red-dot";
    /** Ticks between two scheduled asks. */
    static final long REQUEST_INTERVAL_SECONDS = 60;

    private static RedDotProvider instance;

    /** When the last answer came (seconds). */
    public long lastRequestTime;
    public AssistScrollerView scrollerView;
    public RedDotModel redDotModel;
    public String lastTag;
    private boolean extraShown;

    private final TimeMachine.PeriodTask callback = new TimeMachine.PeriodTask(Long.MAX_VALUE) {
        @Override
        public void onRepeat(boolean isReset, long preRepeatCount, long repeatCount, long currentTime) {
            if (scrollerView != null && System.currentTimeMillis() / 1000 - lastRequestTime >= REQUEST_INTERVAL_SECONDS) {
                request(scrollerView, true);
            }
        }
    };

    public static RedDotProvider getInstance() {
        if (instance == null) {
            instance = new RedDotProvider();
        }
        return instance;
    }

    /**
     * Asks for the red dot of view's ball; the scheduled asks (refresh) follow the dot's rules of
     * count, total and extra text.
     */
    public void request(AssistScrollerView view, boolean refresh) {
        Map<String, String> body = OperateProvider.getInstance().getCommonParams();
        UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
        if (userInfo != null) {
            body.put("token", userInfo.getToken());
        }
        if (redDotModel != null) {
            body.put("tag", String.valueOf(redDotModel.tag));
        }
        Request.post().api(ApiProvider.BASE_URL + API).body(body)
                .execute(RedDotModel.class, new RedDotResultListener(this, view, refresh));
        if (!refresh) {
            OperateProvider.getInstance().getDispatcher().removeTask(callback);
            OperateProvider.getInstance().getDispatcher().addTask(callback);
            OperateProvider.getInstance().getDispatcher().start();
        }
    }

    /** The user centre cannot open over an activity that is finishing or gone. */
    public boolean isBlocked(Activity activity) {
        return !AlChecker.isActivityValid(activity);
    }

    /** The user has seen page ("" for the user centre's entry): a dot that leads there is hidden. */
    public void markRead(String page) {
        if (redDotModel != null && (TextUtils.isEmpty(page) || page.equals(redDotModel.type))) {
            lastTag = redDotModel.tag;
            dismissRedDot();
        }
    }

    /** Forgets the dot and stops the scheduled asks, for a new ball. */
    public void reset() {
        OperateProvider.getInstance().getDispatcher().removeTask(callback);
        redDotModel = null;
        lastTag = null;
        scrollerView = null;
        extraShown = false;
        lastRequestTime = 0;
    }

    /** The extra text is shown once, the first time a dot with one comes. */
    public boolean shouldShowExtra() {
        if (extraShown || redDotModel == null || TextUtils.isEmpty(redDotModel.extraContent)) {
            return false;
        }
        extraShown = true;
        return true;
    }

    public void dismissRedDot() {
        if (scrollerView != null) {
            scrollerView.setRedDot(true, null);
            scrollerView.invalidateRedDot();
        }
    }

    public TimeMachine.PeriodTask getCallback() {
        return callback;
    }

    /**
     * {"code":0,"result":{"content":"..","extra_content":"..","type":"..","tag":"..","enabled":true,
     * "count":1,"total":3}}.
     */
    public static class RedDotModel implements ResponseModel {
        public String content;
        public String extraContent;
        public String type;
        public String tag;
        public boolean enabled;
        public int count;
        public int total;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject result) {
            content = result.optString("content");
            extraContent = result.optString("extra_content");
            type = result.optString("type");
            tag = result.optString("tag");
            enabled = result.optBoolean("enabled");
            count = result.optInt("count");
            total = result.optInt("total");
        }
    }
}
