/*
 * Implements IDLLProvider by handing the loaded implementation host-side services. It forwards API
 * values, common parameters, user tokens, layout and orientation settings, event reports and UI
 * actions to OperateProvider, TheeOperate, ApiProvider and related helpers. UI work runs through
 * the game activity's runOnUiThread. invoke dispatches only "writeAuthCode" and logs every other
 * method name.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.util.Pair;
import android.view.WindowManager;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.LayoutParamUtils;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DLLProvider implements IDLLProvider {
    private static final Map<String, Object> valueContainers = new HashMap<>();

    public DLLProvider() {
    }

    @Override
    public String apiStk() {
        return ApiProvider.apiStk;
    }

    @Override
    public String apiUdb(String path, String query) {
        return ApiProvider.apiUdb(path, query);
    }

    @Override
    public boolean compatNotch() {
        return TheeOperate.getOptions().compatNotch();
    }

    @Override
    public HashMap<String, String> devBody() {
        return OperateProvider.getInstance().getCommonParams();
    }

    @Override
    public boolean fabDialogShow() {
        return OperateProvider.getInstance().getFabController().isUserCenterShowing();
    }

    @Override
    public void fabReset(String tab) {
        OperateProvider.getInstance().getFabController().setPendingTab(tab);
    }

    @Override
    public Activity gameActivity() {
        return OperateProvider.getInstance().getGameActivity();
    }

    @Override
    public Pair<Integer, Integer> getContentSize() {
        return LayoutParamUtils.getContentSize(this.gameActivity());
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return LayoutParamUtils.getLayoutParams(this.gameActivity());
    }

    @Override
    public String getToken() {
        return OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
    }

    @Override
    public String getUid() {
        String token = this.getToken();
        // Takes the text before the first "|" of the user info token. For example, "abc|xyz" gives
        // "abc", and a token without "|" is returned whole. A null or empty token gives null.
        return token != null && !token.isEmpty() ? token.split("\\|")[0] : null;
    }

    @Override
    public Object invoke(final IOperate.Args args) {

        AlLog.v("[DLLProvider %s] invoke method: %s", 602, args);

        String method = args.method();
        // Always returns "{}" at once. The write result for "writeAuthCode" is delivered later
        // through the args' callback.
        switch (method) {
            case "writeAuthCode": {

                final String filePath = args.args().optString("downloadFilePath");

                // The request is asynchronous. The file is written inside the callback once a code
                // arrives, and the result goes to the caller's callback.
                ClientCodeReceiver.request(code -> {

                    // The callback receives AlResult.OK only when the code arrived and the file
                    // write did not throw. Write errors are logged.
                    AlResult written = code.success() ? AlResult.OK : AlResult.BAD;
                    if (code.success()) {
                        try {
                            BlockWriter.write(new File(filePath), code.data());
                        } catch (Throwable e) {
                            AlLog.e(e.toString());
                            written = AlResult.BAD;
                        }
                    }

                    args.callback().onResult(written);
                });
                break;
            }
            default:
                AlLog.v("[DLLProvider] method '%s' not support", method);
        }

        return "{}";
    }

    @Override
    public boolean isPortrait() {
        return TheeOperate.getOptions().isPortrait();
    }

    @Override
    public void openHtmlPage(final JSONObject jsonObject) {

        // The page is shown on the UI thread, so callers on any thread can use this method.
        this.gameActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GeneralHtmlFragment.show(DLLProvider.this.gameActivity(), jsonObject);
            }
        });
    }

    @Override
    public void reportEvent(String eventId, String params) {
        EventReport.report(eventId, params);
    }

    @Override
    public void setAppStateListener(AppStateCallback callback) {
        OperateProvider.getInstance().setAppStateListener(callback);
    }

    @Override
    public void showUrl(final String url) {
        this.gameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog reports its show and cancel to the floating button controller with
                // the user-center source, so the button's state follows the dialog.
                new UserCenterDialog(DLLProvider.this.gameActivity(), url) {
                    @Override
                    public void cancel() {
                        super.cancel();
                        OperateProvider provider = OperateProvider.getInstance();
                        provider.getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void show() {
                        super.show();
                        OperateProvider provider = OperateProvider.getInstance();
                        provider.getFabController().showFor(FabController.ShowSource.USER_CENTER);
                    }
                }.show();
            }
        });
    }

    /**
     * Both entities are read before the switch, whatever the key. "uid" comes from the login
     * entity here, while getUid derives it from the user info token. An unknown key returns a new
     * Object that is equal to no other value.
     */
    @Override
    public Object valueOf(String key) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity userInfoEntity = userProvider.getUserInfo();
        LoginEntity loginEntity = userProvider.getLoginEntity();

        switch (key) {
            case "loginToken":
                return loginEntity.getToken();
            case "uid":
                return loginEntity.getUid();
            case "userToken":
                return userInfoEntity.getToken();
            default:
                return new Object();
        }
    }
}
