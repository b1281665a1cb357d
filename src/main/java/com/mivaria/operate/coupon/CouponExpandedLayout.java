package com.mivaria.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that grows with its content up to a maximum height (the coupon grid scrolls beyond it).
 */
public class CouponExpandedLayout extends FrameLayout {
    private int maxHeight;

    public CouponExpandedLayout(Context context) {
        super(context);
    }

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The greatest height in pixels; 0 for none. */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
