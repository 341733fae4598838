package com.ralbemex.ezshare.imageview;

import android.app.ActivityGroup;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralbemex.ezshare.R;

/**
 * Content of the "process_manager" tab. A bar of two buttons on top switches between the
 * download queue (DownloadActive) and the list of finished downloads (DownloadFinish), which are
 * shown below it. The queue is shown first; each child is started once and kept while the other
 * is shown.
 */
public class DownloadHost extends ActivityGroup {

	private FrameLayout container;
	private Button queueButton;
	private Button finishedButton;
	private int currentPage = -1;

	View.OnClickListener switchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPage(v == finishedButton ? 1 : 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		queueButton = new Button(this);
		queueButton.setText(R.string.download_queue);
		queueButton.setOnClickListener(switchListener);
		finishedButton = new Button(this);
		finishedButton.setText(R.string.download_finished);
		finishedButton.setOnClickListener(switchListener);
		bar.addView(queueButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(finishedButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		container = new FrameLayout(this);
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		showPage(0);
	}

	/**
	 * 0 shows the queue, 1 the finished downloads. The chosen button is drawn in the highlight
	 * colour of the bottom bar.
	 */
	private void showPage(int page) {
		if (page == currentPage) {
			return;
		}
		currentPage = page;
		CardSwitchHost.showChild(this, container, (page == 1) ? DownloadFinish.class : DownloadActive.class);
		queueButton.setTextColor(page == 0 ? Color.rgb(254, 73, 2) : Color.rgb(71, 71, 71));
		finishedButton.setTextColor(page == 1 ? Color.rgb(254, 73, 2) : Color.rgb(71, 71, 71));
	}
}
