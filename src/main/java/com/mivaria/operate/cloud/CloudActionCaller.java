/*
 * Sends a request to an external app through a translucent host activity and reports the outcome
 * to a listener as a code, a message and a JSON payload. launch starts the host with the caller's
 * subclass as its fragment and parks the listener in a static field. onCreate builds the route
 * intent and starts it for the subclass's request code, and onActivityResult maps the reply to a
 * code or hands successful data to the subclass. Each reporting path clears the static listener
 * after use, so a later path finds none.
 */
package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.data.DataListener;

import org.json.JSONObject;

public abstract class CloudActionCaller extends MediatorFragment {

    /**
     * Key under which launch stores the caller's extras bundle and buildIntent reads it back.
     */
    public static final String argsKey = "CloudActionCaller.CLOUD_ACTION_ARGS";

    /**
     * Only one listener can wait at a time; a second launch before the first result arrives
     * replaces it.
     */
    public static DataListener<JSONObject> pendingListener;

    public static void launch(
            Activity activity,
            Class<? extends CloudActionCaller> clazz,
            Bundle ext,
            DataListener<JSONObject> listener) {

        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(clazz)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .arg(argsKey, ext)
                .start();

        pendingListener = listener;
    }

    public final Intent buildIntent() {
        // Uses a fixed action and target package; the caller's extras, if any, are copied on so
        // the remote side receives them as plain intent extras.
        Intent intent = new Intent("com.ssbq.vending.action.ROUTE");
        intent.setPackage("com.ssbq.vending");

        Bundle args = getArguments();
        if (args != null) {
            Bundle ext = args.getBundle(argsKey);
            if (ext != null) {
                intent.putExtras(ext);
            }
        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are not reported, but the host is still finished below.
        if (requestCode == getRequestCode()) {
            AlLog.v("[CLOUD] receive cloud action result, requestCode: %s, resultCode: %s, intent: %s, hasListener: %s",
                    requestCode, resultCode, Misc.toJSONObject(data), pendingListener != null);
            DataListener<JSONObject> callback = pendingListener;
            if (callback != null) {
                int code;
                String msg;
                JSONObject resultData = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // On success the subclass parses the data and must call the callback
                        // itself; this method only reports code 3 (no data) and code 4 (any non-OK
                        // result, such as a cancel).
                        handleResult(data, callback);
                    } else {
                        code = 3;
                        msg = Res.getString(Res.string("thee_ope_cloud_result_missing_data"));

                        callback.onFinished(code, msg, resultData);
                    }
                } else {
                    code = 4;
                    msg = Res.getString(Res.string("thee_ope_cloud_result_cancel_or_timeout"));

                    callback.onFinished(code, msg, resultData);
                }

                // Cleared only after handleResult returns, so a second result finds no listener.
                pendingListener = null;
            }
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TheeOperate.getOptions() == null
                || !OperateProvider.getInstance().isInitialized()) {
            // Without options or provider initialisation, the remote call is never attempted and
            // the listener gets code 3.
            finishWithError(Res.getString(Res.string("thee_ope_init_not_yet")));
            return;
        }

        Intent intent = buildIntent();

        Activity activity = getActivity();
        AlLog.v("[CLOUD] create client call intent, %s", Misc.toJSONObject(intent));
        if (!AlChecker.isActivityValid(activity)) {
            finishWithError(Res.getString(Res.string("thee_ope_cloud_result_activity_invalid")));
            return;
        }

        try {
            startActivityForResult(intent, getRequestCode());
            // remove transition animation
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            AlLog.e(e, "[CLOUD] create client call intent failed: %s", e.getMessage());

            new OpeExpReport()
                    .event("operate.cloud.call_remote")
                    .intent(intent)
                    .exception(e)
                    .page(getClass().getSimpleName())
                    .report();
            // A failure to start, such as no activity handling the intent, is reported and passed
            // to the listener as code 3; a null message becomes the text "null" through
            // String.valueOf.
            finishWithError(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reports code 3 to the waiting listener once (nothing if no listener is waiting), and closes
     * the activity.
     */
    public final void finishWithError(String msg) {
        DataListener<JSONObject> callback = pendingListener;
        if (callback != null) {
            callback.onFinished(3, msg, null);
            pendingListener = null;
        }
        finish();
    }

    /**
     * Called only for RESULT_OK with a non-null intent; the implementation decides the code and
     * payload.
     */
    public abstract void handleResult(Intent intent, DataListener<JSONObject> callback);

    public abstract int getRequestCode();
}
