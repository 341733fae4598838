package host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/**
 * Host only: Robolectric's runner for the start, with the phone in the locale the start command gives
 * (-Dlocale=zh-rCN, a resource qualifier; unset, Robolectric's en-rUS). The locale is the device's before the app is
 * created, as on a phone set to it: EZApplication.onCreate reads it once, for EZApplication.isChinese.
 */
public class PhoneRunner extends RobolectricTestRunner {
	public PhoneRunner(Class<?> test) throws InitializationError {
		super(test, defaultInjector().bind(GlobalConfigProvider.class,
				(GlobalConfigProvider) () -> new Config.Builder().setQualifiers(System.getProperty("locale", "")).build()).build());
	}
}
