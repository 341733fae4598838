package com.ralbemex.ezshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A gesture that a child consumes never reaches this view's own touch handling, so it does not
 * scroll from that touch. Touches the children leave unconsumed still reach the ScrollView.
 */
public class MTouchInterceptScrollView extends ScrollView {

    public MTouchInterceptScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTouchInterceptScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Never intercepts touches, so the children always receive them.
     * 
     * @param ev
     *            The motion event.
     * @return Always false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

}
