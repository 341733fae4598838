/*
 * A padded, centred TextView that clips everything it draws, background included, to a rounded
 * rectangle the size of the laid-out view. onLayout refreshes the rectangle and draw uses it as
 * the mask. The corner radius starts at 4 dp and can later be replaced in pixels.
 */
package com.ralbemex.ezshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

/**
 * Button that masks its content to draw a rounded rectangle, but that keeps any
 * background that its parent may want to draw.
 */
public class CircularButton extends TextView {

    private final RectF mBounds = new RectF();
    /**
     * Read as dp at first and turned into pixels in init, so 4 at density 2 becomes 8 px.
     */
    private float mRadius = 4;
    private final Paint mContentPaint = new Paint();
    private final Paint mMaskPaint = new Paint();

    public CircularButton(final Context context, final AttributeSet set) {
        super(context, set);
        init();
    }

    private void init() {
    	int hpadding = getResources().getDimensionPixelOffset(R.dimen.padding_twenty);
    	int vpadding = getResources().getDimensionPixelOffset(R.dimen.padding_six);
    	this.setPadding(hpadding, vpadding, hpadding, vpadding);
    	this.setGravity(Gravity.CENTER);
        mContentPaint.setAntiAlias(true);
        // SRC_IN keeps content pixels only where the mask layer already has alpha, which is what
        // cuts off the corners.
        mContentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mMaskPaint.setAntiAlias(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mRadius *= dm.density;
    }

    @Override
    public void draw(final Canvas canvas) {
        // The outer layer takes the opaque rounded rectangle that acts as the mask for the layer
        // saved next.
        canvas.saveLayer(mBounds, mMaskPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(mBounds, mRadius, mRadius, mMaskPaint);
        canvas.saveLayer(mBounds, mContentPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // The first restore blends the content layer into the mask layer with SRC_IN.
        canvas.restore();
        // The second restore composites the masked result onto the canvas.
        canvas.restore();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int w = getWidth();
        final int h = getHeight();
        mBounds.set(0, 0, w, h);
    }

    /**
     * Sets the radius for the rounded rectangle. In pixels
     * 
     * @param radius
     */
    public void setRectAdius(final float radius) {
        // Unlike the starting value, this radius is taken as pixels and is not multiplied by
        // density.
        mRadius = radius;
        invalidate();
    }
}
