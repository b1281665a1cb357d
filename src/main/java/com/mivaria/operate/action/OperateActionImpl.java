/*
 * Turns a server-supplied action protocol into an on-screen effect. dispatch switches on the
 * action type to open external or in-app web pages, show the user center, start downloads and
 * install prompts, show confirm dialogs or toasts, or launch another app by explicit intent.
 * Several static fields carry state between calls: currentModel holds the last protocol model so
 * launchPending and the fallback path can reuse it, resultCode records which branch last ran,
 * authCode carries the client code into the launched intent, and fallbackActive marks that an app
 * launch failed and the fallback took over. An "app" or "box" action first requests a client code,
 * and only its callback calls launchIntent. If that intent cannot be used, launchIntent re-enters
 * dispatch with the model's fallback type and arguments.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.cloud.CloudCompat;
import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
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

    /**
     * Action string that matters when the target package is installed but the intent cannot be
     * resolved: then launchIntent goes through VendingAppAction instead of the fallback.
     */
    public static final String ACTION_LAUNCH = "action.launch";

    /**
     * Code of the branch last taken: 31 an intent was started, 32 inner link or sdk, 33 outer
     * link, 34 download, 35 popup, 36 toast, 37 reset by launchPending.
     */
    public static int resultCode;

    /**
     * Set when launchIntent gave up on its intent and dispatched the fallback, and cleared when an
     * intent launches. While it is set, handleDownloadLink takes the download path even if the
     * vending app is installed, and status 0 in handleDownload installs instead of toasting.
     */
    public static boolean fallbackActive;

    /**
     * Last model passed to startWithModel or launchWithModel. launchPending matches keys against
     * it and launchIntent reads its fallback fields, so it must be set before either of them runs.
     */
    public static ProtocolSupportModel currentModel;

    /**
     * Client code from the last ClientCodeReceiver callback, put into the intent extras as a_code
     * when the user is logged in.
     */
    public static String authCode;

    /**
     * Runs the stored model only if its key matches, using the provider's current activity rather
     * than a passed one, and otherwise returns 37. The key must not be null, since equals is
     * called on it.
     */
    public static int launchPending(String key, Intent intent) {
        resultCode = 37;

        if (null == intent) {
            intent = new Intent();
        }
        if (null != currentModel && key.equals(currentModel.key)) {
            Activity activity = getProvider().getCurrentActivity();
            return dispatch(activity, intent, currentModel.actionType, currentModel.actionArgs);
        } else {
            return resultCode;
        }
    }

    /**
     * Stores the model and dispatches only when the activity is valid, discarding the result code.
     * The model is kept even when nothing is dispatched, so a later launchPending can still run
     * it.
     */
    public static void startWithModel(Activity ac, ProtocolSupportModel model) {
        currentModel = model;
        if (AlChecker.isActivityValid(ac)) {
            Intent intent = new Intent();
            dispatch(ac, intent, currentModel.actionType, currentModel.actionArgs);
        }
    }

    /**
     * Same as startWithModel but with no activity check, returning the code that dispatch reports.
     */
    public static int launchWithModel(Activity ac, ProtocolSupportModel model) {
        currentModel = model;
        Intent intent = new Intent();
        return dispatch(ac, intent, currentModel.actionType, currentModel.actionArgs);
    }

    /**
     * Everything runs inside runOnUiThread, which runs the block at once on the UI thread and
     * posts it otherwise. So the returned resultCode is the chosen case's value only when called
     * on the UI thread; from another thread it is the value held before. actionType must not be
     * null, as a switch on a null String throws.
     */
    public static int dispatch(final Activity ac, final Intent intent, final String actionType,
            final JSONObject args) {
        ac.runOnUiThread(() -> {
            switch (actionType) {
                case "outer_link":
                    resultCode = 33;
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(args.optString("url")));
                    CloudCompat.startActivity(ac, intent);
                    break;

                case "inner_link":
                    EventId.EventAttribute.exitPopJump =
                            Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                    resultCode = 32;
                    openInnerLink(ac, args);
                    break;

                case "inner_link_sdk":
                    // 先展示用户中心，延迟后再打开内链
                    showUserCenter(ac, args);
                    // This case leaves resultCode unchanged, so the previous value is returned.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // 模型的参数再次启动时还要用: 内链改用副本, 不改掉用户中心的 url
                            JSONObject linkArgs = new JSONObject(args.toString());
                            // Example: the user center opens with args.url, and the copy's url
                            // becomes the wrapUrl value; a missing wrapUrl gives the inner link an
                            // empty url.
                            linkArgs.put("url", args.optString("wrapUrl"));
                            openInnerLink(ac, linkArgs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, 100);
                    break;

                case "sdk":
                    EventId.EventAttribute.exitPopJump =
                            Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                    resultCode = 32;
                    showUserCenter(ac, args);
                    break;

                case "app":
                case "box":
                    // 仅记录外跳过程中的相关事件
                    EventId.EventAttribute.exitPopJump =
                            Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                    // Sets no resultCode. The launch waits for the client code callback, which may
                    // call launchIntent after this method has returned.
                    ClientCodeReceiver.request(new AuthCodeLauncher(new PendingLaunch(ac, intent, args, actionType)));

                    break;
                // Any type not listed, including an empty one, lands here. The popup and toast
                // labels below still match, because a switch compares every label wherever default
                // is placed.
                case "download":
                default:
                    resultCode = 34;
                    // Null or empty args means there is no link, so the vending app download
                    // dialog is shown instead.
                    if (null != args && 0 != args.length()) {
                        handleDownloadLink(ac, args);
                    } else {
                        //无链接跳转游戏盒
                        new VendingAppDownload().show(ac, false);
                    }
                    break;

                case "popup":
                    resultCode = 35;
                    // Reaches the confirm dialog with no projection, so its positive button only
                    // closes it.
                    startAction(ac, args);
                    break;

                case "toast":
                    resultCode = 36;
                    // args must be non-null here; a missing prompt shows an empty toast.
                    ActivityExt.toast(args.optString("prompt"));
                    break;
            }
        });

        return resultCode;
    }

    public static void startAction(Activity ac, JSONObject args) {
        showDownloadConfirm(ac, null, args);
    }

    /**
     * Null args are ignored. Only container "general" uses GeneralHtmlFragment with the whole
     * args; anything else goes to HtmlOrientation, where a missing title, url or orientation
     * arrives as an empty string.
     */
    public static void openInnerLink(Activity ac, JSONObject args) {
        if (null == args) {
            return;
        }

        String container = args.optString("container");
        // 当protocol指定通用容器时，跳转通用容器
        if (!TextUtils.isEmpty(container) && "general".equals(container)) {
            GeneralHtmlFragment.show(ac, args);
        } else {
            HtmlOrientation.show(ac, args.optString("title"), args.optString("url"),
                    args.optString("orientation"));
        }
    }

    /**
     * Picks a dialog from the projection status of the url, falling back to the VendingAppDownload
     * model URL when args has none. Running or finished downloads show the download dialog. Status
     * 0 has its own case even though it is listed after default, and every other status offers to
     * start the download.
     */
    public static void handleDownload(Activity ac, JSONObject args) {
        String url = args.optString("url");
        if(TextUtils.isEmpty(url)) {
            url = VendingAppDownload.getModel().downloadUrl;
        }

        switch (WebkitDownloader.getProjection(url).status()) {
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_SUCCESSFUL:
                VendingDownloadController.showDownloadDialog(ac,WebkitDownloader.getProjection(url), null);
                break;
            default:
                // 使用默认vending包名进行下载
                if (args.optString("package", "com.ssbq.vending").equals("com.ssbq.vending")) {
                    showUpdateDialog(ac, WebkitDownloader.getProjection(url), args);
                } else {
                    showDownloadConfirm(ac, WebkitDownloader.getProjection(url), args);
                }
                break;
            case 0:
                // Installs only while a fallback is active; otherwise it just tells the user.
                if (fallbackActive) {
                    VendingDownloadController.installApk(WebkitDownloader.getProjection(url),  new DownloadProgress());
                } else {
                    ActivityExt.toast(Res.string("thee_download_toast_install_already"));
                }
                break;
        }
    }

    /**
     * Both buttons set clickName before reporting, so the report carries which button was pressed.
     * The positive button then delegates to ShowDownloadClickListener.
     */
    public static void showUpdateDialog(Activity ac, UrlProjection projection, JSONObject args) {
        VendingAppDownloadDialog dialog = new VendingAppDownloadDialog(ac,
                new AbsDialog.Builder()
                        .title(args.optString("title"))
                        .negativeButton(args.optString("negative_text"),
                                (dialog1, which) -> {
                                    EventId.EventAttribute.clickName =
                                            Res.getString(Res.string("thee_ope_event_id_update_click_cancel"));
                                    EventReport.reportUpdateClick();
                                    dialog1.dismiss();
                                })
                        .positiveButton(args.optString("positive_text"),
                                (dialog1, which) -> {
                                    EventId.EventAttribute.clickName =
                                            Res.getString(Res.string("thee_ope_event_id_update_click_immediately"));
                                    EventReport.reportUpdateClick();
                                    new ShowDownloadClickListener(projection, ac).onClick(dialog1, which);
                                })
                , args.optString("prompt"));

        dialog.show();
    }

    /**
     * Takes the download path when the vending app is not installed or a fallback is active.
     * Otherwise it only installs an already finished download or shows a toast.
     */
    public static void handleDownloadLink(Activity ac, JSONObject args) {
        String type = args.optString("type");
        if (!PlatformHelper.isVendingAppInstalled(true)
                || fallbackActive
        ) {
            // Type direct skips url resolution and opens the download dialog at once.
            if (!TextUtils.isEmpty(type) && "direct".equals(type)) {
                VendingDownloadController.showDownloadDialog(ac,WebkitDownloader.getProjection(args.optString("url")),  null);
                return;
            }
            String url = args.optString("url");
            // A url containing .apk is used as is; any other url is resolved first by a HEAD
            // request on a worker thread.
            if (url.contains(".apk")) {
                handleDownload(ac, args);
            } else {
                ProgressDialog progressDialog = new ProgressDialog(ac, Res.string("thee_ope_loading"));
                progressDialog.show();
                new Thread(() -> {
                    try {
                        HttpURLConnection urlConnection = Method.HEAD.openConnection(Request
                                .head()
                                .api(url));
                        // Redirects are not followed, so the Location header of a redirect
                        // response can be read. With no redirect the header is null and the
                        // original url stays.
                        urlConnection.setInstanceFollowRedirects(false);
                        String newUrl = urlConnection
                                .getHeaderField("Location");

                        // Writes into args itself, which is the model's actionArgs when reached
                        // through launchWithModel, so a later dispatch of that model reuses the
                        // resolved link. Example: a landing url that redirects to a link
                        // containing .apk is replaced by it; a redirect to a page without .apk
                        // keeps the original.
                        args.put("url", (!TextUtils.isEmpty(newUrl) && newUrl.contains(".apk")) ? newUrl : url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so the progress dialog closes and handleDownload
                        // proceeds even when the request failed, with args unchanged in that case.
                        ac.runOnUiThread(() -> {
                            progressDialog.dismiss();
                            handleDownload(ac, args);
                        });
                    }

                }).start();
            }
        } else {
            // With the vending app installed and no fallback, only a successful download is
            // installed; any other status shows the toast.
            UrlProjection projection = WebkitDownloader.getProjection(args.optString("url"));
            AlLog.e("operate:-- %s",projection.status());
            if (projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
                VendingDownloadController.installApk( projection, new DownloadProgress());
            } else {
                ActivityExt.toast(Res.string("thee_download_toast_install_already"));
            }
        }

    }

    /**
     * Closes any open user center first. The anonymous subclass ties the floating button to the
     * dialog: showing the dialog shows the button for the user center source, and cancelling it
     * hides the button and calls Startup.fallbackToCoupon(true).
     */
    public static void showUserCenter(Activity ac, JSONObject args) {
        UserCenterNewHandler.dismissUserCenter(ac);
        UserCenterDialog userCenterDialog = new UserCenterDialog(ac, args.optString("url")) {

            @Override
            public void cancel() {
                super.cancel();
                OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
                Startup.fallbackToCoupon(true);
            }

            @Override
            public void show() {
                super.show();
                OperateProvider.getInstance().getFabController().showFor(FabController.ShowSource.USER_CENTER);
            }
        };
        userCenterDialog.show();
    }

    /**
     * The prompt is parsed as HTML. The positive button starts the download and shows a toast only
     * when a projection is given; with null it just closes, as it does for popup actions.
     */
    public static void showDownloadConfirm(Activity ac, UrlProjection projection, JSONObject args) {
        ConfirmDialog dialog = new ConfirmDialog(ac,
                new AbsDialog.Builder()
                        .cancelable(true)
                        .title(args.optString("title"))
                        .negativeButton(args.optString("negative_text"),
                                new DismissClickListener())
                        .positiveButton(args.optString("positive_text"),
                                (dialog1, which) -> {
                                    dialog1.dismiss();
                                    if (null != projection) {
                                        projection.download();
                                        ActivityExt.toast(Res.string("thee_download_toast_running"));
                                    }
                                }), Html.fromHtml(args.optString("prompt")));

        dialog.show();
    }

    /**
     * Builds an explicit intent from args and either starts it, hands off to VendingAppAction, or
     * dispatches the model's fallback. It reads authCode, which AuthCodeLauncher sets just before
     * the call.
     */
    public static void launchIntent(Activity ac, Intent intent, JSONObject args, String actionType) {
        String action = args.optString("action");
        String packageName = args.optString("package");
        // A flags value of 0 or an absent one leaves the intent's flags alone.
        int flags = args.optInt("flags");

        intent.setAction(action);

        String presetPackage = PlatformHelper.getVendingPackage();

        // Example: with a preset package, package com.ssbq.vending without usePackage targets the
        // preset, a package outside com.ssbq. targets itself, and an empty package targets the
        // preset.
        if (!TextUtils.isEmpty(presetPackage)) {
            // 如果是厂商包: 跳转协议中指定的包不包含com.ssbq.或设置了usePackage选项时使用指定的包, 否则跳向厂商包
            if (!TextUtils.isEmpty(packageName) && (!packageName.contains("com.ssbq.") || args.optBoolean("usePackage"))) {
                intent.setPackage(packageName);
            } else {
                intent.setPackage(presetPackage);
            }
        } else if (!TextUtils.isEmpty(packageName)) {
            // 非厂商包, 如果 intent 中仍自带了 packageName, 那么保留
            intent.setPackage(packageName);
        } else {
            // 都没有时不发隐式意图(带着用户信息): 跳向已装的游戏盒, 没有则指向 com.ssbq.vending
            List<String> apps = PlatformHelper.queryVendingApps();
            // Uses the first app returned by queryVendingApps; an empty list falls back to
            // VENDING_PACKAGE.
            intent.setPackage(apps.isEmpty() ? PlatformHelper.VENDING_PACKAGE : apps.get(0));
        }

        if (0 != flags) {
            intent.setFlags(flags);
        }

        String data = args.optString("uri_data");

        if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        JSONObject extra = args.optJSONObject("extra");
        if (null != extra) {
            try {
                // sdk_back_info with this app's package is added only when extra has a data
                // object. user_info with uid and authCode is added to it only when the user is
                // logged in.
                JSONObject extraData = extra.optJSONObject("data");
                if (null != extraData) {
                    extraData.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extra.put("data", extraData);
                    if(ApiMain.isLoggedIn()) {
                        JSONObject userInfoConfig = new JSONObject();
                        userInfoConfig.put("uid", String.valueOf(getProvider().getUserProvider().getLoginEntity().getUid()));
                        userInfoConfig.put("a_code", authCode);
                        extraData.put("user_info", userInfoConfig);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Copies each top-level key of extra. Integer and Boolean values keep their type, and
            // everything else, including the data object, longs and doubles, goes in as text.
            // Example: {data:{...},n:3,b:true} gives a string extra data holding the JSON, an int
            // n and a boolean b.
            Iterator<String> i = extra.keys();
            while (i.hasNext()) {
                String key = i.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }

        OperateProvider provider = getProvider();
        UserProvider up = provider.getUserProvider();
        LoginEntity user = up.getLoginEntity();
        PlatformUserInfoEntity info = up.getPlatformUserInfo();
        // uid is null when there is no login entity. info is dereferenced without a check, so
        // getPlatformUserInfo must not return null.
        intent.putExtra("uid", user == null ? null : user.getUid());
        intent.putExtra("user_nick", info.getNick());
        intent.putExtra("show_phone", info.getMobile());
        intent.putExtra("auth_key", info.getEncryptMobile());
        intent.putExtra("user_icon", info.getAvatar());

        // Cloud devices also get the device and a send timestamp in milliseconds.
        if(provider.isCloudDevice()) {
            intent.putExtra("from_cloud", provider.isCloudDevice());
            intent.putExtra("device", provider.getDevice());
            intent.putExtra("send_at", System.currentTimeMillis());
        }

        LogEvent.log("start use Intent: %s", actionType);
        AlLog.v("[CLOUD] %s, %s", actionType, args);
        AlLog.e("operate:-- %s %s %s",
                CloudCompat.canResolve(intent),
                !"box".equals(actionType),
                isVersionSatisfied(args));

        // A resolvable intent is started on the provider's current activity, but a box action also
        // needs isVersionSatisfied. Failing that, an installed package with action ACTION_LAUNCH
        // goes through VendingAppAction, using the extra's intent_external_trace as its path.
        // Otherwise fallbackActive is set and the fallback is dispatched with a fresh intent, so
        // currentModel must be non-null here.
        if (CloudCompat.canResolve(intent)
                && (!"box".equals(actionType) || isVersionSatisfied(args))) {
            fallbackActive = false;
            useIntent(getProvider().getCurrentActivity(), intent);
        } else if(CloudCompat.isInstalled(packageName) && OperateActionImpl.ACTION_LAUNCH.equals(action)){
            String externalTrace = (extra != null) ? extra.optString("intent_external_trace", "") : "";
            new VendingAppAction()
                    .setPath(externalTrace)
                    .setHomeIntent()
                    .launch(ac);
        } else {
            AlLog.e("intent is not supported");
            fallbackActive = true;
            intent = new Intent();

            dispatch(ac, intent, currentModel.fallbackType, currentModel.fallbackArgs);
        }

    }

    /**
     * A null or invalid activity is logged and skipped without touching resultCode. The code 31 is
     * set before the start, so it stays even if startActivity throws. Any exception is logged and
     * reported together with the intent and the activity's class name.
     */
    public static void useIntent(Activity ac, Intent intent) {
        try {
            if (!AlChecker.isActivityValid(ac)) {
                LogEvent.log("use Intent Failed");
                if (null != ac) {
                    AlLog.e("use Intent Failed, activity '%s' invalid", ac.getClass().getName());
                } else {
                    AlLog.e("use Intent Failed, null activity");
                }
                return;
            }

            resultCode = 31;

            AlLog.v("[CLOUD] Use Intent, %s", Misc.toJSONObject(intent));
            LogEvent.log("Use Intent, %s", Misc.toJSONObject(intent));

            CloudCompat.startActivity(ac, intent);
        } catch (Exception e) {
            LogEvent.log("use Intent Exception");
            e.printStackTrace();
            new OpeExpReport()
                    .event("operate.action.launch_app")
                    .intent(intent)
                    .exception(e)
                    .page(ac.getClass().getSimpleName())
                    .report();
        }
    }

    public static OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * Returns false when there is no vending app version name. A positive min_box_version is
     * checked against the version code, and cloud devices pass it regardless. Otherwise the name
     * is compared with min_version_name; a missing one reads as an empty string, which
     * compareVersion treats as satisfied.
     */
    public static boolean isVersionSatisfied(JSONObject args) {
        String appVersionName = App.vendingAppVersionName();

        if (TextUtils.isEmpty(appVersionName)) {
            return false;
        }

        int minBoxVersion = args.optInt("min_box_version");

        if (minBoxVersion > 0) {
            return getProvider().isCloudDevice() || App.vendingAppVersionCode() >= minBoxVersion;
        }

        return compareVersion(appVersionName, args.optString("min_version_name")) >= 0;
    }

    /**
     * Returns 1, 0 or -1 by comparing dot-separated versions part by part with versionPart, so
     * non-numeric parts count as 0. An empty compare gives 1 unless target is also empty, and
     * trailing parts of the longer version matter only when one is above zero. Examples: 1.10 vs
     * 1.9 gives 10-9, so 1; 1.2.0 vs 1.2 ends the loop equal at i=2, and the extra 0 adds nothing,
     * so 0; 2.0-beta vs 2.0 gives 0.
     */
    public static int compareVersion(String target, String compare) {
        if (target.equals(compare)) {
            return 0;
        }

        if (TextUtils.isEmpty(compare)) {
            return 1;
        }

        String[] target_arr = target.split("\\.");
        String[] compare_arr = compare.split("\\.");

        int compare_length = Math.min(target_arr.length, compare_arr.length);

        int result = 0;
        int i;

        for (i = 0; i < compare_length; i++) {
            result = versionPart(target_arr[i]) - versionPart(compare_arr[i]);

            if (0 != result) {
                break;
            }
        }

        // Reached with i equal to the shorter length after an equal prefix.
        if (0 == result) {
            for (int j = i; j < target_arr.length; j++) {
                if (versionPart(target_arr[j]) > 0) {
                    return 1;
                }
            }

            for (int k = i; k < compare_arr.length; k++) {
                if (versionPart(compare_arr[k]) > 0) {
                    return -1;
                }
            }

            return 0;
        }

        return result > 0 ? 1 : -1;
    }

    /** 版本号一段的数值: 取开头的数字, 其后的后缀(如 "0-beta" 的 "-beta")不计, 没有数字为 0 */
    private static int versionPart(String part) {
        // Keeps the leading digits of the part. A digit run beyond int range makes parseInt throw
        // NumberFormatException.
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        return TextUtils.isEmpty(digits) ? 0 : Integer.parseInt(digits);
    }

    /**
     * Parsed protocol response: a primary action and a fallback action, each a type with JSON
     * arguments, plus the key that launchPending matches.
     */
    public static class ProtocolSupportModel implements ResponseModel {

        public String key;
        public String actionType;
        public JSONObject actionArgs;
        public String fallbackType;
        public JSONObject fallbackArgs;
        public String resultJson;

        public String from = "";

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Succeeds only with code 200 and a result that is present and not JSON null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {

            JSONObject res = new JSONObject();
            try {
                res.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // resultJson keeps the parsed object as text, wrapped under the result key.
            resultJson = res.toString();

            // Missing strings become empty and missing objects leave actionArgs or fallbackArgs
            // null.
            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");

            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");

            // from is read from action_args.extra.from; without that object it keeps its previous
            // value.
            if (actionArgs != null) {
                JSONObject entryActionExtra = actionArgs.optJSONObject("extra");
                if (entryActionExtra != null) {
                    from = entryActionExtra.optString("from", "");
                }
            }
        }
    }

    /**
     * An "app"/"box" action waiting for the client code: what launchIntent then needs
     * (read by AuthCodeLauncher).
     */
    private static final class PendingLaunch {
        public final Activity ac;
        public final Intent intent;
        public final JSONObject args;
        public final String actionType;

        public PendingLaunch(Activity ac, Intent intent, JSONObject args, String actionType) {
            this.ac = ac;
            this.intent = intent;
            this.args = args;
            this.actionType = actionType;
        }
    }

    /**
     * Callback handed to ClientCodeReceiver for app and box actions; it resumes the pending launch
     * when the code arrives.
     */
    private static final class AuthCodeLauncher implements AlListener<String> {
        public final PendingLaunch launch;

        public AuthCodeLauncher(PendingLaunch launch) {
            this.launch = launch;
        }

        @Override
        public void onFinished(AlResult<String> event) {
            // Stored before launchIntent runs, because launchIntent copies authCode into the
            // intent's user_info.
            OperateActionImpl.authCode = event.data();
            OperateActionImpl.launchIntent(this.launch.ac, this.launch.intent, this.launch.args, this.launch.actionType);
        }
    }

    /**
     * Positive-button handler of the update dialog: closes the dialog, then opens the download
     * dialog for the projection; a null projection only closes it.
     */
    private static final class ShowDownloadClickListener implements DialogInterface.OnClickListener {
        public final UrlProjection projection;
        public final Activity ac;

        public ShowDownloadClickListener(UrlProjection projection, Activity ac) {
            this.projection = projection;
            this.ac = ac;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (null != projection) {
                VendingDownloadController.showDownloadDialog(ac, projection, null);
            }
        }
    }

    /**
     * Negative-button handler of the confirm dialog; it only closes the dialog.
     */
    private static final class DismissClickListener implements DialogInterface.OnClickListener {
        public DismissClickListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
