package com.mivaria.operate.component.notch;

import android.graphics.Rect;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.List;

class NotchScreenCompat$1 implements AlListener<List<Rect>> {

    public NotchScreenCompat$1(NotchScreenCompat compat) {
        this.compat = compat;
    }

    public final NotchScreenCompat compat;

    @Override
    public void onFinished(AlResult<List<Rect>> result) {
        // report data
        if (result.success() && result.data().size() > 0) {
            if (result.success() && result.data().size() > 0) {
                List<Rect> list = result.data();
                // Only the first bounding rect is used; any others are ignored.
                int left = list.get(0).left;
                int right = result.data().get(0).right;
                int bottom = result.data().get(0).bottom;
                int top = result.data().get(0).top;
                int wide = right-left;
                int high = bottom-top;
                if (TheeOperate.getOptions().isPortrait()) {
                    NotchScreenCompat.setNotchWidth(wide);
                    NotchScreenCompat.setNotchHeight(high);
                    // Centered when both side margins match, e.g. screen width 1080, left 390,
                    // right 690: 390 == 1080 - 690.
                    NotchScreenCompat.setNotchCentered(left==(Res.screenWidth()-right));
                } else {
                    // In landscape the axes swap: rect height becomes notch width and rect width
                    // becomes notch height.
                    NotchScreenCompat.setNotchWidth(high);
                    NotchScreenCompat.setNotchHeight(wide);
                    NotchScreenCompat.setNotchCentered(top==(Res.screenHeight()-bottom));
                }
            }
        }
    }
}
