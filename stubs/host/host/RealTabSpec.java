package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host only: Android's own TabHost.TabSpec in place of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
