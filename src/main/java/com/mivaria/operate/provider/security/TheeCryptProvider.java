/*
 * Runs the three security steps in order: it fetches the URIs, then the key, then the token. Each
 * step starts only after the one before it succeeded. The uri and key results go to a
 * CryptStepListener over a CountableStep of three; the token result goes to that step through
 * CryptStepCompleteListener. The step's listener reports code 0, or shows a failure dialog whose
 * Retry and Exit listeners depend on whether the error was a network error. Package listeners set
 * the URIs, the key, the iv and the retry time through static accessors.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.data.CountableStep;
import com.mivaria.operate.support.data.ResultListenerIS;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * The security steps at start: fetch where key and token are issued, fetch the AES key and iv,
 * then the token, which later requests carry as the "X-T" header. The listener hears code 0 once
 * all three succeeded; a failure shows a dialog (Retry or Exit) instead.
 */
public class TheeCryptProvider {
    private final UrisProvider urisProvider = new UrisProvider();
    /**
     * Given this provider, so that toHeaderToken can read the key and iv through the static
     * accessors.
     */
    private final TokenProvider tokenProvider = new TokenProvider(this);
    /**
     * Set through setUriModel; fetchKey reads its keyUri and the token step reads its tokenUri, so
     * the uri step must succeed first.
     */
    private UrisProvider.UriModel uriModel;
    /**
     * aesKey and iv are filled through setAesKey and setIv, and TokenProvider encrypts the header
     * token with them.
     */
    private String aesKey;
    private String iv;
    private long lastRetryTime;

    public void init(final ResultListenerIS listener) {
        // The activity is taken once, at the start, and the failure dialog uses it even if another
        // activity comes on top later.
        final Activity activity = OperateProvider.getInstance().getCurrentActivity();
        // Three counts, one for each step (URIs, key, token); this listener is the single place
        // where code 0 or the failure dialog is decided.
        final CountableStep step = new CountableStep(3, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    listener.onResult(0, result.message());
                } else {
                    showFailure(activity, result, listener);
                }
            }
        });
        final CryptStepListener stepListener = new CryptStepListener(this, step);
        // Each later fetch is nested in the success branch of the one before it, so a failed step
        // reports to stepListener and starts nothing more.
        urisProvider.fetch(new CryptUriListener(this, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> uris) {
                // The step hears each result before the next fetch begins.
                stepListener.onFinished(uris);
                if (uris.success()) {
                    fetchKey(new CryptKeyListener(TheeCryptProvider.this, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> key) {
                            stepListener.onFinished(key);
                            if (key.success()) {
                                // The token result bypasses stepListener and reaches the step
                                // through CryptStepCompleteListener.
                                tokenProvider.fetch(uriModel.tokenUri, new TokenFetchListener(tokenProvider,
                                        new CryptStepCompleteListener(TheeCryptProvider.this, step)));
                            }
                        }
                    }));
                }
            }
        }));
    }

    /** The key answer: {"code":0,"result":"16 chars of key then the iv"}. */
    private void fetchKey(final AlListener<String> listener) {
        Request.post().api(uriModel.keyUri).body(OperateProvider.getInstance().getCommonParams())
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // A failed request yields "" here, so key.length() is never read on
                        // missing data.
                        String key = result.success() ? result.data().json().optString("result") : "";
                        // The key must be longer than 16 characters, because the first 16 are the
                        // key and the rest is the iv; for example, a 32-character result passes,
                        // while an exactly 16-character one has no iv and is refused.
                        if (result.success() && result.code() == 0 && key.length() > 16) {
                            listener.onFinished(new AlResult<>(AlResult.OK, key));
                        } else {
                            // A request that succeeded but had a bad code or a short key becomes
                            // code 3 with the server's message; a failed request passes its own
                            // result on as it is.
                            listener.onFinished(result.success() ? new AlResult<String>(3, false, result.message()) : new AlResult<String>(result));
                        }
                    }
                });
    }

    private void showFailure(Activity activity, AlResult<Void> result, ResultListenerIS listener) {
        // Without a valid activity no dialog can be shown, so the failure goes straight to the
        // listener and init still ends.
        if (!AlChecker.isActivityValid(activity)) {
            listener.onResult(result.code(), result.message());
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder().cancelable(false);
        // Network errors and other failures use different Retry and Exit listener classes, though
        // both show the same two labels.
        if (result.isNetworkError()) {
            builder.positiveButton(Res.string("thee_ope_init_retry"), new CryptRetryListener(this, listener))
                    .negativeButton(Res.string("thee_ope_init_exit"), new CryptDismissListener(this, activity));
        } else {
            builder.positiveButton(Res.string("thee_ope_init_retry"), new CryptConfirmListener(this, listener))
                    .negativeButton(Res.string("thee_ope_init_exit"), new CryptDismissAltListener(this, activity));
        }
        // The failure's message is filled into the crypt-failed text of the dialog.
        new ConfirmDialog(activity, builder, Res.getString(Res.string("thee_ope_init_crypt_failed"), result.message())).show();
    }

    static void setUriModel(TheeCryptProvider provider, UrisProvider.UriModel model) {
        provider.uriModel = model;
    }

    static void setAesKey(TheeCryptProvider provider, String aesKey) {
        provider.aesKey = aesKey;
    }

    static void setIv(TheeCryptProvider provider, String iv) {
        provider.iv = iv;
    }

    static String aesKey(TheeCryptProvider provider) {
        return provider.aesKey;
    }

    static String iv(TheeCryptProvider provider) {
        return provider.iv;
    }

    /**
     * The retry time is read and written only through these accessors.
     */
    static long lastRetryTime(TheeCryptProvider provider) {
        return provider.lastRetryTime;
    }

    static void setLastRetryTime(TheeCryptProvider provider, long time) {
        provider.lastRetryTime = time;
    }
}
