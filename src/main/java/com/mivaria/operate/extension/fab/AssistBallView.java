package com.mivaria.operate.extension.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

/**
 * Draws the floating ball: its image (a plain disc until one is set), shifted by the offset that
 * tucks it behind a screen edge, and the red dot with its text on the side facing the screen.
 */
abstract class AssistBallView extends View {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    /** Size and image of the ball. */
    public static class Conf {
        public int ballSize;
        public int ballColor;
        public Bitmap bitmap;
    }

    /** True while the ball is tucked half behind an edge. */
    public boolean docked;
    public final Conf conf;
    public int offsetX;
    public int offsetY;
    public int direction = DIRECTION_LEFT;
    public boolean redDotHidden = true;
    public String redDotContent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bitmapRect = new Rect();
    private final RectF ballRect = new RectF();

    public AssistBallView(Context context, Conf conf) {
        super(context);
        this.conf = conf;
        paint.setTextAlign(Paint.Align.CENTER);
        setupView(context, context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT);
    }

    /** Hook for the kinds of ball, run at the end of the constructor. */
    public void setupView(Context context, boolean portrait) {
    }

    public int getBallSize() {
        return conf.ballSize;
    }

    /** Moves the drawing by (x, y) inside the view; the part beyond the view is cut off. */
    public void applyOffset(int x, int y) {
        if (offsetX == x && offsetY == y) {
            return;
        }
        offsetX = x;
        offsetY = y;
        if (x == 0 && y == 0) {
            setAlpha(1f);
        }
        invalidate();
    }

    public void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    /** The ball dims once it has tucked itself away. */
    public void afterDismiss() {
        setAlpha(0.5f);
    }

    public void setBitmap(Bitmap bitmap) {
        conf.bitmap = bitmap;
        invalidate();
    }

    /** hidden: no dot; else the dot, with content as its text when there is one. */
    public void setRedDot(boolean hidden, String content) {
        redDotHidden = hidden;
        redDotContent = content;
    }

    public void invalidateRedDot() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(conf.ballSize, conf.ballSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = conf.ballSize;
        ballRect.set(offsetX, offsetY, offsetX + size, offsetY + size);
        if (conf.bitmap != null) {
            bitmapRect.set(0, 0, conf.bitmap.getWidth(), conf.bitmap.getHeight());
            canvas.drawBitmap(conf.bitmap, bitmapRect, ballRect, paint);
        } else {
            paint.setColor(conf.ballColor);
            canvas.drawOval(ballRect, paint);
        }
        if (redDotHidden) {
            return;
        }
        // The dot sits on the upper corner that faces the screen.
        float radius = TextUtils.isEmpty(redDotContent) ? size / 10f : size / 5f;
        float cx = direction == DIRECTION_LEFT ? ballRect.right - radius : ballRect.left + radius;
        float cy = ballRect.top + radius;
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius, paint);
        if (!TextUtils.isEmpty(redDotContent)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius);
            canvas.drawText(redDotContent, cx, cy + radius / 3f, paint);
        }
    }
}
