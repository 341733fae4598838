/*
 * A horizontal pager: each child is measured to the container's size and laid out side by side,
 * and the scroll offset picks which page is visible. A drag scrolls freely between the first and
 * last page. On release the view snaps to the neighbouring page after a fast fling, or to the
 * nearest page otherwise, animated by the Scroller that computeScroll advances each frame.
 * currentPage changes and the PageChangeListener is told as soon as a snap starts.
 */
package com.ralbemex.ezshare.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 
 * 自定义可滚动的ViewPageGroup容器
 *
 */
public class MyScrollLayout extends ViewGroup{
	
	/**
	 * Told of the target page when a snap starts, not when its animation ends.
	 */
	public interface PageChangeListener{
		public void onPageChanged(int page);
	}
	
	// 滚动控制器
	private Scroller scroller;
	// 初始页
	private int initialPage = 0;
	// 当前位于第几页
	private int currentPage;
	// 滚动事件监听者
	private PageChangeListener pageListener;
	// 位置检测所用坐标
	private float lastTouchX;
	
	private VelocityTracker velocityTracker;
	
	public MyScrollLayout(Context context) {
		super(context);
		
		initScroll(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initScroll(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initScroll(context);
	}
	
	/**
	 * 初始化Scroll信息
	 * @param context 上下文环境
	 */
	private void initScroll(Context context){
		currentPage = initialPage;
		scroller = new Scroller(context);
	}

	/**
	 * 确认允不允许继续滚动
	 * @param dx 滚动距离
	 */
	private boolean canScrollBy(int dx){
		// Blocks dragging left of page 0 or right of the last page; with 3 children 480 px wide,
		// the right-hand limit is a scrollX of 960.
		if ( (getScrollX() <= 0 && dx < 0)
				||( getScrollX() >= (getChildCount() -1) * getWidth() && dx > 0) ){
			return false;
		}
		return true;
	}
	
	public void snapToDestination() {  

        final int screenWidth = getWidth();  

        // Rounds to the nearest page: with width 480, scrollX 700 gives (700 + 240) / 480 = 1,
        // while scrollX 730 gives 2.
        final int destScreen = (getScrollX()+ screenWidth/2)/screenWidth;  

        snapToPage(destScreen);  

    }
	
	public void snapToPage(int whichScreen) {

        // 确认当前界面不超越界线

        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount()-1));  

        // Animates only when the page is not already aligned, so a snap to the current position
        // does not call the listener.
        if (getScrollX()!= (whichScreen*getWidth())) {  

          

            final int delta = whichScreen*getWidth()-getScrollX();
            
            // Duration is 2 ms per pixel, so a 240 px snap takes 480 ms.
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);

            currentPage = whichScreen;  
            
            invalidate();
            if (pageListener != null){
            	pageListener.onPageChanged(currentPage);
            }

        }

    }
	
	@Override
	public void computeScroll() {
		// 滚动未完成
		if (scroller.computeScrollOffset()) {
			// 移动视图
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Requests another frame so the next computeScroll continues the animation until the
			// Scroller finishes.
			postInvalidate();
		}
	}
	
    @Override

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right from x = 0 by measured width, skipping GONE ones;
        // layout is redone only when the bounds change.
        if (changed) {  
            
            int left = 0;
            
            int childCount = getChildCount();

            for (int i=0; i<childCount; i++) {  

                final View child = getChildAt(i);  

                if (child.getVisibility() != View.GONE) {  

                    final int childWidth = child.getMeasuredWidth();  

                    child.layout(left, 0, left+childWidth, child.getMeasuredHeight());
                    
                    left += childWidth;
                }  

            }  

        }  
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        
        final int count = getChildCount();
        
        for (int i=0; i<count; i++) {
            // Each child gets the parent's specs, so every page is as wide as the container.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }  

        // Realigns to the current page after a size change, since page offsets are multiples of
        // the width.
        scrollTo(currentPage * width, 0);  

    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action  = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				// The down event is added only when a tracker is newly obtained.
				if (velocityTracker == null){
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				// Touching during a snap stops it where it is, so the drag continues from that
				// point.
				if (!scroller.isFinished())
					scroller.abortAnimation();
				lastTouchX = x;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// A positive dx means the finger moved left, scrolling toward later pages;
				// lastTouchX moves only when the scroll is allowed.
				int dx = (int) (lastTouchX - x);
				if (canScrollBy(dx)){
					if (velocityTracker != null){
						velocityTracker.addMovement(event);
					}
					lastTouchX = x;
					scrollBy(dx, 0);
				}
				break;
				
			// A cancelled drag (a parent took the gesture) settles like a lift.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP :
				int velocityX = 0;

                if (velocityTracker != null) {

                    velocityTracker.addMovement(event);

                    // Velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);

                    velocityX = (int) velocityTracker.getXVelocity();

                }
				
				// 600 px/s fling threshold: a fast rightward swipe goes back one page and a fast
				// leftward one goes forward one page; otherwise the view snaps to the nearest
				// page.
				if (velocityX > 600 && currentPage >0) {

                    // 界面左移

                    snapToPage(currentPage - 1);

                } else if (velocityX< -600 && currentPage < getChildCount() - 1) {

                    // 界面右移

                    snapToPage(currentPage + 1);

                } else {

                    // 界面复位

                    snapToDestination();

                }
				
				if (velocityTracker != null) {

                    velocityTracker.recycle();

                    velocityTracker = null;

                }

				break;
		}
		
		// Consumes every event so this view keeps receiving the whole gesture.
		return true;
	}
}
