/*
 * Drives the app's settings screen: each row opens a dialog, another screen or a background job,
 * and results return to the UI thread through a static Handler subclass keyed by message codes.
 * Rows that open the password, save-folder or sort dialog set a busy flag that blocks further row
 * clicks until a message posted 500 ms after the dialog shows clears it. Card settings and
 * auto-push setup open only after a password login on a worker thread through the shared card
 * connection. Version checks and cache clearing also run off the UI thread and report through the
 * same handler. Image quality, sort order and a permission-asked flag are kept in
 * SharedPreferences.
 */
package com.ralbemex.ezshare.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbemex.share.CardConnection;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.imageview.BaseActivity;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.FileListActive;
import com.ralbemex.ezshare.imageview.LocalListActive;
import com.ralbemex.ezshare.imageview.download.StoragePaths;
import com.ralbemex.ezshare.imageview.share.ShareHelper;
import com.ralbemex.ezshare.pintu.PintuFolderSelectActivity;
import com.ralbemex.ezshare.util.DeviceInfo;
import com.ralbemex.ezshare.util.ScreenSize;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.view.AutoPushSettingDialog;
import com.ralbemex.ezshare.view.CommonDialog;
import com.ralbemex.ezshare.view.FileChooserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EZShareSetting extends BaseActivity {
    /**
     * The six rows are looked up in onCreate, and all of them share clickListener, which
     * dispatches on view id.
     */
    TableRow autoPushRow;
    TableRow ezShareRow;
    TableRow editViewRow;
    TableRow saveRow;
    TableRow puzzleRow;
    TableRow sortRow;
    /**
     * Static so worker threads and tasks can reach the live screen. It is assigned in onCreate and
     * set to null in onDestroy, so each background sender checks it for null before posting.
     */
    public static SettingHandler handler = null;
    /**
     * Holds one "/ezShare" folder per storage root, in root order. It is handed to
     * FileChooserDialog when the save row is tapped and is rebuilt in place on message 3.
     */
    ArrayList<File> sdcardDirs = new ArrayList<File>();
    /**
     * Is 1 while a dialog opened from a row is coming up. clickListener drops every click while it
     * is 1, and message -2 sets it back to 0.
     */
    int busy = 0;

    ProgressDialog progressDialog;
    Dialog passwordDialog;

    /**
     * Shared card connection from the application object, used for login and to read the card type
     * and connection state.
     */
    CardConnection shareClient = EZApplication.shareManager;

    int statusBarTop = 0;

    /**
     * Set before the password dialog opens: 0 for the card settings row and 1 for the auto-push
     * row. Message 9 reads it to decide what opens after a successful login.
     */
    int pushMode = 0;

    boolean hasNewVersion = false;

    /**
     * Index of the checked item in the quality dialog (0 high, 1 middle, 2 low), loaded from
     * preferences with 1 as the default.
     */
    int editViewQuality = 1;

    /**
     * Index into the file_sort_text array, loaded from the "filesort" preferences with 3 as the
     * default.
     */
    int sortType = -1;

    /**
     * True from onCreate until onDestroy. It is public and static so other code can tell whether
     * this screen exists.
     */
    public static boolean isActive = false;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click routed here is dropped until the delayed -2 message resets busy, so a
            // double tap cannot open two dialogs.
            if (busy == 1)
                return;
            switch (v.getId()) {
                case R.id.pic_back:
                    finish();
                    break;
                // The auto-push and card settings rows share the password dialog, and only
                // pushMode differs between them.
                case R.id.st_auto_push:
                    busy = 1;
                    pushMode = 1;
                    showPasswordDialog();
                    break;
                case R.id.st_your_ezshare_setting:
                    busy = 1;
                    pushMode = 0;
                    showPasswordDialog();
                    break;
                // The chooser gets the live sdcardDirs list. Its window is sized to the full
                // ScreenSize width and height after show().
                case R.id.st_setting_save:
                    busy = 1;
                    FileChooserDialog sdcardDialog = new FileChooserDialog(EZShareSetting.this, sdcardDirs);
                    sdcardDialog.setOnShowListener(showListener);
                    sdcardDialog.setTitle(R.string.select_sdcard);
                    sdcardDialog.show();
                    LayoutParams lp = sdcardDialog.getWindow().getAttributes();
                    lp.width = ScreenSize.width;
                    lp.height = ScreenSize.height;
                    sdcardDialog.getWindow().setAttributes(lp);
                    break;
                // The quality row does not set busy, but its show listener still posts the -2
                // reset.
                case R.id.st_edit_view_setting:
                    showQualityDialog();
                    break;
                case R.id.st_setting_sort:
                    showSortDialog();
                    busy = 1;
                    break;
                case R.id.st_puzzle:
                    // Passing 0 checks permissions first. onRequestPermissionsResult passes 1 to
                    // open the folder picker directly.
                    openPuzzle(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the thread that created it, which is the UI thread in onCreate, and maps message
     * codes to UI actions. Codes come from the version check (0), the delayed busy reset (-2), the
     * login thread (9, -9, -10) and the cache task (1). Codes 2 and 3 are not sent by anything in
     * this class.
     */
    public class SettingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int result;
            switch (msg.what) {
                // Result codes from checkNewVersion: 1 means not connected or the card manager was
                // busy; 3 means no newer version or a failed check; 2 means a newer version, whose
                // dialog is shown separately, so 2 only ends the spinner. A missing key reads as 0
                // and shows no toast.
                case 0:
                    result = -1;
                    try {
                        result = msg.getData().getInt("result");
                    } catch (Exception e) {
                        result = -1;
                    }

                    if (result == 1) {
                        UiHelper.showShortToast(EZShareSetting.this, getString(R.string.check_wifi_unconnected));
                    } else if (result == 3) {
                        UiHelper.showShortToast(EZShareSetting.this, getString(R.string.local_new_version));
                    }

                    // The version row showed this spinner before checkNewVersion started.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case -2:
                    // Delay 0.5s, reset status
                    busy = 0;
                    break;
                // Login returned -1. The spinner shown by loginWithPassword is closed and a
                // failure toast follows.
                case -9:
                    progressDialog.dismiss();
                    UiHelper.showShortToast(EZShareSetting.this, getString(R.string.host_login_failed));
                    break;
                // Login returned -2. The spinner is closed the same way before the toast.
                case -10:
                    progressDialog.dismiss();
                    UiHelper.showShortToast(EZShareSetting.this, getString(R.string.anotherUserHasLogin));
                    break;
                // Login succeeded. With pushMode 0, the screen depends on the card type: type 0
                // opens CardSettingActivity, type 1 opens PandoraSetting, and any other type opens
                // nothing. With pushMode 1, the auto-push dialog opens at full ScreenSize.
                case 9: {
                    progressDialog.dismiss();
                    UiHelper.showShortToast(EZShareSetting.this, getString(R.string.host_login_ok));

                    if (pushMode == 0) {
                        if (shareClient.getCardType() == 0) {
                            Intent cardSettingIntent = new Intent(EZShareSetting.this, CardSettingActivity.class);
                            startActivity(cardSettingIntent);
                        } else if (shareClient.getCardType() == 1) {
                            Intent pandoraIntent = new Intent(EZShareSetting.this,
                                    PandoraSetting.class);
                            startActivity(pandoraIntent);
                        }

                    } else {
                        AutoPushSettingDialog dialog = new AutoPushSettingDialog(EZShareSetting.this);
                        dialog.show();
                        LayoutParams lp = dialog.getWindow().getAttributes();
                        lp.width = ScreenSize.width;
                        lp.height = ScreenSize.height;
                        dialog.getWindow().setAttributes(lp);
                    }

                }
                break;
                // Sent by CacheClearTask once clearing ends, whether or not it threw.
                case 1:
                    Toast.makeText(EZShareSetting.this, "缓存清除完毕!", Toast.LENGTH_SHORT).show();
                    break;
                // Closes this screen.
                case 2:
                    finish();
                    break;
                case 3:
                    // Rebuilds the list from the current storage roots, one "/ezShare" folder per
                    // root, in root order, with the second root replaced from API 19 as in
                    // onCreate.
                    EZApplication.storageRoots = StoragePaths.getStoragePaths();
                    sdcardDirs.clear();
                    for (int i = 0; i < EZApplication.storageRoots.size(); i++) {
                        File destPath = new File(EZApplication.storageRoots.get(i), "/ezShare");
                        if (EZApplication.sdkVersion >= 19 && i == 1) {
                            destPath = new File(StorageDirs.getExternalDataDir(EZShareSetting.this), "/ezShare");
                        }
                        sdcardDirs.add(destPath);
                    }
                    break;
            }
        }
    }

    /**
     * Clears the app cache off the UI thread. Exceptions are only printed, so the done toast
     * appears even after a failure.
     */
    private class CacheClearTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                DirSizeUtils.clearCache(EZShareSetting.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // handler is null once the screen has gone (onDestroy).
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Loads the layout, wires the rows and the one-off buttons, creates the shared progress
     * dialog, reads the saved quality and sort choices, creates the handler and builds sdcardDirs.
     * The progress dialog is created after the listeners that use it, and those listeners run only
     * after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_setting);
        autoPushRow = (TableRow) findViewById(R.id.st_auto_push);
        ezShareRow = (TableRow) findViewById(R.id.st_your_ezshare_setting);
        editViewRow = (TableRow) findViewById(R.id.st_edit_view_setting);
        saveRow = (TableRow) findViewById(R.id.st_setting_save);
        sortRow = (TableRow) findViewById(R.id.st_setting_sort);
        puzzleRow = (TableRow) findViewById(R.id.st_puzzle);
        isActive = true;

        autoPushRow.setOnClickListener(clickListener);
        ezShareRow.setOnClickListener(clickListener);
        editViewRow.setOnClickListener(clickListener);
        saveRow.setOnClickListener(clickListener);
        sortRow.setOnClickListener(clickListener);
        puzzleRow.setOnClickListener(clickListener);

        findViewById(R.id.st_setting_help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help page opens unless isCardConnected is set and there is no connected type-1 card.
                // If any check throws, isLocal stays true and the toast is shown.
                boolean isLocal = true;
                try {
                    if (EZApplication.isCardConnected) {
                        if (shareClient.getCardType() == 1 && shareClient.isConnected()) {
                            isLocal = false;
                        }
                    } else {
                        isLocal = false;
                    }
                } catch (Exception e) {
                }

                if (isLocal) {
                    if (EZApplication.isChinese) {
                        UiHelper.showShortToast(
                                EZShareSetting.this,
                                "请连接外网后再查看使用帮助");
                    } else {
                        UiHelper.showShortToast(
                                EZShareSetting.this,
                                getResources().getString(R.string.check_wifi_unconnected));
                    }
                } else {
                    // Opens the help page in the in-app web view and slides it in from the right.
                    Intent intent = new Intent(EZShareSetting.this, SimpleWebView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(BeautyFilter.KEY_URL, BeautyFilter.HELP_URL);
                    bundle.putString("title", getResources().getString(R.string.help));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                }
            }
        });

        findViewById(R.id.st_setting_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackMail();
            }
        });
        findViewById(R.id.st_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AboutActivity.class);
            }
        });

        // The privacy row is shown and wired only when the app runs in Chinese. Otherwise it is
        // hidden.
        if (EZApplication.isChinese) {
            findViewById(R.id.st_setting_privacy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bundled asset page opens only while no card is connected. With a card
                    // connected, a toast is shown instead.
                    if (!EZApplication.isCardConnected) {
                        Intent intent = new Intent(EZShareSetting.this, SimpleWebView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(BeautyFilter.KEY_URL, "file:android_asset/privacy_statement.html");
                        bundle.putString("title", getResources().getString(R.string.privacy));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);
                    } else {
                        UiHelper.showShortToast(
                                EZShareSetting.this,
                                getResources().getString(R.string.check_wifi_unconnected));
                    }
                }
            });
            findViewById(R.id.st_setting_privacy).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.st_setting_privacy).setVisibility(View.GONE);
        }

        findViewById(R.id.st_setting_cache).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task, and taps are not blocked while one is running.
                new CacheClearTask().execute();
            }
        });
        findViewById(R.id.st_setting_version).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows the waiting text before the worker starts, and handler message
                // 0 dismisses it.
                progressDialog.setMessage(getResources().getString(R.string.check_version_waiting));
                progressDialog.show();
                checkNewVersion();
            }
        });

        // Shared by the login and the version check. Each sets its own message before calling
        // show().
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting));

        SharedPreferences settingPrefs = getSharedPreferences("ezshare_sdk_setting_storage", MODE_PRIVATE);
        // Stored as an item index, so an absent key checks the middle item.
        editViewQuality = settingPrefs.getInt("edit_view_setting", 1);
        hasNewVersion = settingPrefs.getBoolean("ezshare_sdk_setting_new_version", false);

        SharedPreferences sortPrefs = getSharedPreferences("filesort", MODE_PRIVATE);
        // Read here and updated in showSortDialog whenever a different order is picked.
        sortType = sortPrefs.getInt("type", 3);

        // Created before any row can be tapped, because the show listeners post the busy reset
        // through it.
        handler = new SettingHandler();
        // From API 19, the second root is replaced by the app's external data dir. For example,
        // roots [A, B] give [A/ezShare, external data dir/ezShare] on API 21 and [A/ezShare,
        // B/ezShare] on API 18.
        for (int i = 0; i < EZApplication.storageRoots.size(); i++) {
            File destPath;
            if (EZApplication.sdkVersion >= 19 && i == 1) {
                destPath = new File(StorageDirs.getExternalDataDir(this), "/ezShare");
                sdcardDirs.add(destPath);
            } else {
                destPath = new File(EZApplication.storageRoots.get(i), "/ezShare");
                sdcardDirs.add(destPath);
            }
        }
    }

    /**
     * Opens the puzzle folder picker once every permission in EZApplication.requiredPermissions is
     * granted. With openStatus 0, missing permissions are collected first. If none are missing,
     * the picker opens. If some are missing and permission_get is already true, a dialog offers
     * the app's system settings page. Otherwise an explanation dialog asks for them and then
     * requests them with code 101.
     */
    private void openPuzzle(int openStatus) {
        if (openStatus == 0) {
            final List<String> permissionList = new ArrayList<>();
            for (int i = 0; i < EZApplication.requiredPermissions.length; i++) {
                if (ContextCompat.checkSelfPermission(EZShareSetting.this, EZApplication.requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(EZApplication.requiredPermissions[i]);
                }
            }
            if (permissionList.size() > 0) {
                // onRequestPermissionsResult sets permission_get after any earlier request, so a
                // true value means the system prompt has been shown before.
                boolean permissionGet = PreferenceManager.getDefaultSharedPreferences(EZShareSetting.this).getBoolean("permission_get", false);
                if (permissionGet) {
                    final CommonDialog dialog = new CommonDialog(EZShareSetting.this);
                    dialog.setTitle(getResources().getString(R.string.permission_explain_title));
                    dialog.setMessage(getResources().getString(R.string.permission_explain_content2));
                    dialog.setPositiveText(getResources().getString(R.string.ok));
                    dialog.setNegativeText(getResources().getString(R.string.cancel));
                    dialog.setListener(new CommonDialog.OnDialogButtonListener() {
                        @Override
                        public void onPositive() {
                            dialog.dismiss();
                            try {
                                // If no activity handles the app details settings page, the error
                                // is printed and nothing else happens.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    final CommonDialog dialog = new CommonDialog(EZShareSetting.this);
                    dialog.setTitle(getResources().getString(R.string.permission_explain_title));
                    dialog.setMessage(getResources().getString(R.string.permission_explain_content));
                    dialog.setPositiveText(getResources().getString(R.string.ok));
                    // Only an OK button is shown, so this dialog offers no way to skip the
                    // request.
                    dialog.setNegativeHidden(true);
                    dialog.setListener(new CommonDialog.OnDialogButtonListener() {
                        @Override
                        public void onPositive() {
                            dialog.dismiss();
                            // Copies the list into an array, the form requestPermissions takes.
                            String[] permiss = new String[permissionList.size()];
                            for (int i = 0; i < permiss.length; i++) {
                                permiss[i] = permissionList.get(i);
                            }

                            ActivityCompat.requestPermissions(EZShareSetting.this.getParent(), permiss, 101);
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                    dialog.show();
                }
            } else {
                Intent intent = new Intent(EZShareSetting.this, PintuFolderSelectActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }
        } else {
            Intent intent = new Intent(EZShareSetting.this, PintuFolderSelectActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
        }
    }

    /**
     * Stores permission_get as true on every result and reopens the puzzle with openStatus 1 only
     * when every result is granted. requestCode is not checked, and an empty grantResults array
     * leaves permissonOk true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissonOk = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissonOk = false;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EZShareSetting.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("permission_get", true);
        editor.commit();
        if (permissonOk) {
            openPuzzle(1);
        }
    }

    /**
     * Posts the -2 reset 500 ms after a dialog shows, so the busy flag set on the tap lasts until
     * then.
     */
    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface d) {
            handler.sendMessageDelayed(handler.obtainMessage(-2), 500);
        }
    };

    DialogInterface.OnShowListener sortShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface d) {
            // Posts the same 500 ms busy reset for the sort dialog.
            handler.sendMessageDelayed(handler.obtainMessage(-2), 500);

            Dialog dialog = (Dialog) d;
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            // Dialog themes without a title divider (Material) have no such view.
            if (dialog.findViewById(dividerId) != null) {
                dialog.findViewById(dividerId).getId();
            }
        }
    };


    /**
     * Opens a mail app with a subject and a body that starts with blank lines for the user's text
     * and ends with the app, card, device model and Android versions. The card version comes from
     * the "carddata" preferences and appears as "null" if it was never stored. Any exception, such
     * as no app handling the intent, shows a toast instead.
     */
    private void sendFeedbackMail() {
        try {
            Uri uri = Uri.parse("mailto:sales@vendor.example");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ezshare_feedback));

            String appVersion = DeviceInfo.getAppVersion(this);

            SharedPreferences cardPrefs = getSharedPreferences("carddata", MODE_PRIVATE);
            String deviceVer = cardPrefs.getString("cardVersion", null);

            intent.putExtra(Intent.EXTRA_TEXT,
                    "\n\n\n\n\n\n--------------------------------\n"
                            + getResources().getString(R.string.client_version) + appVersion + "\n"
                            + getResources().getString(R.string.card_version) + deviceVer + "\n"
                            + getResources().getString(R.string.device_model) + Build.MODEL + "\n"
                            + getResources().getString(R.string.android_version) + Build.VERSION.RELEASE);
            startActivity(intent);
        } catch (Exception e) {
            UiHelper.showShortToast(this, getResources().getText(R.string.mail_binding).toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clears the static handler before the activity goes, so late results from the worker threads
     * and the cache task are dropped. isActive is reset for other code that reads it.
     */
    @Override
    public void onDestroy() {
        handler = null;
        isActive = false;
        super.onDestroy();
    }

    /**
     * Runs the login on a thread named "login" so the network wait stays off the UI thread. The
     * spinner shown here is dismissed by handler messages 9, -9 and -10. A null or empty password
     * is refused at once with the failed-login toast, and no connection is attempted.
     */
    private void loginWithPassword(final String password) {
        if (password != null && password.length() > 0) {
            // The login attempt runs only when EZApplication.isCardConnected is true. Otherwise only the
            // toast is shown.
            if (!EZApplication.isCardConnected) {
                UiHelper.showShortToast(this, getString(R.string.net_error_connect_ezshare));
            } else {
                progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting));
                progressDialog.show();
                Runnable loginTask = new Runnable() {
                    @Override
                    public void run() {
                        /**
                         * 0: login success
                         * -1： host login failed
                         * -2： another user hass login
                         */
                        int ret = shareClient.login(password);
                        // Return codes are mapped to handler messages: 0 to 9, -1 to -9 and -2 to
                        // -10. Any other value, or a screen gone meanwhile (no handler), posts
                        // nothing.
                        SettingHandler h = handler;
                        if (h == null) {
                            return;
                        }
                        if (ret == 0) {
                            h.sendMessage(h.obtainMessage(9));
                        } else if (ret == -1) {
                            h.sendMessage(h.obtainMessage(-9));
                        } else if (ret == -2) {
                            h.sendMessage(h.obtainMessage(-10));
                        }
                    }
                };
                Thread thread = new Thread(null, loginTask, "login");
                thread.start();
            }
        } else {
            UiHelper.showShortToast(this, getString(R.string.host_login_failed));
        }
    }

    /**
     * Offers three quality levels as a single-choice list, with editViewQuality checked. Picking a
     * different item saves it and closes the dialog. Picking the item already checked leaves the
     * dialog open.
     */
    private void showQualityDialog() {
        String qualitySelections[] = {
                getText(R.string.quality_high).toString(), getText(R.string.quality_middle).toString(), getText(R.string.quality_low).toString()
        };

        Dialog dialog = new AlertDialog.Builder(EZShareSetting.this)
                .setTitle(R.string.edit_view_setting)
                .setSingleChoiceItems(qualitySelections, editViewQuality, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editViewQuality != which) {
                            SharedPreferences prefs = getSharedPreferences("ezshare_sdk_setting_storage", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("edit_view_setting", which);
                            editor.commit();
                            dialog.dismiss();
                        }
                        // Assigned after the comparison so the check above still sees the old
                        // value.
                        editViewQuality = which;
                    }
                })
                .create();

        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    /**
     * Shows the file_sort_text entries as a single-choice list with sortType checked, and always
     * closes the dialog on a pick. A different pick is saved under the "type" key in "filesort",
     * and sortChanged is set on LocalListActive and FileListActive.
     */
    private void showSortDialog() {
        final String[] sortSettingArray = getResources().getStringArray(R.array.file_sort_text);
        Dialog dialog = new AlertDialog.Builder(EZShareSetting.this)
                .setSingleChoiceItems(sortSettingArray, sortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sortType != which) {
                            SharedPreferences prefs = getSharedPreferences("filesort", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("type", which);
                            editor.commit();
                            LocalListActive.sortChanged = true;
                            FileListActive.sortChanged = true;
                            sortType = which;
                        }
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(sortShowListener);
        dialog.show();
    }


    /**
     * Builds the password dialog in code, stacking a hint, a masked field and a show-password
     * checkbox vertically. OK hides the keyboard and passes the text to loginWithPassword. Cancel
     * only hides the keyboard. busy is cleared through showListener once the dialog shows.
     */
    private void showPasswordDialog() {
        DisplayMetrics metric = new DisplayMetrics();
        EZShareSetting.this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenWidth = metric.widthPixels; // 屏幕宽度（像素）
        int screenHeight = metric.heightPixels; // 屏幕高度（像素）

        LinearLayout ll = new LinearLayout(EZShareSetting.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView warningText = new TextView(EZShareSetting.this);
        warningText.setLayoutParams(param);
        warningText.setText(R.string.host_password_default);
        warningText.setTextSize(15);
        warningText.setPadding(5, 5, 5, 5);

        final EditText passwordEdit = new EditText(EZShareSetting.this);
        passwordEdit.setLayoutParams(param);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setInputType(129);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                // Forces the soft keyboard open as soon as the field gains focus.
                if (focus) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        CheckBox showPassword = new CheckBox(EZShareSetting.this);
        showPassword.setLayoutParams(param);
        showPassword.setText(R.string.show_password);
        showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field's input type follows the checkbox. Afterwards the cursor is placed at
                // the end of the existing text.
                if (isChecked) {
                    passwordEdit.setInputType(145);
                } else {
                    passwordEdit.setInputType(129);
                }
                Editable etext = passwordEdit.getText();
                Selection.setSelection(etext, passwordEdit.getText().length());
            }
        });

        ll.addView(warningText);
        ll.addView(passwordEdit);
        ll.addView(showPassword);
        passwordDialog = new AlertDialog.Builder(EZShareSetting.this)
                .setTitle(R.string.input_host_password)
                .setView(ll)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                        String password = passwordEdit.getText().toString();
                        loginWithPassword(password);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    }
                })
                .create();
        passwordDialog.setOnShowListener(showListener);
        // On screens of at most 240 by 320 pixels, the window pans instead of resizing when the
        // keyboard opens.
        if (screenWidth <= 240 && screenHeight <= 320) {
            passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        passwordDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each focus change stores the top of the window's visible display frame in statusBarTop.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarTop = frame.top;
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Checks for a newer version on a worker thread and always ends by posting message 0 to the
     * handler 500 ms later with a result code; the handler closes the spinner. The check runs only
     * if the share helper reports a connection and the card manager is not busy. Otherwise the
     * result is 1.
     */
    private void checkNewVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle bd = new Bundle();
                msg.setData(bd);
                msg.what = 0;

                try {
                    boolean connected = ShareHelper.getInstance(EZShareSetting.this).isConnected();
                    if (connected && (!EZApplication.shareManager.isBusy())) {
                        URL versionUrl = new URL(EZApplication.versionCheckUrl);
                        HttpURLConnection conn = (HttpURLConnection) versionUrl.openConnection();
                        conn.setConnectTimeout(3000);

                        InputStream in = conn.getInputStream();
                        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                        BufferedReader reader = new BufferedReader(isr);
                        ArrayList<String> lines = new ArrayList<String>();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            lines.add(line);
                        }
                        reader.close();
                        conn.disconnect();
                        // An empty body leaves remoteVersion at -1. A first line that is not an
                        // integer throws and ends in result 3, as does any network error.
                        int remoteVersion = -1;
                        if (lines.size() > 0) {
                            remoteVersion = Integer.valueOf(lines.get(0));
                        }
                        String localVersion = DirSizeUtils.getLocalVersion(EZShareSetting.this);
                        int localVer = Integer.valueOf(localVersion).intValue();
                        // For example, remote "12" against local "11" shows the update dialog,
                        // while "11" against "11" gives result 3.
                        if (remoteVersion > localVer) {

                            String versionTag = DirSizeUtils.getVersionTag();
                            // Collects the lines after the heading "#" plus versionTag, up to the
                            // next line that starts with "#". With tag X and lines "#X", "Fix A",
                            // "Fix B", "#Y", logs becomes ["Fix A", "Fix B"]. The flag is set
                            // after the collecting check, so the heading itself is not collected.
                            boolean versionLogRead = false;
                            ArrayList<String> logs = new ArrayList<String>();
                            for (int i = 0; i < lines.size(); i++) {
                                if (versionLogRead) {
                                    if (lines.get(i).startsWith("#")) {
                                        break;
                                    } else {
                                        logs.add(lines.get(i));
                                    }
                                }

                                if (("#" + versionTag).equals(lines.get(i))) {
                                    versionLogRead = true;
                                }
                            }

                            // Item 0 is the confirm text, and the log lines follow it in order.
                            final String[] items = new String[logs.size() + 1];
                            items[0] = getResources().getString(R.string.confirm_update_version);
                            for (int i = 0; i < logs.size(); i++) {
                                items[i + 1] = logs.get(i);
                            }

                            // Result 2 only closes the spinner. The update dialog below is built
                            // on the UI thread.
                            bd.putInt("result", 2);
                            if (handler != null) handler.sendMessageDelayed(msg, 500);

                            final ArrayList<String> fileLines = lines;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No dialog for a screen that has gone meanwhile.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    new AlertDialog.Builder(EZShareSetting.this)
                                            .setTitle(R.string.check_new_version)
                                            .setItems(items, null)
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        String url = "http://down.mumayi.com/271702";
                                                        if (fileLines.size() > 1) {
                                                            url = fileLines.get(1);
                                                        }
                                                        Uri uri = Uri.parse(url);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                                }
                            });
                        } else {
                            bd.putInt("result", 3);
                            if (handler != null) handler.sendMessageDelayed(msg, 500);
                        }
                    } else {
                        // Not connected, or the card manager is busy, so no request is made.
                        bd.putInt("result", 1);
                        if (handler != null) handler.sendMessageDelayed(msg, 500);
                    }
                } catch (Exception e) {
                    // Any exception in the check, including a failed parse, reports the same
                    // result as no newer version.
                    bd.putInt("result", 3);
                    if (handler != null) handler.sendMessageDelayed(msg, 500);
                }
            }
        }).start();
    }
}
