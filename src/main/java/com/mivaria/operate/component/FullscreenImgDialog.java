package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

/**
 * A picture of a web page shown on the whole screen on black, loaded with the page as its
 * referer; a tap anywhere closes it.
 */
public class FullscreenImgDialog extends FullscreenDialog {

    public final NetworkImageView imageView;

    public FullscreenImgDialog(Activity activity, String pageUrl, String imgUrl) {
        super(activity);
        imageView = new NetworkImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(new OnClickCloseAction(this));
        setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NetworkImageLoader loader = NetworkImageLoader.newInstance(3).url(imgUrl);
        if (pageUrl != null) {
            loader.extraHeaders("referer", pageUrl);
        }
        loader.into(imageView);
    }
}
