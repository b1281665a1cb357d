/*
 * Builds an Android intent that asks the vending app to open a route, then starts it with the
 * caller's identity attached. Each route setter stores a new intent whose "data" extra is JSON
 * shaped as {"router": ..., "params": {...}}, and the path setters store a trace string assembled
 * by FromPathBuilder. launch or launchOnUiThread either shows the VendingAppDownload prompt or
 * requests a client code; the code's callback runs putExtrasAndStart, which targets and enriches
 * that same intent before startIntent opens it. The intent and path fields are the state these
 * steps share, and without a route setter the intent is null, so launching shows the download
 * prompt instead.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class VendingAppAction {
    public static final String ACTION_ROUTE
            = "com.ssbq.vending.action.ROUTE";           // route
    public static final String ACTION_OAUTH
            = "com.ssbq.vending.action.OAUTH";
    public static final int DEFAULT_CODE = 520;
    /**
     * Trace string sent as the intent_external_trace extra; it stays null when no path setter was
     * called, and each setter replaces it with a new build rather than adding to it.
     */
    public String path;
    /**
     * Each route setter replaces this with a fresh intent, and putExtrasAndStart adds extras to
     * this same object, so a second launch re-parses data that already holds sdk_back_info and
     * user_info and keeps the earlier user_info.
     */
    public Intent intent;

    public VendingAppAction setPath(String path) {
        this.path = new FromPathBuilder().append(path).build();

        return this;
    }

    public VendingAppAction setPathRes(final int pathId) {
        this.path = new FromPathBuilder().append(Res.getString(pathId)).build();

        return this;
    }

    public VendingAppAction setPathWithArgs(
            final int pathId,
            final String newQuery,
            final String appendQuery) {
        this.path = new FromPathBuilder().appendWithArgs(
                Res.getString(pathId),
                newQuery,
                appendQuery
        ).build();

        return this;
    }

    public VendingAppAction setGameDetailIntent() {
        intent = new Intent(ACTION_ROUTE);
        JSONObject data = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // The game id from the provider config is sent as a string, while
            // buildPostDetailIntent sends its id as a number; for post 42 the data is
            // {"router":"post/detail","params":{"id":42}}.
            params.put("id", String.valueOf(operateProvider().getConfig().gameId));
            data.put("router", "game/detail");
            data.put("params", params);
        } catch (JSONException e) {
        }
        intent.putExtra("data", data.toString());
        return this;
    }

    public VendingAppAction setPostDetail(final int postId) {
        this.intent = buildPostDetailIntent(postId);

        return this;
    }

    /**
     * Returns the intent without storing it, so callers can start or wrap it themselves;
     * setPostDetail is the variant that keeps it in the intent field.
     */
    public Intent buildPostDetailIntent(final int postId) {
        Intent postDetail = new Intent(ACTION_ROUTE);
        JSONObject data = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", postId);
            data.put("router", "post/detail");
            data.put("params", params);
        } catch (JSONException e) {
        }
        postDetail.putExtra("data", data.toString());

        return postDetail;
    }

    public VendingAppAction setHomeIntent() {
        intent = new Intent(ACTION_ROUTE);
        JSONObject data = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("tab_keys", "main-indexRecommend");
            data.put("router", "home");
            data.put("params", params);
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }
        intent.putExtra("data", data.toString());
        return this;
    }
    /**
     * Only the router key is set, so unlike the other route setters this data carries no params
     * object.
     */
    public VendingAppAction setYhqCenterIntent() {
        intent = new Intent(ACTION_ROUTE);
        ChainedJSON json = new ChainedJSON();
        json.put("router", "yhq/center");
        intent.putExtra("data", json.toString());
        return this;
    }

    public final OperateProvider operateProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * Same checks and hand-off as launch, but run on the activity's UI thread; this catch covers
     * only failures thrown while requesting the code, and errors after the callback fires are
     * caught in putExtrasAndStart.
     */
    public void launchOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent == null || !AlChecker.isIntentSupported(intent)) {
                    new VendingAppDownload().show(activity, false);

                    return;
                }

                try {
                    ClientCodeReceiver.request(new AlListener<String>() {
                        @Override
                        public void onFinished(AlResult<String> aCode) {
                            putExtrasAndStart(activity, aCode.data());
                        }
                    });
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                    ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
                }
            }
        });
    }

    public final void launch(Activity activity) {
        // A missing intent, or one that AlChecker reports as unsupported, leads to the download
        // prompt instead of any start attempt.
        if (intent == null || !AlChecker.isIntentSupported(intent)) {
            new VendingAppDownload().show(activity, false);

            return;
        }

        try {
            // The intent is started only from this callback, so nothing opens until the client
            // code request finishes; the result's data, possibly null, becomes the a_code value.
            ClientCodeReceiver.request(new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> aCode) {
                    putExtrasAndStart(activity, aCode.data());
                }
            });
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
        }
    }
    /**
     * Reads and mutates the intent field, so it relies on a route setter having run first.
     */
    public void putExtrasAndStart(Activity activity, String aCode) {
        try {
            String intentDataStr = intent.getStringExtra("data");
            String targetPackageName = PlatformHelper.getVendingPackage();
            // With an empty package name the intent goes to the installed vending app (else
            // com.ssbq.vending), never to whatever other app declares the action.
            if (!TextUtils.isEmpty(targetPackageName)) {
                intent.setPackage(targetPackageName);
            } else {
                // When several vending apps match the query, the first entry returned is used.
                List<String> apps = PlatformHelper.queryVendingApps();
                intent.setPackage(apps.isEmpty() ? PlatformHelper.VENDING_PACKAGE : apps.get(0));
            }
            if (!TextUtils.isEmpty(intentDataStr)) {
                JSONObject jsonObject = new JSONObject(intentDataStr);
                JSONObject sdkBackInfo = new JSONObject();
                // sdk_back_info.pkg carries this host app's package; home data, for example,
                // becomes {"router":"home","params":{...},"sdk_back_info":{"pkg":...}} before user
                // info is considered.
                sdkBackInfo.put("pkg", App.packageName());
                jsonObject.put("sdk_back_info", sdkBackInfo);

                // attach the current user only when the route data carries none
                JSONObject userInfoObj = jsonObject.optJSONObject("user_info");
                if (userInfoObj == null && ApiMain.isLoggedIn()) {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("uid", String.valueOf(operateProvider().getUserProvider().getLoginEntity().getUid()));
                    // A null client code leaves a_code out, because org.json's put with a null
                    // value removes the key.
                    userInfo.put("a_code", aCode);
                    jsonObject.put("user_info", userInfo);
                }
                // Route data is rewritten only when a data extra exists; with an empty one no JSON
                // is built and neither sdk_back_info nor user_info is added.
                intent.putExtra("data", jsonObject.toString());
            }
            intent.putExtra("intent_external_trace", path);
            // Cloud-device launches also carry a flag, the device value and a send_at timestamp in
            // epoch milliseconds taken at this point.
            if (OperateProvider.getInstance().isCloudDevice()) {
                intent.putExtra("from_cloud", true);
                intent.putExtra("device", OperateProvider.getInstance().getDevice());
                intent.putExtra("send_at", System.currentTimeMillis());
            }
            // These flat extras are set whether or not the user is logged in; logged out, uid is
            // left out.
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            LoginEntity loginEntity = userProvider.getLoginEntity();
            PlatformUserInfoEntity userInfoEntity = userProvider.getPlatformUserInfo();
            intent.putExtra("uid", loginEntity == null ? null : loginEntity.getUid());
            intent.putExtra("user_nick", userInfoEntity.getNick());
            intent.putExtra("show_phone", userInfoEntity.getMobile());
            intent.putExtra("auth_key", userInfoEntity.getEncryptMobile());
            intent.putExtra("user_icon", userInfoEntity.getAvatar());
            // Any exception while building extras, including a data extra that is not valid JSON,
            // ends in the catch below, which logs and shows a toast instead of starting.
            startIntent(activity);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
        }
    }
    /**
     * An activity rejected by AlChecker gets a toast and no start call; a failed start is reported
     * with the intent and the activity's simple class name as the page.
     */
    public final void startIntent(Activity activity) {
        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]",
                intent.getAction(),
                intent.getExtras());
        try {
            if (!AlChecker.isActivityValid(activity)) {
                ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");
                return;
            }
            activity.startActivity(intent);
            AlContext.Options op = AlContext.options();
            // The transition override follows startActivity directly so it applies to this launch,
            // using the start animations from the shared AlContext options.
            activity.overridePendingTransition(op.startInAnim, op.startOutAnim);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
            new OpeExpReport()
                    .event("operate.action.launch_app")
                    .intent(intent)
                    .exception(e)
                    .page(activity.getClass().getSimpleName())
                    .report();
        }
    }

    private static final class IgnoredResultListener implements AlListener<Void> {
        public final VendingAppAction action;

        public IgnoredResultListener(VendingAppAction action) {
            this.action = action;
        }

        @Override
        public void onFinished(AlResult<Void> result) {
        }
    }
}
