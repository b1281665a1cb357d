package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads a picture from a URL: downloads it on a worker thread (trying up to the given number of
 * times), decodes it with BitmapFactory and hands the Bitmap over on the main looper, either to a
 * listener or into a {@link NetworkImageView}.
 */
public class NetworkImageLoader {
    private final int tries;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int defaultImageResId;
    private int errorImageResId;

    private NetworkImageLoader(int tries) {
        this.tries = Math.max(1, tries);
    }

    /** A loader that tries a download at most {@code tries} times. */
    public static NetworkImageLoader newInstance(int tries) {
        return new NetworkImageLoader(tries);
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    /** A header sent with the download, e.g. the referer. */
    public NetworkImageLoader extraHeaders(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Shown while loading. */
    public NetworkImageLoader defaultImageResId(int resId) {
        this.defaultImageResId = resId;
        return this;
    }

    /** Shown when the picture could not be loaded. */
    public NetworkImageLoader errorImageResId(int resId) {
        this.errorImageResId = resId;
        return this;
    }

    /** Shows the default picture now and the loaded (or error) picture when done. */
    public void into(final NetworkImageView view) {
        final String target = url;
        view.url = target;
        if (defaultImageResId != 0) {
            view.setImageResource(defaultImageResId);
        }
        get(result -> {
            if (!TextUtils.equals(view.url, target)) {
                return;
            }
            if (result.success()) {
                view.setImageBitmap(result.data());
            } else if (errorImageResId != 0) {
                view.setImageResource(errorImageResId);
            }
        });
    }

    /** Loads the picture and hands it to the listener; data is null on failure. */
    public void get(final AlListener<Bitmap> listener) {
        final String target = url;
        final Map<String, String> extra = new LinkedHashMap<>(headers);
        Request.executor().execute(() -> {
            Bitmap bitmap = null;
            String message = "no url";
            for (int i = 0; bitmap == null && i < tries && !TextUtils.isEmpty(target); i++) {
                try {
                    Request request = Request.get().api(target);
                    for (Map.Entry<String, String> header : extra.entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    Response response = request.fetch();
                    if (!response.isSuccessful()) {
                        message = "HTTP " + response.code();
                        continue;
                    }
                    byte[] data = response.data();
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    message = bitmap == null ? "not a picture" : "ok";
                    break;
                } catch (Exception e) {
                    message = String.valueOf(e.getMessage());
                }
            }
            if (bitmap == null) {
                AlLog.v("image %s not loaded: %s", target, message);
            }
            Request.deliver(listener, bitmap != null
                    ? new AlResult<>(0, true, message, bitmap)
                    : new AlResult<Bitmap>(3, false, message));
        });
    }
}
