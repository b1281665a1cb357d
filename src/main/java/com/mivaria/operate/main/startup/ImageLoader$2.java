package com.mivaria.operate.main.startup;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Response;

class ImageLoader$2 implements AlListener<Response> {
    public final ImageLoader loader;
    public final AlListener listener;
    public final String path;

    public ImageLoader$2(ImageLoader imageLoader, String str, AlListener alListener) {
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
