/*
 * Shows a folder picker dialog over a list of root folders and stores the chosen folder in
 * EZApplication.cacheDir. The list has a pseudo-root at /mnt/ that labels each root, and folder
 * views in which loadFolder lists subfolders only for a root; roots also get a footer for creating
 * folders and a long-press menu for delete, rename and details. onCreate must run first because it
 * looks up the views that openItem, loadFolder and goToFolder write to. Those three share
 * currentDir and fileNames and rebuild the adapter over fileNames. Rename and delete keep
 * EZApplication.cacheDir pointing at a folder that moved.
 */
package com.ralbemex.ezshare.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.download.CollationComparator;
import com.ralbemex.ezshare.imageview.download.FileListAdapter;
import com.ralbemex.ezshare.imageview.share.ExifInfoBuilder;
import com.ralbemex.ezshare.util.UiHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FileChooserDialog extends Dialog{
	TextView currentFolderText;
	Button okButton, cancelButton, backButton;
	ImageView addFileIcon;
	View footerView;
	ListView fileList;
	/**
	 * Rows shown by the list: root labels at the /mnt/ pseudo-root, otherwise subfolder names of
	 * currentDir; a row position here is the position passed to openItem and showItemMenu.
	 */
	ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Root folders passed to the constructor; whether currentDir is in this list decides listing,
	 * the footer and the long-press menu, and the OK handler treats index 1 as the external card.
	 */
	ArrayList<File> files = new ArrayList<File>();
	/**
	 * Folder being shown, or new File("/mnt/") while the root labels are listed; onCreate starts
	 * it at EZApplication.cacheDir.
	 */
	File currentDir = null;
	FileListAdapter fileAdapter;


	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			openItem(position);
		}
	};
	
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		// Guarded again here so a long press acts only while a root's subfolders are listed;
		// returning true consumes the press so no item click follows it.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if(files.contains(currentDir)){
				showItemMenu(pos);
			}
			return true;
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back_to_parent:
					goToFolder(currentDir);
					break;
				case R.id.add_file_icon:
					showCreateOrRenameDialog(null);
					break;
				case R.id.file_ok:
					// Picking the folder that already is the cache folder just closes the dialog.
					if(!currentDir.getPath().equals(EZApplication.cacheDir.getPath())){
						// Asks first when there are at least two roots, the platform is API 19 or
						// later, and the path starts with the second root's path, e.g.
						// /storage/ext/ezShare/photos under root /storage/ext/ezShare; the message
						// warns that such files are cleared by the system when the app is
						// uninstalled.
						if(files.size()>1 && EZApplication.sdkVersion>=19 && currentDir.getAbsolutePath().startsWith(files.get(1).getPath())){
							new AlertDialog.Builder(getContext())
									.setMessage("检测到您的Android系统为4.4或以上，因系统原因，下载到外置SD卡的文件，卸载ez Share后会被系统清空，确定要选择该目录吗？")
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											EZApplication.cacheDir = currentDir;
											DirSizeUtils.refreshMediaStore(getContext(),currentDir.getPath());
											dismiss();
										}
									}).setNegativeButton(R.string.cancel,null).create().show();

						}else{
							// Stores the choice globally and asks DirSizeUtils to refresh the
							// media store for the new folder before closing.
							EZApplication.cacheDir = currentDir;
							DirSizeUtils.refreshMediaStore(getContext(),currentDir.getPath());
							dismiss();
						}
					}else{
						dismiss();
					}
					break;
				case R.id.file_cancel:
					dismiss();
					break;
			}
			
		}
	};
	
	
	public FileChooserDialog(Context context,ArrayList<File> files) {
		super(context, R.style.ContentOverlay);
		// The "already exists" toasts go through getOwnerActivity(), which a Dialog does not set
		// by itself.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
		// The caller's list is kept by reference; fileNames starts with the root names, which
		// loadFolder replaces in onCreate when the cache folder exists and is writable.
		this.files = files;
		for(int i=0;i<files.size();i++){
			fileNames.add(files.get(i).getName());
		}
	}
	
	
	/**
	 * labelValue[0] is the label and labelValue[1] the value. At least two entries are required.
	 */
	private LinearLayout createDetailRow(String labelValue[]){
		LinearLayout lin = new LinearLayout(getContext());
		lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		lin.setOrientation(LinearLayout.HORIZONTAL);
		lin.setPadding(5, 5, 5, 5);

		// Both cells share one params object, so label and value sit side by side at their natural
		// width, centered vertically.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;

		TextView tv1 = new TextView(getContext());
        tv1.setLayoutParams(params);
        tv1.setTextSize(16);
        tv1.setTextColor(Color.WHITE);
        tv1.setText(labelValue[0]);

		TextView tv2 = new TextView(getContext());
        tv2.setLayoutParams(params);
        tv2.setTextSize(16);
        tv2.setTextColor(Color.WHITE);
        tv2.setText(labelValue[1]);

		lin.addView(tv1);
		lin.addView(tv2);
		return lin;
	}

	private void openItem(int pos) {
		File dir = null;
		// At the pseudo-root, row positions map one-to-one onto files because goToFolder adds one
		// label per root in order; elsewhere the row text is a child folder name.
		if(currentDir.equals(new File("/mnt/"))){
			dir = files.get(pos);
		}else{
			dir = new File(currentDir,fileNames.get(pos));
		}
		// A missing root is recreated on demand, one level only (mkdir, not mkdirs).
		if(files.contains(dir) && !dir.exists()){
			dir.mkdir();				
		}
		// Unwritable entries and plain files are ignored and the view stays as it is.
		if(!dir.canWrite() || !dir.isDirectory()){
			return;
		}
		// Leaving the pseudo-root re-enables back and OK, which goToFolder disables there.
		backButton.setEnabled(true);
		backButton.setTextColor(Color.BLACK);
		okButton.setEnabled(true);
		loadFolder(dir);
	}
	
	
	private void loadFolder(File dir){
		// A missing or read-only dir leaves fileNames and currentDir unchanged; the listener,
		// footer and adapter below are still refreshed.
		if(dir.exists() && dir.canWrite()){
			fileNames.clear();
			currentDir = dir;
			currentFolderText.setText(currentDir.getPath());
			// Only a root has its direct subfolders listed; for any other folder fileNames stays
			// empty after the clear above.
			if(files.contains(currentDir)){
					File[] dirItems = dir.listFiles();		
					for (int i = 0; i < dirItems.length; i++) {
						File thefile = dirItems[i];
						if (thefile.isDirectory())
							fileNames.add(thefile.getName());
					}
					if (fileNames.size() > 0) {
						CollationComparator c = new CollationComparator();
						Collections.sort(fileNames, c);
					}
			}		
		}
		
		// Footer and long-press menu are tied to roots, so create, rename and delete act only one
		// level below a root.
		if(files.contains(currentDir)){
			fileList.setOnItemLongClickListener(itemLongClickListener);
			// The count checks keep the single footer from being added twice or removed when
			// absent.
			if(fileList.getFooterViewsCount() == 0){
				fileList.addFooterView(footerView);	
			}
		}else{
			fileList.setOnItemLongClickListener(null);
			if(fileList.getFooterViewsCount() > 0){
				fileList.removeFooterView(footerView);
			}
		}
		// A fresh adapter over fileNames replaces the old one; the delete handlers later notify it
		// through fileAdapter.
		fileAdapter = new FileListAdapter(getContext(),fileNames);
		fileList.setAdapter(fileAdapter);
	}
	

	
	private void showItemMenu(final int pos) {
		ListView moreMenus = new ListView(getContext());
		moreMenus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		ItemMenuAdapter itemMenuAdapter = new ItemMenuAdapter();
		itemMenuAdapter.items.add(getContext().getResources().getString(R.string.folder_delete));
		itemMenuAdapter.items.add(getContext().getResources().getString(R.string.folder_rename));
		itemMenuAdapter.items.add(getContext().getResources().getString(R.string.pop_details));

		moreMenus.setAdapter(itemMenuAdapter);
		
		// The dialog offers the actions in this order: index 0 delete, 1 rename, 2 details.
		String[] strs = { getContext().getResources().getString(R.string.folder_delete),
				getContext().getResources().getString(R.string.folder_rename),
				getContext().getResources().getString(R.string.pop_details)
				};
		final Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(fileNames.get(pos))
				.setItems(strs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The target is rebuilt from fileNames when the action is picked, so pos
						// must still refer to the same row.
						final File file = new File(currentDir,fileNames.get(pos));
						switch (which) {
						case 0:
							new AlertDialog.Builder(getContext())
									.setTitle(R.string.save_setting_hint)
									.setMessage(R.string.conform_delete)
									.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface confirmDialog,int button) {
													try {
														// After a confirmed delete, a removed cache folder
														// falls back to its parent, and the row is dropped
														// only when the delete succeeded.
														boolean result = DirSizeUtils.deleteFile(getContext(), file,true);
														if(result && EZApplication.cacheDir.equals(file)){
															EZApplication.cacheDir = file.getParentFile();
															DirSizeUtils.refreshMediaStore(getContext(),EZApplication.cacheDir.getPath());
														}
														if (result) {
															fileNames.remove(pos);
															fileAdapter.notifyDataSetChanged();
														}
														// A media-mounted broadcast for external storage
														// asks the system to rescan after the delete; any
														// exception in this handler is ignored.
														getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
													} catch (Exception e) {}
												}	
											})
									.setNegativeButton(R.string.cancel, null)
									.create().show();
							break;
						case 1:
							try {
								showCreateOrRenameDialog(file);
							} catch (Exception e) {}
							break;
						case 2:
							showDetailsDialog(file);
							break;
						default:
							break;
						}
					}
				}).create();
		dialog.show();
		// Same three actions for taps on the moreMenus list, and the menu dialog is dismissed
		// after any choice.
		moreMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int which, long id) {
				final File file = new File(currentDir, fileNames.get(pos));
				switch (which) {
				case 0:
					new AlertDialog.Builder(getContext())
							.setTitle(R.string.save_setting_hint)
							.setMessage(R.string.conform_delete)
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface confirmDialog,int button) {
											try {
												boolean result = DirSizeUtils.deleteFile(getContext(), file,true);
												if(result && EZApplication.cacheDir.equals(file)){
													EZApplication.cacheDir = file.getParentFile();
													DirSizeUtils.refreshMediaStore(getContext(),EZApplication.cacheDir.getPath());
												}
												fileNames.remove(pos);
												fileAdapter.notifyDataSetChanged();
											} catch (Exception e) {}
										}
									})
							.setNegativeButton(R.string.cancel, null).create().show();
					break;
				case 1:
					try {
						showCreateOrRenameDialog(file);
					} catch (Exception e) {}
					break;
				case 2:
					showDetailsDialog(file);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		
	}
	
	
	private void goToFolder(File dir) {
		// Going back from a root shows the pseudo-root: currentDir becomes /mnt/, back and OK are
		// disabled, the path text is cleared and one label per root is listed.
		if(files.contains(dir)){
			currentDir = new File("/mnt/");
			fileNames.clear();
			backButton.setEnabled(false);
			backButton.setTextColor(Color.GRAY);
			okButton.setEnabled(false);
			currentFolderText.setText("");
			for(int i=0;i<files.size();i++){
				// Index 0 and 1 get fixed labels; a later root such as /storage/abc/ezShare at
				// index 2 is labelled "ezShare (abc)" from its parent folder name.
				if(i == 0){
					fileNames.add("ezShare (SDCrad)");
				}else if(i == 1){
					fileNames.add("ezShare (ExtSDCrad)");
				}else{
					fileNames.add("ezShare (" + files.get(i).getParentFile().getName() + ")");
				}
			}
			if(fileAdapter!=null){
				fileAdapter.notifyDataSetChanged();	
			}
		}else{
			
			// Any other folder moves to its parent and lists the parent's subfolders, sorted,
			// whether or not the parent is a root; an unwritable parent leaves the state
			// unchanged.
			File parentDir = dir.getParentFile();
			if (parentDir.exists() && parentDir.canWrite()) {
				fileNames.clear();
				currentDir = parentDir;
				currentFolderText.setText(currentDir.getPath());
				File[] dirItems = parentDir.listFiles();
				for (int i = 0; i < dirItems.length; i++) {
					File thefile = dirItems[i];
					if (thefile.isDirectory())
						fileNames.add(thefile.getName());
				}

				if (fileNames.size() > 0) {
					CollationComparator c = new CollationComparator();
					Collections.sort(fileNames, c);
				}
			}
		}
		
		// Same footer and long-press rule as loadFolder, now applied to the new currentDir.
		if(files.contains(currentDir)){
			fileList.setOnItemLongClickListener(itemLongClickListener);
			if(fileList.getFooterViewsCount() == 0){
				fileList.addFooterView(footerView);	
			}
		}else{
			fileList.setOnItemLongClickListener(null);
			if(fileList.getFooterViewsCount() > 0){
				fileList.removeFooterView(footerView);
			}
		}
		
		fileAdapter = new FileListAdapter(getContext(),fileNames);
		fileList.setAdapter(fileAdapter);
	}
	
	/**
	 * A null folderToRename means a new folder is created in currentDir. Otherwise that folder is
	 * renamed within currentDir.
	 */
	private void showCreateOrRenameDialog(final File folderToRename){
		LinearLayout contentlin = new LinearLayout(getContext());
		contentlin.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(getContext());
        textView.setLayoutParams(params);
        textView.setText(R.string.create_new_folder_hint);
        textView.setTextColor(Color.WHITE);

		final EditText input = new EditText(getContext());
        input.setLayoutParams(params);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Removes the character just before the cursor when it is / \ : < > * ? | or a double
		// quote; e.g. typing "a/" puts the cursor at 2, substring(1,2) is "/", and the text goes
		// back to "a".
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Skips empty text and a cursor at position 0, where no character precedes it.
					if (!TextUtils.isEmpty(s.toString()) && input.getSelectionStart() != 0) {
						String temp = s.toString().substring(input.getSelectionStart() - 1, input.getSelectionStart());
						if (temp.equals("/") || temp.equals("\\") || temp.equals(":") || temp.equals("<")
								|| temp.equals(">") || temp.equals("*") || temp.equals("?") || temp.equals("|")
								|| temp.equals("\"")) {
							input.getText().delete(input.getSelectionStart() - 1, input.getSelectionStart());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		contentlin.addView(textView);	
		contentlin.addView(input);
		
		String title = null;
		if(folderToRename ==null){
			title = getContext().getResources().getString(R.string.create_new_folder);
		}else{
			title = getContext().getResources().getString(R.string.folder_rename);
			// Rename starts with the old name and the cursor at its end.
			input.setText(folderToRename.getName());
			input.setSelection(input.length());
		}
		
		new AlertDialog.Builder(getContext()).setTitle(title).setView(contentlin)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if (input.getText() != null	&& !input.getText().toString().equals("")) {
								// The trimmed name is resolved inside currentDir, the same folder
								// the renamed one lives in.
								File file = new File(currentDir, input.getText().toString().trim());
								// An existing target shows a toast, except when it is the folder
								// being renamed under its own name, which does nothing.
								if (file.exists()){				
									if(folderToRename == null || !folderToRename.getName().equals(input.getText().toString().trim())){
										if(folderToRename == null){
											UiHelper.showShortToast(getOwnerActivity(),getOwnerActivity().getString(R.string.folder_already_exist));
										}else{
											UiHelper.showShortToast(getOwnerActivity(),getOwnerActivity().getString(R.string.folder_name_already_exist));
										}
									}					
								}else{		
									if(folderToRename == null){
										file.mkdir();
									}else{
										// Captured before renaming so cacheDir can follow the
										// folder to its new path.
										boolean isCacheRenamed = EZApplication.cacheDir.equals(folderToRename);
										boolean res = folderToRename.renameTo(file);
										if(res && isCacheRenamed){
											EZApplication.cacheDir = file;
											DirSizeUtils.refreshMediaStore(getContext(),EZApplication.cacheDir.getPath());
										}
										if(res){
											try {
												// On a successful rename a media-mounted broadcast
												// for external storage asks for a rescan; a failure
												// to send it is ignored.
												getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
											} catch (Exception e) {
											}
										}								
									}					
									// Reloads currentDir so a new or renamed folder shows up in
									// collation order.
									loadFolder(currentDir);
								}
							}
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
	}

	private void showDetailsDialog(File folder) {
		LinearLayout contentlin = new LinearLayout(getContext());
		contentlin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		contentlin.setOrientation(LinearLayout.VERTICAL);

		// Four label/value rows: name, total size from DirSizeUtils, photo and video counts, and
		// last-modified date.
		contentlin.addView(createDetailRow(new String[]{getContext().getResources().getString(R.string.filename), "" + folder.getName()}));
		contentlin.addView(createDetailRow(new String[]{getContext().getResources().getString(R.string.filesize), "" + ExifInfoBuilder.formatFileSize(DirSizeUtils.getFileSize(folder))}));
		int photoVideoCount[] = countMediaFiles(folder);
		contentlin.addView(createDetailRow(new String[]{getContext().getResources().getString(R.string.folder_content), getContext().getResources().getString(R.string.photo_gallery) + photoVideoCount[0] + ", " + getContext().getResources().getString(R.string.video_gallery) + photoVideoCount[1]}));
		contentlin.addView(createDetailRow(new String[]{getContext().getResources().getString(R.string.folder_lastmodified), "" + DirSizeUtils.formatDate(new Date(folder.lastModified()))}));

		new AlertDialog.Builder(getContext()).setTitle(R.string.pop_details)
		.setView(contentlin).setNegativeButton(R.string.ok, null).create().show();
	}
	
	private int[] countMediaFiles(File folder){
		// Counts only direct children of folder, one listFiles pass per type; index 0 holds photos
		// and index 1 videos.
		int photoCount = folder.listFiles(new MediaFileFilter(0)).length;
		int videoCount = folder.listFiles(new MediaFileFilter(1)).length;
		
		return new int[]{photoCount,videoCount};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_file_list);
				
		backButton = (Button) findViewById(R.id.back_to_parent);
		backButton.setOnClickListener(clickListener);
		okButton = (Button) findViewById(R.id.file_ok);
		okButton.setOnClickListener(clickListener);
		cancelButton = (Button) findViewById(R.id.file_cancel);
		cancelButton.setOnClickListener(clickListener);
		currentFolderText = (TextView) findViewById(R.id.current_folder);
		currentFolderText.setText("");
		
		// Starts in the current cache folder, creating it and any missing parents.
		currentDir = EZApplication.cacheDir;
		if(!currentDir.exists()){
			currentDir.mkdirs();
		}
		
		fileList = (ListView) findViewById(R.id.file_list);	
		
		// The footer row and its add icon both open the create dialog.
		footerView = getLayoutInflater().inflate(R.layout.foot, null,false);
		addFileIcon = (ImageView) footerView.findViewById(R.id.add_file_icon);
		addFileIcon.setOnClickListener(clickListener);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateOrRenameDialog(null);
			}
		});
		// The footer is added before the first setAdapter, which ListView required before API 19.
		fileList.addFooterView(footerView);
		
		fileList.setOnItemClickListener(itemClickListener);	
		fileAdapter = new FileListAdapter(getContext(),fileNames);
		fileList.setAdapter(fileAdapter);

		// loadFolder then fills the list for the cache folder and sets the footer and long-press
		// state.
		loadFolder(currentDir);
		
	}		
   	
    /**
     * Adapter for plain-text menu rows; getView builds each row fresh without reusing convertView,
     * white with black 16sp text and a fixed 80-pixel height.
     */
    class ItemMenuAdapter extends BaseAdapter{

		ArrayList<String> items = new ArrayList<String>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lin = new LinearLayout(getContext());
			lin.setBackgroundColor(Color.WHITE);
			TextView text = new TextView(getContext());
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,80);
			mParams.leftMargin = 5;
			text.setLayoutParams(mParams);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextColor(Color.BLACK);
			text.setTextSize(16);
			text.setText(items.get(position));
			lin.addView(text);
			return lin;
		}
    	
    }
    
    /**
     * Accepts plain files only: type 0 matches names shareManager calls photos, type 1 names it
     * calls videos; any other type accepts nothing.
     */
    private class MediaFileFilter implements FileFilter {
    	int type = 0;//0: photo  1:video
    	
		public MediaFileFilter(int type){
			this.type = type;
		}
		
		@Override
		public boolean accept(File file) {
			// The extra jpg check is case-insensitive, so "IMG.JPG" counts as a photo even if
			// isPhotoName rejects it.
			if (!file.isDirectory()	&& ((type == 0 && (EZApplication.shareManager.isPhotoName(file.getName()) || file.getName().toLowerCase().endsWith("jpg")))					
				|| (type == 1 && EZApplication.shareManager.isVideoName(file.getName())))) {
				return true;
			} else {
				return false;
			}
		}
	}

}
