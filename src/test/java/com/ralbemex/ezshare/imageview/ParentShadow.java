package com.ralbemex.ezshare.imageview;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host: an activity embedded by an ActivityGroup answers getParent() with its group, as on a device.
 * Same as host.RealParentActivity (registered for all tests); kept because other tests name it.
 */
@Implements(Activity.class)
public class ParentShadow extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		return parent != null ? parent : super.getParent();
	}
}
