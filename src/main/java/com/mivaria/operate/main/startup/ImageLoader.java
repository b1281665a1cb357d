package com.mivaria.operate.main.startup;

import android.graphics.Bitmap;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the launch ads' images before the dialog shows them: a GIF is downloaded to a local
 * file (the dialog shows the file in its WebView), a PNG is decoded and kept by its URL. The
 * listener, when there is one, hears each finished load on the main looper.
 */
public class ImageLoader {
    /** Tries of a PNG download. */
    private static final int TRIES = 2;
    private static final AlListener<Void> NONE = result -> {
    };

    /** Decoded PNGs by URL; used on the main looper only. */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public ImageLoader() {
    }

    /** Downloads the GIF of the index-th ad to localPath; a null listener hears nothing. */
    public void downloadGif(String localPath, String url, int index, AlListener<Void> listener) {
        AlLog.v("[startup] gif %d: %s", index, url);
        Request.get().api(url).execute(new GifSaver(this, localPath, listener != null ? listener : NONE));
    }

    /** Loads and keeps the PNG of the index-th ad; a null listener hears nothing. */
    public void loadImage(final String url, final int index, final AlListener<Void> listener) {
        NetworkImageLoader.newInstance(TRIES).url(url).get(result -> {
            AlLog.v("[startup] png %d: %s %s", index, url, result.message());
            if (result.success()) {
                bitmaps.put(url, result.data());
            }
            if (listener != null) {
                listener.onFinished(result.success() ? AlResult.OK : AlResult.BAD);
            }
        });
    }

    /** The PNG loaded from the URL, null when it is not (yet) loaded. */
    public Bitmap getBitmap(String url) {
        return bitmaps.get(url);
    }

    /** Writes the downloaded bytes to the path and tells the listener OK, or BAD when it cannot. */
    static void saveDownloaded(ImageLoader loader, String path, byte[] data, AlListener listener) {
        File file = new File(path);
        if (!SdkFileIO.touchIfNeed(file)) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            AlLog.e(e, "[startup] cannot save %s", path);
            listener.onFinished(AlResult.BAD);
            return;
        }
        listener.onFinished(AlResult.OK);
    }

    /** The answer of a GIF download: saves its bytes to the path for the listener. */
    static final class GifSaver implements AlListener<Response> {
        public final ImageLoader loader;
        public final AlListener listener;
        public final String path;

        public GifSaver(ImageLoader imageLoader, String str, AlListener alListener) {
            this.loader = imageLoader;
            this.path = str;
            this.listener = alListener;
        }

        @Override
        public void onFinished(AlResult<Response> alResult) {
            // With data present, the bytes and the caller's listener go to saveDownloaded; a null
            // result reports AlResult.BAD to the listener directly.
            if (alResult.data() != null) {
                ImageLoader.saveDownloaded(this.loader, this.path, alResult.data().data(), this.listener);
            } else {
                this.listener.onFinished(AlResult.BAD);
            }
        }
    }
}
