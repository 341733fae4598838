/*
 * Builds and shows a PopupWindow tied to an anchor view. The constructor creates the window and an
 * outside-touch handler, and setContentView stores the view to display. Each show method runs
 * prepareWindow, then places the window with its own gravity and animation. prepareWindow calls
 * the onPrepare hook first and then resets the background, the wrap-content size and the touch
 * flags. The same PopupWindow is reused for every show, so settings such as the animation style
 * carry over from one call to the next.
 */
package com.ralbemex.ezshare.imageview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralbemex.ezshare.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Wraps a PopupWindow anchored to a view. A content view must be set with setContentView before any
 * show call.
 */
public class BasePopup {
	private final PopupWindow popupWindow;
	private final WindowManager windowManager;
	protected final View anchorView;
	private Drawable background = null;
	/**
	 * Kept separately so prepareWindow can check that a view was set and hand it to the window
	 * again on each show.
	 */
	private View contentView;

	public BasePopup(View anchorView) {
		this.anchorView = anchorView;
		this.popupWindow = new PopupWindow(anchorView.getContext());

		fixScrollListener(popupWindow);
		// Touches that land outside the popup dismiss it and are consumed; any other event returns
		// false so the popup's own views handle it.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) this.anchorView.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Runs only below API 14. It finds the window's private scroll listener by reflection and
	 * replaces it with a wrapper that forwards scroll changes only while the anchor weak reference
	 * is set and its view is still alive. The replacement is the last step, so any reflection
	 * failure is printed and the window keeps its own listener.
	 */
	private void fixScrollListener(final PopupWindow p) {
		if (Build.VERSION.SDK_INT < 14) {
			try {
				final Field anchorField = PopupWindow.class
						.getDeclaredField("mAnchor");
				anchorField.setAccessible(true);
				Field scrollListenerField = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				scrollListenerField.setAccessible(true);
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) scrollListenerField
						.get(p);
				ViewTreeObserver.OnScrollChangedListener wrappedListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> valueRef = (WeakReference<View>) anchorField
									.get(p);
							if (valueRef != null && valueRef.get() != null)
								originalListener.onScrollChanged();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};
				scrollListenerField.set(p, wrappedListener);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	protected void onInit() {
	}

	protected void onPrepare() {
	}

	public void setContentView(View layout) {
		contentView = layout;
		popupWindow.setContentView(layout);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.popupWindow.setOnDismissListener(listener);
	}

	private void prepareWindow() {
		if (contentView == null)
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");

		onPrepare();

		// With no background held, an empty BitmapDrawable is used so the window still has a
		// background drawable set.
		if (background == null)
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			popupWindow.setBackgroundDrawable(background);
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Outside-touchable lets touches outside the window reach the interceptor set in the
		// constructor as ACTION_OUTSIDE events.
		popupWindow.setOutsideTouchable(true);

		// Set again on each show, after onPrepare, so the window displays the stored view.
		popupWindow.setContentView(contentView);
	}

	public void showAtBottom(int xOffset, int yOffset) {
		prepareWindow();
		popupWindow.setAnimationStyle(R.style.pop_menu_anim_bottom_style);
		// Offsets are measured from the bottom-left of the anchor's window; the anchor only
		// supplies that window.
		popupWindow
				.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, xOffset, yOffset);
	}

	public void showAtTop(int xOffset, int yOffset) {
		prepareWindow();
		popupWindow.setAnimationStyle(R.style.pop_menu_anim_top_style);
		// Offsets are measured from the top-right of the anchor's window.
		popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.RIGHT,
				xOffset, yOffset);
	}

	public void showCenter(int xOffset, int yOffset) {
		prepareWindow();
		// No animation style is set here, so the style from the last showAtBottom or showAtTop
		// call, if any, stays in effect.
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, xOffset, yOffset);
	}

	public void dismiss() {
		this.popupWindow.dismiss();
	}
}
