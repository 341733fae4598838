package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host only: Android's own TabActivity in place of Robolectric's fake. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends RealParentActivity {
}
