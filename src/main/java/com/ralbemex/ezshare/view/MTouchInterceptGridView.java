package com.ralbemex.ezshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid laid out at full height that takes touches away from its items. Because onTouchEvent
 * returns false after intercepting, the gesture goes back up to the parent.
 */
public class MTouchInterceptGridView extends GridView {

    public MTouchInterceptGridView(Context context) {
        super(context);
    }

    public MTouchInterceptGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTouchInterceptGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Intercepts all touches, so the children never receive them.
     * 
     * @param ev
     *            The motion event.
     * @return Always true.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Never consumes the touch event.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        return false;
    }

    /**
     * Measures with a practically unbounded height so that all rows are laid out.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30-bit size field of a
        // MeasureSpec, since the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

}
