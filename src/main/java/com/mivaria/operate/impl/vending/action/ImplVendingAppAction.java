/*
 * Builds an intent that routes the vending app to its home page, then starts it from an activity.
 * Calls go source, build, launch, and launch builds by itself when build was skipped. Starting
 * waits for an asynchronous client code, which is then put into the intent's JSON data together
 * with the logged-in uid.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplUserModel;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Opens the vending app on its home page from the impl, naming where the player came from (the
 * trace). When no vending app can take the route, the download offer is shown if asked for.
 */
public class ImplVendingAppAction {
    /**
     * Empty by default so the trace extra is never null.
     */
    private String source = "";
    private Intent intent;

    public ImplVendingAppAction source(int sourceRes) {
        return source(Res.getString(sourceRes));
    }

    public ImplVendingAppAction source(String trace) {
        this.source = trace == null ? "" : trace;
        return this;
    }

    /** The route intent: the home page, with the game as the way back and the logged-in user. */
    public ImplVendingAppAction build() {
        intent = new Intent(VendingAppChecker.ROUTE_ACTION);
        // The package falls back in order: choosePackage, then the first queried vending app, then
        // VENDING_PACKAGE, so the intent always targets one package.
        String pkg = VendingAppChecker.choosePackage();
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        } else {
            List<String> apps = VendingAppChecker.queryVendingApps();
            intent.setPackage(apps.isEmpty() ? VendingAppChecker.VENDING_PACKAGE : apps.get(0));
        }
        // The trace is copied here, so a source call made after build does not reach the intent.
        intent.putExtra("intent_external_trace", source);
        return this;
    }

    public void launch(Activity activity, boolean offerDownload) {
        if (intent == null) {
            build();
        }
        // Without a handler nothing starts and no client code is requested.
        if (!AlChecker.isIntentSupported(intent)) {
            if (offerDownload) {
                new VendingAppDownload().startDownload(activity, false);
            }
            return;
        }
        ClientCodeReceiver.request(code -> {
            try {
                ImplUserModel user = ImplOpeProvider.getInstance().getUserModel();
                JSONObject data = new JSONObject()
                        .put("router", "home")
                        .put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                // user_info is added only for a non-empty uid; otherwise the data holds just the
                // route and the back-package.
                if (!TextUtils.isEmpty(user.uid)) {
                    data.put("user_info", new JSONObject().put("uid", user.uid).put("a_code", code.data()));
                }
                intent.putExtra("data", data.toString());
                intent.putExtra("uid", user.uid);
            } catch (JSONException e) {
                AlLog.e(e);
            }
            OperateActionImpl.startIntentSafely(activity, intent);
        });
    }
}
