/*
 * Hosts a payment web page in a dialog and bridges it to native payment channels. The page reads
 * the order through PayNativeApi, then calls pay(), which parses the page's parameters into the
 * shared ApiRecharge order, runs the channel named there and reports back through JavaScript
 * callback names the page supplies. Later status checks go through runInquiry, started by the
 * page's refresh() or, after a channel reports code 2, by the host activity resuming. An optional
 * PayRetainDialog stacks over the page and can close itself or the whole payment dialog. The
 * static ApiRecharge and the payStatus field carry status between these paths, and dismissing the
 * dialog resets the api and undoes the observer, lifecycle and floating-button registrations.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Observes OperateProvider so that a change it broadcasts closes the dialog through update();
 * registration happens in the constructor and removal in the dismiss listener, so the two stay
 * paired for each instance.
 */
public class PayDialog extends HtmlDialog implements Observer {
    /**
     * Static, so every PayDialog instance shares the same order, pay status and readiness flag;
     * the dismiss listener resets it for all of them.
     */
    public static final ApiRecharge api = ApiRecharge.getInstance();

    /**
     * Marker for no known local result; a pay or inquiry result replaces it, and pay() writes it
     * to the api status before each new payment.
     */
    public static final int emptyStatus = -1;
    /**
     * Last status seen by this dialog; 0 is success, and any other value, including emptyStatus,
     * makes the resume hook run an inquiry.
     */
    public int payStatus = emptyStatus;

    public final Activity activity;
    public final TheeOrder order;

    /**
     * Created lazily in initViews and exposed as basicNativeApi; onBackPressed offers the back key
     * to the page through it.
     */
    public BasicJsInterface jsInterface;
    public final PayNativeApi nativeApi = new PayNativeApi();
    public PayRetainDialog retainDialog;

    public ActivityLifecycle lifecycle;

    /**
     * Guards runInquiry against overlapping inquiries; it is set before the Inquiry starts and
     * cleared only inside its callback.
     */
    public boolean inquiring;

    /**
     * Passes 2 and the caller's builder to HtmlDialog unchanged; showPayDialog supplies the
     * builder used in normal use.
     */
    public PayDialog(Activity activity, String url, TheeOrder order, AbsDialog.Builder builder) {
        super(activity, url, 2, builder);
        this.order = order;
        this.activity = activity;
        // Teardown order: the retain dialog goes first so nothing stays stacked over a closed
        // page, then the resume hook is removed so it can no longer start inquiries, then the
        // shared api is reset.
        setOnDismissListener(dialog -> {
            dismissRetainDialog();
            unregisterActivityLifecycle();
            api.reset();

            OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.PAY_DIALOG);
            OperateProvider.getInstance().unregisterObserver(PayDialog.this);
        });
        // Touches outside the dialog are ignored even though the builder marks it cancelable, so
        // only back or the page can close it.
        setCanceledOnTouchOutside(false);
        OperateProvider.getInstance().registerObserver(PayDialog.this);
    }

    /**
     * Hides the system navigation bar only when options exist and report landscape; portrait keeps
     * it visible.
     */
    private void hideVirtualNavigation() {
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getWindow());
        }
    }

    @Override
    public void onBackPressed() {
        // While the load-error view is showing, back closes the dialog directly instead of asking
        // a page that failed to load.
        View containerView = findViewById(Res.id("thee_webview_error_view_container"));
        if (containerView != null && containerView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (jsInterface != null) {
            // handleEvent returning false means the page did not take the event, so the default
            // back handling closes the dialog.
            if (!jsInterface.handleEvent("e_back_pressed")) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, because the navigation bar can come back whenever focus
        // moves away and returns.
        hideVirtualNavigation();
    }

    @Override
    public void initViews() {
        // Turns on hardware acceleration for the dialog window before any views are set up.
        ActivityExt.enableHddAccelerate(getWindow());

        // webView must be assigned before super.initViews(). The JS interfaces are added after it.
        webView = findViewById(Res.id("thee_webview_parent"));
        webView.setProgressStyle(AlWebView.PROGRESS_NONE);

        super.initViews();

        // Reuses an existing bridge if initViews runs more than once, so the page keeps talking to
        // the same object.
        if (jsInterface == null) {
            jsInterface = new BasicJsInterface(activity, webView);
        }
        addJsInterface(jsInterface, "basicNativeApi");
        addJsInterface(nativeApi, PayNativeApi.exposedName);
    }

    /**
     * Clears the reference after dismissing so the next showRetainDialog builds a fresh dialog
     * with the page's new URL.
     */
    public final void dismissRetainDialog() {
        if (retainDialog != null) {
            retainDialog.dismiss();
            retainDialog = null;
        }
    }
    public void registerActivityLifecycle() {
        final Activity hostActivity = activity;
        // Registers at most once per instance; the callbacks stay registered until the dialog is
        // dismissed.
        if (lifecycle == null) {
            lifecycle = new ActivityLifecycle() {
                @Override
                public void onActivityResumed(Activity activity) {
                    super.onActivityResumed(activity);
                    // Other activities in the application also report resumes, so only the
                    // activity that opened this dialog counts.
                    if (hostActivity == activity) {
                        // Checks again whenever the host comes back to the foreground until a
                        // result of 0 has been recorded locally.
                        if (getPayStatus(PayDialog.this) != 0) {
                            inquire(PayDialog.this, activity);
                        }
                    }
                }
            };
            hostActivity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    /**
     * Removes the callbacks if they were ever registered; the field is left as it is.
     */
    public void unregisterActivityLifecycle() {
        if (lifecycle != null) {
            activity.getApplication()
                    .unregisterActivityLifecycleCallbacks(lifecycle);
        }
    }

    @Override
    public void show() {
        // The window size is set after super.show(), once the window exists; with no window the
        // dialog keeps its default layout.
        super.show();

        Window window = getWindow();
        if (window == null) {
            return;
        }

        // Portrait gives a bottom sheet three quarters of the screen tall, so a 2400-pixel screen
        // gives 1800 pixels; landscape gives a full-height panel half the screen wide on the end
        // side, so 2400 gives 1200.
        if (TheeOperate.getOptions().isPortrait()) {
            int height = Res.screenHeight() * 3 / 4;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            window.setGravity(Gravity.BOTTOM);
        } else {
            int width = Res.screenWidth() / 2;
            window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.END);
        }
    }

    /**
     * Called when OperateProvider notifies observers; the status code 5 and its message are
     * recorded on the shared api before dismiss() runs the teardown.
     */
    @Override
    public void update(Observable observable, Object o) {
        api.getPayStatus().setCode(5).setMessageRes(Res.string("thee_ope_pay_status_abort_login_status_changed"));

        dismiss();
    }

    public class PayNativeApi {
        static final String exposedName = "payNativeApi";

        /**
         * Names of the page functions from the latest pay() call; onResult silently skips when one
         * is still null.
         */
        String payCallback;
        String inquiryCallback;

        @JavascriptInterface
        public String order() throws JSONException {
            JSONStringer stringer = new JSONStringer();
            BigDecimal decimal = new BigDecimal(String.valueOf(getOrder(PayDialog.this).money()));
            return stringer.object()
                    .key("money").value(String.valueOf(decimal).replaceAll(".0+$", ""))
                    .key("mark").value(getOrder(PayDialog.this).mark())
                    .key("commodity").value(getOrder(PayDialog.this).commodity())
                    .key("serverId").value(getOrder(PayDialog.this).serverId())
                    .key("serverName").value(getOrder(PayDialog.this).serverName())
                    .key("roleId").value(getOrder(PayDialog.this).roleId())
                    .key("roleName").value(getOrder(PayDialog.this).roleName())
                    .key("roleLevel").value(getOrder(PayDialog.this).roleLevel())
                    .endObject()
                    .toString();
        }

        /**
         * Reaches the page only while the api is ready and a web view exists, and always adds the
         * orderId of the shared order so the page can match the reply.
         */
        private void onResult(String entry, boolean success, int code, String message) {
            if (entry != null
                    && getApi().isReady()
                    && getCurrentWebView(PayDialog.this) != null) {
                getMainWebView(PayDialog.this).invokeJsMethod(entry, new ChainedJSON()
                        .put("success", success)
                        .put("code", code)
                        .put("message", message)
                        .put("orderId", getApi().getOrder().getOrderId())
                        .toString());
            }
        }

        private void onPayResult(AlResult<?> result) {
            onPayResult(result.success(), result.code(), result.message());
        }
        private void onPayResult(boolean success, int code, String message) {
            onResult(payCallback, success, code, message);
        }

        /**
         * After notifying the page, a confirmed success (code 0) is also reported to DistReporter
         * with the shared order.
         */
        private void onInquiryResult(boolean success, int code, String message) {
            onResult(inquiryCallback, success, code, message);

            if (code == 0) {
                DistReporter.report(ApiRecharge.getInstance().getOrder(), code);
            }
        }

        @JavascriptInterface
        public void pay(final String orderParam, final String payCallback, final String inquiryCallback) {
            AlLog.v("[PAY] receive js pay request: %s, %s", orderParam, payCallback, inquiryCallback);
            LogEvent.log("[PAY] receive js pay request: %s, %s", orderParam, payCallback, inquiryCallback);

            final Activity activity = getActivity(PayDialog.this);
            activity.runOnUiThread(() -> {
                OrderModel orderModel = getApi().getOrder();
                // Overwrites the shared order in place, so the channel and any later inquiry read
                // what this request parsed.
                orderModel.parse(orderParam);

                AlLog.v("[PAY] parse js pay request: %s", orderModel);
                LogEvent.log("[PAY] parse js pay request: %s", orderModel);

                int code = orderModel.validate();
                // An invalid order is shown only as a toast; the callbacks are not stored, so the
                // page gets no reply for this request.
                if (code != 0) {
                    ActivityExt.toast(code);
                    return;
                }

                // Clears the previous result on the api before a new attempt; the local payStatus
                // is changed only after the channel answers.
                getApi().getPayStatus().setCode(emptyStatus);

                PayNativeApi.this.payCallback = payCallback;
                PayNativeApi.this.inquiryCallback = inquiryCallback;

                // Any retain dialog is closed so the channel's UI is not hidden behind it.
                onRetainDialogDismissed(PayDialog.this);

                String channelName = orderModel.getChannel();
                // A null result means the channel name is unknown, which leads to the failure
                // reply with code 3 below.
                AbsPayImpl pay = AbsPayImpl.forChannel(channelName);
                if (pay != null) {
                    pay.pay(activity, orderModel, result -> {
                        // The page hears the raw channel result first, before the api status and
                        // the local status are updated.
                        onPayResult(result);

                        String message = result.message();
                        getApi().getPayStatus().setCode(result.code()).setMessage(message);

                        // Code 2 leaves the local payStatus unchanged and arms the resume hook, so
                        // the result is confirmed by an inquiry when the host activity resumes.
                        if (result.code() == 2) {
                            registerActivityLifecycle();
                        } else {
                            // A message containing 3011 is not taken as final: the local status
                            // goes back to emptyStatus and the api is marked STATUS_PROCESSING.
                            if (message.contains("3011")) {
                                setPayStatus(PayDialog.this, emptyStatus);
                                getApi().getPayStatus().setCode(ApiRecharge.STATUS_PROCESSING);
                            } else {
                                setPayStatus(PayDialog.this, result.code());
                            }
                        }
                    });
                } else {
                    onPayResult(false,
                            3,
                            Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel"))
                    );
                }
            });
        }

        @JavascriptInterface
        public void showRetainDialog(String url) {
            activity.runOnUiThread(() -> {
                AlLog.v("[PAY] show retain dialog: ‘%s’， pay status", url, getPayStatus(PayDialog.this));
                if (!TextUtils.isEmpty(url)) {
                    if (getRetainDialog(PayDialog.this) == null) {
                        AlLog.v("[PAY] create pay retain dialog");
                        setRetainDialog(PayDialog.this, new PayRetainDialog(getActivity(PayDialog.this), url));
                    }
                    getRetainDialog(PayDialog.this).show();
                } else {
                    ActivityExt.toast(Res.string("thee_ope_pay_status_failed_details_e_data"));
                }
            });
        }

        @JavascriptInterface
        public void dismiss() {
            PayDialog.this.dismiss();
        }

        @JavascriptInterface
        public void onPayFinished(String unionId, String result) throws JSONException {
            OrderModel orderModel = getApi().getOrder();
            orderModel.setUnionId(unionId);

            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            DistReporter.report(orderModel, code);
        }

        @JavascriptInterface
        public String memoChannel() {
            return PayPref.getMemoChannel();
        }

        @JavascriptInterface
        public void refresh() {
            activity.runOnUiThread(() -> inquire(PayDialog.this, activity));
        }

        @JavascriptInterface
        public void clearHistory() {
            getActivity(PayDialog.this).runOnUiThread(() -> {
                AlWebView webView = getWebView(PayDialog.this);

                WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
                if (nativeWebView != null) {
                    nativeWebView.clearHistory();
                }
            });
        }
    }

    /**
     * Secondary web dialog over the payment page; its dismiss listener clears the outer
     * retainDialog reference however it closes.
     */
    public class PayRetainDialog extends HtmlDialog {
        public PayRetainDialog(Activity activity, String url) {
            super(activity, url, 2, new Builder()
                    .cancelable(true)
                    .theme(Res.style("Thee.Operate.Pay.Retain.Dialog"))
                    .width(Res.dimen("thee_dialog_width_large"))
                    .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                    .layout(Res.layout("thee_ope_component_general_html_fragment")));

            setOnDismissListener(dialog -> onRetainDialogDismissed(PayDialog.this));
            // Touches outside are ignored, though back can still cancel it.
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void initViews() {
            // The backgrounds are made transparent before super.initViews(), so the page draws over
            // the dialog's own theme.
            ViewGroup bodyContainer = findViewById(Res.id("thee_webview_body_container"));
            // The body container is optional in the layout, so it is made transparent only if
            // present.
            if (bodyContainer != null) {
                bodyContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            webView = findViewById(Res.id("thee_webview_parent"));
            webView.setProgressStyle(AlWebView.PROGRESS_NONE);
            webView.setBackgroundColor(Color.TRANSPARENT);

            WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
            // The inner WebView is made transparent as well, so only the page content paints over
            // the dialog theme.
            nativeWebView.setBackgroundColor(Color.TRANSPARENT);

            super.initViews();

            // The page's dismiss request is routed through onBackPressed, so an error page also
            // closes the payment dialog.
            addJsInterface(new BasicJsInterface(PayDialog.getActivity(PayDialog.this), webView) {
                @Override
                @JavascriptInterface
                public void dismiss() {
                    super.dismiss();
                    PayRetainDialog.this.onBackPressed();
                }
            }, "basicNativeApi");
            // Lets the retain page choose between staying on the payment page and leaving it.
            addJsInterface(new PayRetainNativeApi(), PayRetainNativeApi.exposedName);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Uses the same landscape-only navigation hiding as the payment dialog.
            refreshNavigation(PayDialog.this);
        }

        @Override
        public void show() {
            super.show();
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();

                // Sizes the window to 90% of the screen width and 80% of the height; on a
                // 1080x2400 screen that is 972x1920.
                int width = Res.screenWidth();
                params.width = width * 9 / 10;
                int height = Res.screenHeight();
                params.height = height * 4 / 5;

                window.setAttributes(params);
            }
        }

        @Override
        public void onBackPressed() {
            View containerView = findViewById(Res.id("thee_webview_error_view_container"));
            if (containerView != null && containerView.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
                // 关闭 PayRetainDialog 时，如果检测到此时用户处于异常页面，需要一并关闭 PayDialog
                PayDialog.this.dismiss();
            } else {
                super.onBackPressed();
            }
        }

        /**
         * After the error view is shown, its close button dismisses only this dialog, unlike back,
         * which also closes the payment dialog.
         */
        @Override
        public void onUrlError(String url, String description) {
            super.onUrlError(url, description);

            View closeView = contentView.findViewById(Res.id("thee_webview_error_view_close"));
            if (closeView != null) {
                closeView.setOnClickListener(v -> dismiss());
            }
        }
    }

    public class PayRetainNativeApi {
        static final String exposedName = "payRetainNativeApi";

        @JavascriptInterface
        public void goonPay() {
            activity.runOnUiThread(() -> {
                AlLog.v("[PAY] dismiss retain dialog");
                onRetainDialogDismissed(PayDialog.this);
            });
        }

        @JavascriptInterface
        public void leaveNow() {
            // The retain dialog is closed first, then the payment dialog, whose teardown resets
            // the shared api.
            activity.runOnUiThread(() -> {
                onRetainDialogDismissed(PayDialog.this);
                PayDialog.this.dismiss();
            });
        }
    }

    /**
     * Builds a full-width dialog from the pay order layout, shows it and shows the floating button
     * for PAY_DIALOG; the dismiss listener hides that button again.
     */
    public static void showPayDialog(Activity activity, String url, TheeOrder orderModel) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(true)
                .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .layout(Res.layout("thee_ope_pay_order_dialog"));
        new PayDialog(activity, url, orderModel, builder).show();
        OperateProvider.getInstance().getFabController().showFor(FabController.ShowSource.PAY_DIALOG);
    }

    public static void inquire(PayDialog dialog, Activity activity) {
        dialog.runInquiry(activity);
    }

    /**
     * Asks the server about the shared order's id and channel while a progress dialog blocks the
     * screen; it does nothing if an inquiry is already running or the api is not ready.
     */
    public final void runInquiry(Activity activity) {
        if (inquiring) {
            return;
        }

        if (!api.isReady()) {
            return;
        }

        inquiring = true;

        ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
        AlListener callback = result -> {
            AlLog.v("[PAY] ///////*******: %s", result);
            LogEvent.log("[PAY] ///////*******: %s", result);

            // The api can stop being ready while the inquiry is running; the result is then
            // discarded and the page gets code 3 with a broken-state message.
            if (api.isReady()) {
                int status = result.code();
                api.getPayStatus().setCode(status).setMessage(result.message());

                // Codes 0 and 2 are both sent to the page with success true, with subjects meaning
                // success and processing; any other code is sent as a failure with the server's
                // message.
                if (status == 0) {
                    PayDialog.this.payStatus = 0;
                    nativeApi.onInquiryResult(true, 0,
                            Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                } else if (status == 2) {
                    PayDialog.this.payStatus = 2;
                    nativeApi.onInquiryResult(true, 2,
                            Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
                } else {
                    PayDialog.this.payStatus = status;
                    nativeApi.onInquiryResult(false, status, result.message());
                }
            } else {
                PayDialog.this.payStatus = 3;
                nativeApi.onInquiryResult(false, 3,
                        Res.getString(Res.string("thee_error_broken_state"))
                );
            }

            // The progress dialog is closed and the guard cleared on every path, so a later
            // refresh or resume can run another inquiry.
            progressDialog.dismiss();
            inquiring = false;
        };

        new Inquiry(
                api.getOrder().getOrderId(),
                api.getOrder().getChannel(),
                callback
        ).start();
    }

    /**
     * Static accessors used by the inner classes and listeners; setPayStatus returns the value it
     * stored.
     */
    public static int setPayStatus(PayDialog dialog, int status) {
        return dialog.payStatus = status;
    }
    public static Activity getActivity(PayDialog dialog) {
        return dialog.activity;
    }
    public static AlWebView getWebView(PayDialog dialog) {
        return dialog.webView;
    }
    public static void refreshNavigation(PayDialog dialog) {
        dialog.hideVirtualNavigation();
    }
    public static void onRetainDialogDismissed(PayDialog dialog) {
        dialog.dismissRetainDialog();
    }
    /**
     * getCurrentWebView and getMainWebView both return the same webView field.
     */
    public static AlWebView getCurrentWebView(PayDialog dialog) {
        return dialog.webView;
    }
    public static AlWebView getMainWebView(PayDialog dialog) {
        return dialog.webView;
    }
    public static TheeOrder getOrder(PayDialog dialog) {
        return dialog.order;
    }
    public static PayRetainDialog getRetainDialog(PayDialog dialog) {
        return dialog.retainDialog;
    }
    public static PayRetainDialog setRetainDialog(PayDialog dialog, PayRetainDialog retainDialog) {
        return dialog.retainDialog = retainDialog;
    }
    public static int getPayStatus(PayDialog dialog) {
        return dialog.payStatus;
    }
    public static ApiRecharge getApi() {
        return api;
    }
}
