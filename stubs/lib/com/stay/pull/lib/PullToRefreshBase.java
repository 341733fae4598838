// Stands in for the pull-to-refresh library's PullToRefreshBase (package com.stay.pull.lib, with
// short callback names): a vertical layout holding a hidden header and the refreshable list/grid. Pulling the
// list down from its top shows the header; releasing it past the header's height starts a refresh
// (listener b.a()) until d() reports the refresh complete. No header row is added to the list itself.
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	/** OnRefreshListener */
	public interface b {

		/** onRefresh */
		void a();
	}

	private static final int RESET = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** The header follows the finger at half its speed. */
	private static final float FRICTION = 2.0f;

	private final T refreshableView;
	private final LinearLayout headerLayout;
	private final TextView headerText;
	private final ProgressBar headerProgress;
	private final int headerHeight;
	private final int touchSlop;

	private int state = RESET;
	private boolean pullToRefreshEnabled = true;
	private boolean allowScroll = true;
	private boolean beingDragged;
	private boolean blocking;
	private float initialY;
	private b onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(HORIZONTAL);
		headerLayout.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		int progressSize = (int) (24 * density + 0.5f);
		headerLayout.addView(headerProgress, new LayoutParams(progressSize, progressSize));
		headerText = new TextView(context);
		headerText.setPadding((int) (8 * density), 0, 0, 0);
		headerLayout.addView(headerText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setVisibility(View.GONE);
		addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// The list takes the XML attributes (divider, columns...), but not the outer view's id or visibility.
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		updateHeader();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(b listener) {
		onRefreshListener = listener;
	}

	/** onRefreshComplete: hides the header again. */
	public final void d() {
		state = RESET;
		beingDragged = false;
		setHeaderHeight(0);
		updateHeader();
	}

	public final void setPullToRefreshEnabled(boolean enabled) {
		pullToRefreshEnabled = enabled;
	}

	/** false: drags on the list are swallowed, so it neither scrolls nor pulls. */
	public final void setAllowScroll(boolean allow) {
		allowScroll = allow;
	}

	/** The list shows its first row from the top (or nothing), so a downward drag pulls. */
	private boolean isReadyForPull() {
		Adapter adapter = refreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty() || refreshableView.getChildCount() == 0) {
			return true;
		}
		return refreshableView.getFirstVisiblePosition() == 0
				&& refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop();
	}

	/** Decides, on a drag past the touch slop, whether this view takes the gesture from the list. */
	private boolean startDrag(float y) {
		float dy = y - initialY;
		if (Math.abs(dy) <= touchSlop) {
			return false;
		}
		if (!allowScroll) {
			blocking = true;
		} else if (pullToRefreshEnabled && state != REFRESHING && dy > 0 && isReadyForPull()) {
			beingDragged = true;
			initialY += touchSlop;
			state = PULL_TO_REFRESH;
		}
		return blocking || beingDragged;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			beingDragged = false;
			blocking = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return beingDragged || blocking || startDrag(event.getY());
		default:
			return beingDragged || blocking;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (blocking) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				blocking = false;
			}
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Reached here only when the list did not take the touch (e.g. an empty area).
			initialY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged && !startDrag(event.getY())) {
				return true;
			}
			if (beingDragged) {
				int distance = (int) Math.max(0, (event.getY() - initialY) / FRICTION);
				setHeaderHeight(distance);
				state = distance >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				updateHeader();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				if (action == MotionEvent.ACTION_UP && state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					setHeaderHeight(headerHeight);
					updateHeader();
					if (onRefreshListener != null) {
						onRefreshListener.a();
					}
				} else {
					d();
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void setHeaderHeight(int height) {
		LayoutParams params = (LayoutParams) headerLayout.getLayoutParams();
		if (params.height != height) {
			params.height = height;
			headerLayout.setLayoutParams(params);
		}
		headerLayout.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	private void updateHeader() {
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			headerText.setText("Release to refresh");
			break;
		case REFRESHING:
			headerText.setText("Loading...");
			break;
		default:
			headerText.setText("Pull to refresh");
			break;
		}
	}
}
