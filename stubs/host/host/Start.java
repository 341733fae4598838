package host;

import android.app.Activity;
import android.view.View;

import com.ralbemex.ezshare.EZShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host as a user would, with the card and vendor stand-ins up and the
 * phone on the card's Wi-Fi. Steps come from -Dsteps (see README), separated by spaces or ';':
 * tap:NAME (view id name or shown text; '_' stands for a space in a text), back, wait:MS,
 * shot:NAME (target/screens/NAME.png), card:0|1 (restart the card as that device type), nocard, wifi:on|off,
 * grant (the user allows storage access, as the system's permission prompt would).
 * Each step prints what it found.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() {
		String steps = System.getProperty("steps", "").trim();
		Host.runServices = true;
		Host.card(0);
		Host.vendor();
		Host.wifi(true);
		Activity activity = Host.launch(EZShareActivity.class);
		Host.idle(1500);
		report("start", Host.follow());
		if (steps.isEmpty()) {
			steps = "wait:3000 shot:main";
		}
		for (String step : steps.split("[;\\s]+")) {
			String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
			if (step.startsWith("tap:")) {
				View view = Host.await(arg, 2000);
				if (view == null) {
					arg = arg.replace('_', ' ');
					view = Host.await(arg, 1000);
				}
				System.out.println(step + (Host.tap(arg) ? " -> tapped " + view.getClass().getSimpleName() : " -> not shown"));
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
			} else if (step.equals("grant")) {
				org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
						android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				System.out.println("grant -> storage permissions granted");
			} else if (step.equals("nocard")) {
				Host.stopCard();
				System.out.println("nocard -> card stand-in down");
			} else if (step.startsWith("wifi:")) {
				Host.wifi(arg.equals("on"));
				System.out.println(step);
			} else {
				System.out.println(step + " -> unknown step");
				continue;
			}
			activity = Host.follow();
			report("  now", activity);
		}
	}

	private static void report(String label, Activity activity) {
		System.out.println(label + ": " + (activity == null ? "no activity" : activity.getClass().getSimpleName())
				+ " shows " + Host.texts());
		for (android.content.Intent intent : Host.outside) {
			System.out.println("  started outside the app: " + intent);
		}
		Host.outside.clear();
	}

	@After
	public void stop() {
		Host.stopAll();
	}
}
