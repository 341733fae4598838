package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host only: puts Android's own TabHost back in place of Robolectric's fake, so tabs start their activities. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
