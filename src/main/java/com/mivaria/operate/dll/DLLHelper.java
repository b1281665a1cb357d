/*
 * Loads and coordinates an operation implementation, either from an external package or the
 * builtin one, and tracks its two-stage start-up in initStatus and implStatus. preInit starts
 * loading. update reacts to login by calling initAfterLogin, which waits for loading to succeed
 * and then runs initImpl. The initImpl callback records implStatus, notifies a waiting WebView
 * proxy and fetches the speed-up badge. OperateNativeProxy is the JavaScript bridge: it answers
 * status and listener calls itself, and forwards other calls to the real native object only after
 * both statuses are 0.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLLHelper implements Observer {
    /**
     * Static, so every helper shares one loaded implementation and its mode.
     */
    public static final DLLImplApk implApk = DLLImplApk.singleton();
    /**
     * Set while loading is pending. preInit's completion callback fires it once and then clears
     * it, so each registered listener runs at most once.
     */
    public AlListener<DLLImplApk> initListener;

    /**
     * Kept only when created before both statuses reached 0, so that initImpl's callback can later
     * run the page's onSuccess method. It is cleared after that call.
     */
    public OperateNativeProxy nativeProxy;

    // 6: not started, 2: in progress, 0: success, otherwise the result code
    public int initStatus;
    /**
     * Uses the same codes as initStatus, but for the implementation's own init step. initImpl
     * resets it to 6 before each attempt.
     */
    public int implStatus;

    public DLLHelper() {
        initStatus = 6;
        implStatus = 6;

    }

    /**
     * These static accessors let the inner proxy read the outer helper's state.
     */
    public static IOperate getOperateOf(DLLHelper helper) {
        return helper.resolveOperate();
    }

    public static int getInitStatus(DLLHelper helper) {
        return helper.initStatus;
    }

    public static int getImplStatus(DLLHelper helper) {
        return helper.implStatus;
    }

    /**
     * Asks the implementation for its speed-up state and, when it is enabled, loads the icon and
     * sets it as the floating button's ball image.
     */
    public final void fetchSpeedupBadge() {
        Object result = invokeApi(new IOperate.Args("getSpeedupState"));
        if (!(result instanceof JSONObject))
            return;

        JSONObject state = (JSONObject) result;
        boolean enabled = state.optBoolean("speedup_enabled", false);
        String logo = state.optString("speedup_badge_icon", "");
        // Both conditions must hold. A missing flag defaults to false and a missing icon to empty,
        // so either one stops the load.
        if (!enabled || TextUtils.isEmpty(logo))
            return;

        NetworkImageLoader.newInstance(3)
                .url(logo)
                .extraHeaders("referer", "https://sdk.example")
                .get(imageResult -> {
                    if (imageResult.success()) {
                        Bitmap bitmap = imageResult.data();
                        AlLog.v("[FAB] bitmap size: %s * %s", bitmap.getWidth(), bitmap.getHeight());
                        OperateProvider.getInstance().getFabController().setBallBitmap(bitmap);
                    }
                });
    }

    public void forceShowHideFloatWindow(final Activity activity) {
        invokeApi(new IOperate.Args("forceShowHideFloatWindow").activity(activity));
    }

    /**
     * Every call returns a new proxy. It is only remembered when init or impl has not yet
     * succeeded. If both are already 0, no later notification is needed.
     */
    public IOperateNative newImplNative(AlWebView alWebView) {
        OperateNativeProxy nativeProxy = new OperateNativeProxy(alWebView);

        boolean hasInit = initStatus == 0;
        boolean hasInitImpl = implStatus == 0;
        if (!hasInit || !hasInitImpl) {
            this.nativeProxy = nativeProxy;
        }

        return nativeProxy;
    }

    /**
     * Only the first call from state 6 starts loading. Later calls, including those made during
     * loading, return at once.
     */
    public void preInit() {
        if (initStatus != 6)
            return;

        // Marked in progress before DLL.init is called, so a re-entrant call sees 2 and returns.
        initStatus = 2;
        AlLog.v("[DLL] +++ start initialize dll");
        DLL.init(OperateProvider.getInstance().getGameActivity(), result -> {
            AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
            // The raw result code is stored, so any value other than 0, 2 or 6 is a failure code
            // that later checks treat as not ready.
            initStatus = result.code();
            if (initListener != null) {
                initListener.onFinished(result);
                initListener = null;
            }
        });
    }

    /**
     * True only when the load strategy string equals the Builtin constant's name. A null or
     * different strategy gives false.
     */
    public boolean prefBuiltinImpl() {
        String mode = DLL.getLoadStrategy();
        return LoadStrategy.Builtin.name().equals(mode);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observers may be notified with other payloads; only login status changes are handled.
        if (!(arg instanceof UserProvider.LoginStatus)) {
            return;
        }

        UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
        final Activity activity = OperateProvider.getInstance().getGameActivity();
        if (status == UserProvider.LoginStatus.onLogin) {
            initAfterLogin(activity);
        } else if (status == UserProvider.LoginStatus.onLogout) {
            destroyImpl(activity);
            destroyClicker();
        }
    }

    public static DLLImplApk getImplApk() {
        return implApk;
    }

    /**
     * Continues initialization after login:
     * 1. Init impl objects
     * 2. Destroy the web clicker object
     */
    public final void initAfterLogin(Activity activity) {
        // Deferred continuation: it runs once loading finishes and does nothing if the result code
        // is not 0.
        AlListener<DLLImplApk> listener = result -> {
            AlLog.v("[DLL] Continue initialize after login");

            if (result.code() != 0)
                return;

            initImpl(activity);
            destroyClicker();
        };

        boolean hasImpl = implApk.hasImplObject();
        AlLog.v("[DLL] DLL init status: %s, hasImplObject? %s", initStatus, hasImpl);
        // The branch depends on load progress. State 6 starts loading and waits, 0 continues at
        // once, and 2 waits for the load in flight. Each waiting branch replaces any listener
        // already pending.
        if (initStatus == 6) {
            AlLog.v("[DLL] *** WARNING: DLL had not start initialized, but why?");
            preInit();
            initListener = listener;
        } else if (initStatus == 0) {
            AlLog.v("[DLL] *** DLL finish and success...");
            initImpl(activity);
            destroyClicker();
        } else if (initStatus == 2) {
            AlLog.v("[DLL] *** DLL initializing...");
            initListener = listener;
        } else {
            AlLog.v("[DLL] *** Never arrive here: %s", initStatus);
        }
    }

    public static Object invokeVia(DLLHelper helper, IOperate operate, IOperate.Args args) {
        return helper.invokeVia(operate, args);
    }

    public final void initImpl(Activity activity) {
        // Resetting to 6 makes the proxy report "not ready" until the new result arrives, instead
        // of a stale success.
        implStatus = 6;
        invokeApi(new IOperate.Args("initImpl").activity(activity).callback(result -> {
            // A result that is not an Integer is ignored, so implStatus stays at 6.
            if (!(result instanceof Integer))
                return;

            implStatus = (Integer) result;
            AlLog.v("[DLL] Init impl fished: %s, %s", implStatus, this.nativeProxy);

            // The page is notified only when loading also succeeded and a proxy with a registered
            // listener is waiting. Clearing the proxy afterwards keeps this to one call.
            if (initStatus == 0 && nativeProxy != null && nativeProxy.onInitImplSuccess != null) {
                nativeProxy.onInitImplSuccess();
                nativeProxy = null;
            }

            if (implStatus == 0)
                fetchSpeedupBadge();
        }));
    }

    /**
     * Both teardown calls are skipped when implApk has no provider.
     */
    public final void destroyClicker() {
        if (implApk.getProvider() != null)
            invokeApi(new IOperate.Args("destroyClicker"));
    }

    public final void destroyImpl(Activity activity) {
        if (implApk.getProvider() != null)
            invokeApi(new IOperate.Args("destroyImpl").activity(activity));
    }

    /**
     * Prefers the object supplied by implApk. Otherwise a new OperateImpl is created on every
     * call, so the builtin path keeps no instance between calls.
     */
    public final IOperate resolveOperate() {
        IOperate impl = implApk.getImplObject(IOperate.class);
        if (impl != null) {
            AlLog.v("[DLL] use %s implementation", implApk.getMode());
            return impl;
        } else {
            AlLog.v("[DLL] use %s implementation", LoadStrategy.Builtin);
            return new OperateImpl();
        }
    }

    /**
     * In external mode calls go through invokeVia, which tracks them and turns exceptions into a
     * null result. In the other mode exceptions reach the caller.
     */
    public Object invokeApi(IOperate.Args args) {
        IOperate impl = resolveOperate();
        return implApk.isExternalMode()
                ? invokeVia(impl, args)
                : impl.invoke(args);
    }

    /**
     * Records each call under implApk's track id with the method name. The track is finished with
     * OK on return, or with a code-3 result holding the exception text on failure.
     */
    public final Object invokeVia(IOperate operate, final IOperate.Args args) {
        String method = args.method();
        DLLTrack track = DLLTrack.create(DLLImplApk.singleton().getTrackId())
                .put("func", method);

        try {
            Object ret = operate.invoke(args);
            track.finish(AlResult.OK);
            return ret;
        } catch (Throwable e) {
            AlLog.e(e, "[DLL] invoke api method '%s' error: %s", method, e.getMessage());
            AlResult result = new AlResult(3, false, Misc.toString(e));
            track.finish(result);
            return null;
        }
    }

    /**
     * Registered with a WebView as the native bridge. It stands in for the implementation's native
     * object until init and impl have both succeeded, and creates that object on first use.
     */
    public class OperateNativeProxy implements IOperateNative {
        /**
         * Name of the page's JavaScript function to run when implementation init succeeds.
         * setGameToolListener sets it.
         */
        String onInitImplSuccess;
        /**
         * Created lazily by the first forwarded call. It stays null if creation fails, so the next
         * call tries again.
         */
        IOperateNative realObject;
        final AlWebView alWebView;

        public OperateNativeProxy(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        /**
         * Asks the implementation for its native object. Its callback carries a JSON object with
         * methodName and an optional args array. That call is posted to the WebView's thread, with
         * each argument converted to a string.
         */
        private IOperateNative newImplNative() {
            final OperateNativeProxy proxy = this;

            IOperate operate = getOperateOf(DLLHelper.this);
            final AlWebView alWebView = this.alWebView;
            // For example, a result of {"methodName":"f","args":[1,"a"]} calls f with "1" and "a".
            IOperate.Args args = new IOperate.Args("newImplNative").callback(result -> alWebView.post(() -> {
                JSONObject it = (JSONObject) result;
                String methodName = it.optString("methodName");
                JSONArray argsArray = it.optJSONArray("args");
                if (argsArray != null) {
                    Object[] array = new Object[argsArray.length()];
                    for (int i = 0; i < argsArray.length(); ++i) {
                        array[i] = argsArray.optString(i);
                    }
                    proxy.alWebView.invokeJsMethod(methodName, array);
                } else {
                    proxy.alWebView.invokeJsMethod(methodName);
                }
            }));

            return implApk.isExternalMode()
                    ? (IOperateNative) invokeVia(operate, args)
                    : (IOperateNative) operate.invoke(args);
        }

        /**
         * An empty or missing name means the page registered no callback, so nothing is run.
         */
        void onInitImplSuccess() {
            AlLog.v("[DLL] Callback WebView on onInitImplSuccess with method: %s", onInitImplSuccess);
            if (!TextUtils.isEmpty(onInitImplSuccess))
                alWebView.invokeJsMethod(onInitImplSuccess);
        }

        @Override
        @JavascriptInterface
        public String invoke(String json) {
            // The argument is a JSON request whose "name" selects the API. Parse errors return
            // "{}".
            try {
                JSONObject args = new JSONObject(json);
                String api = args.optString("name");

                JSONObject response = new JSONObject();

                boolean isGetGameToolStatus = api.equals("getGameToolStatus");
                if (isGetGameToolStatus) {
                    // Returns initStatus while loading is unfinished or has failed. Once loading
                    // succeeded it returns 0 only if impl also succeeded, and otherwise 2. For
                    // example, initStatus 0 with implStatus 5 reports 2.
                    int status = 2;
                    if (getInitStatus(DLLHelper.this) != 0)
                        status = getInitStatus(DLLHelper.this);
                    else if (getImplStatus(DLLHelper.this) == 0)
                        status = 0;
                    response.put("status", status);
                    return response.toString();
                }

                // Handle callbacks before other apis.
                boolean isSetGameToolListener = api.equals("setGameToolListener");
                // Handled before the readiness gate, so the page can register its callback while
                // loading is still in progress.
                if (isSetGameToolListener) {
                    JSONObject callbacks = args.optJSONObject("callbacks");
                    if (callbacks != null)
                        this.onInitImplSuccess = callbacks.optString("onSuccess");
                    return "{}";
                }

                // Every other API is answered with status 2 until both stages report 0, even when
                // a stage has failed.
                if (getInitStatus(DLLHelper.this) != 0 || getImplStatus(DLLHelper.this) != 0) {
                    response.put("status", 2);
                    return response.toString();
                }

                if (this.realObject == null)
                    this.realObject = newImplNative();

                // Forwards the original JSON unchanged. If no native object could be created, it
                // returns "{}".
                return this.realObject != null ? this.realObject.invoke(json) : "{}";
            } catch (JSONException e) {
                AlLog.e(e);
                return "{}";
            }
        }

        @Override
        @JavascriptInterface
        public String name() {
            return "gameToolNativeApi";
        }

        @Override
        public String toString() {
            return "OperateNativeProxy{" +
                    "onInitImplSuccess='" + onInitImplSuccess + '\'' +
                    '}';
        }

        /**
         * Does the same as the callback built in newImplNative: it posts a JavaScript method call,
         * with string arguments, to the proxy's WebView.
         */
        final class JsMethodForwarder implements IOperate.Callback {
            public final DLLHelper.OperateNativeProxy proxy;

            public JsMethodForwarder(DLLHelper.OperateNativeProxy proxy) {
                this.proxy = proxy;
            }

            @Override
            public void onResult(Object obj) {
                this.proxy.alWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject it = ((JSONObject) obj);
                        String methodName = it.optString("methodName");
                        JSONArray argsArray = it.optJSONArray("args");
                        if (argsArray != null) {
                            Object[] array = new Object[argsArray.length()];
                            for (int i = 0; i < argsArray.length(); ++i) {
                                array[i] = argsArray.optString(i);
                            }

                            proxy.alWebView.invokeJsMethod(methodName, array);
                            return;
                        }

                        proxy.alWebView.invokeJsMethod(methodName);
                    }
                });
            }
        }
    }

    /**
     * Does what preInit's completion lambda does: it stores the result code and fires the pending
     * listener once.
     */
    static final class DllInitListener implements AlListener<DLLImplApk> {
        public final DLLHelper helper;

        public DllInitListener(DLLHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onFinished(AlResult<DLLImplApk> result) {
            AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
            this.helper.initStatus = result.code();

            if (this.helper.initListener == null) return;

            this.helper.initListener.onFinished(result);
            this.helper.initListener = null;
        }
    }

    /**
     * Matches initAfterLogin's deferred listener and continues with the stored activity only when
     * loading succeeded.
     */
    static final class AfterLoginListener implements AlListener<DLLImplApk> {
        public final DLLHelper helper;
        public final Activity activity;

        public AfterLoginListener(DLLHelper helper, Activity activity) {
            this.helper = helper;
            this.activity = activity;
        }

        @Override
        public void onFinished(AlResult<DLLImplApk> result) {
            AlLog.v("[DLL] Continue initialize after login");

            if (result.code() != 0) return;

            this.helper.initImpl(this.activity);
            this.helper.destroyClicker();
        }
    }

    /**
     * Matches the initImpl callback: it stores the status, notifies the waiting proxy once and
     * fetches the badge on success.
     */
    static final class ImplInitCallback implements IOperate.Callback {
        public final DLLHelper helper;

        public ImplInitCallback(DLLHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onResult(Object obj) {
            if (!(obj instanceof Integer)) return;

            this.helper.implStatus = (Integer) obj;
            AlLog.v("[DLL] Init impl fished: %s, %s", this.helper.implStatus, this.helper.nativeProxy);

            if (this.helper.initStatus == 0 && this.helper.nativeProxy != null && this.helper.nativeProxy.onInitImplSuccess != null) {
                this.helper.nativeProxy.onInitImplSuccess();
                this.helper.nativeProxy = null;
            }

            if (this.helper.implStatus == 0)
                this.helper.fetchSpeedupBadge();
        }
    }

    /**
     * Matches the image callback in fetchSpeedupBadge and sets the floating ball image only when
     * the load succeeded.
     */
    static final class BadgeBitmapListener implements AlListener<Bitmap> {
        public final DLLHelper helper;

        public BadgeBitmapListener(DLLHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onFinished(AlResult<Bitmap> result) {
            if (result.success()) {
                Bitmap bitmap = result.data();
                AlLog.v("[FAB] bitmap size: %s * %s", bitmap.getWidth(), bitmap.getHeight());
                OperateProvider.getInstance().getFabController().setBallBitmap(bitmap);
            }
        }
    }
}
