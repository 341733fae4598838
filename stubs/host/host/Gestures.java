package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stay.pull.lib.PullToRefreshBase;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

/**
 * The start's gestures, sent as a phone's touch screen sends them: MotionEvents in window coordinates to the front
 * window's root (the dialog or popup in front, else the activity), one move a frame, so each view on the way
 * (pager, pull-to-refresh list, image) takes or leaves them as on a phone. Each returns what it found, for the report.
 */
public final class Gestures {
	/** A frame of the phone's screen, in ms. */
	private static final int FRAME = 16;

	private Gestures() {
	}

	/** pull:NAME drags down from the top of the named pull-to-refresh list or grid to the window's bottom and lets go. */
	static String pull(String name) {
		View view = Host.inFront(Host.shownName(name), 0);
		while (view != null && !(view instanceof PullToRefreshBase) && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		if (!(view instanceof PullToRefreshBase)) {
			return "no pull-to-refresh list or grid shown";
		}
		View root = Host.roots().get(0);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + dp(root, 8);
		stroke(root, 20, 0, new float[] {x, y}, new float[] {x, root.getHeight() - 1});
		// as the finger lifts, the list's header (its first child) stays open if a refresh started
		boolean refresh = ((ViewGroup) view).getChildAt(0).getVisibility() == View.VISIBLE;
		Host.idle(0);
		return "pulled " + view.getClass().getSimpleName() + " down and let go: " + (refresh ? "refresh started" : "no refresh");
	}

	/**
	 * swipe:left|right|up|down flings a finger across the front window, from near one side to near the other (left: to
	 * the next page; up: a list scrolls on to its later rows), then lets the screen draw for a while, so that a pager
	 * settles on its page and a list ends its fling.
	 */
	static String swipe(String direction) {
		int way = java.util.Arrays.asList("left", "right", "up", "down").indexOf(direction);
		if (way < 0) {
			return "unknown direction (left, right, up or down)";
		}
		View root = Host.roots().get(0);
		ViewPager pager = way < 2 ? first(root, ViewPager.class) : null;
		int before = pager == null ? 0 : pager.getCurrentItem();
		boolean across = way < 2;
		float middle = (across ? root.getHeight() : root.getWidth()) / 2f;
		float near = (across ? root.getWidth() : root.getHeight()) * 0.15f;
		float far = (across ? root.getWidth() : root.getHeight()) * 0.85f;
		float start = way % 2 == 0 ? far : near;
		float end = way % 2 == 0 ? near : far;
		// a list is dragged (the finger rests before it lifts, so the list stops where it was let go); a pager is flung
		stroke(root, 8, across ? 0 : 8, across ? new float[] {start, middle} : new float[] {middle, start},
				across ? new float[] {end, middle} : new float[] {middle, end});
		frames(root, 800);
		return pager == null ? "swiped " + direction + " across " + root.getClass().getSimpleName()
				: "swiped " + pager.getClass().getSimpleName() + " from page " + (before + 1) + " to " + (pager.getCurrentItem() + 1)
						+ " of " + pager.getAdapter().getCount();
	}

	/** pinch:out|in spreads or closes two fingers across the front window's centre, on a slant. */
	static String pinch(String direction) {
		if (!direction.equals("out") && !direction.equals("in")) {
			return "unknown direction (out or in)";
		}
		View root = Host.roots().get(0);
		float cx = root.getWidth() / 2f;
		float cy = root.getHeight() / 2f;
		float near = dp(root, 30);
		float far = dp(root, 90);
		float from = direction.equals("out") ? near : far;
		float to = direction.equals("out") ? far : near;
		View under = at(root, cx, cy);
		float scale = scale(under);
		stroke(root, 15, 0, new float[] {cx - from, cy - from, cx + from, cy + from},
				new float[] {cx - to, cy - to, cx + to, cy + to});
		frames(root, 200);
		return "pinched " + direction + " over " + under.getClass().getSimpleName()
				+ (under instanceof ImageView ? String.format(" (image scale %.2f -> %.2f)", scale, scale(under)) : "");
	}

	/**
	 * One or two fingers put down at from (x, y for each), moved to to in steps a frame apart, resting there for rest
	 * frames and lifted; the second finger comes down after the first and lifts before it.
	 */
	private static void stroke(View root, int steps, int rest, float[] from, float[] to) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long down = SystemClock.uptimeMillis();
		int fingers = from.length / 2;
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, from));
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, from));
		}
		float[] xy = from.clone();
		for (int step = 1; step <= steps + rest; step++) {
			frames(root, FRAME);
			for (int i = 0; i < xy.length; i++) {
				xy[i] = from[i] + (to[i] - from[i]) * Math.min(step, steps) / steps;
			}
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, fingers, xy));
		}
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | second, 2, to));
		}
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, to));
	}

	/** A touch event of the given fingers at xy (x, y for each), put down at the time down. */
	public static MotionEvent event(long down, int action, int fingers, float[] xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Lets ms of the phone's time pass a frame at a time, drawing the window each frame as the phone's screen does
	 * (the host draws nothing by itself; scrolling views such as a pager move on while drawn).
	 */
	private static void frames(View root, int ms) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888));
		for (int t = 0; t < ms; t += FRAME) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
			root.draw(canvas);
		}
	}

	/** The first shown view of this type in the window, searching it breadth-first. */
	private static <T> T first(View root, Class<T> type) {
		ArrayDeque<View> queue = new ArrayDeque<>(List.of(root));
		while (!queue.isEmpty()) {
			View view = queue.poll();
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (type.isInstance(view)) {
				return type.cast(view);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					queue.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return null;
	}

	/** The innermost shown view under the point (window coordinates), the topmost one where views overlap. */
	private static View at(View view, float x, float y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				int[] at = new int[2];
				child.getLocationInWindow(at);
				if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth()
						&& y >= at[1] && y < at[1] + child.getHeight()) {
					return at(child, x, y);
				}
			}
		}
		return view;
	}

	private static float scale(View view) {
		if (!(view instanceof ImageView)) {
			return 0;
		}
		float[] values = new float[9];
		((ImageView) view).getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float dp(View root, float dp) {
		return dp * root.getResources().getDisplayMetrics().density;
	}
}
