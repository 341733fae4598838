/*
 * Lets the user turn automatic photo pushing from the connected card on or off, choose JPG or RAW,
 * and save the choice. On creation it mirrors the stored type into the widgets and reads the card
 * key and router info on a worker thread. If either is missing, it shows a toast and closes.
 * Clicks update uploadType. The back key or the go-back view runs saveSettings, which checks that
 * the same card is still connected and then either closes or asks for confirmation when the type
 * changed. Worker threads never touch views: they post code 0 (close, optional toast) or 1
 * (confirm) to resultHandler.
 */
package com.ralbemex.ezshare.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.ralbemex.share.CardConnection;
import com.ralbemex.share.CardInfo;
import com.ralbemex.share.RouterInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.util.UiHelper;

public class AutoPushSettingDialog extends Dialog {
    /**
     * Chosen push mode, as the click listener sets it: 0 off, 1 JPG, 2 RAW. It starts from the
     * stored type, so saveSettings can tell whether the user changed anything.
     */
    int uploadType = DownloadConfig.savedType;
    CardConnection shareManager;
    /**
     * Filled by connectCard on a worker thread, with its MAC replaced by the card key. It stays
     * null if the card could not be read, which saveSettings treats as not connected.
     */
    private RouterInfo routerInfo = null;
    String cardKey = null;
    /**
     * Created with the dialog, so it uses the looper of the thread that constructs it. Worker
     * threads post here to reach the views and to dismiss.
     */
    ResultHandler resultHandler = new ResultHandler();

    class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Code 0 closes the dialog, first showing a toast if the bundle holds a string id
            // under textid. Code 1 asks whether to save a changed mode.
            switch (msg.what) {
                //dismiss
                case 0:
                    // -1 marks a close message that carries no toast.
                    int textid = msg.getData().getInt("textid", -1);
                    if (textid != -1) {
                        UiHelper.showShortToast(AutoPushSettingDialog.this.getOwnerActivity(), getOwnerActivity().getString(textid));
                    }
                    dismiss();
                    break;
                //save settings
                case 1:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.save_setting_modification);
                    builder.setTitle(R.string.save_setting_hint);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read before savedType is updated below, so the photo service is
                            // started only when push was off before and no service intent exists
                            // yet.
                            if (DownloadConfig.savedType == 0 && EZApplication.photoServiceIntent == null) {
                                EZApplication.photoServiceIntent = new Intent(getContext(),
                                        UpdatePhotoService.class);
                                getContext().startService(EZApplication.photoServiceIntent);
                            }

                            new Thread(new Runnable() {
                                public void run() {
                                    DownloadConfig dconfig = EZApplication.photoDownloader;
                                    CardInfo cardInfo = shareManager.getCardInfo();

                                    // The latest time is stored only while the service is linked.
                                    // With no card info, time 0 and an empty name are saved.
                                    dconfig.saveConfig(
                                            routerInfo.getMac(),
                                            routerInfo.getPassword(),
                                            uploadType,
                                            cardInfo != null ? (UpdatePhotoService.linked == false ? 0
                                                    : (int) cardInfo.getLatestTime()) : 0,
                                            cardInfo != null ? cardInfo.getName() : "");
                                    dconfig.removeConfig(routerInfo.getMac());

                                    if (cardInfo != null) {
                                    // Static fields read by UpdatePhotoService, so the running
                                    // service sees the new latest-photo marker at once.
                                    UpdatePhotoService.latestTime = cardInfo.getLatestTime();
                                    UpdatePhotoService.latestName = cardInfo.getName();
                                    shareManager.updateLatest(0, UpdatePhotoService.latestTime, UpdatePhotoService.latestName);
                                    }
                                    DownloadConfig.savedType = uploadType;
                                    // Turning push off clears linked and stops pushing on the
                                    // card. JPG or RAW marks the service linked.
                                    if (uploadType == 0) {
                                        UpdatePhotoService.linked = false;
                                        shareManager.stopAutoPush();
                                    } else {
                                        UpdatePhotoService.linked = true;
                                    }
                                    Message msg = new Message();
                                    msg.what = 0;
                                    resultHandler.sendMessage(msg);
                                }
                            }).start();

                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining keeps the stored mode. If the user had picked off, pushing
                            // is still stopped on the card, off the UI thread, before the close
                            // message is posted.
                            if (uploadType == 0) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        shareManager.stopAutoPush();
                                        Message msg = new Message();
                                        msg.what = 0;
                                        resultHandler.sendMessage(msg);
                                    }
                                }).start();
                            } else {
                                dismiss();
                            }

                        }
                    });

                    builder.create().show();
                    break;
            }
        }

    }

    public AutoPushSettingDialog(Context context) {
        super(context, R.style.ContentOverlay);
        // The toasts go through getOwnerActivity(), which a Dialog does not set by itself.
        if (context instanceof android.app.Activity) {
            setOwnerActivity((android.app.Activity) context);
        }
    }

    LinearLayout typeSelectLayout;
    RelativeLayout openSettingLayout, jpgSettingLayout, rawSettingLayout;
    CheckBox openCheckBox;
    RadioButton jpgRadio, rawRadio;
    GobackView goBackView;

    /**
     * Fetches the card key and router info off the UI thread because both calls go to the card.
     * The MAC is overwritten with the key read now, so saveSettings can later compare it with the
     * current key and notice a different card.
     */
    private void connectCard() {
        new Thread(new Runnable() {
            public void run() {
                cardKey = shareManager.getCardKey();
                routerInfo = shareManager.getRouterInfo();
                if (cardKey == null || routerInfo == null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.getData().putInt("textid", R.string.did_not_connect_card);
                    resultHandler.sendMessage(msg);
                } else {
                    routerInfo.setMac(cardKey);
                }
            }
        }).start();
    }

    private void saveSettings() {
        new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                // Three outcomes. Not connected or no router info gives a toast and close. A
                // different card key gives another toast and close. The same card goes on to
                // compare modes.
                if (shareManager.isConnected() && routerInfo != null) {
                    // A null MAC counts as a match.
                    if (routerInfo.getMac() == null
                            || routerInfo.getMac().equals(shareManager.getCardKey())) {
                        // Only a changed mode needs confirmation (code 1). When off is unchanged,
                        // stopAutoPush is still sent before closing.
                        if (uploadType != DownloadConfig.savedType) {
                            msg.what = 1;
                            resultHandler.sendMessage(msg);
                        } else {
                            if (uploadType == 0) {
                                shareManager.stopAutoPush();
                            }
                            msg.what = 0;
                            resultHandler.sendMessage(msg);
                        }
                    } else {

                        msg.what = 0;
                        msg.getData().putInt("textid", R.string.ezshare_changed);
                        resultHandler.sendMessage(msg);
                    }
                } else {
                    msg.what = 0;
                    msg.getData().putInt("textid", R.string.did_not_connect_card);
                    resultHandler.sendMessage(msg);
                }
            }

        }).start();

    }

    /**
     * Row clicks and direct widget clicks share this listener. Example: tapping the JPG row checks
     * jpgRadio, then falls through to set uploadType to 1 and clear rawRadio. Type picks return
     * early, so only the switch row and the checkbox reach the visibility code below.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The row toggles the checkbox by hand. A direct checkbox click has already
                // toggled it, so that case only breaks.
                case R.id.auto_push_open_setting:
                    if (openCheckBox.isChecked()) {
                        openCheckBox.setChecked(false);
                    } else {
                        openCheckBox.setChecked(true);
                    }
                    break;
                case R.id.checkbox_auto_push_open:
                    break;
                case R.id.auto_jpg_setting:
                    jpgRadio.setChecked(true);
                case R.id.checkbox_auto_jpg:
                    uploadType = 1;
                    rawRadio.setChecked(false);
                    return;
                case R.id.auto_raw_setting:
                    rawRadio.setChecked(true);
                case R.id.checkbox_auto_raw:
                    jpgRadio.setChecked(false);
                    uploadType = 2;
                    return;
                case R.id.auto_push_go_back:
                    saveSettings();
                    return;
                default:
                    return;
            }
            // the auto push switch changed: show or hide the type choice
            if (openCheckBox.isChecked()) {
                typeSelectLayout.setVisibility(View.VISIBLE);
                if (jpgRadio.isChecked()) {
                    uploadType = 1;
                } else {
                    uploadType = 2;
                }
            } else {
                typeSelectLayout.setVisibility(View.GONE);
                uploadType = 0;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_autopush_settings);
        typeSelectLayout = (LinearLayout) findViewById(R.id.push_type_select_layout);
        openSettingLayout = (RelativeLayout) findViewById(R.id.auto_push_open_setting);
        jpgSettingLayout = (RelativeLayout) findViewById(R.id.auto_jpg_setting);
        rawSettingLayout = (RelativeLayout) findViewById(R.id.auto_raw_setting);
        openSettingLayout.setOnClickListener(clickListener);
        jpgSettingLayout.setOnClickListener(clickListener);
        rawSettingLayout.setOnClickListener(clickListener);

        openCheckBox = (CheckBox) findViewById(R.id.checkbox_auto_push_open);
        openCheckBox.setOnClickListener(clickListener);

        jpgRadio = (RadioButton) findViewById(R.id.checkbox_auto_jpg);
        rawRadio = (RadioButton) findViewById(R.id.checkbox_auto_raw);
        jpgRadio.setOnClickListener(clickListener);
        rawRadio.setOnClickListener(clickListener);

        goBackView = (GobackView) findViewById(R.id.auto_push_go_back);
        goBackView.setOnClickListener(clickListener);

        // Mirrors the stored mode into the widgets. For 0, the layout's own defaults stay.
        if (uploadType == 1) {
            openCheckBox.setChecked(true);
            typeSelectLayout.setVisibility(View.VISIBLE);
            jpgRadio.setChecked(true);
            rawRadio.setChecked(false);
        } else if (uploadType == 2) {
            openCheckBox.setChecked(true);
            typeSelectLayout.setVisibility(View.VISIBLE);
            jpgRadio.setChecked(false);
            rawRadio.setChecked(true);
        }
        // Must be set before connectCard and before any save, since both of their threads use it.
        shareManager = EZApplication.shareManager;
        connectCard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A held back key repeats. Only the first event triggers a save, so the save runs
            // once.
            if (event.getRepeatCount() == 0) {
                saveSettings();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
