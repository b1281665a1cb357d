/*
 * Single controller linking the floating ball, held through an AssistBallProxy, with the
 * user-centre dialog and login changes. Three flags record which overlay currently hides the ball.
 * showFor sets a flag and hides the ball; dismissFor clears one and brings the ball back through
 * refreshBall only when the other flags allow it. A ball tap reaches onBallClick, which opens the
 * user centre at pendingTab or at the configured default page. As an Observer registered with
 * OperateProvider, update resets the dialogs on login and logout, and hides the ball while an
 * account switch is under way.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * ball popup controller
 */
public class FabController implements AssistBall.OnAssistBallEventListener, Observer {

    public enum ShowSource {
        USER_CENTER, ACCOUNT_SWITCH, PAY_DIALOG
    }

    /**
     * Created lazily by getInstance; the constructor registers it as a provider observer.
     */
    public static FabController instance;

    public UserCenterDialog userCenterDialog;
    public AssistBallProxy ballProxy;

    /**
     * Page for the next ball click; empty means the default page from fabConfig.
     */
    public String pendingTab;
    public boolean userCenterVisible;
    public boolean accountSwitching;
    public boolean payDialogShowing;
    /**
     * Static, so the value lasts for the process; -1 makes the first orientationChanged call
     * report a change unless createBall has already stored an orientation.
     */
    public static int lastOrientation = -1;
    /**
     * While true, ball clicks are ignored: no dialog opens and no click is reported.
     */
    public boolean suppressed;


    public FabController() {
        getOperateProvider().registerObserver(this);
    }

    public static FabController getInstance() {
        if (instance == null) {
            instance = new FabController();
        }
        return instance;
    }

    /**
     * With no pendingTab and no fabConfig, the click returns before reportBallClick, so nothing is
     * recorded.
     */
    @Override
    public void onBallClick() {
        if (suppressed) {
            return;
        }
        if (TextUtils.isEmpty(this.pendingTab)) {
            if (getOperateProvider().getConfig().fabConfig == null) {
                return;
            } else {
                showUserCenter(getOperateProvider().getConfig().fabConfig.defaultPage);
            }
        } else {
            showUserCenter(pendingTab);
        }
        EventReport.reportBallClick();
    }

    /**
     * Clears the flag for one overlay. Pay and user-centre dismissals bring the ball back only
     * when no other overlay is open, while the end of an account switch refreshes it regardless
     * and tells the proxy.
     */
    public void dismissFor(ShowSource showSource) {
        switch (showSource) {
            case ACCOUNT_SWITCH: {
                accountSwitching = false;
                refreshBall();
                if (ballProxy != null) {
                    ballProxy.onAccountSwitched();
                }
            }
            break;
            case PAY_DIALOG: {
                payDialogShowing = false;
                if (!userCenterVisible && !accountSwitching) {
                    refreshBall();
                }
            }
            break;
            case USER_CENTER: {
                userCenterVisible = false;
                if (!payDialogShowing && !accountSwitching) {
                    refreshBall();
                    // An empty page name is passed to markRead once the user centre closes with
                    // nothing else open.
                    markRedDot("");
                }
            }
            break;
        }
    }

    /**
     * show user center
     *
     * @param pageName page
     */
    public final synchronized void showUserCenter(String pageName) {
        // Returns before any dialog work when RedDotProvider blocks the current activity.
        if (RedDotProvider.getInstance().isBlocked(getOperateProvider().getCurrentActivity())) {
            return;
        }
        // After an orientation change the cached dialog is dropped without dismissal and a new one
        // is built for the current activity.
        if (orientationChanged()) {
            userCenterDialog = null;
        }

        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(getOperateProvider().getCurrentActivity(), pageName);
        } else {
            // A cached dialog is reused only while it still shows its entry URL; otherwise it is
            // dismissed, cleared and rebuilt for pageName.
            if (!userCenterDialog.isAtEntryUrl()) {
                userCenterDialog.dismiss();
                userCenterDialog.clearPage();
                userCenterDialog = null;
                userCenterDialog = new UserCenterDialog(getOperateProvider().getCurrentActivity(), pageName);
            }
        }
        // A dialog already on screen is dismissed and shown again.
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        userCenterDialog.show();
        // showFor and onUserCenterOpened run only when a ball proxy exists, so userCenterVisible
        // stays false without one.
        if (ballProxy != null) {
            showFor(FabController.ShowSource.USER_CENTER);
            ballProxy.onUserCenterOpened();
        }
    }

    public boolean isBallShowing() {
        if (ballProxy != null) {
            return ballProxy.isShowing();
        }
        return false;
    }

    /** Takes the ball off the screen (the game is quitting); a later refresh brings it back. */
    public void hideBall() {
        if (ballProxy != null) {
            ballProxy.hide();
        }
    }

    /**
     * Compares the activity's requested orientation with the stored one and stores the new value,
     * so two calls in a row return true and then false.
     */
    public boolean orientationChanged() {
        int current = getOperateProvider().getCurrentActivity().getRequestedOrientation();
        if (lastOrientation != current) {
            lastOrientation = current;
            return true;
        } else {
            return false;
        }
    }

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }


    /**
     * Drops the dialog and clears the pay and user-centre flags, but leaves accountSwitching as it
     * is.
     */
    public final void resetDialog() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.clearPage();
            userCenterDialog = null;
        }
        payDialogShowing = false;
        userCenterVisible = false;
    }


    public final void registerProxyListener() {
        if (ballProxy != null) {
            ballProxy.setEventListener(this);
        }
    }


    /**
     * Acts only when fabConfig is enabled and the current activity is valid. A proxy made for
     * another activity instance, judged by hash code, is rebuilt; a proxy for the same activity
     * that is hidden is prepared and shown.
     */
    public final void refreshBall() {
        Activity context = OperateProvider.getInstance().getCurrentActivity();
        if (OperateProvider.getInstance().getConfig().fabConfig.enabled && AlChecker.isActivityValid(context)) {
            if (ballProxy != null) {
                final boolean activiityChanged = ballProxy.getActivityHash() != context.hashCode();
                AlLog.v("[FAB] FAB proxy exist, game activity changed? %s", activiityChanged);
                if (activiityChanged) {
                    createBall();
                    // the new proxy takes the tap listener the discarded one had
                    registerProxyListener();
                } else if (!isBallShowing()) {
                    ballProxy.prepare();
                    ballProxy.show(false, false);
                }
            } else {
                createBall();
            }
        }
    }

    /**
     * On login the dialogs are reset, the account-switch flag is cleared, which refreshes the
     * ball, and the listener is registered on the proxy. On logout the ball is hidden as an
     * account switch and the dialogs are reset.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus state = (UserProvider.LoginStatus) arg;
            if (state == UserProvider.LoginStatus.onLogin) {
                resetDialog();
                dismissFor(ShowSource.ACCOUNT_SWITCH);
                registerProxyListener();
            } else if (state == UserProvider.LoginStatus.onLogout) {
                showFor(ShowSource.ACCOUNT_SWITCH);
                AlLog.d("ball hide");
                resetDialog();
                AlLog.d("ball reset");
            }
        }

    }

    public void markRedDot(String pageName) {
        RedDotProvider.getInstance().markRead(pageName);
    }

    public void showFor(ShowSource showSource) {
        switch (showSource) {
            case USER_CENTER: {
                userCenterVisible = true;
                if (ballProxy != null) {
                    ballProxy.hide();
                }
            }
            break;
            case ACCOUNT_SWITCH: {
                accountSwitching = true;
                if (ballProxy != null) {
                    ballProxy.hide();
                }
            }
            break;
            case PAY_DIALOG: {
                payDialogShowing = true;
                if (ballProxy != null) {
                    ballProxy.hide();
                }
            }
            break;
        }
    }


    public boolean isUserCenterShowing() {
        return userCenterDialog == null ? false : userCenterDialog.isShowing();
    }

    /**
     * Marks any cached dialog's page as not ready before showing pageName.
     */
    public void reopenUserCenter(String pageName) {
        if (userCenterDialog != null) {
            userCenterDialog.setPageReady(false);
        }
        showUserCenter(pageName);

    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }


    /**
     * Resets red dots, destroys any previous proxy and builds a new one for the current activity,
     * storing its requested orientation so that the next orientationChanged call sees no change.
     * Any throwable is logged and reported as a popwindow-create event rather than passed to the
     * caller.
     */
    public final void createBall() {
        try {
            if (!OperateProvider.getInstance().getConfig().fabConfig.enabled || !AlChecker.isActivityValid(OperateProvider.getInstance().getCurrentActivity())) {
                return;
            }

            RedDotProvider.getInstance().reset();
            if (ballProxy != null) {
                ballProxy.destroy();
            }
            AssistBall.Builder builder = AssistBall.newBuilder(OperateProvider.getInstance().getCurrentActivity());
            ballProxy = new AssistBallProxy(builder);
            ballProxy.init();
            lastOrientation = OperateProvider.getInstance().getCurrentActivity().getRequestedOrientation();

        } catch (Throwable e) {
            ApiAccount.ensureInit();
            new OpeExpReport().event("operate.popwindow.create").exception(e).report();
            AlLog.e(e, "this is a ball create exception: %s", e.getMessage());
        }
    }

    public void setBallBitmap(Bitmap bitmap) {
        if (ballProxy != null) {
            ballProxy.setBitmap(bitmap);
        }
    }

    /**
     * The user centre's page names the page the next click opens: {"page": url}, "" for the
     * configured default.
     */
    public void updatePage(String json) {
        // A missing "page" key gives an empty string from optString, which selects the default
        // page; JSON that fails to parse leaves pendingTab unchanged.
        try {
            setPendingTab(new JSONObject(json).optString("page"));
        } catch (JSONException e) {
            AlLog.e(e, "[FAB] updatePage: %s", json);
        }
    }

    /**
     * Marks any cached dialog's page as not ready before the new tab is stored.
     */
    public void setPendingTab(String pendingTab) {
        if (userCenterDialog != null) {
            userCenterDialog.setPageReady(false);
        }
        this.pendingTab = pendingTab;
    }
}
