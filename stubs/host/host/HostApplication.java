package host;

import com.ralbemex.ezshare.EZApplication;

/**
 * Host only: the app's own application, as Robolectric ends it after each run. EZApplication.onTerminate
 * stops the services and then ends the process; the process here is the test JVM, so ExitGuard refuses
 * that exit and this swallows the refusal.
 */
public class HostApplication extends EZApplication {
	@Override
	public void onTerminate() {
		try {
			super.onTerminate();
		} catch (SecurityException refusedExit) {
			// the JVM that hosts the app goes on
		}
	}
}
