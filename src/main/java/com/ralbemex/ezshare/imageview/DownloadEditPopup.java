/*
 * Popup menu with start, pause and delete entries. The constructor inflates its layout, makes it
 * the popup content and routes all three buttons to one click listener. That listener calls the
 * matching DownloadEditListener method and then dismisses the popup.
 */
package com.ralbemex.ezshare.imageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

public class DownloadEditPopup extends BasePopup{
	private DownloadEditListener listener;
	private View popupView;
	private TextView startButton;
	private TextView pauseButton;
	private TextView deleteButton;
	
	public static interface DownloadEditListener{
		public void onStartDownload();
		public void onPauseDownload();
		public void onDeleteDownload();
	}
	
	/**
	 * Initialized after super(anchorView) returns and before the constructor body runs, so it is
	 * ready when the buttons are wired below. Clicks on any other id do nothing.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.pop_edit_startdown:
				listener.onStartDownload();
				DownloadEditPopup.this.dismiss();
				break;
			case R.id.pop_edit_pause:
				listener.onPauseDownload();
				DownloadEditPopup.this.dismiss();
				break;
			case R.id.pop_edit_delete:
				listener.onDeleteDownload();
				DownloadEditPopup.this.dismiss();
				break;
			}
		}
	};
	
	public DownloadEditPopup(Context context,View anchorView,DownloadEditListener listener){
		super(anchorView);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root's own layout params are dropped and the
		// popup's wrap-content size applies instead.
		popupView = inflater.inflate(R.layout.pop_download_edit, null);
		setContentView(popupView);
		this.listener = listener;
		
		startButton = (TextView)popupView.findViewById(R.id.pop_edit_startdown);
		pauseButton = (TextView)popupView.findViewById(R.id.pop_edit_pause);
		deleteButton = (TextView)popupView.findViewById(R.id.pop_edit_delete);
		startButton.setOnClickListener(buttonListener);
		pauseButton.setOnClickListener(buttonListener);
		deleteButton.setOnClickListener(buttonListener);

	}
	
	
}
