package com.ralbemex.ezshare.imageview.share;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralbemex.ezshare.imageview.ImageViewPager;

/**
 * The pager of the full-screen viewers (ImageViewPager and LocalImageView), declared in their
 * layouts. On top of ViewPager it can stop paging altogether (setTouchIntercept(false), while a
 * full image loads) or in one direction only: setLeft(false) refuses a drag toward the previous
 * page (finger moving right) and setRight(false) one toward the next page (finger moving left),
 * so that a zoomed image can be panned instead.
 *
 * In ImageViewPager it also schedules the full load of the page that came into view: the load
 * task is set again one second after a page is selected and once the pager comes to rest.
 */
public class MyPager extends ViewPager {

	/** 1 while the pager is at rest, 0 while it is dragged or settling. */
	public static int state = 0;

	private boolean touchIntercept = true;

	private boolean leftEnabled = true;

	private boolean rightEnabled = true;

	private float downX = 0;

	private boolean pageChanged = false;

	public MyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pageChanged = true;
				scheduleLoad();
			}

			@Override
			public void onPageScrollStateChanged(int scrollState) {
				state = (scrollState == SCROLL_STATE_IDLE) ? 1 : 0;
				if (scrollState == SCROLL_STATE_IDLE && pageChanged) {
					pageChanged = false;
					scheduleLoad();
				}
			}
		});
	}

	/**
	 * Replaces ImageViewPager's pending load by a new one, one second from now. The task sends
	 * the load only if the pager is at rest by then.
	 */
	private void scheduleLoad() {
		if (!(getContext() instanceof ImageViewPager)) {
			return;
		}
		if (ImageViewPager.pendingTask != null) {
			ImageViewPager.pendingTask.cancel();
		}
		ImageViewPager.pendingTask = ImageViewPager.createRefreshTask();
		ImageViewPager.timer.schedule(ImageViewPager.pendingTask, 1000);
	}

	public void setTouchIntercept(boolean intercept) {
		touchIntercept = intercept;
	}

	/** Allows or refuses paging toward the previous page. */
	public void setLeft(boolean enabled) {
		leftEnabled = enabled;
	}

	/** Allows or refuses paging toward the next page. */
	public void setRight(boolean enabled) {
		rightEnabled = enabled;
	}

	/**
	 * A horizontal move in a refused direction is left to the page.
	 */
	private boolean directionRefused(MotionEvent ev) {
		float dx = ev.getX() - downX;
		return (dx > 0 && !leftEnabled) || (dx < 0 && !rightEnabled);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!touchIntercept) {
			return false;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (action == MotionEvent.ACTION_MOVE && directionRefused(ev)) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// ViewPager loses track of a pointer when a second finger lifts during a pinch.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		// Up and cancel always reach ViewPager so that a drag in progress settles on a page.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (!touchIntercept) {
				return false;
			}
			if (action == MotionEvent.ACTION_MOVE && directionRefused(ev)) {
				return true;
			}
		}
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
