/*
 * Wires the MobileIM instant messaging client into the host app. start initializes it once, in the
 * main process, by fetching an IM token for the current user and then building options and media
 * from the operate config, channel and a saved environment. After init it attaches a logging
 * message listener, a socket state logger and a lifecycle callback that tells MobileIM when the
 * recorded host activity resumes. As an Observer of login status it refreshes the IM user on login
 * and clears it on logout, and release detaches what initMobileIM registered.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.security.TokenProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InstantMessage implements Observer {

    /**
     * PublicSetting key holding the integer environment value read by initMobileIM; when unset,
     * Env.ONLINE's value is used.
     */
    public static final String API_ENV_KEY = "im_api_env";

    /**
     * Created once per instance so release can remove the same listener objects that initMobileIM
     * added.
     */
    public final OnMessageReceiverListener messageListener = new MessageLogger(this);

    public final OnSocketStateListener socketListener = new SocketStateLogger(this);

    /**
     * Class name of the activity passed to start; HostResumeCallback compares each resumed
     * activity against it. Stays null when start skips initialization.
     */
    public String currentActivityName;

    public final ActivityLifecycle lifecycleCallback = new HostResumeCallback(this);

    /**
     * Static accessor used by the nested HostResumeCallback to read the recorded name.
     */
    public static String getCurrentActivityName(InstantMessage message) {
        return message.currentActivityName;
    }

    public void removeMessageListener(OnMessageReceiverListener messageReceiverListener) {
        AlLog.v("[IMM] remove message listener: %s", messageReceiverListener);
        MobileIM.removeMessageListener(messageReceiverListener);
    }

    public void recordActivityName(Activity activity) {
        this.currentActivityName = activity.getClass().getName();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only LoginStatus values are handled, and nothing happens before MobileIM is initialized.
        if (o instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) o;
            AlLog.v("[IMM] ############### %s", o);
            if (MobileIM.isInitialized()) {
                if (status == UserProvider.LoginStatus.onLogin) {
                    // On login the user's auth token is exchanged for an IM token asynchronously;
                    // the IM user is switched only on success, and a failure is only logged.
                    TokenProvider.fetchToken(this.getUserId(),
                            OperateProvider.getInstance().getUserProvider().getUserInfo().getToken(),
                            result -> {
                                if (result.success()) {
                                    TokenProvider.TokenModel model = result.data();
                                    AlLog.v("[IMM] ######: get token success and update user: %s", model);
                                    MobileIM.setUser(model.userId, model.token);
                                } else {
                                    AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                                }
                            });
                } else if (status == UserProvider.LoginStatus.onLogout) {
                    // Logout clears the IM user by passing an empty id and token.
                    MobileIM.setUser("", "");
                }
            }
        }
    }

    /**
     * Does nothing when IM is disabled in config. The token request uses getUserId, which is empty
     * when not logged in, and initMobileIM runs from the fetch callback, so init happens only if
     * the fetch succeeds.
     */
    public final void fetchTokenAndInit(Activity activity) {
        ConfigModel.Im imConfig = OperateProvider.getInstance().getConfig().im;
        AlLog.v("[IMM] im config: %s", imConfig);
        if (imConfig.isEnabled()) {
            String userId = this.getUserId();
            TokenProvider.fetchToken(userId,
                    OperateProvider.getInstance().getUserProvider().getUserInfo().getToken(),
                    result -> {
                        if (result.success()) {
                            TokenProvider.TokenModel model = result.data();
                            AlLog.v("[IMM] ######: get token success and init im: %s", model);
                            this.initMobileIM(activity, imConfig.clientId, imConfig.clientSecret, model.userId, model.token);
                        } else {
                            AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                        }
                    });
        }
    }

    public void release() {
        // Undoes initMobileIM's three registrations; the socket listener is cleared by setting it
        // to null.
        MobileIM.removeMessageListener(messageListener);
        MobileIM.setSocketStateListener(null);
        ((Application) AlContext.appContext()).unregisterActivityLifecycleCallbacks(lifecycleCallback);
    }

    public void start(Activity activity) {
        // The main process is recognised by its process name equalling the package name; an empty
        // process name skips init, as does an already initialized MobileIM.
        String processName = ProcessHelper.getCurrentProcessName();
        Context context = AlContext.appContext();
        // only initialize once, and only in the main process
        if (!MobileIM.isInitialized() && !TextUtils.isEmpty(processName) && context.getPackageName().equals(processName)) {
            AlLog.v("[IMM] InstantMessage start init...");
            this.fetchTokenAndInit(activity);
            // The activity name is recorded as soon as the token fetch starts, whether or not the
            // fetch later succeeds.
            this.recordActivityName(activity);
        }
    }

    public void addMessageListener(OnMessageReceiverListener registerListener) {
        AlLog.v("[IMM] add message listener: %s", registerListener);
        MobileIM.addMessageListener(registerListener);
    }

    /**
     * Returns the login entity's uid, or an empty string when ApiAccount reports no login.
     */
    public final String getUserId() {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        return ApiAccount.isLoggedIn() ? userProvider.getLoginEntity().getUid() : "";
    }

    public final void initMobileIM(Activity activity, String clientId, String clientSecret, String userId, String userToken) {
        String channel = OperateProvider.getInstance().getChannel();
        // The environment is read as an int, defaulting to Env.ONLINE's value, and converted back
        // with Env.valueOf; debuggable follows AlLog's setting.
        int env = PublicSetting.get(API_ENV_KEY, Env.ONLINE.value());
        IMOptions options = new IMOptions().debuggable(AlLog.debuggable()).env(Env.valueOf(env));
        IMMedia media = new IMMedia().clientId(clientId).clientSecret(clientSecret).channel(channel).user(userId, userToken);
        new MobileIM.Initializer(activity).options(options).media(media).init();
        AlLog.v("[IMM] init im use opts: %s, media: %s", options, media);

        // Listeners and the lifecycle callback are attached only after init, and these are the
        // exact instances that release removes.
        MobileIM.addMessageListener(messageListener);
        MobileIM.setSocketStateListener(socketListener);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    private static final class MessageLogger implements OnMessageReceiverListener {
        public final InstantMessage instantMessage;

        public MessageLogger(final InstantMessage instantMessage) {
            this.instantMessage = instantMessage;
        }

        @Override
        public void onMessageReceived(final List<PushResult> imPushResultList) {
            // Only logs each PushResult in the batch; messages are not forwarded anywhere from
            // here.
            Iterator<PushResult> iterator = imPushResultList.iterator();
            while(iterator.hasNext()) {
                AlLog.v("[IMM] new message received >>>>>> %s", iterator.next());
            }
        }
    }

    private static final class SocketStateLogger implements OnSocketStateListener {
        public final InstantMessage instantMessage;

        public SocketStateLogger(final InstantMessage instantMessage) {
            this.instantMessage = instantMessage;
        }

        @Override
        public void onStateChanged(final State state) {
            AlLog.v("[IMM] socket state changed ****** %s", String.valueOf(state));
        }
    }

    private static final class HostResumeCallback extends ActivityLifecycle {
        public final InstantMessage instantMessage;

        public HostResumeCallback(final InstantMessage instantMessage) {
            this.instantMessage = instantMessage;
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            // MobileIM is told about a resume only once it is initialized and only for the
            // activity class recorded by start.
            if (MobileIM.isInitialized()
                    && activity.getClass().getName().equals(InstantMessage.getCurrentActivityName(this.instantMessage))) {
                MobileIM.onHostActivityResumed();
            }
        }
    }

    /**
     * Does the same as the callback in fetchTokenAndInit: on a successful token fetch it calls
     * initMobileIM with the config's client id and secret and the returned user id and token,
     * otherwise it logs the failure.
     */
    private static final class TokenInitListener implements AlListener<TokenProvider.TokenModel> {
        public final InstantMessage instantMessage;
        public final Activity activity;
        public final ConfigModel.Im imConfig;

        public TokenInitListener(final InstantMessage instantMessage, final Activity activity,
                final ConfigModel.Im imConfig) {
            this.instantMessage = instantMessage;
            this.activity = activity;
            this.imConfig = imConfig;
        }

        @Override
        public void onFinished(final AlResult<TokenProvider.TokenModel> result) {
            if (result.success()) {
                final TokenProvider.TokenModel data = result.data();
                this.instantMessage.initMobileIM(this.activity, this.imConfig.clientId,
                        this.imConfig.clientSecret, data.userId, data.token);
            }
            else {
                AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
            }
        }
    }
}
