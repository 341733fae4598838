/*
 * Shows the download service's task queue as a list that is rebuilt from
 * DownloadService.downloadTasks, a list of task groups, on every refresh. A refresh comes from a
 * message to the static handler, from a tick that runs once a second while the screen is resumed,
 * and after each popup action. A popup action changes the task's state, writes the matching status
 * to the store, then messages the service's taskHandler. The static handler, isShowing and active
 * let other threads check whether the screen exists and post to it.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.imageview.download.DownloadRecord;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The download queue in the "process" tab: every task of DownloadService with its name, progress
 * and state. Tapping a task opens DownloadEditPopup (start, pause, delete).
 * Messages to handler: -1 refresh, 0 a task was removed, 1 a task was added, 2 the card is back
 * (the service then re-checks the tasks that failed).
 */
public class DownloadActive extends Activity {
	/**
	 * Static so other threads can post to it; it is set in onCreate and nulled in onDestroy, so
	 * every sender must check it for null first.
	 */
	public static Handler handler;
	/** Between onResume and onPause. */
	public static boolean isShowing = false;
	/** Between onCreate and onDestroy. */
	public static boolean active = false;
	private static final long PROGRESS_INTERVAL = 1000;

	private ListView listView;
	private TextView emptyView;
	private TaskAdapter adapter;
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Any message, including an unknown one, ends in a redraw; message 2 first asks the
			// service, with its message 1, to re-check failed tasks.
			if (msg.what == 2 && DownloadService.taskHandler != null)
				DownloadService.taskHandler.sendEmptyMessage(1);
			refresh();
		}
	}

	/** While shown, the progress of a running task is redrawn every second. */
	private final Runnable progressTick = new Runnable() {
		@Override
		public void run() {
			refresh();
			// The tick re-posts itself only while the screen is shown; onPause clears isShowing
			// and removes the pending tick, which ends the loop.
			if (isShowing && handler != null)
				handler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_active);
		listView = (ListView) findViewById(R.id.download_list);
		emptyView = (TextView) findViewById(R.id.download_empty);
		adapter = new TaskAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rows can be rebuilt between drawing and the tap, so a position past the
				// current end is ignored.
				if (position < tasks.size())
					new DownloadEditPopup(DownloadActive.this, view, new EditListener(tasks.get(position))).showCenter(0, 0);
			}
		});
		handler = new UiHandler();
		active = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowing = true;
		// Removing the pending tick before running it keeps at most one tick queued if onResume
		// runs twice without a pause.
		handler.removeCallbacks(progressTick);
		progressTick.run();
	}

	@Override
	protected void onPause() {
		isShowing = false;
		handler.removeCallbacks(progressTick);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		active = false;
		// With handler null, progressTick and outside senders stop posting to a destroyed
		// activity.
		handler = null;
		super.onDestroy();
	}

	/** Rebuilds the rows from the service's task lists, which other threads change. */
	void refresh() {
		tasks.clear();
		try {
			// Each group is copied before it is added, so it is read in one pass; if an exception
			// ends the loop, the tasks gathered so far stay shown.
			for (int i = 0; i < DownloadService.downloadTasks.size(); i++)
				tasks.addAll(new ArrayList<DownloadTask>(DownloadService.downloadTasks.get(i)));
		} catch (RuntimeException e) {
			// a group went away while it was read; the next message redraws
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private static void wakeService(int what) {
		if (DownloadService.taskHandler != null)
			DownloadService.taskHandler.sendEmptyMessage(what);
	}

	/** The popup's actions on one task; the stored status follows so it survives a restart. */
	class EditListener implements DownloadEditPopup.DownloadEditListener {
		private final DownloadTask task;

		EditListener(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void onStartDownload() {
			int state = task.getState();
			// Start is taken only from paused (1), stopped (4), error (6) or other card (7); any
			// other state is left alone, though the list is still redrawn.
			if (state == 1 || state == 4 || state == 6 || state == 7) {
				DownloadRecord record = task.getRecord();
				DownloadConfig store = EZApplication.photoDownloader;
				if (store != null)
					store.updateStatus(record.getImgUrl(), record.getName(), "new", record.getFolder());
				// In stateText, 2 is shown as ready.
				task.updateState(2);
				// message 1 lets the service download again after a network error, 3 wakes its loop
				wakeService(1);
				wakeService(3);
			}
			refresh();
		}

		@Override
		public void onPauseDownload() {
			int state = task.getState();
			// Pause is taken from -1, running (0), ready (2), error (6) or other card (7); a
			// running task is also marked stopped before it moves to 1.
			if (state == -1 || state == 0 || state == 2 || state == 6 || state == 7) {
				if (state == 0)
					task.setStopped(true);
				task.updateState(1);
				DownloadRecord record = task.getRecord();
				DownloadConfig store = EZApplication.photoDownloader;
				if (store != null)
					store.updateStatus(record.getImgUrl(), record.getName(), "pause", record.getFolder());
				wakeService(3);
			}
			refresh();
		}

		@Override
		public void onDeleteDownload() {
			task.cancel();
			refresh();
		}
	}

	/**
	 * Any state not listed here, such as -1 or 3, is shown as waiting.
	 */
	static int stateText(int state) {
		switch (state) {
		case 0:
			return R.string.download_state_running;
		case 1:
			return R.string.download_state_paused;
		case 2:
			return R.string.download_state_ready;
		case 4:
			return R.string.download_state_stopped;
		case 5:
			return R.string.download_state_done;
		case 6:
			return R.string.download_state_error;
		case 7:
			return R.string.download_state_other_card;
		case 8:
			return R.string.download_state_cancelled;
		default:
			return R.string.download_state_waiting;
		}
	}

	class TaskAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context context;

		TaskAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every field is set on each call, so a recycled row keeps nothing from its earlier
			// task.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.download_item, parent, false);
			DownloadTask task = tasks.get(position);
			((TextView) view.findViewById(R.id.download_name)).setText(task.getRecord().getName());
			((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(task.getProgress());
			String size = Formatter.formatFileSize(context, task.getDownloadedSize());
			// With a known total this gives, for example, "1.2 MB / 4.0 MB"; when the file size is
			// 0 or less, only the downloaded part is shown.
			if (task.getFileSize() > 0)
				size += " / " + Formatter.formatFileSize(context, task.getFileSize());
			((TextView) view.findViewById(R.id.download_size)).setText(size);
			((TextView) view.findViewById(R.id.download_state)).setText(stateText(task.getState()));
			return view;
		}
	}
}
