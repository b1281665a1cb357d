package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.WindowManager;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * A web page over the whole screen: the activity hides the status bar while it shows.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
