/*
 * Exposes native operations to page script in an AlWebView under the name held in exposedName.
 * Each @JavascriptInterface method either returns a JSON string describing the device, game, SDK,
 * user or vending app, or starts native work such as downloads, payments, network requests and
 * pages. Results go back to script through webView.invokeJsMethod. The target is either a function
 * name passed in the call's own arguments, or a handler stored by registerEvent and later found by
 * handleEvent. Bridge calls arrive off the main thread, so methods that touch views, dialogs or
 * activities post that work with activity.runOnUiThread.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.DownloadProgress;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.extension.platform.PlatformPay;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Also listens for keyboard changes from KeyboardMonitor and forwards each one to script as an
 * E_KEYBOARD_CHANGED event.
 */
public class BasicJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String E_BACK_PRESSED = "e_back_pressed";
    public static final String E_KEYBOARD_CHANGED = "e_keyboard_changed";

    public static final String exposedName = "basicNativeApi";

    /**
     * Maps event name to script function name. Script writes it through registerEvent on the
     * bridge thread, while keyboard and download callbacks read it elsewhere, hence the
     * synchronized wrapper. Registering the same event twice keeps only the later handler.
     */
    private final Map<String, String> events = Collections.synchronizedMap(new HashMap<>());

    public final AlWebView webView;
    public final Activity activity;

    /**
     * Kept per instance so that abortInquiry reaches the same PlatformPay that pay started.
     */
    private final PlatformPay platformPay = new PlatformPay();
    /**
     * Kept per instance so that cancelApkDownload and isApkDownloaded act on the same handler that
     * downloadApk used.
     */
    private final ApkHandler apkHandler = new ApkHandler();

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Puts the activity's requested orientation at action_args.extra.data.params.orientation,
     * creating data and params when absent. Example: {"action_args":{"extra":{}}} becomes
     * {"action_args":{"extra":{"data":{"params":{"orientation":N}}}}}. Nothing is added when
     * action_args or extra is missing.
     */
    private void addOrientation(JSONObject args) throws JSONException {
        JSONObject action = args.optJSONObject("action_args");
        if (null != action) {
            final JSONObject extra = action.optJSONObject("extra");
            if (null != extra) {
                JSONObject data = extra.optJSONObject("data");
                if (null == data) extra.put("data", data = new JSONObject());
                JSONObject params = data.optJSONObject("params");
                if (null == params) data.put("params", params = new JSONObject());
                params.put("orientation", activity.getRequestedOrientation());
            }
        }
    }

    @JavascriptInterface
    public void dismiss() {

    }

    @JavascriptInterface
    public void abortInquiry() {
        // Runs on the UI thread against the same PlatformPay instance used by pay.
        activity.runOnUiThread(() -> platformPay.abortInquiry(activity));
    }

    @JavascriptInterface
    public void browserByIntent(String url) {

        try {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }

    @JavascriptInterface
    public void cancelApkDownload() {
        apkHandler.cancel();
    }

    @JavascriptInterface
    public String client() throws JSONException {

        final CloudClient client = OperateProvider.getInstance().cloudProvider().client();
        // With no cloud client, script receives an empty JSON object rather than null.
        if (null != client) {
            LogEvent.log("CLOUD] client %s", client.toJson());
            return client.toJson();
        }

        return "{}";
    }

    @JavascriptInterface
    public void copyText(String text) {
        AlText.writeClipboard(text);
    }

    @JavascriptInterface
    public String device() throws JSONException {
        // Built with JSONStringer so the values keep their JSON types, such as api as a number and
        // isCloudDevice as a boolean.
        return new JSONStringer()
                .object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType().name)
                .key("isCloudDevice").value(OperateProvider.getInstance().isCloudDevice())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String distIds() {
        return OperateProvider.getInstance().distIds();
    }

    @JavascriptInterface
    public void downloadApk(String url, String from, String progressEvent, String stateEvent) {

        // Stored in a static field shared by installApk and performAction, so the last caller's
        // value is what later reports see.
        EventId.EventAttribute.from = from;

        apkHandler.download(url, new DownloadProgress() {

            @Override
            public void report(int status, String filePath) {
                // Every state change goes to the handler registered for stateEvent. It is dropped
                // when script registered none.
                handleEvent(stateEvent, status, filePath);
            }

            @Override
            public void update(long... values) {

                // Progress needs at least two values. values[0] and values[1] are passed to the
                // script handler as two arguments, and any further values are ignored.
                if (values.length < 2) {
                    AlLog.v("[FAB] ### progress length < 2");
                    return;
                }

                handleEvent(progressEvent, values[0], values[1]);
            }
        });
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // Reads game identity from both the SDK options and the provider config. An orientation
        // read here comes from options, not from the live activity.
        return new JSONStringer()
                .object()
                .key("key").value(TheeOperate.getOptions().getGameId())
                .key("gameName").value(OperateProvider.getInstance().getConfig().game.name)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(OperateProvider.getInstance().getConfig().game.clientId)
                .key("mtagId").value(OperateProvider.getInstance().getConfig().mtag.id)
                .key("orientation").value(TheeOperate.getOptions().getOrientation())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void goBack() {
        activity.runOnUiThread(
                () -> {
                    AlLog.v("[FAB] ### can go back?: %s", webView.canGoBack());
                    // A blank page or empty history means there is nowhere to go back to, so
                    // control passes to dismiss instead.
                    if ("about:blank".equals(webView.getUrl()) || !webView.canGoBack()) {
                        dismiss();
                        return;
                    }
                    webView.goBack();
                }
        );
    }

    /**
     * Looks up the script function registered for the event and calls it with args. Returns true
     * only when a non-empty handler exists, which lets callers tell whether script consumed the
     * event.
     */
    public boolean handleEvent(String event, Object... args) {

        String handler = events.get(event);

        AlLog.v("[FAB] ========>> '%s <--> %s'", event, handler);

        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, args);
            return true;
        }

        return false;
    }

    @JavascriptInterface
    public void installApk(String url, String from, String extra) {

        EventId.EventAttribute.from = from;
        // The install is posted to the UI thread, while the from value above is set at once on the
        // bridge thread.
        activity.runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        apkHandler.install(activity, url, extra);
                    }
                }
        );
    }

    @JavascriptInterface
    public boolean isApkDownloaded(String pkgName) {
        return apkHandler.isDownloaded(pkgName);
    }

    @JavascriptInterface
    public boolean isApkInstalled(String pkgName) {
        return AlChecker.isAppInstalled(pkgName);
    }

    /**
     * Same lookup as handleEvent without invoking anything. A handler registered as an empty
     * string counts as unregistered.
     */
    public boolean isEventRegistered(String event) {

        String handler = events.get(event);

        return !TextUtils.isEmpty(handler);
    }

    @JavascriptInterface
    public void kickOut(final String msg) {
        activity.runOnUiThread(
                () -> {
                    // Logs the account out first, then shows msg as a toast.
                    ApiAccount.logout();
                    ActivityExt.toast(msg);
                }
        );
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        return NetworkContext.recovery().lookup(url);
    }

    @Override
    public void onKeyboardChanged(boolean visible, int height) {

        // Sends one JSON string argument, e.g. {"keyboardVisible":true,"keyboardHeight":640}. If
        // building it fails, the event is silently skipped.
        JSONStringer json = new JSONStringer();
        try {
            json.object()
                    .key("keyboardVisible").value(visible)
                    .key("keyboardHeight").value(height)
                    .endObject();
            AlLog.v("[FAB-KB] ========>> onKeyboardChanged: %s, %s", height, visible);
            handleEvent(E_KEYBOARD_CHANGED, json.toString());
        } catch (JSONException ignore) {
        }
    }

    @JavascriptInterface
    public void openBrowserPage(String url) {

        // Unlike browserByIntent, no scheme is added and the intent is started through ActivityExt
        // rather than this activity.
        try {
            Uri uri = Uri.parse(url);
            ActivityExt.start(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }

    @JavascriptInterface
    public void openFullscreenImg(String url) {

        activity.runOnUiThread(
                () -> new FullscreenImgDialog(activity, webView.getUrl(), url).show()
        );
    }

    @JavascriptInterface
    public void openHtmlPage(String param) throws JSONException {

        // Parsing happens on the calling thread, so malformed JSON throws back to script before
        // anything is posted to the UI thread.
        final JSONObject json = new JSONObject(param);

        activity.runOnUiThread(
                () -> {
                    AlLog.v("[FAB] ### openHtmlPage?: %s", param);
                    GeneralHtmlFragment.show(activity, json);
                }
        );
    }

    @JavascriptInterface
    public void openPhotoAlbum(String params) throws JSONException {

        JSONObject json = new JSONObject(params);
        // Defaults to choosing one photo. A missing successFuncName gives an empty string, and
        // then chosen media is not sent back.
        int maxNum = json.optInt("photoMaxNum", 1);
        String funcName = json.optString("successFuncName");

        activity.runOnUiThread(
                () -> {
                    AbsActivity.Launcher(OperateProvider.getInstance().getCurrentActivity(), OperateActivity.class)
                            .fragment(MediaChooser.class)
                            .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum)
                            .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                            .start();

                    // The listener is a static field, so a later openPhotoAlbum call replaces an
                    // earlier one's callback.
                    MediaChooser.onChosenListener = chosen -> {
                        if (!TextUtils.isEmpty(funcName))
                            webView.invokeJsMethod(funcName, chosen);
                    };
                }
        );
    }

    @JavascriptInterface
    public void pay(String channel, String payUrl, String payData) {

        // The callback is built from payUrl and payData so PlatformPay can report back into the
        // same webView.
        activity.runOnUiThread(
                () -> platformPay.pay(activity, channel,
                        PlatformPay.createCallback(webView, payUrl, payData)));
    }

    @JavascriptInterface
    public void performAction(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        // Orientation must be added before parse so the parsed model carries it.
        addOrientation(json);

        AlLog.v("[BasicJsInterface] perform action： %s", str);

        final OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
        action.parse(json);

        // Sets the shared source attribute from the parsed action before the action starts, so
        // reports from it see this source.
        EventId.EventAttribute.from = action.from;
        OperateActionImpl.startWithModel(activity, action);
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[FAB] ======>> register event and handler: %s, %s", event, handler);
        // Replaces any earlier handler for the same event.
        events.put(event, handler);
    }

    @JavascriptInterface
    public void reportDomain(String domainName, int result) {
        NetworkContext.recovery().reportHttp(domainName, result);
    }

    @JavascriptInterface
    public void reportEvent(String args) throws JSONException {
        JSONObject json = new JSONObject(args);
        EventReport.report(json.optString("reportId"), json.optString("extend"));
    }

    @JavascriptInterface
    public void requestData(String args) throws JSONException {

        JSONObject json = new JSONObject(args);
        String url = json.optString("url");
        // The relative url is appended to the base URL, and a version segment such as /v1.0/ or
        // /v2.0/ is rewritten to the current apiVersion. Example: "/v1.0/user/info" becomes
        // BASE_URL + "/v" + apiVersion + "/user/info".
        url = (ApiProvider.BASE_URL + url).replaceAll("/v[1|2]\\.0/", String.format("/v%s/", ApiProvider.apiVersion));
        JSONObject params = json.optJSONObject("params");
        Map<String, String> base = OperateProvider.getInstance().getCommonParams();

        // Script params are written over the common params, so a key present in both takes the
        // script's value. Each value is sent as a string via optString.
        if (params != null) {
            for (Iterator<String> i = params.keys(); i.hasNext(); ) {
                String key = i.next();
                base.put(key, params.optString(key));
            }
        }

        String method = json.optString("method", "get");
        boolean isGet = method.equalsIgnoreCase("get");
        String successFuncName = json.optString("successFuncName");
        String failedFuncName = json.optString("failFuncName");

        // Any method other than "get" (case-insensitive) becomes a POST, with the merged map sent
        // as the body instead of as query params.
        Request request = isGet ? Request.get() : Request.post();
        LoginEntity info = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        // With no login entity the mtoken header is sent as an empty string.
        String mtoken = null == info ? "" : info.getToken();
        request.params(isGet ? base : null)
                .body(isGet ? null : base)
                .api(url)
                .header("mtoken", mtoken)
                .execute(result -> {

                    Response data = result.data();
                    // A failure with a response body forwards that body's JSON. A failure without
                    // one forwards a built {"code":…,"message":…} object instead.
                    if (result.success()) {
                        webView.invokeJsMethod(successFuncName, data.json());
                    } else {
                        if (data != null) {
                            webView.invokeJsMethod(failedFuncName, data.json());
                        } else {
                            // If building the failure object throws, the fail function is never
                            // called.
                            try {
                                JSONObject res = new JSONObject();
                                res.put("code", result.code());
                                res.put("message", result.message());

                                webView.invokeJsMethod(failedFuncName, res);
                            } catch (JSONException ignore) {
                            }
                        }
                    }
                });
    }

    @JavascriptInterface
    public String sdk() throws JSONException {

        // The replace only strips a "-SNAPSHOT" suffix. For "1.11.1" it returns the string
        // unchanged.
        final String versionName = "1.11.1".replace("-SNAPSHOT", "");

        // versionName/vName and versionCode/vCode carry the same values under two key pairs.
        return new JSONStringer()
                .object()
                .key("isPortrait").value(TheeOperate.getOptions().isPortrait())
                .key("device").value(OperateProvider.getInstance().deviceInfo())
                .key("env").value(ApiProvider.env())
                .key("versionName").value(versionName)
                .key("versionCode").value(602L)
                .key("vName").value(versionName)
                .key("vCode").value(602L)
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionCode())
                .key("ua").value(AlContext.options().userAgent())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void sendClientFile(String args) throws JSONException {

        JSONObject json = new JSONObject(args);
        // Adds the activity's current requested orientation to what the sender receives.
        json.put("orientation", activity.getRequestedOrientation());
        final String successFuncName = json.optString("successFuncName");
        final String failedFuncName = json.optString("failFuncName");

        // The callback names are pulled out so they are not passed on to CloudFileSender with the
        // rest of the request.
        json.remove("successFuncName");
        json.remove("failFuncName");

        activity.runOnUiThread(
                () -> CloudFileSender.send(
                        activity,
                        json,
                        (result, msg, data) -> {
                            // A result of 0 means success and forwards data. Any other code is
                            // reported as {"result_code":…,"result_message":…}.
                            if (result == 0) {
                                webView.invokeJsMethod(successFuncName, data);
                            } else {
                                webView.invokeJsMethod(
                                        failedFuncName,
                                        new ChainedJSON().put("result_code", result).put("result_message", msg).toString()
                                );
                            }
                        }
                )
        );
    }

    @JavascriptInterface
    public void serviceClick() {

        activity.runOnUiThread(
                () -> CustomerProvider.getInstance().open(activity));
    }

    @JavascriptInterface
    public void toast(final String msg) {
        activity.runOnUiThread(
                () -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        );
    }

    @JavascriptInterface
    public void uploadFile(String params) throws JSONException {

        JSONObject json = new JSONObject(params);
        String filePath = json.optString("filePath");
        String ext = json.optString("ext");
        String successFuncName = json.optString("successFuncName");
        String failedFuncName = json.optString("failFuncName");
        String accKey = json.optString("clientId");
        String secretKey = json.optString("clientSecret");

        // Runs on the calling thread without a UI post. Both outcomes pass msg, only to different
        // script functions.
        new FileUploader().upload(filePath, ext, accKey, secretKey, (success, msg) -> {
                    if (success) {
                        webView.invokeJsMethod(successFuncName, msg);
                    } else {
                        webView.invokeJsMethod(failedFuncName, msg);
                    }
                }
        );
    }

    @JavascriptInterface
    public String user() throws JSONException {
        final UserProvider provider = OperateProvider.getInstance().getUserProvider();
        final LoginEntity loginInfo = provider.getLoginEntity();
        final PlatformUserInfoEntity platformInfo = provider.getPlatformUserInfo();
        final UserInfoEntity accountInfo = provider.getUserInfo();

        // Missing login info yields empty uid and token and register false. The platform and
        // account entities are read without such a check.
        return new JSONStringer()
                .object()
                .key("uid").value(null == loginInfo ? "" : loginInfo.getUid())
                .key("token").value(null == loginInfo ? "" : loginInfo.getToken())
                .key("register").value(null != loginInfo && loginInfo.isRegister())
                .key("avatar").value(platformInfo.getAvatar())
                .key("nick").value(platformInfo.getNick())
                .key("has_set_password").value(platformInfo.getHasSetPassword())
                .key("account").value(accountInfo.getAccount())
                .key("alt_token").value(accountInfo.getToken())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String vending() throws JSONException {
        Map<String, String> appPackage = OperateProvider.getInstance().getRunParams();
        // Fixed keys are written first, then every run-params entry is appended as a string key
        // and value in the same object.
        final JSONStringer jsonStringer = new JSONStringer()
                .object()
                .key("installed").value(AlChecker.isVendingAppInstalled())
                .key("versionName").value(App.vendingAppVersionName())
                .key("versionCode").value(App.vendingAppVersionCode());
        for (Map.Entry<String, String> entry : appPackage.entrySet()) {
            jsonStringer.key(entry.getKey()).value(entry.getValue());
        }
        return jsonStringer.endObject().toString();
    }

    /**
     * Performs the same steps as the lambda in openPhotoAlbum: launch the chooser with maxNum,
     * then set the static listener that forwards the chosen result to funcName.
     */
    private static final class PhotoAlbumOpener implements Runnable {

        public final BasicJsInterface bji;
        public final int maxNum;
        public final String funcName;

        public PhotoAlbumOpener(BasicJsInterface basicjsinterface, int i, String s) {
            bji = basicjsinterface;
            maxNum = i;
            funcName = s;
        }

        @Override
        public void run() {

            AbsActivity.Launcher(OperateProvider.getInstance().getCurrentActivity(), OperateActivity.class)
                    .fragment(MediaChooser.class)
                    .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();

            // Assigned after start, replacing any listener set by an earlier launch.
            MediaChooser.onChosenListener = new MediaChooser.OnChosenListener() {
                @Override
                public void onChosen(String chosen) {
                    if (!TextUtils.isEmpty(funcName)) {
                        bji.webView.invokeJsMethod(funcName, chosen);
                    }
                }
            };
        }
    }
}
