package com.ralbemex.ezshare.imageview;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

/**
 * Content of the "local_album" tab. It shows one of two child activities: the local album's
 * media view (LocalFolderActive, mode 0) or its file view (LocalListActive, mode 1).
 * PhotoHostActive sends the mode to handler as Message.what, or leaves it in pendingWhat while
 * this activity does not exist yet. Each child is started once and kept while the other is shown.
 */
public class LocalSwitchHost extends ActivityGroup {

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
		CardSwitchHost.showChild(this, container, (mode == 1) ? LocalListActive.class : LocalFolderActive.class);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
