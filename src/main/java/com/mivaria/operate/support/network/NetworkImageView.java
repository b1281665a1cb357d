package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a picture loaded by {@link NetworkImageLoader#into(NetworkImageView)};
 * only the picture of the URL asked for last is shown.
 */
public class NetworkImageView extends ImageView {
    /** The URL whose picture this view waits for. */
    String url;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
