package host;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Host only: the app ends its process with System.exit (PhotoHostActive.onDestroy outside a Chinese
 * locale, EZApplication.onTerminate, the crash handler's restart). Here that process is the JVM that runs
 * every test, so the exit is refused (a SecurityException where System.exit was called) and counted.
 * Surefire installs it as a JUnit listener: it refuses exits from the first test to the last, then
 * lets the test JVM end (the app's own threads would otherwise keep it alive).
 */
public class ExitGuard extends RunListener {
	/** How many times the app asked to end the process. */
	public static volatile int exits;

	@Override
	@SuppressWarnings("removal")
	public void testRunStarted(Description description) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exits++;
				// The refused exit must not reach the app's crash handler, which would exit again.
				Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
				throw new SecurityException("exit " + status);
			}
		});
	}

	@Override
	@SuppressWarnings("removal")
	public void testRunFinished(org.junit.runner.Result result) {
		System.setSecurityManager(null);
	}
}
