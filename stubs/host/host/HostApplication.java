package host;

import com.ralbemex.ezshare.EZApplication;

/**
 * Host only: the app's own application, as Robolectric ends it after each run. EZApplication.onTerminate
 * stops the services and then ends the process; the process here is the test JVM, so ExitGuard refuses
 * that exit and this swallows the refusal. As on a phone, the shared storage is mounted while the app runs
 * (Robolectric's environment says "removed" unless told otherwise).
 */
public class HostApplication extends EZApplication {
	@Override
	public void onCreate() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		try {
			super.onTerminate();
		} catch (SecurityException refusedExit) {
			// the JVM that hosts the app goes on
		}
	}
}
