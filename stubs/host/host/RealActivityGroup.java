package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host only: Android's own ActivityGroup in place of Robolectric's fake. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealParentActivity {
}
