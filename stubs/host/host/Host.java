package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stub.card.CardServer;
import stub.vendor.VendorServer;

/**
 * The host's part of running the app under Robolectric, shared by the start (Start) and the tests:
 * the card and vendor stand-ins on loopback, an emulated Wi-Fi network whose gateway is the card,
 * and a small activity driver (launch, follow started activities, back, tap, wait, screenshot).
 */
public final class Host {
	/**
	 * Loopback addresses of the stand-ins; the app reaches the card through the ezshare.card.ip setting,
	 * which a run may give; else each test JVM takes its own address, so runs side by side never clash.
	 */
	public static final String CARD_IP = System.getProperty("ezshare.card.ip", "127.0."
			+ (ProcessHandle.current().pid() / 250 % 250) + "." + (ProcessHandle.current().pid() % 250 + 4));
	public static final String VENDOR_IP = "127.0.0.3";
	/** Project folder (where pom.xml is). */
	public static final File BASE = findBase();

	/** Intents the app started for components outside it (Wi-Fi settings, players, share targets). */
	public static final List<Intent> outside = new ArrayList<>();

	/** Whether follow() also runs the services the app starts (the start does; tests start them themselves). */
	public static boolean runServices;

	/** Whether the app ended its process (System.exit as an activity was destroyed); a phone would run nothing of it on. */
	public static boolean ended;

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private static final List<Intent> forResult = new ArrayList<>();
	/** Activities covered by one the app started over them: paused and stopped, as on a phone. */
	private static final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
	private static CardServer card;
	/** The app's last request for a result from an app outside it (a picker), its request code and the activity that made it. */
	private static Intent asked;
	private static int askedCode;
	private static Activity askedBy;
	/** The outside screen in front of the app (Wi-Fi settings, a player, the permission prompt), or null; the top activity is stopped under it. */
	private static Intent cover;
	private static VendorServer vendor;

	static {
		System.setProperty("ezshare.card.ip", CARD_IP);
		com.ralbemex.share.CardConnection.cardIp = CARD_IP;
	}

	private Host() {
	}

	private static File findBase() {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null && !new File(dir, "pom.xml").exists()) {
			dir = dir.getParentFile();
		}
		return dir;
	}

	/** A fresh copy of a folder under stubs/server, so a run never changes the shipped samples. */
	public static File copyOf(String folder) {
		try {
			Path from = new File(BASE, "stubs/server/" + folder).toPath();
			Path to = Files.createTempDirectory("ezshare-" + folder.replace('/', '-'));
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path target = to.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			return to.toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the card stand-in (device type 0: SD card, 1: reader with SD/USB) on a copy of the samples. */
	public static CardServer card(int deviceType) {
		stopCard();
		try {
			card = new CardServer(CARD_IP, 80, copyOf("sample"), deviceType);
			card.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return card;
	}

	/** The running card stand-in's storage in use, or null when no card runs. */
	public static File cardStorage() {
		return card == null ? null : card.getStorage();
	}

	public static void stopCard() {
		if (card != null) {
			card.stop();
			card = null;
		}
	}

	/** Starts the vendor web stand-in (version file, help page, feedback) on a copy of its folder. */
	public static VendorServer vendor() {
		if (vendor != null) {
			vendor.stop();
		}
		try {
			vendor = new VendorServer(VENDOR_IP, 80, copyOf("vendor"));
			vendor.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return vendor;
	}

	/** Emulates the phone's Wi-Fi: on the card's network (gateway and first DNS are the card) or off. */
	public static void wifi(boolean onCard) {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(onCard);
		DhcpInfo dhcp = new DhcpInfo();
		if (onCard) {
			String[] parts = CARD_IP.split("\\.");
			for (int i = 3; i >= 0; i--) {
				dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(parts[i]);
			}
			dhcp.dns1 = dhcp.gateway;
		}
		shadowOf(wifi).setDhcpInfo(dhcp);
		// What the radio sees: with Wi-Fi on, the card's own network and a home access point nearby.
		List<android.net.wifi.ScanResult> seen = new ArrayList<>();
		if (onCard) {
			seen.add(org.robolectric.shadows.ShadowScanResult.newInstance(card == null ? "WiFiCard" : card.getSetting("ssid"),
					"02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -35, 2437));
			seen.add(org.robolectric.shadows.ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02",
					"[WPA2-PSK-CCMP][ESS]", -60, 2412));
		}
		shadowOf(wifi).setScanResults(seen);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		if (onCard) {
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		if (cm.getActiveNetwork() != null) {
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		}
		if (onCard) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// the network info above is a new active network: it needs the INTERNET capability too
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		}
		// Robolectric's network infos carry no type names; a device's say WIFI or MOBILE.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			ReflectionHelpers.setField(info, "mSubtypeName", "");
		}
		// A device announces each network change in a sticky broadcast: receivers registered later get it at once.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !onCard);
		context.sendStickyBroadcast(change);
	}

	public static void stopAll() {
		stopCard();
		if (vendor != null) {
			vendor.stop();
			vendor = null;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				if (stopped.contains(stack.get(i))) {
					stack.get(i).destroy();
				} else {
					stack.get(i).pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				// already gone
			}
		}
		stack.clear();
		stopped.clear();
		forResult.clear();
		asked = null;
		askedBy = null;
		cover = null;
		for (ServiceController<? extends Service> controller : services) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		services.clear();
		runServices = false;
		ended = false;
		outside.clear();
	}

	/** Starts an activity of the app as the launcher would, and follows what it starts. */
	public static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// A phone's storage reports its real size and free space (Robolectric's StatFs reports 0 bytes free).
		File disk = new File(System.getProperty("java.io.tmpdir"));
		org.robolectric.shadows.ShadowStatFs.registerStats("/", (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / 4096),
				(int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / 4096), (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / 4096));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		forResult.add(null);
		controller.setup();
		idle(0);
		return (T) follow();
	}

	/** The activity on top of the driver's stack. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Starts every activity of the app that was asked for since the last call; others go to
	 * {@link #outside}. Activities that finished are dropped, handing their result back. Returns the top.
	 */
	public static Activity follow() {
		startServices();
		for (int round = 0; round < 20 && !ended; round++) {
			boolean changed = dropFinished();
			Activity caller = top();
			org.robolectric.shadows.ShadowActivity.IntentForResult pending = caller == null ? null
					: shadowOf(caller).peekNextStartedActivityForResult();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			boolean result = next != null && pending != null && pending.intent.filterEquals(next);
			if (result) {
				shadowOf(caller).getNextStartedActivityForResult();
			}
			if (next == null && !changed) {
				break;
			}
			if (next == null) {
				continue;
			}
			Class<? extends Activity> type = appActivity(next);
			if (type == null) {
				outside.add(next);
				if (result) {
					asked = next;
					askedCode = pending.requestCode;
					askedBy = caller;
				}
				cover(next);
				continue;
			}
			cover = null; // an activity of the app comes up in front of the outside screen
			// as on a phone: the activity below pauses, the new one comes up, then the one below stops
			ActivityController<? extends Activity> below = stack.isEmpty() || stopped.contains(stack.get(stack.size() - 1))
					? null : stack.get(stack.size() - 1);
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
			stack.add(controller);
			forResult.add(result ? next : null);
			controller.setup();
			if (below != null) {
				below.stop();
				stopped.add(below);
			}
			idle(0);
		}
		return top();
	}

	/** As Android does: creates each service of the app that was asked for once, and hands it every start. */
	@SuppressWarnings("unchecked")
	private static void startServices() {
		Intent intent;
		while (runServices && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> controller : services) {
				if (intent.getComponent() != null
						&& controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					running = controller;
				}
			}
			try {
				if (running == null) {
					Class<?> type = Class.forName(intent.getComponent().getClassName(), false, Host.class.getClassLoader());
					running = Robolectric.buildService((Class<? extends Service>) type, intent).create();
					services.add(running);
				}
				running.withIntent(intent).startCommand(0, services.size());
			} catch (ClassNotFoundException | NullPointerException e) {
				outside.add(intent);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> appActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		try {
			Class<?> type = Class.forName(component.getClassName(), false, Host.class.getClassLoader());
			return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static boolean dropFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) {
				continue;
			}
			ActivityController<? extends Activity> controller = stack.remove(i);
			Intent startedWith = forResult.remove(i);
			try {
				if (stopped.remove(controller)) {
					controller.destroy();
				} else {
					controller.pause().stop().destroy();
				}
			} catch (SecurityException refusedExit) {
				// the activity ended the app's process on its way out (System.exit, which ExitGuard refuses here):
				// nothing below it comes back
				ended = true;
				return true;
			}
			ActivityController<? extends Activity> under = i > 0 && i == stack.size() ? stack.get(i - 1) : null;
			if (under != null && stopped.remove(under)) {
				under.restart();
			}
			if (startedWith != null && i > 0) {
				Activity caller = stack.get(i - 1).get();
				shadowOf(caller).receiveResult(startedWith, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			if (under != null) {
				under.resume();
			}
			changed = true;
		}
		return changed;
	}

	/** An outside screen comes to the front: the app's front activity is paused and stopped under it. */
	private static void cover(Intent screen) {
		ActivityController<? extends Activity> front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (front != null && !stopped.contains(front)) {
			front.pause().stop();
			stopped.add(front);
		}
		cover = screen;
	}

	/** The outside screen in front of the app, or null when the app's own window is in front. */
	public static Intent cover() {
		return cover;
	}

	/** The outside screen closes: the app's activity under it is restarted, gets the screen's answer (if any), and resumed. */
	private static void uncover(Runnable answer) {
		ActivityController<? extends Activity> under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		cover = null;
		boolean back = under != null && stopped.remove(under);
		if (back) {
			under.restart();
		}
		if (answer != null) {
			answer.run();
		}
		if (back) {
			under.resume();
		}
		idle(0);
		follow();
	}

	/**
	 * Answers the waiting permission prompt as its Allow (true: the permissions granted) or Deny does, handing the
	 * results to the activity that asked; false if no prompt waits.
	 */
	public static boolean permissions(boolean allow) {
		if (asked == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
			return false;
		}
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		}
		int[] results = new int[names.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = askedBy.checkSelfPermission(names[i]);
		}
		return answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	/** The app's request for a result from an app outside it that waits for an answer, or null. */
	public static Intent asked() {
		return asked;
	}

	/**
	 * Answers the waiting request as the app outside it does when it finishes with this result; false if none
	 * waits. As on a phone, a request made through an activity group (a tab's activity) is answered to the
	 * group's shown child, which made it; Robolectric's receiveResult would hand it to the group itself.
	 */
	public static boolean answer(int resultCode, Intent data) {
		if (asked == null || askedBy.isDestroyed()) {
			return false;
		}
		Activity by = askedBy;
		Intent request = asked;
		int code = askedCode;
		// the permission prompt answers the activity that asked itself (Activity.dispatchRequestPermissionsResult)
		Activity child = by instanceof android.app.ActivityGroup && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())
				? ((android.app.ActivityGroup) by).getLocalActivityManager().getCurrentActivity() : null;
		asked = null;
		askedBy = null;
		// as on a phone, the answer comes as the app's activity is back in front, before it resumes
		uncover(() -> {
			if (child == null) {
				shadowOf(by).receiveResult(request, resultCode, data);
			} else {
				ReflectionHelpers.callInstanceMethod(Activity.class, child, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, code),
						ReflectionHelpers.ClassParameter.from(int.class, resultCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
			}
		});
		return true;
	}

	/**
	 * The back key on the top activity (or on the showing dialog), pressed and let go as a phone sends it. On an outside
	 * screen in front it closes that screen (a prompt answers Deny, a picker answers cancelled) and the app comes back.
	 */
	public static Activity back() {
		if (cover != null) {
			if (cover != asked || !permissions(false) && !answer(Activity.RESULT_CANCELED, null)) {
				uncover(null);
			}
			return top();
		}
		Dialog dialog = frontDialog();
		for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
			android.view.KeyEvent key = new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK);
			if (dialog != null && dialog.isShowing()) {
				dialog.dispatchKeyEvent(key);
			} else if (top() != null) {
				top().dispatchKeyEvent(key);
			}
		}
		idle(0);
		return follow();
	}

	/** Runs the main looper for about ms milliseconds of real time, letting background threads post back. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (ms > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to ms for a view with this id name or text to show (see {@link #find}); null if none did. */
	public static View await(String idOrText, long ms) {
		return await(idOrText, ms, false);
	}

	/**
	 * Waits up to ms for a view with this id name or text to show in the front window, the one touches reach: while a
	 * dialog or popup is in front, nothing behind it. Null if none did.
	 */
	public static View inFront(String idOrText, long ms) {
		return await(idOrText, ms, true);
	}

	/**
	 * A step's name for a view ('_' stands for a space in a text): the name, or its form with spaces when only that
	 * shows in the front window within 3 s.
	 */
	public static String shownName(String name) {
		return inFront(name, 2000) == null && inFront(name.replace('_', ' '), 1000) != null ? name.replace('_', ' ') : name;
	}

	private static View await(String idOrText, long ms, boolean front) {
		long end = System.currentTimeMillis() + ms;
		View view;
		while ((view = find(idOrText, front)) == null && System.currentTimeMillis() < end) {
			idle(50);
			follow();
		}
		return view;
	}

	/** The dialog in front (the last shown of the top activity's that still shows), or null. */
	public static Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && onTop(shown.get(i).getContext())) {
				return shown.get(i);
			}
		}
		return null;
	}

	/**
	 * Whether a dialog or popup made with this context shows over the top activity: one of an activity below it
	 * (the privacy consent of the launch screen under the privacy statement) stays behind, with that activity's window.
	 */
	private static boolean onTop(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		Activity activity = context instanceof Activity ? (Activity) context : null;
		while (activity != null && activity.getParent() != null) {
			activity = activity.getParent(); // an activity in a tab shows in its tab host's window
		}
		return activity == null || activity == top();
	}

	/** The window roots in front first: a showing popup, the showing dialogs, then the top activity. */
	public static List<View> roots() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null && onTop(popup.getContentView().getContext())) {
			roots.add(popup.getContentView().getRootView());
		}
		// dialogs stack: one opened from another (a chooser's "new folder") leaves the first showing under it
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (dialog.isShowing() && dialog.getWindow() != null && onTop(dialog.getContext())
					&& !roots.contains(dialog.getWindow().getDecorView())) {
				roots.add(dialog.getWindow().getDecorView());
			}
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/**
	 * A shown view whose id name or text is the given one, or a text holding a link with that text, in the front
	 * window first, then in those behind it (a look-up: touches reach the front window only, see {@link #inFront}).
	 */
	public static View find(String idOrText) {
		return find(idOrText, false);
	}

	private static View find(String idOrText, boolean front) {
		if (front && cover != null) {
			return null; // an outside screen is in front: nothing of the app takes touches
		}
		// NAME#N: the Nth shown view of that name (a grid's tiles share their ids)
		int[] skip = { 0 };
		if (idOrText.matches(".+#[1-9][0-9]*")) {
			skip[0] = Integer.parseInt(idOrText.substring(idOrText.lastIndexOf('#') + 1)) - 1;
			idOrText = idOrText.substring(0, idOrText.lastIndexOf('#'));
		}
		Context context = RuntimeEnvironment.getApplication();
		int id = context.getResources().getIdentifier(idOrText, "id", context.getPackageName());
		if (id == 0) {
			id = context.getResources().getIdentifier(idOrText, "id", "android");
		}
		for (View root : roots()) {
			View found = find(root, id, idOrText, skip);
			if (found != null || front) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, int id, String text, int[] skip) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if ((id != 0 && view.getId() == id)
				|| (view instanceof TextView && text.contentEquals(((TextView) view).getText())) || link(view, text) != null) {
			return skip[0]-- == 0 ? view : null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), id, text, skip);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps the view with this id name or text as a phone delivers the touch: the view or the first parent that takes
	 * touches (see {@link #touched}) clicks; a list row that takes none goes to its list's item click; a link in a
	 * text, named by its own text, takes the tap itself. False if none shows in the front window or the view is disabled.
	 */
	public static boolean tap(String idOrText) {
		View view = inFront(idOrText, 2000);
		if (view == null) {
			return false;
		}
		ClickableSpan link = link(view, idOrText);
		View v = touched(view);
		if (link != null) {
			link.onClick(view); // what LinkMovementMethod does when the finger lifts off the link
		} else if (takesTouch(v) && !v.isEnabled()) {
			return false; // a disabled view takes no touch on a phone
		} else if (!takesTouch(v) && v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		idle(0);
		follow();
		return true;
	}

	/**
	 * The view a touch on this one goes to: it or the first parent that {@link #takesTouch takes touches}, else the
	 * list row it is in (the list handles the touch), else the window's root.
	 */
	public static View touched(View view) {
		View v = view;
		while (!takesTouch(v) && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Whether the view handles a touch itself: clickable or long-clickable, as its click or long-click listener makes it. */
	public static boolean takesTouch(View view) {
		return view.isClickable() || view.isLongClickable();
	}

	/** The link (ClickableSpan) with this text in a shown text whose links take touches, or null. */
	public static ClickableSpan link(View view, String text) {
		if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)
				|| !(((TextView) view).getMovementMethod() instanceof LinkMovementMethod)) {
			return null;
		}
		Spanned spanned = (Spanned) ((TextView) view).getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
				return span;
			}
		}
		return null;
	}

	/** Texts shown in the front window, for the start's report. */
	public static List<String> texts() {
		List<String> texts = new ArrayList<>();
		List<View> roots = roots();
		if (!roots.isEmpty()) {
			collect(roots.get(0), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the screen into target/screens/NAME.png: the top activity, then a dialog or popup over it, centred. */
	public static File shot(String name) {
		List<View> roots = roots();
		View screen = roots.get(roots.size() - 1);
		int width = screen.getWidth() > 0 ? screen.getWidth() : 480;
		int height = screen.getHeight() > 0 ? screen.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = roots.size() - 1; i >= 0; i--) {
			View root = roots.get(i);
			if (root.getWidth() == 0) {
				root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			}
			int save = canvas.save();
			canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restoreToCount(save);
		}
		File file = new File(BASE, "target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
