package com.mivaria.operate.provider;

import android.app.Activity;
import android.app.Application;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.dll.IDLLProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.InstantMessage;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.security.ExpiredHandler;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's hub: the game's activity and the one on top, the server config, the device
 * parameters, the user and the security steps. start() runs the SDK's init.
 */
public class OperateProvider {
    public static final String SDK_VERSION = "1.11.1";
    /** Public setting by which testers ask for the detailed device fields. */
    public static final String DEVICE_DETAIL_KEY = "sdk_device_detail";

    private static final OperateProvider INSTANCE = new OperateProvider();
    private static final Security SECURITY = new Security();

    private final ConfigProvider configProvider = new ConfigProvider();
    private final DeviceProvider deviceProvider = new DeviceProvider();
    private final UserProvider userProvider = new UserProvider();
    private final InstantMessage imService = new InstantMessage();
    private final CloudProvider cloudProvider = new CloudProvider();
    private boolean initialized;
    private AntiPresenter antiPresenter;
    /** Ticks the SDK's repeating jobs (the ball's red dot) once a minute. */
    private final TimeMachine dispatcher = new TimeMachine(60);
    private Activity gameActivity;
    private Activity currentActivity;
    private Application trackedApplication;
    /** Tells the registered parts of each login status change. */
    private final Observable loginObservable = new Observable() {
        @Override
        public void notifyObservers(Object status) {
            setChanged();
            super.notifyObservers(status);
        }
    };

    /** The impl module's helper: loads it, starts it after login, makes the pages' native bridge. */
    private final DLLHelper dllHelper = new DLLHelper();
    private IDLLProvider.AppStateCallback appStateListener;
    private int startedActivities;

    /** After each login the launch ads (or what follows them) show on the activity on top. */
    private final Observer launchAds = (observable, status) -> {
        if (status == UserProvider.LoginStatus.onLogin) {
            Startup.showDialog(getCurrentActivity());
        }
    };

    private final ActivityLifecycle lifecycle = new ActivityLifecycle() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0 && appStateListener != null) {
                appStateListener.onAppStateChanged(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0 && appStateListener != null) {
                appStateListener.onAppStateChanged(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
            if (gameActivity == activity) {
                gameActivity = null;
            }
        }
    };

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static Security security() {
        return SECURITY;
    }

    /**
     * Init: tracks the activities, reads the device parameters, fetches the config, runs the
     * security steps and collects the device ids; the listener hears OK or the config failure.
     */
    public void start(final Activity activity, final AlListener<Void> listener) {
        gameActivity = activity;
        currentActivity = activity;
        AlContext.options().tokenExpiredListener = () -> security().expired().show(getCurrentActivity());
        Application application = activity.getApplication();
        if (trackedApplication != application) {
            application.registerActivityLifecycleCallbacks(lifecycle);
            trackedApplication = application;
        }
        registerObserver(launchAds);
        deviceProvider.init();
        configProvider.fetch(activity, new AlListener<ConfigModel>() {
            @Override
            public void onFinished(AlResult<ConfigModel> result) {
                if (!result.success()) {
                    listener.onFinished(new AlResult<Void>(result));
                    return;
                }
                deviceProvider.checkCloudModel(result.data().cloud);
                security().crypt().init((code, message) -> {
                    AlLog.v("[init] crypt: %d %s", code, message);
                    if (code != 0) {
                        listener.onFinished(new AlResult<Void>(code, false, message));
                        return;
                    }
                    deviceProvider.collectIds(activity, ids -> {
                        initialized = true;
                        Startup.fetchAds(false);
                        QuitGame.fetchModelQuietly();
                        registerObserver(dllHelper);
                        dllHelper.preInit();
                        // The ball's controller observes the logins from now on (its constructor registers it).
                        getFabController();
                        if (getConfig().im.isEnabled()) {
                            registerObserver(imService);
                            imService.start(activity);
                        }
                        listener.onFinished(AlResult.OK);
                    });
                });
            }
        });
    }

    /** Whether the init has succeeded. */
    public boolean isInitialized() {
        return initialized;
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    /** The activity on top (the last resumed one), the game's activity when none is known. */
    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity : gameActivity;
    }

    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    public ConfigModel getConfig() {
        return configProvider.getConfig();
    }

    public FabController getFabController() {
        return FabController.getInstance();
    }

    public DLLHelper getDLLHelper() {
        return dllHelper;
    }

    /** The impl's listener of the game going to the background and coming back. */
    public void setAppStateListener(IDLLProvider.AppStateCallback callback) {
        appStateListener = callback;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public TimeMachine getDispatcher() {
        return dispatcher;
    }

    /** The in-game chat (started at init when the config enables it). */
    public InstantMessage getImService() {
        return imService;
    }

    public void registerObserver(Observer observer) {
        loginObservable.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        loginObservable.deleteObserver(observer);
    }

    /** Tells every registered observer of a login or logout. */
    public void notifyLoginStatus(UserProvider.LoginStatus status) {
        loginObservable.notifyObservers(status);
    }

    /** The real-name state from the last login, null before. */
    public AntiPresenter getAntiPresenter() {
        return antiPresenter;
    }

    /** The game's id (TheeOptions' game id), which the one-key login is registered under. */
    public String getAppId() {
        return TheeOperate.getOptions().getGameId();
    }

    /** Whether the server lets the player log in through the vending app. */
    public boolean isVendingAppLoginEnabled() {
        ConfigModel config = getConfig();
        return config != null && config.settings.vendingAppLoginEnabled;
    }

    /** Shared storage is the player's own only off cloud devices. */
    public boolean canUseStorage() {
        return !isCloudDevice();
    }

    /** The ids the vending app handed over with a login ("ids", JSON text), kept with the run ids. */
    public void setIds(String ids) {
        deviceProvider.vendingIdsProvider.update(ids);
    }

    /** Set by a login (the answer's real-name state), null after a logout. */
    public void setAntiPresenter(AntiPresenter antiPresenter) {
        this.antiPresenter = antiPresenter;
    }

    /** The parameters every request carries: the device JSON (and the cloud client). */
    public ChainedMap<String, String> getCommonParams() {
        return deviceProvider.buildDeviceParams();
    }

    /** The ids the vending app ran the game with ("run_type", ...). */
    public Map<String, String> getRunParams() {
        return deviceProvider.getVendingIds();
    }

    /** The device parameter every request carries ("device"). */
    public String getDevice() {
        return deviceProvider.getLoginUid();
    }

    /** The channel the game was installed from, "" when unknown. */
    public String getChannel() {
        return deviceProvider.getDeviceIdentifier();
    }

    public boolean isCloudDevice() {
        return deviceProvider.isCloudDevice();
    }

    /** Whether the coupon popup shows by itself after the launch ads (server config). */
    public boolean autoShowCoupon() {
        ConfigModel config = getConfig();
        return config != null && config.startup.autoShowCoupon;
    }

    public CloudProvider cloudProvider() {
        return cloudProvider;
    }

    /** Whether the game runs on a cloud device that streams it to a client. */
    public boolean isCloudMode() {
        return isCloudDevice() && cloudProvider.client() != null;
    }

    /** The distribution ids as JSON text. */
    public String distIds() {
        return deviceProvider.getDistIdsJson();
    }

    /** The device parameters (with the logged-in uid) as sent to the backend. */
    public JSONObject deviceInfo() {
        try {
            return new JSONObject(deviceProvider.getLoginUid());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean isDeviceDetailEnabled() {
        ConfigModel config = getConfig();
        return config != null && config.semConfig.deviceDetailEnabled;
    }

    public boolean isDeviceDetailRequested() {
        return PublicSetting.get(DEVICE_DETAIL_KEY, false);
    }

    /** The security steps and the token-expired prompt. */
    public static class Security {
        private final TheeCryptProvider crypt = new TheeCryptProvider();
        private final ExpiredHandler expired = new ExpiredHandler();

        public TheeCryptProvider crypt() {
            return crypt;
        }

        public ExpiredHandler expired() {
            return expired;
        }
    }
}
