package host;

import android.app.Activity;
import android.view.View;

import com.ralbemex.ezshare.EZShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host as a user would, with the card and vendor stand-ins up and the
 * phone on the card's Wi-Fi. Steps come from -Dsteps (see README), separated by spaces or ';':
 * tap:NAME (view id name, shown text or a link's text; '_' stands for a space in a text; NAME#N the Nth shown
 * of that name), back, wait:MS,
 * shot:NAME (target/screens/NAME.png), card:0|1 (restart the card as that device type), nocard, wifi:on|off,
 * grant (the permission prompt's Allow for the app's waiting request; with none waiting, the user allows storage access),
 * deny (the prompt's Deny),
 * type:ID=TEXT (sets the text of the shown EditText with that id name; an empty ID, type:=TEXT, types into
 * the first shown EditText of the front window, for fields without an id; '_' stands for a space),
 * hold:NAME (a long press on the view, as tap finds it), pick:PATH (the phone's file picker answers the app's
 * waiting request for a file), photo:PATH (a camera in the card adds that photo), pull:NAME (drags the named
 * pull-to-refresh list or grid down and lets go), swipe:left|right (a fling across the front window: a viewer's
 * pages), swipe:up|down (a drag: a list's later or earlier rows), pinch:out|in (two fingers at its centre).
 * Touches reach only the front window (a dialog or popup while one shows); a screen outside the app that it starts
 * (Wi-Fi settings, a player, the permission prompt) comes to the front over it, and back closes that screen.
 * A toast the app shows is printed too.
 * Each step prints what it found; when the app ends, the start ends. -Dlocale=zh-rCN runs the phone in that locale.
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() {
		String steps = System.getProperty("steps", "").trim();
		Host.runServices = true;
		Host.card(0);
		Host.vendor();
		Host.wifi(true);
		installPlayer();
		installShareApp();
		media = org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Activity activity = Host.launch(EZShareActivity.class);
		Host.idle(1500);
		report("start", Host.follow());
		if (steps.isEmpty()) {
			steps = "wait:3000 shot:main";
		}
		for (String step : steps.split("[;\\s]+")) {
			String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
			if (Host.cover() != null && step.matches("(tap|hold|type|pull|swipe|pinch|shot):.*")) {
				System.out.println(step + " -> not reached: a screen outside the app is in front (back returns to the app)");
			} else if (step.startsWith("tap:")) {
				arg = Host.shownName(arg);
				View view = Host.inFront(arg, 0);
				System.out.println(step + (Host.tap(arg) ? " -> tapped " + (Host.link(view, arg) != null ? "a link in " : "")
						+ view.getClass().getSimpleName() : view != null ? " -> disabled, not tapped"
						: Host.find(arg) != null ? " -> behind the window in front, not reached" : " -> not shown"));
			} else if (step.equals("back")) {
				Host.back();
				System.out.println("back");
			} else if (step.startsWith("wait:")) {
				Host.idle(Long.parseLong(arg));
				System.out.println(step);
			} else if (step.startsWith("shot:")) {
				System.out.println(step + " -> " + Host.shot(arg));
			} else if (step.startsWith("card:")) {
				Host.card(Integer.parseInt(arg));
				System.out.println(step + " -> card stand-in up as device type " + arg);
			} else if (step.equals("grant") || step.equals("deny")) {
				if (Host.permissions(step.equals("grant"))) {
					System.out.println(step + " -> the permission prompt answered: " + (step.equals("grant") ? "Allow" : "Deny"));
				} else if (step.equals("grant")) {
					org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
							android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					System.out.println("grant -> storage permissions granted");
				} else {
					System.out.println("deny -> no permission request waits");
				}
			} else if (step.startsWith("hold:")) {
				View view = Host.inFront(Host.shownName(arg), 0);
				System.out.println(step + (view != null && hold(view) ? " -> held " + view.getClass().getSimpleName() : " -> not shown"));
			} else if (step.startsWith("type:") && arg.indexOf('=') >= 0) {
				String id = arg.substring(0, arg.indexOf('='));
				String text = arg.substring(arg.indexOf('=') + 1).replace('_', ' ');
				View view = id.isEmpty() ? firstEditText() : Host.inFront(id, 2000);
				if (view instanceof android.widget.EditText) {
					((android.widget.EditText) view).setText(text);
					System.out.println(step + " -> typed");
				} else {
					System.out.println(step + " -> no such text field shown");
				}
			} else if (step.equals("nocard")) {
				Host.stopCard();
				System.out.println("nocard -> card stand-in down");
			} else if (step.startsWith("wifi:")) {
				Host.wifi(arg.equals("on"));
				System.out.println(step);
			} else if (step.startsWith("pick:")) {
				System.out.println(step + " -> " + pick(arg));
			} else if (step.startsWith("photo:")) {
				System.out.println(step + " -> " + photo(new java.io.File(arg)));
			} else if (step.startsWith("pull:")) {
				System.out.println(step + " -> " + Gestures.pull(arg));
			} else if (step.startsWith("swipe:")) {
				System.out.println(step + " -> " + Gestures.swipe(arg));
			} else if (step.startsWith("pinch:")) {
				System.out.println(step + " -> " + Gestures.pinch(arg));
			} else {
				System.out.println(step + " -> unknown step");
				continue;
			}
			activity = Host.follow();
			report("  now", activity);
			if (Host.ended || activity == null) {
				System.out.println(Host.ended ? "the app ended its process (System.exit): the start is over"
						: "the app closed its last screen: the start is over");
				break;
			}
		}
	}

	/** A long press: on the view or the first parent that takes touches, else on its list row through its list's listener. */
	private static boolean hold(View view) {
		View v = Host.touched(view);
		boolean done;
		if (!Host.takesTouch(v) && v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			done = list.getOnItemLongClickListener() != null
					&& list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
		} else {
			done = v.performLongClick();
		}
		Host.idle(0);
		return done;
	}

	private static View firstEditText() {
		java.util.List<View> roots = Host.roots();
		java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>(roots.isEmpty() ? roots : roots.subList(0, 1));
		while (!queue.isEmpty()) {
			View view = queue.poll();
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (view instanceof android.widget.EditText) {
				return view;
			}
			if (view instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
					queue.add(((android.view.ViewGroup) view).getChildAt(i));
				}
			}
		}
		return null;
	}

	private static android.widget.Toast lastToast;
	private static MediaStoreProvider media;

	/** A phone has a video player: one that opens video streams and files (what it was asked shows as started outside). */
	private static void installPlayer() {
		android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		android.content.ComponentName player = new android.content.ComponentName("org.example.player", "org.example.player.Play");
		org.robolectric.Shadows.shadowOf(pm).addActivityIfNotPresent(player);
		android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		for (String scheme : new String[] {"http", "file", "content"}) {
			filter.addDataScheme(scheme);
		}
		try {
			filter.addDataType("video/*");
		} catch (android.content.IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		org.robolectric.Shadows.shadowOf(pm).addIntentFilterForActivity(player, filter);
	}

	/** A phone has an app to share with: it takes photos, videos and files sent to it, and opens files that are not video. */
	private static void installShareApp() {
		android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		android.content.ComponentName share = new android.content.ComponentName("org.example.share", "org.example.share.Send");
		org.robolectric.Shadows.shadowOf(pm).addActivityIfNotPresent(share).nonLocalizedLabel = "Send to";
		android.content.IntentFilter send = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
		send.addAction(android.content.Intent.ACTION_SEND_MULTIPLE);
		android.content.IntentFilter view = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
		for (String scheme : new String[] {"http", "file", "content"}) {
			view.addDataScheme(scheme);
		}
		try {
			send.addDataType("*/*");
			for (String type : new String[] {"image/*", "audio/*", "text/*", "application/*"}) {
				view.addDataType(type);
			}
		} catch (android.content.IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		for (android.content.IntentFilter filter : new android.content.IntentFilter[] {send, view}) {
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			org.robolectric.Shadows.shadowOf(pm).addIntentFilterForActivity(share, filter);
		}
	}

	/**
	 * The phone's picker answers the app's waiting request for a file (ACTION_GET_CONTENT, alone or in a
	 * chooser) with this file, as its media store Uri. A relative path names a file on the phone's storage
	 * when there is one (Download/trips.csv); any other file is first copied into the phone's Download folder.
	 */
	private static String pick(String path) {
		android.content.Intent asked = Host.asked();
		if (asked != null && android.content.Intent.ACTION_CHOOSER.equals(asked.getAction())) {
			asked = asked.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		}
		if (asked == null || !android.content.Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
			return "no request for a file waits";
		}
		java.io.File storage = android.os.Environment.getExternalStoragePublicDirectory(null);
		java.io.File file = new java.io.File(path).isAbsolute() || !new java.io.File(storage, path).isFile()
				? new java.io.File(path) : new java.io.File(storage, path);
		if (!file.isFile()) {
			return "no such file";
		}
		if (!file.getAbsolutePath().startsWith(storage.getAbsolutePath() + "/")) {
			java.io.File copy = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
					android.os.Environment.DIRECTORY_DOWNLOADS), file.getName());
			try {
				java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (java.io.IOException e) {
				return "not copied to the phone: " + e;
			}
			file = copy;
		}
		android.net.Uri files = android.provider.MediaStore.Files.getContentUri("external");
		try (android.database.Cursor row = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(files,
				new String[] {"_id"}, "_data=?", new String[] {file.getAbsolutePath()}, null)) {
			if (row == null || !row.moveToFirst()) {
				return "not in the phone's media store: " + file;
			}
			android.net.Uri uri = android.content.ContentUris.withAppendedId(files, row.getLong(0));
			Host.answer(Activity.RESULT_OK, new android.content.Intent().setData(uri));
			return "picked " + storage.toPath().relativize(file.toPath()) + " on the phone as " + uri;
		}
	}

	/**
	 * A camera in the card: the file copied, with the current time, into the folder of the card's newest photo
	 * (by time, then name; DCIM/100MEDIA on a card without photos).
	 */
	private static String photo(java.io.File file) {
		java.io.File storage = Host.cardStorage();
		if (storage == null || !file.isFile()) {
			return storage == null ? "no card runs" : "no such file";
		}
		try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(storage.toPath())) {
			java.io.File newest = paths.map(java.nio.file.Path::toFile)
					.filter(f -> f.isFile() && MediaStoreProvider.type(f.getName()).startsWith("image/"))
					.max(java.util.Comparator.comparingLong(java.io.File::lastModified)
							.thenComparing(java.io.File::getName, String.CASE_INSENSITIVE_ORDER)).orElse(null);
			java.io.File shot = new java.io.File(newest == null ? new java.io.File(storage, "DCIM/100MEDIA") : newest.getParentFile(),
					file.getName());
			shot.getParentFile().mkdirs();
			java.nio.file.Files.copy(file.toPath(), shot.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			shot.setLastModified(System.currentTimeMillis());
			return "on the card as " + storage.toPath().relativize(shot.toPath());
		} catch (java.io.IOException e) {
			return "not copied to the card: " + e;
		}
	}

	private static void report(String label, Activity activity) {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		for (android.content.Intent intent : Host.outside) {
			android.os.Bundle extras = intent.getExtras();
			// what was handed over (a shared file's Uri, a picker's request) shows once the extras are read
			System.out.println("  started outside the app: " + intent + (extras == null || extras.isEmpty() ? "" : " " + extras));
		}
		Host.outside.clear();
		System.out.println(label + ": " + (Host.cover() != null ? "outside the app, in front: " + Host.cover()
				+ (activity == null ? "" : " (" + activity.getClass().getSimpleName() + " stopped under it)")
				: (activity == null ? "no activity" : activity.getClass().getSimpleName()) + " shows " + Host.texts()));
	}

	@After
	public void stop() {
		Host.stopAll();
		if (media != null) {
			media.shutdown();
		}
	}
}
