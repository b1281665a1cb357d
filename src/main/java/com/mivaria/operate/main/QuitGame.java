/*
 * Shows a quit-game dialog whose title, two buttons and banner come from a server model, falling
 * back to resource strings and a default image when no model exists. quitGame sets the static
 * quitting flag, then either shows the dialog from the static cachedModel or calls fetchModel
 * first. fetchModel posts the common params, caches the parsed model and downloads its image into
 * an exit_icon folder under the app's external files directory; iconPath is set only after a
 * successful write. The dialog draws that local file in a WebView when iconPath is set, or else
 * loads the image URL into a NetworkImageView. Every button, the close icon and the banner set
 * event attributes, report a click and tell the listener whether the game should quit, and
 * dismissing the dialog clears quitting.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields are shared by every dialog, while lastClickTime and webView belong to the QuitGame
 * instance created for one showQuitDialog call.
 */
public class QuitGame {

    /**
     * Endpoint that fetchModel posts the common params to.
     */
    public static final String exitPopupUrl = ApiProvider.BASE_URL + "game-exitPopup";
    /**
     * Replaced on every fetch, including with null when the fetch returns no data; while it is
     * non-null, quitGame shows the dialog without fetching.
     */
    public static QuitGameModel cachedModel;
    /**
     * Milliseconds of the last banner tap that isDoubleClick accepted; it starts at 0, so the
     * first tap is always accepted.
     */
    public long lastClickTime;
    /**
     * Set only after writeIconFile succeeds, so a later failed download keeps the previously
     * written path.
     */
    public static String iconPath;
    public static NetworkImageView netIconView;
    /**
     * Holds the dialog built by the most recent showQuitDialog call.
     */
    public static ActionDialog dialog;

    /**
     * Set by quitGame and cleared only in the dialog's dismiss override, so a second quitGame call
     * is ignored until the open dialog is dismissed.
     */
    public static boolean quitting = false;
    /**
     * Assigned in initViews from the dialog layout.
     */
    public AlWebView webView;

    public static String getIconPath() {
        return iconPath;
    }

    public static NetworkImageView getNetIconView() {
        return netIconView;
    }

    /**
     * Returns the stored value so initViews can assign and use the view in one expression.
     */
    public static NetworkImageView setNetIconView(NetworkImageView netIconView) {
        return QuitGame.netIconView = netIconView;
    }

    public static boolean setQuitting(boolean quitting) {
        return QuitGame.quitting = quitting;
    }

    /**
     * Prefetches the model and icon without a callback, letting a later quitGame show the dialog
     * straight from the cache.
     */
    public static void fetchModelQuietly() {
        fetchModel(null);
    }

    /**
     * The listener receives true only on the kill_process paths, after a 600 ms delay; every other
     * close reports false.
     */
    public static void quitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // 禁重复弹窗
        if (quitting) {
            return;
        }
        quitting = true;

        // 存在缓存直接弹窗
        if (null != cachedModel) {
            new QuitGame().showQuitDialog(activity, listener, cachedModel);
            return;
        }

        // The fetch result is ignored here; the dialog is shown even after a failed fetch, with a
        // null cachedModel, so it falls back to the default texts.
        fetchModel(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> param) {
                // 弹窗，渲染使用缓存而不是拉取到的数据参数
                new QuitGame().showQuitDialog(activity, listener, cachedModel);
            }
        });
    }

    /**
     * Always overwrites cachedModel, then reports to the optional listener: null when there is no
     * model, no external files directory or a rejected icon path, and otherwise the download
     * result.
     */
    public static void fetchModel(final AlListener<Void> listener) {
        ChainedMap params = OperateProvider.getInstance().getCommonParams();
        Request.post().api(exitPopupUrl).body(params).execute(QuitGameModel.class, new AlListener<QuitGameModel>() {
            @Override
            public void onFinished(AlResult<QuitGameModel> result) {
                cachedModel = result.data();
                if (null != cachedModel) {
                    // Stored where later exit-popup event reports read it.
                    EventId.EventAttribute.exitPopId = cachedModel.id;

                    // 准备下载网络图标获取本地存放路径
                    File extDir = AlContext.appContext().getExternalFilesDir(null);
                    if (extDir == null) {
                        if (listener != null) {
                            listener.onFinished(null);
                        }
                        return;
                    }
                    final String subPath = SdkFileIO.join(extDir.getAbsolutePath(), "exit_icon");
                    // The file name is "exit." followed by the text after the last dot of
                    // imageUrl; for an image URL ending in "banner.png" the file becomes
                    // exit_icon/exit.png.
                    String nameAppend = cachedModel == null ? "" : "exit" + "." + cachedModel.imageUrl.substring(cachedModel.imageUrl.lastIndexOf(".") + 1);
                    final String iconFile = SdkFileIO.join(subPath, nameAppend);
                    // The extension comes from the server URL, so the joined path is only used
                    // when it resolves below exit_icon.
                    if (!TextUtils.isEmpty(iconFile) && isInsideDir(subPath, iconFile)) {
                        // 下载网络图标
                        downloadIcon(iconFile, cachedModel.imageUrl, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> param) {
                                // A failed download leaves iconPath unchanged.
                                if (param.success()) {
                                    // 更新文件路径
                                    iconPath = iconFile;
                                }
                                if (listener != null) {
                                    listener.onFinished(param);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onFinished(null);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFinished(null);
                    }
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the added
     * separator means neither the directory itself nor a sibling such as exit_icon2 counts as
     * inside; an IOException yields false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a GET with a referer header and writes the response bytes to iconFile; a null response
     * reports BAD. Both outcomes call the listener, so callers must pass one.
     */
    public static void downloadIcon(final String iconFile, final String iconUrl, final AlListener<Void> listener) {
        Request.get().api(iconUrl).header("referer", "https://sdk.gamehub.example").execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null) {
                    writeIconFile(iconFile, result.data().data(), listener);
                } else {
                    listener.onFinished(AlResult.BAD);
                }
            }
        });
    }

    /**
     * Writes only when SdkFileIO.touchIfNeed returns true, otherwise it reports BAD.
     * FileOutputStream opens without append, so an earlier icon at the same path is replaced. Any
     * exception while writing is logged and reported as BAD.
     */
    public static void writeIconFile(String iconFile, byte[] data, AlListener<Void> listener) {
        File file = new File(iconFile);
        if (SdkFileIO.touchIfNeed(file)) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data, 0, data.length);
                fos.flush();
                fos.close();
                listener.onFinished(AlResult.OK);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFinished(AlResult.BAD);
            }
        } else {
            if (listener != null) {
                listener.onFinished(AlResult.BAD);
            }
        }
    }

    /**
     * Returns true when less than 1000 ms have passed since the last accepted click, without
     * moving that time forward. With taps at 0, 800 and 1500 ms, the tap at 800 is rejected (800 <
     * 1000) and the tap at 1500 is accepted (1500 − 0 ≥ 1000).
     */
    public final boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * With a null quitModel, the left button quits and the right button opens the vending app
     * home. With a model, each button's "func" value chooses its action and its "name" value gives
     * the label.
     */
    public final void showQuitDialog(final Activity activity, final TheeOperate.OnQuitGameListener listener, final QuitGameModel quitModel) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(quitModel == null ? Res.getString(Res.string("thee_ope_quit_game")) : quitModel.leftButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventId.EventAttribute.clickPosition = Res.getString(Res.string("thee_ope_event_id_exit_pop_left_button"));
                        // The floating ball is hidden before the dialog closes, so it does not
                        // linger during the delayed quit.
                        OperateProvider.getInstance().getFabController().hideBall();
                        dialog.dismiss();
                        // A null model or kill_process quits the game; "3387APP" launches the
                        // button's enter action; any other value only closes the dialog.
                        if (quitModel == null || "kill_process".equals(quitModel.leftButton.optString("func"))) {
                            // 退出游戏
                            EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiMain.showCloudQuickPrompt(activity, Res.string("thee_ope_cloud_quick_trace"), Res.string("thee_ope_cloud_quick_from"), Res.string("thee_ope_cloud_quick_prompt"));
                                    listener.onQuitGame(true);
                                }
                            }, 600);
                        } else {
                            if ("3387APP".equals(quitModel.leftButton.optString("func"))) {
                                EventId.EventAttribute.downloadPopSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                // The button's "enter" object becomes the launch model.
                                // actionArgs.extra and extra.data are created when absent, so the
                                // trace string built from the source resource and button name can
                                // always be stored in extra.
                                OperateActionImpl.ProtocolSupportModel spm = new OperateActionImpl.ProtocolSupportModel();
                                spm.parse(quitModel.leftButton.optJSONObject("enter"));
                                try {
                                    JSONObject extra = spm.actionArgs.optJSONObject("extra");
                                    if (extra == null) {
                                        extra = new JSONObject();
                                        spm.actionArgs.put("extra", extra);
                                    }
                                    JSONObject intentData = extra.optJSONObject("data");
                                    if (intentData == null) {
                                        intentData = new JSONObject();
                                        extra.put("data", intentData);
                                    }
                                    FromPathBuilder builder = new FromPathBuilder();
                                    extra.put("intent_external_trace", builder.appendWithArgs(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name", quitModel.leftButton.optString("name")).build());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Launches even when the JSON edits failed, since the catch only
                                // logs.
                                OperateActionImpl.launchWithModel(activity, spm);
                                listener.onQuitGame(false);
                            } else {
                                EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                listener.onQuitGame(false);
                            }
                        }
                        // Reported after every left-button branch, using the click attributes set
                        // above.
                        EventReport.reportExitPopClick();
                    }
                })
                .positiveButton(quitModel == null ? Res.getString(Res.string("thee_ope_quit_more_game")) : quitModel.rightButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventId.EventAttribute.clickPosition = Res.getString(Res.string("thee_ope_event_id_exit_pop_right_button"));
                        dialog.dismiss();
                        // The branches are tested in order: "3387APP", kill_process, dismiss, then
                        // the fallback. The fallback also covers a null model or an unknown func
                        // and opens the vending app home.
                        if (quitModel != null && "3387APP".equals(quitModel.rightButton.optString("func"))) {
                            EventId.EventAttribute.downloadPopSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                            OperateActionImpl.ProtocolSupportModel spm = new OperateActionImpl.ProtocolSupportModel();
                            spm.parse(quitModel.rightButton.optJSONObject("enter"));
                            try {
                                JSONObject extra = spm.actionArgs.optJSONObject("extra");
                                if (extra == null) {
                                    extra = new JSONObject();
                                    spm.actionArgs.put("extra", extra);
                                }
                                JSONObject intentData = extra.optJSONObject("data");
                                if (intentData == null) {
                                    intentData = new JSONObject();
                                    extra.put("data", intentData);
                                }
                                FromPathBuilder builder = new FromPathBuilder();
                                extra.put("intent_external_trace", builder.appendWithArgs(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name", quitModel.rightButton.optString("name")).build());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OperateActionImpl.launchWithModel(activity, spm);
                            listener.onQuitGame(false);
                        } else if (quitModel != null && "kill_process".equals(quitModel.rightButton.optString("func"))) {
                            EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiMain.showCloudQuickPrompt(activity, Res.string("thee_ope_cloud_quick_trace"), Res.string("thee_ope_cloud_quick_from"), Res.string("thee_ope_cloud_quick_prompt"));
                                    listener.onQuitGame(true);
                                }
                            }, 600);
                        } else if (quitModel != null && "dismiss".equals(quitModel.rightButton.optString("func"))) {
                            EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                            listener.onQuitGame(false);
                        } else {
                            // Fallback: opens the vending app home with a trace built from the
                            // exit-popup button resource and the default "more games" label.
                            new VendingAppAction()
                                    .setPathWithArgs(
                                            Res.string("thee_ope_vending_app_from_exit_pop_btn"),
                                            "name", Res.getString(Res.string("thee_ope_quit_more_game"))).setHomeIntent().launchOnUiThread(activity);
                            EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                            listener.onQuitGame(false);
                        }
                        EventReport.reportExitPopClick();
                    }
                })
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(Res.layout("thee_ope_quit_dialog"));

        // Every close path goes through dismiss, so quitting is reset whether a button, the close
        // icon or cancelling closes the dialog; each show also reports an exit-popup show event.
        dialog = new ActionDialog(activity, builder) {
            @Override
            public void show() {
                super.show();
                EventReport.reportExitPopShow();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                setQuitting(false);
            }

            // Runs inside the dialog to fill in the layout. The title keeps the layout's own text
            // unless a model is present, in which case the model title is parsed as HTML.
            @Override
            public void initViews() {
                TextView title = (TextView) findViewById(Res.id("thee_ope_quit_dialog_title"));
                if (quitModel != null) {
                    title.setText(Html.fromHtml(quitModel.title));
                }
                // Read after the model title is applied, so the event attribute holds the text
                // actually shown.
                EventId.EventAttribute.exitPopTitle = title.getText().toString();
                setOnClick(Res.id("thee_ope_quit_dialog_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventId.EventAttribute.clickPosition = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_button"));
                        EventId.EventAttribute.clickResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                        EventReport.reportExitPopClick();
                        dismiss();
                        listener.onQuitGame(false);
                    }
                });

                // 展示webview
                webView = (AlWebView) findViewById(Res.id("thee_ope_quit_dialog_web"));
                webView.setTranslate();
                webView.findViewById(Res.id("thee_smooth_progress_bar")).setVisibility(View.GONE);
                WebView nativeWebView = (WebView) webView.findViewById(Res.id("thee_native_webview"));
                if (!TextUtils.isEmpty(getIconPath())) {
                    String html = buildHtml("file://" + getIconPath());
                    nativeWebView.loadDataWithBaseURL(null, html, null, null, null);
                    // Only ACTION_DOWN triggers the banner action, and isDoubleClick drops repeat
                    // taps within a second. Returning false leaves the touch to the WebView.
                    nativeWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                onBannerExit(activity);
                            }
                            return false;
                        }
                    });
                } else {
                    // 不大降级网络图片
                    setNetIconView((NetworkImageView) findViewById(Res.id("thee_ope_quit_dialog_NetIv")));
                    getNetIconView().setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    NetworkImageLoader nil = NetworkImageLoader.newInstance(3);
                    // With a null model the URL is empty and the default exit image is used.
                    nil.url(quitModel == null ? "" : quitModel.imageUrl)
                            .extraHeaders("referer", "https://sdk.gamehub.example")
                            .defaultImageResId(quitModel == null ? Res.drawable("thee_ope_exit_default_ic") : Res.drawable("ct_account_dialog_conner_bg"))
                            .errorImageResId(Res.drawable("thee_ope_exit_default_ic"))
                            .into(getNetIconView());
                    getNetIconView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBannerExit(activity);
                        }
                    });
                }
            }
        };
        dialog.show();
    }

    /**
     * Reads the static cachedModel rather than the model the dialog was built with, so it uses
     * whatever the latest fetch stored.
     */
    public final void onBannerExit(final Activity activity) {
        if (isDoubleClick()) {
            return;
        }
        EventId.EventAttribute.downloadPopSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
        EventId.EventAttribute.clickPosition = Res.getString(Res.string("thee_ope_event_id_exit_pop_banner"));
        OperateActionImpl.ProtocolSupportModel spm = new OperateActionImpl.ProtocolSupportModel();
        if (cachedModel != null) {
            // The banner's launch model comes from the top-level "enter" object, with the same
            // extra and data setup as the buttons but a trace built from the banner resource
            // alone.
            spm.parse(cachedModel.enterJson);
            try {
                JSONObject extra = spm.actionArgs.optJSONObject("extra");
                if (extra == null) {
                    extra = new JSONObject();
                    spm.actionArgs.put("extra", extra);
                }
                JSONObject intentData = extra.optJSONObject("data");
                if (intentData == null) {
                    intentData = new JSONObject();
                    extra.put("data", intentData);
                }
                FromPathBuilder builder = new FromPathBuilder();
                extra.put("intent_external_trace",
                        builder.append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_banner"))).build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OperateActionImpl.launchWithModel(activity, spm);
        } else {
            // Without a model, opens the vending app home with the banner resource as the source
            // path.
            new VendingAppAction().setPathRes(Res.string("thee_ope_vending_app_from_exit_pop_banner")).setHomeIntent().launchOnUiThread(activity);
        }
        EventReport.reportExitPopClick();
    }

    /**
     * Wraps the URL in a page that removes default margins and padding and sizes the image to fill
     * the viewport with object-fit cover, so the WebView shows only the banner.
     */
    public final String buildHtml(String url) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "    <title>img</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <img src=\"" + url + "\" style=\"width: 100%; height: 100%; display:block; object-fit: cover;\">\n" +
                "</body>\n" +
                "</html>";
    }

    /**
     * Response model for the exit-popup endpoint; isSuccess builds a JSONLint check that "code" is
     * 0 and "result" is not empty.
     */
    public static class QuitGameModel implements ResponseModel {

        public String id;
        public JSONObject enterJson;
        public String title;
        public String imageUrl;
        public JSONObject leftButton;
        public JSONObject rightButton;

        @Override
        public boolean isSuccess(int httpCode, JSONObject responseBody) {
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(responseBody);
        }

        /**
         * optString turns missing keys into empty strings and optJSONObject turns them into null,
         * so enterJson, leftButton and rightButton can be null.
         */
        @Override
        public void parse(JSONObject data) {
            this.id = data.optString("id");
            this.title = data.optString("title");
            this.imageUrl = data.optString("image");
            this.enterJson = data.optJSONObject("enter");
            this.leftButton = data.optJSONObject("left_button");
            this.rightButton = data.optJSONObject("right_button");
        }
    }
}
