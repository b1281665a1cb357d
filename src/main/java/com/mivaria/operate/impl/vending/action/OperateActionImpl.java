/*
 * Turns a server-sent action (an action type plus JSON arguments) into UI behaviour: opening links
 * or in-app HTML, showing popups and toasts, downloading an app, or launching another app by
 * intent. handleProtocol or openProtocolIfValid store the parsed ProtocolSupportModel in the
 * static protocolModel, then dispatchAction switches on the type on the UI thread. The "app" and
 * "box" types first fetch a platform code asynchronously and then call launchIntent. If the intent
 * cannot be used, launchIntent re-dispatches the model's fallback type and args and sets
 * isFallback, which later changes how downloadApp behaves. Download actions go through
 * downloadApp, then handleDownload, then one of three dialogs, chosen by the projection's status.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplDeviceModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.impl.provider.ImplPlatformUserModel;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.impl.vending.download.DownloadDialogController;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateActionImpl {
    public static final String ACTION_LAUNCH = "action.launch";

    /**
     * Set true when launchIntent falls back and false when it starts the intent; while true,
     * downloadApp skips its "already installed" toast so the fallback download can proceed.
     */
    public static boolean isFallback;
    /**
     * Filled by the ClientCodeReceiver callback just before launchIntent runs, and sent as
     * "a_code" inside the extra data's user_info.
     */
    public static String platformCode;
    /**
     * Shared by all entry points; launchIntent reads its fallback fields, so a model must be
     * stored here before an "app" or "box" action is dispatched.
     */
    public static OperateActionImpl.ProtocolSupportModel protocolModel;

    public static void handleProtocol(final Activity activity, ProtocolSupportModel model) {
        protocolModel = model;
        Intent intent = new Intent();
        dispatchAction(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
    }


    /**
     * The model is stored even when the activity is invalid; only the dispatch is skipped.
     */
    public static void openProtocolIfValid(final Activity activity, ProtocolSupportModel model) {
        protocolModel = model;
        if (AlChecker.isActivityValid(activity)) {
            Intent intent = new Intent();
            dispatchAction(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
        }
    }

    /**
     * Passes a null projection, so the positive button only dismisses the dialog and starts no
     * download.
     */
    public static void showPopup(Activity activity, JSONObject args) {
        confirmDownload(activity, null, args);
    }

    public static void openFullScreenHtml(Activity activity, JSONObject args) {
        if (args == null) {
            return;
        }
        // Both classes are looked up by name, and asSubclass throws if either is not the expected
        // subtype; every failure is caught and logged, so nothing opens.
        try {
            String frag = "com.mivaria.operate.component.HtmlJsFullScreenFragment";
            String activityName = "com.mivaria.operate.component.OperateActivity";
            Class<? extends AbsActivity> activityClass = Class.forName(activityName).asSubclass(AbsActivity.class);

            Class<? extends HtmlFragment> fragmentClass = Class.forName(frag).asSubclass(HtmlFragment.class);
            HtmlFragment.
                    Creator().
                    title(args.optString("title")).
                    clazz(fragmentClass).
                    navigation(HtmlFragment.NAVIGATION_NONE).
                    url(args.optString("url")).
                    start(activity, activityClass);

        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * An explicit "url" argument wins over the configured default download URL.
     */
    public static void handleDownload(Activity activity, JSONObject args) {
        //url 优先
        String url = args.optString("url");
        if (TextUtils.isEmpty(url)) {
            url = ImplOpeProvider.getInstance().config().vending.appDownload.downloadUrl;
        }
        // The projection's status picks the path: 0 shows the "installed already" toast; running
        // or successful reopens the download dialog; any other status asks the user first.
        int status = WebkitDownloader.getProjection(url).status();
        if (status == 0) {
            ActivityExt.toast(Res.string("thee_ope_impl_download_toast_install_already"));
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_SUCCESSFUL) {
            DownloadDialogController.show(activity, WebkitDownloader.getProjection(url));
        } else {
            // With no "package" argument the default vending package is assumed. Any other package
            // gets a confirm dialog that starts the download directly, while the default package
            // gets a prompt dialog that opens the download dialog controller.
            String downloadPkg = args.optString("package", VendingAppChecker.VENDING_PACKAGE);
            if (!downloadPkg.equals(VendingAppChecker.VENDING_PACKAGE)) {
                confirmDownload(activity, WebkitDownloader.getProjection(url), args);
            } else {
                promptDownload(activity, WebkitDownloader.getProjection(url), args);
            }
        }
    }


    public static void dispatchAction(final Activity activity, final Intent intent, final String actionType,
                                       final JSONObject actionArgs) {
        // All work is posted to the UI thread, so callers may invoke this from any thread. The
        // intent passed in is reused by the link and launch cases.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    case "outer_link": {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        ActivityExt.start(activity, intent);
                        break;
                    }
                    case "inner_link": {
                        ImplEventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        ImplEventId.EventAttribute.exitPopJumpExtra = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        OperateActionImpl.openFullScreenHtml(activity, actionArgs);
                        break;
                    }
                    case "inner_link_sdk": {
                        OperateActionImpl.openWebUrl(activity, actionArgs);
                        // Runs 100 ms after openWebUrl, posted to the main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 模型的参数再次启动时还要用: 内链改用副本, 不改掉网页的 url
                                    JSONObject linkArgs = new JSONObject(actionArgs.toString());
                                    linkArgs.put("url", actionArgs.optString("wrapUrl"));
                                    OperateActionImpl.openFullScreenHtml(activity, linkArgs);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 100);
                        break;
                    }
                    case "sdk": {
                        ImplEventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        ImplEventId.EventAttribute.exitPopJumpExtra = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        OperateActionImpl.openWebUrl(activity, actionArgs);
                        break;
                    }
                    case "popup": {
                        OperateActionImpl.showPopup(activity, actionArgs);
                        break;
                    }
                    case "toast": {
                        ActivityExt.toast(actionArgs.optString("prompt"));
                        break;
                    }
                    case "app": {
                        ImplEventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                        ImplEventId.EventAttribute.exitPopJumpExtra = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                        ClientCodeReceiver.request(result -> {
                            OperateActionImpl.platformCode = result.data();
                            OperateActionImpl.launchIntent(activity, intent, actionArgs, actionType);
                        });
                        // 需要先获取下平台code
                        break;
                    }
                    case "download":
                    // Unknown action types also land here. Empty or missing args start the stock
                    // vending download, and anything else goes through downloadApp.
                    default: {
                        if (actionArgs == null || actionArgs.length() == 0) {
                            new VendingAppDownload().startDownload(activity, false);
                        } else {
                            OperateActionImpl.downloadApp(activity, actionArgs);
                        }
                        break;
                    }
                    // Java matches case labels regardless of their order, so "box" is still
                    // reached even though it follows default.
                    case "box": {
                        ImplEventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                        ImplEventId.EventAttribute.exitPopJumpExtra = Res.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                        ClientCodeReceiver.request(result -> {
                            OperateActionImpl.platformCode = result.data();
                            OperateActionImpl.launchIntent(activity, intent, actionArgs, actionType);
                        });
                        // 需要先获取下平台code
                        break;
                    }
                }
            }
        });

    }

    public static void openWebUrl(Activity activity, JSONObject actionArgs) {
        String url = actionArgs.optString("url");
        DLLImplApk.singleton().getProvider().showUrl(url);
    }

    /**
     * The dialog can be cancelled. The positive button only starts a download and shows the
     * "running" toast when a projection was given.
     */
    public static void confirmDownload(Activity activity, final UrlProjection projection, final JSONObject args) {
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(true)
                .title(args.optString("title"))
                .negativeButton(args.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (projection != null) {
                            projection.download();
                            ActivityExt.toast(Res.string("thee_ope_impl_download_toast_running"));
                        }
                    }
                });
        ConfirmDialog alert = new ConfirmDialog(activity, builder, Html.fromHtml(args.optString("prompt")));
        alert.show();
    }

    /**
     * @param activity
     * @param intent   ：意图
     * @param args     : 参数
     */
    public static void launchIntent(Activity activity, Intent intent, final JSONObject args, final String actionType) {
        String action = args.optString("action");
        String pkg = args.optString("package");
        int flags = args.optInt("flags");

        intent.setAction(action);
        String availablePkg = VendingAppChecker.choosePackage();
        if (!TextUtils.isEmpty(availablePkg)) {
            if (TextUtils.isEmpty(pkg) || (pkg.contains(VendingAppChecker.PACKAGE_PREFIX) && !args.optBoolean("usePackage"))) {
                intent.setPackage(availablePkg);
            } else {
                intent.setPackage(pkg);
            }
        } else if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        } else {
            // 都没有时不发隐式意图(带着用户信息): 跳向已装的游戏盒, 没有则指向 com.ssbq.vending
            List<String> apps = VendingAppChecker.queryVendingApps();
            intent.setPackage(apps.isEmpty() ? VendingAppChecker.VENDING_PACKAGE : apps.get(0));
        }

        // A flags value of 0 means absent, so existing intent flags are left alone.
        if (flags != 0) {
            intent.setFlags(flags);
        }

        String uriData = args.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }
        //放extra参数
        JSONObject extra = args.optJSONObject("extra");
        String currentUid = ImplOpeProvider.getInstance().getUserModel().uid;
        if (extra != null) {
            try {
                // Only an object under extra.data is enriched: it gets this app's package as
                // sdk_back_info, and user_info only when a uid exists. The object is changed in
                // place in the caller's args.
                JSONObject data = extra.optJSONObject("data");
                if (data != null) {
                    data.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extra.put("data", data);
                    if (!TextUtils.isEmpty(currentUid)) {
                        JSONObject userinfo = new JSONObject();
                        userinfo.put("uid", currentUid);
                        userinfo.put("a_code", platformCode);
                        data.put("user_info", userinfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each extra key is copied by its JSON type: Integer and Boolean stay typed, and
            // everything else, including the nested "data" object, is put as its string form.
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }
        //放用户参数
        ImplPlatformUserModel userModel = ImplOpeProvider.getInstance().getPlatformUserModel();
        intent.putExtra("uid", currentUid);
        intent.putExtra("user_nick", userModel.getNick());
        intent.putExtra("show_phone", userModel.getMobile());
        intent.putExtra("auth_key", userModel.getEncryptMobile());
        intent.putExtra("user_icon", userModel.getAvatar());
        //放设备信息
        ImplDeviceModel deviceModel = ImplOpeProvider.getInstance().getDeviceModel();
        if (deviceModel.isCloud()) {
            intent.putExtra("from_cloud", deviceModel.isCloud());
            intent.putExtra("device", deviceModel.getDevice());
            intent.putExtra("send_at", System.currentTimeMillis());
        }
        //debug 日志打印
        AlLog.v("[CLOUD] %s, %s", actionType, args);
        AlLog.e("operate:-- %s %s %s", AlChecker.isIntentSupported(intent), !"box".equals(actionType), isBoxVersionSupported(args));
        // The intent counts as unusable if nothing resolves it, or if it is a "box" action and the
        // installed vending version is too old.
        if (!AlChecker.isIntentSupported(intent) || ("box".equals(actionType) && !isBoxVersionSupported(args))) {
            // If the target package is installed and the action is ACTION_LAUNCH, it is launched
            // through ImplVendingAppAction with the extra's trace as source. Otherwise the
            // fallback action from protocolModel is dispatched with a fresh intent.
            if (AlChecker.isAppInstalled(pkg) && ACTION_LAUNCH.equals(action)) {
                String externalTrace = "";
                if (extra != null) {
                    externalTrace = extra.optString("intent_external_trace", "");
                }
                ImplVendingAppAction appAction = new ImplVendingAppAction();
                appAction.source(externalTrace).build().launch(activity, false);
            } else {
                AlLog.e("intent is not supported");
                isFallback = true;
                Intent fallIntent = new Intent();
                dispatchAction(activity, fallIntent, protocolModel.fallbackType, protocolModel.fallbackArgs);
            }
        } else {
            isFallback = false;
            // Started from the provider's game activity, not the activity passed in.
            startIntentSafely(DLLImplApk.singleton().getProvider().gameActivity(), intent);
        }
    }

    /**
     * Decision order: vending app installed and not in fallback, then a toast; type "direct", then
     * the download dialog at once; a URL containing ".apk", then handleDownload. Any other URL is
     * resolved first through one redirect.
     */
    public static void downloadApp(Activity activity, final JSONObject actionArgs) {
        final String uri = actionArgs.optString("url");
        final String type = actionArgs.optString("type");
        if (VendingAppChecker.isVendingAppInstalled(true) && !isFallback) {
            ActivityExt.toast(Res.string("thee_ope_impl_download_toast_install_already"));
        } else if (!TextUtils.isEmpty(type) && "direct".equals(type)) {
            DownloadDialogController.show(activity, WebkitDownloader.getProjection(uri));
        } else {
            if (uri.contains(".apk")) {
                handleDownload(activity, actionArgs);
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(activity, Res.string("thee_ope_impl_loading"));
                progressDialog.show();
                // The HEAD request runs off the UI thread with redirects disabled so the Location
                // header can be read. A Location containing ".apk" replaces "url" in actionArgs;
                // otherwise the original URI is kept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(uri));
                            connection.setInstanceFollowRedirects(false);
                            String location = connection.getHeaderField("Location");
                            actionArgs.put("url", !TextUtils.isEmpty(location) && location.contains(".apk") ? location : uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs in finally, so the progress dialog is dismissed and
                            // handleDownload is called even when the request throws, with "url"
                            // left unchanged.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    OperateActionImpl.handleDownload(activity, actionArgs);
                                }

                            });

                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Unlike confirmDownload, the positive button hands the projection to DownloadDialogController
     * instead of starting the download itself.
     */
    public static void promptDownload(Activity activity, final UrlProjection projection, JSONObject args) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(args.optString("title"))
                .negativeButton(args.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (projection != null) {
                            DownloadDialogController.show(activity, projection);
                        }
                    }
                });
        PromptDialog promptDialog = new PromptDialog(activity, builder, args.optString("prompt"));
        promptDialog.show();
    }

    /**
     * Logs only the extra keys, not their values. An invalid or null activity is logged and
     * skipped, and any exception from starting is caught.
     */
    public static void startIntentSafely(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                AlLog.v("[CLOUD] Use Intent, %s, %s", intent.getAction(),
                        intent.getExtras() != null ? intent.getExtras().keySet() : null);
                ActivityExt.start(activity, intent);
            } else if (activity != null) {
                AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                AlLog.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No installed vending version means not supported. A positive "min_box_version" is checked
     * against the version code, and a cloud device always passes that check. Otherwise the version
     * name is compared, and an empty "min_version_name" passes because compareVersion returns 1.
     */
    public static boolean isBoxVersionSupported(JSONObject actionArgs) {
        String versionName = App.vendingAppVersionName();
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }
        int minBox = actionArgs.optInt("min_box_version");
        if (minBox > 0) {
            return ImplOpeProvider.getInstance().getDeviceModel().isCloud() || App.vendingAppVersionCode() >= minBox;
        } else {
            return compareVersion(versionName, actionArgs.optString("min_version_name")) >= 0;
        }
    }

    /**
     * Returns 1, 0 or -1. Parts are compared numerically, so "1.2.10" vs "1.2.9" gives 1. A
     * missing trailing part counts as 0, so "1.2" vs "1.2.0" gives 0. An empty version2 gives 1
     * unless version1 is also empty.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        if (TextUtils.isEmpty(version2)) {
            return 1;
        }
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");
        int minLen = Math.min(versionArr1.length, versionArr2.length);
        int diff = 0, i = 0;
        for (; i < minLen; i++) {
            diff = versionPart(versionArr1[i]) - versionPart(versionArr2[i]);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            for (int j = i; j < versionArr1.length; j++) {
                if (versionPart(versionArr1[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < versionArr2.length; j++) {
                if (versionPart(versionArr2[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /** 版本号一段的数值: 取开头的数字, 其后的后缀(如 "0-beta" 的 "-beta")不计, 没有数字为 0 */
    private static int versionPart(String part) {
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        return TextUtils.isEmpty(digits) ? 0 : Integer.parseInt(digits);
    }

    /**
     * Response model for a protocol request: holds the action to run, its fallback, and the raw
     * result.
     */
    public static class ProtocolSupportModel implements ResponseModel {
        public String resultJson;
        public String key;
        public String actionType;
        public String fallbackType;
        public JSONObject actionArgs;
        public JSONObject fallbackArgs;
        public String fromSource = "";

        public ProtocolSupportModel() {
        }

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            // Success needs JSON code 200 and a non-null "result"; the HTTP status is ignored.
            return data.optInt("code") == 200 && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            // resultJson keeps the parsed object wrapped back under a "result" key.
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("result", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultJson = resultData.toString();
            key = data.optString("key");
            actionType = data.optString("action_type");
            fallbackType = data.optString("fallback_type");
            actionArgs = data.optJSONObject("action_args");
            fallbackArgs = data.optJSONObject("fallback_args");
            // fromSource stays "" unless action_args.extra.from exists.
            if (actionArgs != null) {
                JSONObject extra = actionArgs.optJSONObject("extra");
                if (extra != null) {
                    fromSource = extra.optString("from", "");
                }
            }
        }
    }
}
