/*
 * Lists the downloads that have ended. On every resume the shared finishedRecords list is refilled
 * from the store through DownloadScanner, and each refresh copies it into rows, which the adapter
 * reads. isShowing is set inside the same lock, after the reload, and any message to the handler
 * redraws the list.
 */
package com.ralbemex.ezshare.imageview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadRecord;
import com.ralbemex.ezshare.imageview.download.DownloadScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The downloads that ended (completed or cancelled), read from the store's history when shown.
 * While shown, DownloadService adds each task that ends to finishedRecords and sends message 0.
 */
public class DownloadFinish extends Activity {
	public static Handler handler;
	public static boolean isShowing = false;
	/**
	 * Clearing, refilling and copying are all done in a synchronized block on the list itself,
	 * because the list's own lock covers single calls only.
	 */
	public static List<DownloadRecord> finishedRecords = Collections.synchronizedList(new ArrayList<DownloadRecord>());

	private ListView listView;
	private TextView emptyView;
	private RecordAdapter adapter;
	private final List<DownloadRecord> rows = new ArrayList<DownloadRecord>();

	class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_finish);
		listView = (ListView) findViewById(R.id.finish_list);
		emptyView = (TextView) findViewById(R.id.finish_empty);
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		handler = new UiHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing, reloading and setting isShowing under one lock means an add made under that
		// lock cannot land between the clear and the reload.
		synchronized (finishedRecords) {
			finishedRecords.clear();
			if (EZApplication.photoDownloader != null) {
				// Each scanned group is flattened into one list; with no store, the list stays
				// empty and the empty view is shown.
				for (List<DownloadRecord> group : new DownloadScanner().scanRecords(EZApplication.photoDownloader, false))
					finishedRecords.addAll(group);
			}
			isShowing = true;
		}
		refresh();
	}

	@Override
	protected void onPause() {
		isShowing = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	void refresh() {
		rows.clear();
		// The rows are a private copy taken under the lock, so the list the adapter draws from
		// changes only on the UI thread.
		synchronized (finishedRecords) {
			rows.addAll(finishedRecords);
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	class RecordAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context context;

		RecordAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.download_finish_item, parent, false);
			DownloadRecord record = rows.get(position);
			((TextView) view.findViewById(R.id.finish_name)).setText(record.getName());
			// The info line is the state text, the formatted size and the folder path, each
			// separated by two spaces.
			String info = getString(record.getState() == 5 ? R.string.download_state_cancelled : R.string.download_state_done)
					+ "  " + Formatter.formatFileSize(context, record.getFileSize()) + "  " + record.getFolder().getPath();
			((TextView) view.findViewById(R.id.finish_info)).setText(info);
			return view;
		}
	}
}
