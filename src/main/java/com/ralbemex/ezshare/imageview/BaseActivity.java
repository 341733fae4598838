package com.ralbemex.ezshare.imageview;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the tab screens and the viewers. It leaves the orientation free, since the viewers
 * rotate.
 */
public class BaseActivity extends Activity {

	/** Starts the activity of the given class. */
	public void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}
}
