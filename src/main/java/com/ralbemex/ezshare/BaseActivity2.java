/*
 * Base activity that forces portrait, drops the title bar, forwards its Handler's messages to
 * dispatchMessage and hides the soft keyboard when finishing.
 */
package com.ralbemex.ezshare;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity2 extends FragmentActivity {

	public static final String TAG = BaseActivity2.class.getSimpleName();
	
	/**
	 * Built with the activity, so it uses the looper of the thread constructing the activity,
	 * normally the main thread.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			BaseActivity2.this.dispatchMessage(msg);
		}	
	};

	public Handler getHandler() {
		return handler;
	}
	
	// Subclasses that post to the handler must override this to process the messages.
	protected void dispatchMessage(Message msg){
		throw new RuntimeException("You need overwrite handlerMessage method!");
	}
	
	@Override
	public void finish() {
		// The keyboard is hidden before super.finish() while the focused view still has a window
		// token; a NullPointerException here is ignored so finishing always proceeds.
		try{
			if (getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(NullPointerException e){}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制竖屏
		// Must run before setContentView, which subclasses call after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	 
}
