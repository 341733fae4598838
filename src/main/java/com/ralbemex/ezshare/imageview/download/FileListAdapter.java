/*
 * Builds one list row per folder name, made in code rather than from a layout file: a folder icon
 * followed by a single-line white label. A row handed back for reuse keeps its views, and only its
 * label text is set again. Every call reads the caller's list as it stands at that moment.
 */
package com.ralbemex.ezshare.imageview.download;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

import java.util.ArrayList;

/**
 * One folder row per name. The caller's list is held itself, not copied: the caller changes it
 * and then calls notifyDataSetChanged().
 */
public class FileListAdapter extends BaseAdapter {

	Context context;
	ArrayList<String> names;

	public FileListAdapter(Context context, ArrayList<String> names) {
		this.context = context;
		this.names = names;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id changes when names are inserted or removed
		// ahead of it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		TextView nameText;
		// Only rows built below carry their label as the tag, so any other recycled view is
		// ignored and a new row is built.
		if (convertView instanceof LinearLayout && convertView.getTag() instanceof TextView) {
			row = (LinearLayout) convertView;
			nameText = (TextView) row.getTag();
		} else {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// These sizes, like the padding, margins and icon size below, are raw pixels.
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 80));
			row.setPadding(10, 5, 10, 5);

			ImageView icon = new ImageView(context);
			icon.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
			icon.setImageResource(R.drawable.folder_icon);

			nameText = new TextView(context);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = 10;
			nameText.setLayoutParams(textParams);
			nameText.setTextSize(16);
			nameText.setTextColor(Color.WHITE);
			nameText.setSingleLine(true);

			row.addView(icon);
			row.addView(nameText);
			row.setTag(nameText);
		}
		// This runs for new and recycled rows alike, so a reused row never keeps the name it
		// showed before.
		nameText.setText(names.get(position));
		return row;
	}
}
