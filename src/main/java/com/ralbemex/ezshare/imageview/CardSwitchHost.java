package com.ralbemex.ezshare.imageview;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Content of the "net_album" tab. It shows one of two child activities: the card's media view
 * (ThumbGridActive, mode 0) or its file view (FileListActive, mode 1). PhotoHostActive sends the
 * mode to handler as Message.what, or leaves it in pendingWhat while this activity does not exist
 * yet. Each child is started once and kept while the other is shown.
 */
public class CardSwitchHost extends ActivityGroup {

	public static Handler handler;
	public static int pendingWhat = 0;

	private FrameLayout container;
	private int currentMode = -1;

	class SwitchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			showMode(msg.what);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		container = new FrameLayout(this);
		setContentView(container);
		handler = new SwitchHandler();
		int mode = pendingWhat;
		pendingWhat = 0;
		showMode(mode);
	}

	private void showMode(int mode) {
		if (mode == currentMode) {
			return;
		}
		currentMode = mode;
		showChild(this, container, (mode == 1) ? FileListActive.class : ThumbGridActive.class);
	}

	/**
	 * Starts the group's child activity once (kept while another is shown) and shows its window in
	 * the container. The three tab hosts switch their children with it.
	 */
	static void showChild(ActivityGroup group, FrameLayout container, Class<?> child) {
		Window window = group.getLocalActivityManager().startActivity(child.getSimpleName(), new Intent(group, child));
		View view = window.getDecorView();
		container.removeAllViews();
		container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.requestFocus();
	}

	/**
	 * FileListActive starts the upload picker through this activity (request 1001, and 1002), so
	 * the picker's answer arrives here and is handed on to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1001 || requestCode == 1002) && FileListActive.getInstance() != null) {
			FileListActive.getInstance().handleResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
