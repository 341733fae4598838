/*
 * A Button that switches to a pressed look on touch-down and back on touch-up, choosing the text
 * color and top drawable by its own view ID. Buttons whose ID is not listed keep their look. On
 * release, the tab buttons consult the static tab host in PhotoHostActive, so each stays
 * highlighted while its tab is the current one. That host must be set before any of these tab
 * buttons is released.
 */
package com.ralbemex.ezshare.share;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.PhotoHostActive;

public class MyFunctionButton extends Button {

	public MyFunctionButton(Context context) {
		super(context);
	}
	
	public MyFunctionButton( Context context ,AttributeSet attrs){
		super(context,attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every listed ID gets the same orange text (254, 73, 2) on press and differs only in the
		// drawable placed above the text.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			switch(this.getId()){
			case R.id.home:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.home_4,0,0);
				break;
			case R.id.net_album:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.share_album_3,0,0);
				break;
			case R.id.local_album:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.local_album_3,0,0);
				break;
			case R.id.process_manager:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.down_weibo_4,0,0);
				break;
			case R.id.ezshare_setting:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ezshare_setting_click,0,0);
				break;
			case R.id.img_prview_download:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.image_save2,0,0);
				break;
			// Both share buttons use the same pressed drawable.
			case R.id.local_share:
			case R.id.local_prview_share:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_share_2,0,0);
				break;
			case R.id.local_delete:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_2,0,0);
				break;
			case R.id.local_preview_delete:
				this.setTextColor(Color.rgb(254, 73, 2));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_2,0,0);
				break;
			}
		}
		// A release restores the grey text (71, 71, 71) and the normal drawable.
		if(event.getAction() == MotionEvent.ACTION_UP){
			switch(this.getId()){
			// Home has no tab check and always reverts.
			case R.id.home:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.home_3,0,0);
				break;
			case R.id.net_album:
				// Stays orange while the current tab tag is "net_album", which keeps the selected
				// tab marked; the other tab buttons below follow the same pattern with their own
				// tags.
				if(!PhotoHostActive.tabHost.getCurrentTabTag().equals("net_album")){
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.share_album_4,0,0);
				}
				break;
			case R.id.process_manager:
				if(!PhotoHostActive.tabHost.getCurrentTabTag().equals("process_manager")){
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.down_weibo_3,0,0);
				}
				break;
			case R.id.ezshare_setting:
				if(!PhotoHostActive.tabHost.getCurrentTabTag().equals("ezshare_setting")){
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ezshare_setting,0,0);
				}
				break;
			case R.id.local_album:
				if(!PhotoHostActive.tabHost.getCurrentTabTag().equals("local_album")){
					this.setTextColor(Color.rgb(71, 71, 71));
					this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.local_album_4,0,0);
				}
				break;
			case R.id.img_prview_download:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.image_save1,0,0);
				break;
			case R.id.local_share:
			case R.id.local_prview_share:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_share_1,0,0);
				break;
			case R.id.local_delete:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_1,0,0);
				break;
			case R.id.local_preview_delete:
				this.setTextColor(Color.rgb(71, 71, 71));
				this.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.file_delete_1,0,0);
				break;
			}
		}
		// Returning the result of super keeps normal click handling.
		return super.onTouchEvent(event);
	}

}
