package com.mivaria.operate.dll;

import android.app.Activity;
import android.util.Pair;
import android.view.WindowManager;

import com.mivaria.operate.api.IOperate;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What the host gives the impl module: tokens and device parameters, the game's activity and
 * window, pages, event reports and calls by name ({@link #invoke}).
 */
public interface IDLLProvider {
    String apiStk();

    String apiUdb(String path, String query);

    boolean compatNotch();

    HashMap<String, String> devBody();

    boolean fabDialogShow();

    void fabReset(String tab);

    Activity gameActivity();

    Pair<Integer, Integer> getContentSize();

    WindowManager.LayoutParams getLayoutParams();

    String getToken();

    String getUid();

    Object invoke(IOperate.Args args);

    boolean isPortrait();

    void openHtmlPage(JSONObject jsonObject);

    void reportEvent(String eventId, String params);

    void setAppStateListener(AppStateCallback callback);

    void showUrl(String url);

    Object valueOf(String key);

    /** Hears the game going to the background and coming back. */
    interface AppStateCallback {
        void onAppStateChanged(boolean foreground);
    }
}
