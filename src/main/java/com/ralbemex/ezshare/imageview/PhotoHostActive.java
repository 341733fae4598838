/*
 * Runs the app's main screen: four tabs for the card album, local album, transfer list and
 * settings, each backed by a child activity and switched from a row of bottom buttons instead of
 * the TabHost's own indicators. onCreate builds the tabs, sizes thumbnail cells and posts messages
 * to MainHandler. Message 13 registers the broadcast receiver and loads galleries, then posts 14,
 * which starts the download service and, on a worker thread, a card check followed by the update
 * service. loadCardInfo, on another thread, reads the card firmware into holeVersion, which
 * decides whether album buttons open CardSelectPopup or switch directly. Static fields let other
 * activities post to this host.
 */
package com.ralbemex.ezshare.imageview;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lz.net.Logger;
import com.ralbemex.share.CardConnection;
import com.ralbemex.share.CardInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.imageview.share.ShareHelper;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.service.WifiReceiver;
import com.ralbemex.ezshare.setting.EZShareSetting;
import com.ralbemex.ezshare.util.ScreenSize;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.view.CommonDialog;
import com.ralbemex.ezshare.share.CrashHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * As a TabActivity, each tab's content is a child activity started through its Intent, and
 * getLocalActivityManager can look up those children by tab tag.
 */
public class PhotoHostActive extends TabActivity{
    
    /**
     * Read once when the object is built and read again in onCreate, so the worker threads use the
     * value current when onCreate ran.
     */
    private CardConnection shareClient = EZApplication.shareManager;
    /**
     * Set when the user leaves for Wi-Fi settings from the exit dialog, and cleared in onResume
     * when a grid reload is scheduled.
     */
    boolean wifiSettingRequested = false;
    /**
     * False until the first onResume, which uses it to tell the first display (highlight the tab)
     * from a later return (reload the card grid).
     */
    boolean resumedOnce = false;
    /**
     * Built on first use and then reused; showExitDialog shows it again rather than building a new
     * one.
     */
    private AlertDialog exitDialog = null;
    /**
     * Four digits taken from the card's firmware version string, or the cached copy from the
     * "carddata" preferences; 0 until one of these is read. Values above 1600 make the album
     * buttons open CardSelectPopup.
     */
    private int holeVersion = 0;
    /**
     * These statics are set in onCreate so other classes can reach this activity; mainHandler and
     * localUnreadView are set to null again in onDestroy.
     */
    public static TabHost tabHost;
    public static TextView localUnreadView;
    public static TextView netUnreadView;
    public static Handler mainHandler;
    public static LinearLayout mainTabGroup;
	/**
	 * Goes from false to true only through message 0, and back to false only when the local tab is
	 * opened in mode 1, which then asks LocalListActive to refresh its list.
	 */
	boolean hasNewFile = false;
    RelativeLayout bottomLayout;
	/**
	 * Overlay shown by message 2 while the tab buttons are disabled, so taps land on it instead of
	 * the tabs.
	 */
	ImageView unclickableView;
	Button netAlbumButton;
	Button localAlbumButton;
	Button processManagerButton;
	Button settingButton;
	/**
	 * Id of the last bottom button tapped. checkPermissions reads it, possibly after an
	 * asynchronous permission result, to decide which tab to open.
	 */
	int lastClickedId = 0;
    
    /**
     * Two-choice popup shown above the tab bar: the media choice switches in mode 0 and the file
     * choice in mode 1. Popup mode 0 targets the card album tab and mode 1 the local album tab.
     * Callers must call onInit before showAtBottom, since onInit builds the content.
     */
    class CardSelectPopup extends BasePopup{
        
        public String[] items = null;
        public int[] indexes = null;       

        TextView mediaView = null;
        TextView fileView = null;
        /**
         * 0 for the card album tab, 1 for the local album tab; fixed by the constructor.
         */
        int mode = 0;
        
        View.OnClickListener selectListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                case R.id.card_media_view:
                    // The media choice uses switchTab, which passes mode 0 to the child host.
                    if (mode == 0) {
                        PhotoHostActive.this.switchTab(R.id.net_album);
                    } else {
                        PhotoHostActive.this.switchTab(R.id.local_album);
                    }
                    break;
                case R.id.card_file_view:
                    // The file choice passes mode 1, which the child host receives as the message
                    // code or as pendingWhat.
                    if (mode == 0) {
                        PhotoHostActive.this.switchTabWithMode(R.id.net_album, 1);
                    } else {
                        PhotoHostActive.this.switchTabWithMode(R.id.local_album, 1);
                    }
                    break;
                }
                // Runs after either choice; a click from any other view id only dismisses the
                // popup.
                dismiss();
                
            }
            
        };
        
        public CardSelectPopup(View anchor, int popupMode) {
            super(anchor);   
            mode = popupMode;
        }

        @Override
        public void onInit() {
            // Inflated with a null parent, so the root's own layout parameters from the XML are
            // not applied; width is set on its first child instead.
            LayoutInflater inflater = (LayoutInflater) anchorView.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            ViewGroup mView = (ViewGroup) inflater.inflate(R.layout.card_view_select, null);
            
            mediaView = (TextView)mView.findViewById(R.id.card_media_view);
            fileView = (TextView)mView.findViewById(R.id.card_file_view);
            
            View rel = mView.getChildAt(0);
            // Sizes the popup's row to one tab cell, the width of the net album button's parent.
            // This needs the tab bar to be laid out already, since getWidth returns 0 before
            // layout.
            rel.getLayoutParams().width = ((View)netAlbumButton.getParent()).getWidth();
            
            // getTextSize returns pixels, so COMPLEX_UNIT_PX copies the tab label size exactly
            // onto both choices.
            mediaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, netAlbumButton.getTextSize());
            fileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, netAlbumButton.getTextSize());
            mediaView.setOnClickListener(selectListener);
            fileView.setOnClickListener(selectListener);
            
            setContentView(mView);
            
        } 
        
    }

    /**
     * Tears down shared app state: releases the filter, marks sharing stopped, unregisters the
     * receiver, stops both services and drops photoDownloader. Each service intent is set to null
     * after stopping, so a later startDownloadService or startUpdateService builds and starts a
     * new one.
     */
    private void stopServices() {
        if (BeautyFilter.instance != null) {
            BeautyFilter.instance.release();
        }                  

        ShareHelper shareHelper = ShareHelper.getInstance(getApplicationContext());
        shareHelper.shareStopped = true;
        
        // unregister receiver
        if (EZApplication.wifiReceiver != null) {
            unregisterReceiver(EZApplication.wifiReceiver);
        }
        
        if (EZApplication.photoServiceIntent != null) {
            // The service's static running flag is lowered before the stop request is sent.
            UpdatePhotoService.running = false;
            stopService(EZApplication.photoServiceIntent);
            EZApplication.photoServiceIntent = null;
        }
        
        if (EZApplication.downloadServiceIntent != null) {
        	DownloadService.running = false;
            stopService(EZApplication.downloadServiceIntent);
            EZApplication.downloadServiceIntent = null;
        }
        
        EZApplication.photoDownloader.release();
        // Set to null so the next onCreate builds a new DownloadConfig.
        EZApplication.photoDownloader = null;
    }
    
    /**
     * Posts message 2 instead of touching the views, so the change happens later on the handler's
     * thread. Two calls in a row run in order, so the last one decides the final state. Does
     * nothing when mainHandler is null, before onCreate or after onDestroy.
     */
    private void setTabsClickable(boolean flag){
        if( mainHandler != null){
            Message msg = new Message();
            msg.what = 2;
            Bundle msgData = new Bundle();
            msgData.putBoolean("clickable", flag);
            msg.setData(msgData);
            mainHandler.sendMessage(msg);
        }
    }

	/**
	 * 1 while the card album branch of switchTabWithMode is running; that branch returns at once
	 * if it is already 1. The other branches put it back to 0.
	 */
	int tabSwitching = 0;

    /**
     * Created in onCreate on the main thread, so each message here runs on the UI thread and may
     * touch views. Message codes: 0 local unread badge, 2 tab clickability, 6 card unread badge,
     * 13 receiver setup, 14 service start, 15 card info reload.
     */
    class MainHandler extends Handler{
        
        @Override
        public void handleMessage(Message msg) {           
            switch (msg.what){
            case 0:
                if (localUnreadView != null) {
                    localUnreadView.setVisibility(View.VISIBLE);
                }
                if (!hasNewFile) {
                    // Only a false value is overwritten; a message without "fileNew" reads as
                    // false and leaves the flag unchanged.
                    hasNewFile = msg.getData().getBoolean("fileNew");
                }
                break;
            case 2:
                Bundle msgData = msg.getData();
                boolean flag = msgData.getBoolean("clickable");
                // Only the three album and transfer buttons are toggled; settingButton keeps its
                // state.
                netAlbumButton.setClickable(flag);
                localAlbumButton.setClickable(flag);
                processManagerButton.setClickable(flag);
                
                if(flag){
                    unclickableView.setVisibility(View.GONE);
                } else {
                    unclickableView.setVisibility(View.VISIBLE);
                }
                break;
            case 6:
		// netUnreadView is cleared in onDestroy only after the handler's messages are removed, so
		// this runs while the view is set.
		netUnreadView.setVisibility(View.VISIBLE);
                break;
            case 13:               	
                // A new WifiReceiver is made each time 13 runs and stored in EZApplication, where
                // stopServices finds it to unregister.
                EZApplication.wifiReceiver = new WifiReceiver();          
                IntentFilter mediaFilter = new IntentFilter();
                IntentFilter netFilter = new IntentFilter();
                
                netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                IntentFilter closeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                IntentFilter reorderFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
                
                mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media mount and eject broadcasts carry a file: URI, and an IntentFilter with no
                // data scheme does not match intents that have data, so this line is needed for
                // the media actions to arrive.
                mediaFilter.addDataScheme("file");
                
                // One receiver registered under four filters, so it gets system-dialog close,
                // media, locale and connectivity broadcasts.
                registerReceiver(EZApplication.wifiReceiver, closeFilter);
                registerReceiver(EZApplication.wifiReceiver, mediaFilter);  
                registerReceiver(EZApplication.wifiReceiver, reorderFilter);
                registerReceiver(EZApplication.wifiReceiver, netFilter);
                
                if( EZApplication.permissionsGranted ) {
                	// Galleries load only once storage permission is known to be granted, and only
                	// if none are loaded yet.
                	if (BeautyGallery.galleries == null || BeautyGallery.galleries.size() == 0) {
                		BeautyGallery.galleries = BeautyGallery.loadGalleries(PhotoHostActive.this);
                	}
                }

                // Services start only after the receiver is set up. onCreate also posts 14
                // directly, so 14 can run twice; both starters check their service intent and
                // start it once.
                mainHandler.sendMessage(mainHandler.obtainMessage(14));                
                break;   
            case 14:
            	// Both calls return quickly: the first starts the service only when its intent is
            	// null, and the second does its work on a new thread.
            	startDownloadService();
                startUpdateService();                
                break;
            case 15:
            	// Starts a background read of card info, which can update holeVersion.
            	loadCardInfo();
            	break;
            }
            
        }
        
    }
    
    /**
     * Idempotent while downloadServiceIntent is set. After stopServices clears it, the next call
     * starts the service again.
     */
    private void startDownloadService() {    	
	    if ( EZApplication.downloadServiceIntent == null) {
	    	EZApplication.downloadServiceIntent = new Intent(this, DownloadService.class);
	    	startService(EZApplication.downloadServiceIntent);
	    }
    }
    
    /**
     * Option 0 checks permissions first. If some are missing it shows an explanation dialog; if
     * none are missing it opens the tab for lastClickedId. Option 1 skips the check and only opens
     * the tab; onRequestPermissionsResult uses it once every request is granted. Only the local
     * album and transfer buttons are routed through here.
     */
    private void checkPermissions(final int option) {
        switch (option) {
            case 0:
                // Permission check
                final List<String> permissionsList = new ArrayList<String>();
                // Collects only the missing permissions, so the request below asks just for those.
                for (byte i = 0; i < EZApplication.requiredPermissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(this, EZApplication.requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED)
                        permissionsList.add(EZApplication.requiredPermissions[i]);
                }
                if (permissionsList.size() > 0) {
                    // "permission_get" is set true by onRequestPermissionsResult after the first
                    // request. Once it is true, the dialog sends the user to the app's system
                    // settings page instead of requesting again.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("permission_get", false)) {
                            final CommonDialog dialog = new CommonDialog(PhotoHostActive.this);
                            dialog.setTitle(PhotoHostActive.this.getResources().getString(R.string.permission_explain_title));
                            dialog.setMessage(PhotoHostActive.this.getResources().getString(R.string.permission_explain_content2));
                            dialog.setPositiveText(PhotoHostActive.this.getResources().getString(R.string.ok));
                            dialog.setNegativeText(PhotoHostActive.this.getResources().getString(R.string.cancel));
                            dialog.setListener(new CommonDialog.OnDialogButtonListener() {
                                @Override
                                public void onPositive() {
                                    dialog.dismiss();
                                    // Goto Application Details Settings
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // ACTION_APPLICATION_DETAILS_SETTINGS selects the app
                                        // through a "package:" URI holding the package name.
                                        intent.setData(Uri.parse("package:" + PhotoHostActive.this.getPackageName()));
                                        PhotoHostActive.this.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // If no settings activity exists, the failure is only
                                        // printed; the dialog is already gone.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative() {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                    } else {
                        final CommonDialog dialog = new CommonDialog(PhotoHostActive.this);
                        dialog.setTitle(PhotoHostActive.this.getResources().getString(R.string.permission_explain_title));
                        dialog.setMessage(PhotoHostActive.this.getResources().getString(R.string.permission_explain_content));
                        dialog.setPositiveText(PhotoHostActive.this.getResources().getString(R.string.ok));
                        // The first-time dialog has one button, so onNegative below is left empty.
                        dialog.setNegativeHidden(true);
                        dialog.setListener(new CommonDialog.OnDialogButtonListener() {
                            @Override
                            public void onPositive() {
                                dialog.dismiss();
                                // Request Permission
                                String PermissionsArr[] = new String[permissionsList.size()];
                                for (int i = 0; i < PermissionsArr.length; i++) {
                                    PermissionsArr[i] = permissionsList.get(i);
                                }
                                ActivityCompat.requestPermissions(PhotoHostActive.this, PermissionsArr,
                                        100);
                            }

                            @Override
                            public void onNegative() {}
                        });
                        dialog.show();
                    }
                } else {
                	// Card album and settings taps never reach here, so only these two ids are
                	// checked; any other id opens nothing.
                	if (lastClickedId == R.id.process_manager ) {
                		switchTab(R.id.process_manager);
                	} else if (lastClickedId == R.id.local_album) {
                		// Example: a card with holeVersion 1721 gets the popup in local mode,
                		// while 0 (card info not loaded) or 1600 switches straight to the local
                		// tab in mode 0. The popup's first showAtBottom argument here is one tab
                		// cell's width, where the card album button passes 2.
                		if (holeVersion > 1600) {
                			CardSelectPopup popup = new CardSelectPopup(localAlbumButton,1);
                            popup.onInit();
                            popup.showAtBottom(((View)localAlbumButton.getParent()).getWidth(), bottomLayout.getHeight() + 2);           		
                		} else {                			
                		    switchTab(R.id.local_album);
                		}
                	}
                }
                break;
            case 1:
            	// Same routing as the fully granted case above, without checking permissions
            	// again.
            	if (lastClickedId == R.id.process_manager ) {
            		switchTab(R.id.process_manager);
            	} else if (lastClickedId == R.id.local_album) {
            		if (holeVersion > 1600) {
            			CardSelectPopup popup = new CardSelectPopup(localAlbumButton,1);
                        popup.onInit();
                        popup.showAtBottom(((View)localAlbumButton.getParent()).getWidth(), bottomLayout.getHeight() + 2);           		
            		} else {                			
            		    switchTab(R.id.local_album);
            		}
            	}
            	break;
        }

    }
    
    /**
     * Runs on a new thread. If the card is connected, it stores the card IP as sessionKey, creates
     * a download entry for a card not seen before or restores the last download time and name for
     * a known one, and decides UpdatePhotoService.linked through verifyCard, where a return of 0
     * counts as linked. The update service then starts whether or not a card is connected.
     */
    private void startUpdateService() {
    	Thread th = new Thread(new Runnable() {
			
			public void run() {
				// Held so that a second run of message 14 waits for this check-then-set of the
				// entry and the service intent.
				synchronized (PhotoHostActive.class) {
					if (shareClient.isConnected()) {
						UpdatePhotoService.sessionKey = shareClient.getCardIp();
						UpdatePhotoService.syncReady = true;
						boolean lastUser = false;
		                // A null or empty key skips the entry lookup, so lastUser stays false and
		                // the autopost branch below decides linking.
		                if ( UpdatePhotoService.sessionKey != null && UpdatePhotoService.sessionKey.length() > 0) {
		                    lastUser = EZApplication.photoDownloader.hasEntry(UpdatePhotoService.sessionKey);
		                    if (lastUser == false) {
		                        // A first-seen card gets an entry with empty strings and zero
		                        // numbers, so the next start treats it as known.
		                        EZApplication.photoDownloader.saveEntry(UpdatePhotoService.sessionKey, "", 0, 0, "");
		                    } else{
		                        // Restores the last download point only when DownloadConfig.count
		                        // is above 0.
		                        if (DownloadConfig.count > 0) {
		                            UpdatePhotoService.latestTime = DownloadConfig.latestTime;
		                            UpdatePhotoService.latestName = DownloadConfig.latestName;
		                        }
		                    } 
		                }
	                
		                // A first-seen card is linked only when the "autopost" preference is on; a
		                // known card is linked only when DownloadConfig.count is above 0. Both
		                // cases still need verifyCard to return 0.
		                if (!lastUser) {
		            		boolean autoPost = PreferenceManager.getDefaultSharedPreferences(PhotoHostActive.this).getBoolean("autopost", false);
		                    if ( autoPost == true ) {
		                    	if( shareClient.verifyCard(DownloadConfig.cardId) == 0) {
		                    		UpdatePhotoService.linked = true;
		                    	}
		                    }
		                } else {
		                	if (DownloadConfig.count > 0) {
				            	if ( shareClient.verifyCard(DownloadConfig.cardId) == 0) {
				            		UpdatePhotoService.linked = true;
				            	}
		                	}
		                }
					}

		    	    // Starting Update Service
		    	    if ( EZApplication.photoServiceIntent == null) {
		    	    	// This check-then-set runs inside the class lock, so two threads from
		    	    	// message 14 start at most one UpdatePhotoService.
		    	    	EZApplication.photoServiceIntent = new Intent(PhotoHostActive.this, UpdatePhotoService.class);
		    	        startService(EZApplication.photoServiceIntent);
		    	    }
	    	    
	               
				}
			}
    	});
    	th.start();
    }
    
    /**
     * Runs on a new thread. When connected it fetches CardInfo, stores holeVersion and a display
     * version in the "carddata" preferences; when not connected it restores holeVersion from those
     * preferences, 0 if never saved.
     */
    private void loadCardInfo() {
    	Thread th = new Thread(new Runnable() {
        	public void run() {
        		if (shareClient.isConnected()) {
            		CardInfo cardInfo = shareClient.getCardInfo();
                    if ( cardInfo != null ) {
                    	SharedPreferences pref = getSharedPreferences("carddata", Context.MODE_PRIVATE);
                    	SharedPreferences.Editor editor = pref.edit();
                    	String cardFirm = cardInfo.getVersion();
                    	
                        if (!DirSizeUtils.isEmpty(cardFirm)) {
                        	try {
                        		// Takes characters 2 to 5 of the version. Example: "ab1721cd"
                        		// gives "1721" and holeVersion 1721. A string shorter than 6
                        		// characters or non-digits throw, and the empty catch leaves
                        		// holeVersion and the stored value unchanged.
                        		holeVersion = Integer.valueOf(cardFirm.substring(2, 6));
                        		editor.putInt("holeversion", holeVersion);
                        	}catch(Exception e) {}
                            Logger.debug("card version", cardFirm);
                        }
                        
                        // Mode flag 0 builds, for major "2", release "1" and build "05", the
                        // string "V2/R105". Any other mode stores "V2". Nothing is stored when a
                        // needed part is null.
                        if (shareClient.getModeFlag() == 0) {
                            if (cardInfo.getVersionMajor() != null && cardInfo.getRelease() != null && cardInfo.getBuild() != null) {
                            	editor.putString("cardVersion", "V" + cardInfo.getVersionMajor() + "/R" + cardInfo.getRelease() + cardInfo.getBuild());
                            }
                        } else {
                            if (cardInfo.getVersionMajor() != null) {
                            	editor.putString("cardVersion", "V" + cardInfo.getVersionMajor());
                            }
                        }
                        
                        // commit writes to disk synchronously, which happens on this worker
                        // thread, not the UI thread.
                        editor.commit();
                    }         
                } else {
                	SharedPreferences pref = getSharedPreferences("carddata", Context.MODE_PRIVATE);
                	holeVersion = pref.getInt("holeversion", 0);
                }
        	}
        });
        th.start();
    }
	
    /**
     * Shows the dialog only when it is not already on screen; the first call builds it and later
     * calls reuse it.
     */
    private void showExitDialog() {
        if (exitDialog == null || (exitDialog != null && !exitDialog.isShowing())) {
            if (exitDialog != null) {
                exitDialog.show();
            } else {                
                exitDialog = new AlertDialog.Builder(this).create();
                exitDialog.setOnCancelListener(cancelListener);
                // AlertDialog builds its own content when first shown, so the custom layout is put
                // on its window after show().
                exitDialog.show();
                
                Window window = exitDialog.getWindow();
                window.setContentView(R.layout.show_exit_dialog);
                Button wifi = (Button) window.findViewById(R.id.settingBackground);
                wifi.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // dismiss does not run the cancel listener, so each button re-enables the
                        // tabs itself.
                        setTabsClickable(true);
                        wifiSettingRequested = true;
                        ShareHelper shareHelper = ShareHelper.getInstance(getApplicationContext());
                        // Sharing is marked stopped before leaving for the system Wi-Fi screen.
                        shareHelper.setStopped(true);
                        
                        // navigate to wifi settings
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        exitDialog.dismiss();
                    }
                    
                });
                
                Button cancel = (Button) window.findViewById(R.id.cancelBackground);
                cancel.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        setTabsClickable(true);
                        exitDialog.dismiss();
                    }

                });
            }            
        }
    }
    
    /**
     * Each highlight method marks one button pressed with the accent color and its selected icon,
     * and resets the other three to gray. For the transfer button the selected icon is
     * down_weibo_4 and the normal one down_weibo_3, the reverse of the album icons' 3 and 4
     * numbering.
     */
    private void highlightNetTab() {
    	netAlbumButton.setPressed(true);
		netAlbumButton.setTextColor(Color.rgb(254, 73, 2));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_3, 0, 0);
		
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		
		settingButton.setPressed(false);
		settingButton.setTextColor(Color.rgb(71, 71, 71));
		settingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ezshare_setting, 0, 0);
    }
    
    private void highlightLocalTab() {
    	netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		
		localAlbumButton.setPressed(true);
		localAlbumButton.setTextColor(Color.rgb(254, 73, 2));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_3, 0, 0);
		
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		
		settingButton.setPressed(false);
		settingButton.setTextColor(Color.rgb(71, 71, 71));
		settingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ezshare_setting, 0, 0);
    }
    
    private void highlightProcessTab() {
    	netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		
		processManagerButton.setPressed(true);
		processManagerButton.setTextColor(Color.rgb(254, 73, 2));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_4, 0, 0);
		
		settingButton.setPressed(false);
		settingButton.setTextColor(Color.rgb(71, 71, 71));
		settingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ezshare_setting, 0, 0);
    }
    
    private void highlightSettingTab() {
    	netAlbumButton.setPressed(false);
		netAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		netAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.share_album_4, 0, 0);
		
		localAlbumButton.setPressed(false);
		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
		
		processManagerButton.setPressed(false);
		processManagerButton.setTextColor(Color.rgb(71, 71, 71));
		processManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_weibo_3, 0, 0);
		
		settingButton.setPressed(true);
		settingButton.setTextColor(Color.rgb(254, 73, 2));
		settingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ezshare_setting_click, 0, 0);
    }
    
    /**
     * The language code "zh" matches; onDestroy uses this to skip stopping services and exiting
     * the process.
     */
    private boolean isChinese() {
        Locale defLocale = getResources().getConfiguration().locale;
        if ( defLocale.getLanguage().endsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 0 is the default view of the target tab, the same as the popup's media choice.
     */
    protected void switchTab(int which) {
    	switchTabWithMode(which,0);
    }
    
    /**
     * which is a bottom button id and mode is passed to the album tab's child host, 0 for media
     * and 1 for file view. Only the local album branch can stop without changing tabs, when
     * external storage is not mounted.
     */
    protected void switchTabWithMode( int which , int mode) {
        switch (which){
        case R.id.net_album:
		if (tabSwitching == 1 ) {
                break;
            }
            // Both branches below set tabSwitching back to 0 and re-enable the tabs before the
            // method goes on, so the guard only blocks re-entry while this block runs.
            setTabsClickable(false); 
            tabSwitching = 1;
            if (EZApplication.isCardConnected) {
                setTabsClickable(true);
                tabSwitching = 0;
            } else {
                // When no card is connected the Wi-Fi exit dialog is shown, but the tab still
                // switches below.
                showExitDialog();
                tabSwitching = 0;
                setTabsClickable(true);
            }       
            
            // If the card host's handler does not exist yet, the mode is left in pendingWhat
            // instead of being sent.
            if( CardSwitchHost.handler != null) {
                Message message = new Message();
                message.what = mode;
                CardSwitchHost.handler.sendMessage(message);
            } else {
                CardSwitchHost.pendingWhat = mode;
            }
        
            tabHost.setCurrentTabByTag("net_album");
            highlightNetTab();

            break;
        case R.id.local_album:
            // All of the local branch, including the tab switch, runs only while localUnreadView
            // is set, that is after onCreate and before onDestroy. The storage check and folder
            // refresh run only when the unread badge was showing.
            if (localUnreadView != null) {
                if ( localUnreadView.getVisibility() == View.VISIBLE) {
                    localUnreadView.setVisibility(View.INVISIBLE);
                    // Check SDCard mount status
                    try {
                        // When storage is not mounted, the local button is drawn unselected, a
                        // toast is shown, and the current tab is kept.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        	tabSwitching = 0;
                        	localAlbumButton.setPressed(false);
                    		localAlbumButton.setTextColor(Color.rgb(71, 71, 71));
                    		localAlbumButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.local_album_4, 0, 0);
                        	
                            UiHelper.showShortToast(this, getString(R.string.check_sdcard));
                            break;
                        }
                    } catch (Exception e) {
                    	// A failed state check is treated as not mounted but does not reset the
                    	// button's look.
                    	tabSwitching = 0;
                        UiHelper.showShortToast(this, getString(R.string.check_sdcard));
                        break;
                    }
                    
                    // Asks the folder list to refresh only in mode 0, when its adapter is ready
                    // and no full reload is pending.
                    if ( mode == 0 && LocalFolderActive.adapterReady && LocalFolderActive.needsReload == false) {
                        Message msg = new Message();
                        msg.what = 2;
                        LocalFolderActive.uiHandler.sendMessage(msg);
                    }
                }
            
                // Mode 1 uses up the new-file flag and tells the list screen, if it exists, to
                // refresh.
                if ( mode == 1 && hasNewFile == true) {
		            hasNewFile = false;
                    if ( LocalListActive.listHandler != null )
                    LocalListActive.listHandler.sendEmptyMessage(0);
                }
            
                if( LocalSwitchHost.handler != null) {
                    Message message = new Message();
                    message.what = mode;
                    LocalSwitchHost.handler.sendMessage(message);
                } else {
                    LocalSwitchHost.pendingWhat = mode;
                }
            
                tabHost.setCurrentTabByTag("local_album");
                highlightLocalTab();
                tabSwitching = 0;
            }
            break;
        case R.id.process_manager:
        	
            // No permission check here; button taps for this tab reach it only through
            // checkPermissions.
            tabHost.setCurrentTabByTag("process_manager");
            highlightProcessTab();
            tabSwitching = 0;
            break;
        case R.id.ezshare_setting:
            tabHost.setCurrentTabByTag("ezshare_setting");
            highlightSettingTab();
            tabSwitching = 0;
            break;
        }
    }
    
    View.OnClickListener tabClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
        	// Stored first, because for the local and transfer buttons the tab opens later, from
        	// checkPermissions or after the permission result.
        	lastClickedId = v.getId();
            switch (v.getId()){
            case R.id.net_album:
        		// The card-tab popup appears only when isCardConnected is set and holeVersion is above
        		// 1600. holeVersion stays 0 until loadCardInfo has run.
        		if ( holeVersion > 1600 && EZApplication.isCardConnected) {
        			CardSelectPopup popup = new CardSelectPopup(v,0);
                    popup.onInit();
                    // The first showAtBottom argument here is 2, where the local album popup
                    // passes a tab cell's width.
                    popup.showAtBottom(2, bottomLayout.getHeight() + 2);
        		} else {
        			switchTab(R.id.net_album);
        		}   
                
                break;
            case R.id.local_album:
                // Both permission-gated buttons call checkPermissions with option 0; lastClickedId
                // tells it which tab to open.
                checkPermissions(0);
                break;
            case R.id.process_manager:
                checkPermissions(0);
                break;
            case R.id.ezshare_setting:
                switchTab(R.id.ezshare_setting);
                break;
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers only the main thread; the threads started by startUpdateService and loadCardInfo
        // do not get this handler.
        Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance(getApplicationContext()));
        
        resumedOnce = false;
        // Window features must be requested before setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_photohost);

        mainTabGroup = (LinearLayout) findViewById(R.id.main_tab_group);
        unclickableView = (ImageView) findViewById(R.id.tab_unclickable);
        // Created before any message is posted below and before switchTab, which reaches it
        // through setTabsClickable.
        mainHandler = new MainHandler();
        localUnreadView = (TextView)findViewById(R.id.local_tab_unread);
        netUnreadView = (TextView)findViewById(R.id.net_tab_unread);
        bottomLayout = (RelativeLayout)findViewById(R.id.layout_bottom);
        // setup the tabs
        tabHost = getTabHost();
        // The listener does nothing; highlighting is done by the switch methods instead.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

            @Override
            public void onTabChanged(String tabId) {
                
            }
            
        });
       
        // Computed once per process, since it is only set while thumbCellWidth is not positive.
        if (EZApplication.thumbCellWidth <= 0) {
            ScreenSize.width = getWindowManager().getDefaultDisplay().getWidth();
            ScreenSize.height = getWindowManager().getDefaultDisplay().getHeight();
            ScreenSize.density = ScreenSize.getDensity(this);
            int num = 3;
            if (ScreenSize.width / 200 < 3) {
                num = 3;
            } else {
                num = ScreenSize.width / 200;
            }
            // The value kept in thumbCellWidth is a thumbnail cell width in pixels. The column count
            // is width / 200, but never less than 3. One pixel goes between each pair of columns
            // and 8 more are taken off. A 1080-px screen gives 5 columns of (1080 - 4 - 8) / 5 =
            // 213. A 480-px screen gives 3 columns of (480 - 2 - 8) / 3 = 156.
            EZApplication.thumbCellWidth = (ScreenSize.width - (num - 1) * 1 -8) / num;
        }
        // Read again so the worker threads see the shared connection as it is now.
        shareClient = EZApplication.shareManager;
        
        // One DownloadConfig is kept across activities until stopServices drops it or a permission
        // grant rebuilds it.
        if ( EZApplication.photoDownloader == null) {
            EZApplication.photoDownloader = new DownloadConfig(this);
        }

        // Message 13 runs 2 seconds after creation, unless the branch below replaces it.
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(13), 2000);      
        
        // In debug, 13 is posted at once in place of the delayed one, so it runs once.
        if (EZApplication.isCardConnected) {
        	WifiReceiver.resetFlags();
            mainHandler.removeMessages(13);
            mainHandler.sendEmptyMessage(13);
        }

        // The first tab added becomes current, and its child activity starts at once. With
        // permissions the local host comes first; without them the card host does, so the local
        // host does not start as the first tab.
        if ( EZApplication.permissionsGranted == true) {
            Intent localIntent = new Intent(this, LocalSwitchHost.class);
            tabHost.addTab(tabHost.newTabSpec("local_album")
                    .setIndicator("Local").setContent(localIntent));
        
            Intent cardIntent = new Intent(this, CardSwitchHost.class);
            tabHost.addTab(tabHost.newTabSpec("net_album")
                    .setIndicator("Album").setContent(cardIntent));
            
        } else {
	        
        	Intent cardIntent = new Intent(this, CardSwitchHost.class);
            tabHost.addTab(tabHost.newTabSpec("net_album")
                    .setIndicator("Album").setContent(cardIntent));
        	    
        	
        	Intent localIntent = new Intent(this, LocalSwitchHost.class);
            tabHost.addTab(tabHost.newTabSpec("local_album")
                    .setIndicator("Local").setContent(localIntent));
            
        }
        
        Intent downloadIntent = new Intent(this, DownloadHost.class);
        tabHost.addTab(tabHost.newTabSpec("process_manager")
                .setIndicator("Process").setContent(downloadIntent));
        
        Intent settingIntent = new Intent(this, EZShareSetting.class);
        tabHost.addTab(tabHost.newTabSpec("ezshare_setting")
                .setIndicator("Setting").setContent(settingIntent));           
        
        // The buttons must be found before switchTab below, since the highlight methods use all
        // four.
        netAlbumButton = (Button) findViewById(R.id.net_album);
        netAlbumButton.setOnClickListener(tabClickListener);
        localAlbumButton = (Button) findViewById(R.id.local_album);
        localAlbumButton.setOnClickListener(tabClickListener);
        settingButton = (Button) findViewById(R.id.ezshare_setting);
        settingButton.setOnClickListener(tabClickListener);
        processManagerButton = (Button) findViewById(R.id.process_manager);
        processManagerButton.setOnClickListener(tabClickListener);
        
        if ( EZApplication.permissionsGranted ) {
            // The local album branch also checks storage and may keep the current tab, which is
            // then the first one added.
            switchTab(R.id.local_album);
        } else {
            switchTab(R.id.net_album);
        }
        
        // Runs on its own thread, so holeVersion may still be 0 when the user first taps a tab.
        // Message 14 is posted here at once as well as after message 13.
        loadCardInfo();
        mainHandler.sendMessage(mainHandler.obtainMessage(14));
    }
    
    /**
     * Runs when the exit dialog is cancelled, for example with the back key, and restores the same
     * state the dialog's buttons do.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

        @Override
        public void onCancel(DialogInterface dialog) {
            setTabsClickable(true);
            tabSwitching = 0;           
        }
        
    };

    @Override
    public void onDestroy() {
        resumedOnce = false;
        // Its pending messages (the delayed 13 among them) are dropped, and it is cleared so that
        // setTabsClickable and the local tab switch do nothing once this activity is destroyed.
        localUnreadView = null;
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        
        // For a non-Chinese locale, teardown continues after super: the services are stopped and
        // the process exits. For Chinese it is left running.
        super.onDestroy();

        if (!isChinese()) {
            stopServices();
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        // "permission_get" is set for every request code, including the settings tab's 101, so
        // later missing permissions lead to the system settings dialog.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhotoHostActive.this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("permission_get", true);
        editor.commit();
        
        if (requestCode != 101) {
            EZApplication.permissionsGranted = true;
            // Any denied permission clears the flag; it stays true only if every result is
            // granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    EZApplication.permissionsGranted = false;
                }
            }
                        
            if (EZApplication.permissionsGranted) {
            	// With everything granted, the tab for the button that started the request is
            	// opened.
            	checkPermissions(1);
            }
            
            // Once storage access is granted, galleries load if none are loaded yet, and the old
            // DownloadConfig is released and rebuilt with the new access.
            if (EZApplication.permissionsGranted
            		&& (BeautyGallery.galleries == null || BeautyGallery.galleries.size() == 0)) {
            	BeautyGallery.galleries = BeautyGallery.loadGalleries(this);
            	
            	if ( EZApplication.photoDownloader != null ) {
            		EZApplication.photoDownloader.release();
            	}
                
            	EZApplication.photoDownloader = new DownloadConfig(this);
            }
        } else {
            // Code 101 is the settings tab's own request, made through this activity.
            android.app.Activity setting = getLocalActivityManager().getActivity("ezshare_setting");
            // Forwarded only if the settings tab's activity has been created.
            if (setting != null) {
                setting.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        
        // After the first resume, returning to a non-local tab asks the card grid to reload. The
        // message is 1 when sessionKey and currentCard are not the same string and 4 otherwise,
        // sent after 300 ms in debug or 3 s otherwise.
        if (resumedOnce) {
            if (!tabHost.getCurrentTabTag().equals("local_album")) {
                if (ThumbGridActive.handler != null) {
                    wifiSettingRequested = false;
                    Message msg = new Message();
                    // TextUtils.equals treats two nulls as equal, so both values null gives code
                    // 4.
                    if (!android.text.TextUtils.equals(UpdatePhotoService.sessionKey, ThumbGridActive.currentCard)) {
                        msg.what = 1;
                    } else {
                        msg.what = 4;
                    }
                    
                    if (EZApplication.isCardConnected) {
                        ThumbGridActive.handler.sendMessageDelayed(msg, 300);
                    } else {
                        ThumbGridActive.handler.sendMessageDelayed(msg, 3000);
                    }
                    
                }
            }
        } else {
            resumedOnce = true;
            // The first resume highlights the current tab; the local tab is not handled here
            // because switchTab already highlighted it in onCreate.
            if (tabHost.getCurrentTabTag().equals("net_album")) {
                highlightNetTab();
		    } else if (tabHost.getCurrentTabTag().equals("process_manager")) {
		        highlightProcessTab();
		    } else if (tabHost.getCurrentTabTag().equals("ezshare_setting")) {
		        highlightSettingTab();
		    }
        }
        // super.onResume runs after the reload or highlight work, at the end of the method.
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
