package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host only: Robolectric's activity shadow answers getParent() from its own field, so an activity
 * that a tab or an activity group started has no parent. This answers with the parent Android set,
 * and hands a finish on to it as Android does.
 */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
	}

	/** As Android does, an activity in a tab or an activity group that finishes asks its parent to finish (finishFromChild). */
	@Implementation
	@Override
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(activity);
		} else {
			super.finish();
		}
	}
}
