/*
 * Builds a send intent for one or more files, asks the package manager which activities accept it,
 * and shows them as a grid of icons and labels in a popup. show() must run first: it fills
 * shareIntent and popup, which the item click listener and the handler later read. A tap adds
 * optional text to the shared intent, starts a copy aimed at the chosen activity, records its uid
 * in selectedUid, and then asks the handler to close the popup 500 ms later.
 */
package com.ralbemex.ezshare.imageview.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.BasePopup;
import com.ralbemex.ezshare.imageview.DirSizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareMenu2 
{
	ArrayList<File> files = new ArrayList<File>();        //文件
	Context context;
	SharePopup popup;
	int lastIndex = -1;
	
	/**
	 * Any value other than 0 or 1 sets no column count, so the grid keeps whatever the layout
	 * defines.
	 */
	int columnMode = 0;            //列数  0--2列, 1--3列
	
	int selectedUid = -1;          //被选中的应用ID
	
	Intent shareIntent;
	
	ProgressDialog progressDialog;
	
	String shareText = "";  
	boolean addSinaTag = false;  
	
	String mimeType = "image/*";      //mimeType
	
	public ShareMenu2(Context context, File file, int columnMode ) 
	{
		super();
		this.context = context;
		files.add(file);
		this.columnMode = columnMode;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list change what
	 * gets shared.
	 */
	public ShareMenu2(Context context, ArrayList<File> files, int columnMode)
	{
		super();
		this.context = context;
		this.files = files;
		this.columnMode = columnMode;
	}
	
	public ShareMenu2(Context context, ArrayList<File> files, String mimeType, int columnMode)
	{
		super();
		this.context = context;
		this.files = files;
		this.mimeType = mimeType;
		this.columnMode = columnMode;
	}
	
	/**
	 * The intent the listed apps are asked for and started with; ShareMenu gives its own for a
	 * file on the card.
	 */
	protected Intent buildIntent()
	{  
		// Exactly one file gives ACTION_SEND with a single Uri; any other count, including an
		// empty list, gives ACTION_SEND_MULTIPLE with a Uri list, which may be empty.
		if( files.size() == 1 )
		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			
			//媒体扫描并保存到Uri中
			Uri uri = null;
			if(  mimeType.equals("image/*") )
			{
				uri = DirSizeUtils.getImageUri((Activity) this.context, files.get(0).getPath());
			}
			else
			{   //其他文件
				if( files.get(0).getPath().startsWith("file://") )
				{
					uri = Uri.parse(files.get(0).getPath());
				}
				else
				{
					uri = Uri.parse("file://"+files.get(0).getPath());
				}
			}

			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		else
		{
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			for( int i=0; i<files.size(); i++ )
			{
				Uri uri = null;
				if(  mimeType.equals("image/*") )
				{
					uri = DirSizeUtils.getImageUri((Activity) this.context, files.get(i).getPath());
				}
				else
				{   //其他文件
					if( files.get(i).getPath().startsWith("file://") )
					{
						uri = Uri.parse(files.get(i).getPath());
					}
					else
					{
						uri = Uri.parse("file://"+files.get(i).getPath());
					}
				}
				
				uriList.add( uri );
			}
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);
		}

		//分享的意图
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setType(mimeType);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return shareIntent;
	}
	
	private List<ShareTarget> buildTargets()
	{  
		// Kept in the field as well as returned, because the click listener later adds text to
		// this same intent and copies it.
		shareIntent = buildIntent();

		//获取已安装的应用.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

		List<ShareTarget> items = new ArrayList<ShareTarget>();                 //所有分享的目标
		for (int i = 0; i < resInfo.size(); i++) 
		{
			ResolveInfo ri = resInfo.get(i);
			
			// When there are more than 9 files, an activity is skipped only if its package name
			// contains one fixed word and its class name contains another. With 10 files such an
			// entry is dropped; with 9 it stays.
			if( (files.size()>9) &&
			    (ri.activityInfo.packageName.toLowerCase().contains("tencent")) &&
			    (ri.activityInfo.name.toLowerCase().contains("sharetotimelineui"))       )
			{
				continue;
			}
			
			ShareTarget item = new ShareTarget();
			Drawable icon = ri.loadIcon(pm);  // 应用图标
			item.setIcon(icon);
			String title = ri.loadLabel(pm).toString();
			item.setLabel(title);                   // 应用名称
			String packageName = ri.activityInfo.packageName;
			item.setPackageName(packageName);       // 应用包名
			String activityName = ri.activityInfo.name;
			item.setActivityName(activityName);     // 包名下的类名 
			ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
			// The uid is kept so a click can report which app was picked through selectedUid.
			item.setUid(appInfo.uid);
			
			items.add(item);
		}
		
		return items;
	}
	
	
	/**
	 *  显示面板
	 * @param view
	 */
	public void show(View view)
	{
		//重置上次分享
		selectedUid = -1;
		
		List<ShareTarget> list = buildTargets();
		popup = new SharePopup( view );
		// Items must be set before onInit, because the adapter built there reads this list for its
		// count and rows.
		popup.items = list;
		popup.onInit();
		popup.showCenter(0, 0);
	}
	
	
	/**
	 *  分享目标的信息内容
	 */
	class ShareTarget
	{
		Drawable icon;          //应用图标
		String label;  	        //应用名称
		
		String packageName;  	//应用包名
		String activityName;  	//包名下的类名
		
		int uid;                //包对应的ID
		
		public Drawable getIcon() {
			return icon;
		}
		
		public void setUid(int uid) {
			this.uid = uid;
		}
		
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
		
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		
		public String getPackageName() {
			return packageName;
		}
		
		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}
		
		public String getActivityName() {
			return activityName;
		}
		
		public int getUid() {
			return uid;
		}
	}
	
	
	/**
	 *  分享面板
	 */
	class SharePopup extends BasePopup
	{
		
		public SharePopup(View anchorView) {
			super(anchorView);
		}
	
		public List<ShareTarget> items;    //所有分享的目标
		GridView gridView;
		
		@Override
		public void onInit() 
		{
			LayoutInflater inflater = (LayoutInflater) this.anchorView.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.share_popuwindow, null );
			gridView = (GridView) rootView.findViewById(R.id.share_popu);
			
			// The selector colour marks the pressed cell.
			gridView.setSelector(new ColorDrawable( Color.rgb(7, 135,184) ));
			if( columnMode == 0 )
			{
				gridView.setNumColumns(2);
			}
			else if(columnMode == 1)
			{
				gridView.setNumColumns(3);
			}
			
			gridView.setVerticalScrollBarEnabled(false);
			
			this.setContentView(rootView);
			ShareAdapter btnAdapter = new ShareAdapter( anchorView.getContext() );
			gridView.setAdapter(btnAdapter);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					try 
					{
						ShareTarget selectedTarget = items.get(position);
						
						// With the default empty shareText, no EXTRA_TEXT is added. The tag is
						// appended only when addSinaTag is set and the package name contains the
						// matching word.
						if( !TextUtils.isEmpty(shareText) )
						{
							//添加标签
							if( addSinaTag && selectedTarget.getPackageName().toLowerCase().contains("sina") )
							{
								shareIntent.putExtra( Intent.EXTRA_TEXT, shareText + "@DemoAccount" );
							}
							else
							{
								shareIntent.putExtra( Intent.EXTRA_TEXT, shareText);
							}
						}
						
						selectedUid = selectedTarget.getUid();                      //被选中应用的UID
						
						// Only the copy gets the explicit component, so the shared intent stays
						// untargeted for the next tap. The text extra, however, is written onto
						// the shared intent itself.
						Intent intent = new Intent(shareIntent);
						intent.setComponent(new ComponentName(selectedTarget.getPackageName(),selectedTarget.getActivityName()));
						context.startActivity(intent);  
					}
					catch (Exception e) 
					{
						// A failed start, such as an activity that is no longer installed, is only
						// printed. The finally block still closes the popup.
						e.printStackTrace();
					}
					finally
					{
						//延迟关闭分享面板
						handler.sendMessageDelayed( handler.obtainMessage(1), 500);
					}
					
				}
			});	
		}
		
		
		/**
		 * Each row shows the label and icon of the target at the same position in items.
		 */
		class ShareAdapter extends BaseAdapter           //分享面板的适配器
		{
			private LayoutInflater inflater;
	
			public ShareAdapter(Context context) 
			{
				this.inflater = LayoutInflater.from(context);
			}
	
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
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// A recycled row is reused, and its text and icon are overwritten, so no stale
				// data remains.
				View viewItem = null;
				if (convertView == null) {
					viewItem = inflater.inflate(R.layout.share_popuwindow_item, null);
				} else {
					viewItem = convertView;
				}
				
				TextView title = (TextView)viewItem.findViewById(R.id.app_title);
				ImageView icon = (ImageView) viewItem.findViewById(R.id.app_icon);
				
				ShareTarget item = items.get(position);
				title.setText(item.getLabel());
				icon.setImageDrawable(item.getIcon());
				
				return viewItem;
			}
		}
		
	}
	
	
	//发送的消息
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			
			case 0: 
			{
				// Message 0 closes the progress dialog only if one has been assigned.
				if( progressDialog != null )
				{
					progressDialog.dismiss();
				}
				break;
			}
			case 1: 
			{
				// Message 1 relies on show() having set popup first.
				popup.dismiss();
				
				break;
			}
			
			
			}
		}
	
	};
}
