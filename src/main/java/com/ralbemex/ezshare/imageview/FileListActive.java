/*
 * Shows the folders and files on a connected share card as a pull-to-refresh list, and lets the
 * user browse into folders, open images and media, queue downloads, pick several files to
 * download, upload a chosen file and delete entries. A stack of FileInfo entries holds the current
 * folder at index 0. Each navigation step pushes or pops that stack and calls loadFiles, which
 * lists the folder on a worker thread and hands the filtered, sorted list to the adapter on the UI
 * thread. Uploads take two steps: the dialog stores the target in currentSubPath and
 * currentPathParam and starts a chooser through the parent activity, and handleResult later
 * uploads with those values. The server version and manage right are read into static fields, and
 * these decide whether the upload and delete buttons appear.
 */
package com.ralbemex.ezshare.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lz.net.UploadListener;
import com.ralbemex.share.CardConnection;
import com.ralbemex.share.FileInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.share.ExifInfoBuilder;
import com.ralbemex.ezshare.imageview.share.ShareMenu;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.util.FileDateComparator;
import com.ralbemex.ezshare.util.FileExtensionComparator;
import com.ralbemex.ezshare.util.FileNameComparator;
import com.ralbemex.ezshare.util.FileSizeComparator;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.util.UriPathResolver;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListActive extends BaseActivity {
    /**
     * Set to false by onResume after it starts checkServerState, so the server check runs again
     * only when some other code sets this back to true.
     */
    public static boolean needLoad = true;
    /**
     * Written by the checkServerState worker and read on the UI thread by the upload-button rule
     * and the adapter's delete-button rule; reset to false at the start of every check.
     */
    public static boolean canManage = false;
    /**
     * Reset to 0 at the start of every check and left at 0 when the card is disconnected or its
     * version text does not parse.
     */
    public static int serverVersion = 0;
    public static boolean sortChanged = false; // 此标志为true时代表排序方式被改变

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no list
     * activity is alive.
     */
    private static FileListActive instance = null;
    Button backButton;
    Button selectButton;
    TextView titleView;
    ImageView uploadButton;
    File downloadDir;
    LinearLayout toolbar;
    private FileAdapter adapter;
    private ArrayList<FileInfo> files;
    /**
     * Holds one flag per entry of files and is rebuilt all false each time multi-select starts.
     * Row taps and getView index it by list position, so it must match files in length while
     * selectMode is true.
     */
    private ArrayList<Boolean> checkedStates;
    private PullToRefreshListView refreshList;
    private ListView listView;
    /**
     * Index 0 is the current folder and the last entry is the empty root placeholder added in
     * onCreate, so a size of 1 means the root is shown and the back button is hidden.
     */
    private ArrayList<FileInfo> pathStack = new ArrayList<FileInfo>();// 这也是个堆栈 用来实现文件树 浏览
    private int pageNo = 1;

    private CardConnection shareClient = EZApplication.shareManager;
    boolean selectMode = false;
    /**
     * Count of true entries in checkedStates; the download button is enabled only while it is
     * above zero.
     */
    int checkedCount = 0;
    /**
     * applySortOrder loads this from the "filesort" preference on first use, and onResume re-sorts
     * only once it is no longer -1.
     */
    int sortType = -1; // -1 表示尚未读取排序设置
    /**
     * Both are set by the upload dialog's OK handler before the chooser starts. handleResult
     * uploads into currentSubPath, and on a cancel deleteRemoteFile lists currentPathParam, so
     * both must still hold the dialog's values when the result comes back.
     */
    private String currentSubPath = ""; // 上传的目标目录
    private String currentPathParam = ""; // 上传时所用的请求path参数
    /**
     * Created once in initViews and reused by every upload; handleResult resets its progress and
     * replaces its cancel button before showing it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Outside multi-select, a tap on a folder (type 3) pushes it onto pathStack and lists it, and
     * a tap on anything else opens it. In multi-select only type 4 entries toggle, and taps on
     * other entries do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            final FileInfo info = files.get(position);
            if (!selectMode) { // 非选择模式时
                if (info.getType().intValue() == 3) {
                    pathStack.add(0, info);
                    titleView.setText(info.getName());
                    loadFiles(info.getImgUrl());
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    // The warning does not stop the open: openFile still runs when the card is not
                    // connected.
                    if (!EZApplication.isCardConnected) {
                        UiHelper.showShortToast(FileListActive.this, getString(R.string.net_error_connect_ezshare));
                    }
                    openFile(info);
                }
            } else if (info.getType().intValue() == 4) { // 选择模式下
                // The tick icon is changed on the tapped row directly, and the flag stored below
                // makes getView draw the same state when the row is recycled.
                ImageView iconView = (ImageView) view
                        .findViewById(R.id.card_file_checked);

                if (checkedStates.get(position)) {
                    iconView.setVisibility(View.INVISIBLE);
                    checkedCount--;
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    checkedCount++;
                }

                if (checkedCount > 0) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }

                // The flag flips after the count is adjusted, so the count matches the true flags:
                // with 2 selected, tapping a selected row gives 1 and the title shows "1 / n".
                checkedStates.set(position, !checkedStates.get(position));
                titleView.setText(checkedCount + " / " + files.size());
            }
        }
    };
    /**
     * The back button climbs one folder outside multi-select and downloads the selection inside
     * it; the select button toggles multi-select on and off.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    // Pops the current folder so index 0 becomes the parent. The button is only
                    // visible when pathStack holds more than the root, so the pop never removes
                    // the root placeholder.
                    if (!selectMode) {// 这仅仅时 返回一层的动作
                        pathStack.remove(0);
                        FileInfo info = pathStack.get(0); // 获取当前父目录

                        // 回到最上层时 将返回按钮隐藏
                        if (pathStack.size() == 1) {
                            backButton.setVisibility(View.GONE);
                        }

                        titleView.setText(info.getName());
                        loadFiles(info.getImgUrl());
                    } else {// 进行下载选择的文件
                        downloadSelected();
                    }
                    break;
                case R.id.file_uplaod:
                    showUploadDialog();
                    break;
                case R.id.btn_choose:
                    // Entering multi-select turns the back button into a disabled download button
                    // and shows the selected count in the title. setSelectionMode(false) hides the
                    // tab toolbar and turns off pull-to-refresh while selecting.
                    if (!selectMode) {
                        selectButton.setText(R.string.cancel); // 改变标题 变为可选择模式
                        backButton.setText(R.string.download);// 改变标题，变为文件下载按钮
                        backButton.setEnabled(false);
                        backButton.setVisibility(View.VISIBLE);

                        titleView.setText("0 / " + files.size());
                        setSelectionMode(false);

                        checkedCount = 0;
                        checkedStates = new ArrayList<Boolean>();
                        for (int i = 0; i < files.size(); i++) {
                            checkedStates.add(false); // 全部标志为未选
                        }
                    } else {
                        selectButton.setText(R.string.select_multi);
                        backButton.setText(R.string.back);// 改变标题，变回返回按钮
                        if (pathStack.size() == 1) {
                            backButton.setVisibility(View.GONE);
                        } else {
                            backButton.setVisibility(View.VISIBLE);
                        }

                        backButton.setEnabled(true);
                        // 恢复原来的标题
                        titleView.setText(pathStack.get(0).getName());
                        setSelectionMode(true);
                    }

                    // selectMode flips only after the views are set up; the adapter refresh then
                    // makes every row redraw its tick, cover and delete-button state for the new
                    // mode.
                    selectMode = !selectMode;
                    // 刷新必要的视图(需要显示与隐藏之间的转化)
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public static FileListActive getInstance() {
        return instance;
    }

    /**
     * Chooses by name. A ".jpg" name, or any name the connection reports as an image, opens the
     * pager with just this entry. Media or playable names open a share menu anchored on the back
     * button, given the card URL and a local media path. All other files are queued for download.
     */
    private void openFile(final FileInfo info) {
        if (info.getName().toLowerCase().endsWith(".jpg")
                || shareClient.isImageFile(info.getName())) {
            // 进入图片预览器
            Intent it = new Intent();

            it.setClass(this, ImageViewPager.class);
            Bundle bundle = new Bundle();// 为跳转加数据
            bundle.putInt("selectIndex", 0); // 将其变为只发送当前一张
            bundle.putInt("type", 0);
            bundle.putSerializable("ezFile", info);
            it.putExtras(bundle);
            startActivity(it);
        } else if (shareClient.isMediaFile(info.getName())
                || DirSizeUtils.isPlayableFile(info.getName())) {

            // 媒体文件交由分享菜单处理
            String mediaPath = DirSizeUtils.getMediaPath(info
                    .getName());
            new ShareMenu(FileListActive.this, info.getImgUrl(), mediaPath)
                    .show(backButton);

        } else {
            // 其他文件 加入下载队列
            queueDownload(info);
        }
    }

    // 此方法用来获取指定目录下下的文件，设置到Files中
    private void loadFiles(final String path) {
        // Also called from the upload worker, so the views are changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
            }
        });
        // The listing runs on a worker thread, and its UI-thread callback checks the requested
        // path against pathStack index 0. Callers must therefore push or pop pathStack before
        // calling here, or the result is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final List<FileInfo> datas = shareClient
                        .listFiles(path);
                // This runs on a worker thread and fills a list of its own. The activity's list,
                // which taps read, and the adapter's copy are replaced on the UI thread below.
                final ArrayList<FileInfo> listed = new ArrayList<FileInfo>();
                if (datas != null) {
                    for (int i = 0; i < datas.size(); i++) {
                        // The "." and ".." entries are skipped in every folder. The "ezshare.cfg"
                        // entry is skipped only while pathStack has fewer than two entries, which
                        // is the root.
                        if (datas.get(i).getName().equals(".")
                                || datas.get(i).getName().equals("..")) // 过滤掉这两个
                        {
                        } else if (pathStack.size() < 2
                                && datas.get(i).getName().equals("ezshare.cfg")) {
                            // 过滤掉根目录下的配置文件
                        } else {// 添加文件到列表
                            listed.add(datas.get(i));
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listing of a folder left since it was asked for (two quick Backs)
                        // would replace the newer one: it is dropped.
                        if (!path.equals(pathStack.get(0).getImgUrl())) {
                            return;
                        }
                        files = listed;
                        // A null listing leaves an empty list and skips sorting, so a failed
                        // request shows an empty folder.
                        if (datas != null) {
                            applySortOrder(); // 设置显示顺序
                        }
                        // The adapter keeps its own copy, so the new list only appears after
                        // setFiles copies it in.
                        adapter.setFiles(files);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        refreshList.d(); // 加载完成后 显示加载完成
                        // Hiding the loading bar also re-enables the scrolling that
                        // showLoading(true) turned off.
                        showLoading(false); // 刷新结束 将加载提示隐藏
                    }
                });
            }
        }).start();

    }

    // 按文件名排序
    private void sortByName(boolean raisePriority) {
        // Each sort helper orders the activity's files list in place with a comparator built from
        // raisePriority. applySortOrder passes true for the ascending cases and false for the
        // descending ones.
        FileNameComparator comparator = new FileNameComparator(raisePriority);
        Collections.sort(files, comparator);
    }

    // 初始化页面视图 控件 链接
    private void initViews() {
        // The list and adapter are created here, before onCreate starts the first load, because
        // the load callback writes into both.
        files = new ArrayList<FileInfo>();
        backButton = (Button) findViewById(R.id.btn_back);

        selectButton = (Button) findViewById(R.id.btn_choose);
        titleView = (TextView) findViewById(R.id.txt_title);
        uploadButton = (ImageView) findViewById(R.id.file_uplaod);
        backButton.setOnClickListener(buttonClickListener);
        selectButton.setOnClickListener(buttonClickListener);
        uploadButton.setOnClickListener(buttonClickListener);
        // 视图列表等
        refreshList = (PullToRefreshListView) findViewById(R.id.ez_folder_list);
        listView = refreshList.getRefreshableView(); // 获取其中的viewList
        // The adapter starts with a copy of the empty list; loadFiles fills it later through
        // setFiles.
        adapter = new FileAdapter(FileListActive.this, files);
        listView.setAdapter(adapter);
        // Pulling the list re-lists the folder at pathStack index 0.
        refreshList.setOnRefreshListener(new PullToRefreshBase.b() {
            @Override
            public void a() {
                loadFiles(pathStack.get(0).getImgUrl());
            }
        });
        listView.setOnItemClickListener(itemClickListener);

        // Uses the parent activity as its context, like the other dialogs here. The empty number
        // format leaves no current/max count text next to the bar.
        progressDialog = new ProgressDialog(getParent());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("进度提示");
        progressDialog.setMessage("文件上传中请稍候...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("");
    }

    // 此函数的功能是将info加入 下载队列
    private void queueDownload(FileInfo info) {

        // The local copy is downloadDir plus the card's file name. A name whose canonical path
        // leaves downloadDir is dropped without a message.
        File downloadFile = new File(downloadDir, info.getName());
        if (!isInDownloadDir(downloadFile)) {
            return;
        }
        // A local file of the same byte length counts as already saved. A different length, such
        // as a partial earlier copy, is queued again.
        if (downloadFile.exists()) {
            if (downloadFile.length() == info.getFileSize()) { // 文件大小相同
                // 如果存在文件，则提示，并不进行下载
                UiHelper.showShortToast(this, getString(R.string.file_had_saved));
                return;
            }
        }

        // 否则 将其放入下载列表，启动服务后会根据此列表进行下载
        info.setPreview(UpdatePhotoService.sessionKey);
        // The session key is stored on the entry before it joins DownloadService.pendingShares,
        // and a message with what 0 goes to DownloadService.taskHandler after it.
        DownloadService.pendingShares.add(info);

        Message message = new Message();
        message.what = 0;
        DownloadService.taskHandler.sendMessage(message);
    }

    // 判断目标文件是否位于下载目录之内
    private boolean isInDownloadDir(File file) {
        try {
            // Canonical paths resolve "..", so a name like "../x" is judged by where it really
            // ends up. Appending the separator to the base keeps a sibling such as ".../files2/a"
            // from passing the prefix test against ".../files", and the folder itself does not
            // count as inside. Any IOException counts as outside.
            String base = downloadDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 删除卡上当前上传目录中的一个文件
    private void deleteRemoteFile(final String name) {
        // Runs on the upload worker thread and makes a fresh listing of the folder the upload
        // dialog stored; if the name is not found, nothing is deleted.
        List<FileInfo> datas = shareClient.listFiles(
                currentPathParam);
        if (datas != null) {
            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < datas.size(); i++) {
                names.add(datas.get(i).getName());
            }
            // Listed names come through FileInfo.setName (extension lower-cased), so the local
            // name is put in the same form before it is looked up.
            FileInfo local = new FileInfo();
            local.setName(name);
            int index = names.indexOf(local.getName());
            if (index != -1) // 在datas 中找到了 我要删除的文件
            {
                String parms = datas.get(index).getImgUrl();
                // The path argument is the text between the first and second "=" of the entry's
                // URL: for "a=b=c" it is "b". This matches how the adapter's delete button reads
                // file entries.
                String path = parms.split("=")[1]; // 仅获取参数
                shareClient.deleteFile(path);
            }

        }
    }

    private void sortBySize(boolean raisePriority) {
        FileSizeComparator comparator = new FileSizeComparator(raisePriority);
        Collections.sort(files, comparator);
    }

    private void checkServerState() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both are reset before the check. A disconnected card therefore leaves version 0
                // and no manage right, and the upload button is hidden.
                serverVersion = 0;
                canManage = false;
                if (shareClient.isConnected()) {
                    String versionInfo = shareClient.getVersionInfo()
                            .getImgUrl();

                    if (!DirSizeUtils.isEmpty(versionInfo)) {
                        try {
                            // The version is the four characters at indexes 2 to 5 of the reported
                            // text, so "xx3010yy" gives 3010. A shorter string or non-digits
                            // throw, are caught, and leave 0.
                            serverVersion = Integer.valueOf(versionInfo
                                    .substring(2, 6));
                        } catch (Exception e) {
                        }
                    }

                    canManage = shareClient.isManageable();
                }
                // Copied into a final local for the UI runnable; canManage is read there directly.
                final int version = serverVersion;
                // 下面将刷新 列表，看是否需要显示删除按钮
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 如果为可管理状态 则显示上传按钮
                        if (canManage || version >= 3000) {
                            uploadButton.setVisibility(View.VISIBLE);
                        } else {
                            uploadButton.setVisibility(View.GONE);
                        }
                        // Row delete buttons depend on canManage and serverVersion, so every row
                        // is redrawn once they change.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void sortByDate(boolean raisePriority) {
        FileDateComparator comparator = new FileDateComparator(raisePriority);
        Collections.sort(files, comparator);
    }

    private void applySortOrder() {
        // The preference is read only once, defaulting to 3. Later changes come through onResume,
        // which writes sortType itself before calling here.
        if (sortType < 0) {
            sortType = getSharedPreferences("filesort",
                    MODE_PRIVATE).getInt("type", 3);
        }

        // A stored value outside 0 to 7 matches no case and leaves the list in the order it was
        // listed.
        switch (sortType) {

            case 0: // 按名称 正序
                sortByName(true);
                break;
            case 1: // 按名称 倒序
                sortByName(false);
                break;
            case 2:// 按时间 正序
                sortByDate(true);
                break;
            case 3: // 按时间 倒序
                sortByDate(false);
                break;
            case 4: // 按大小 正序
                sortBySize(true);
                break;
            case 5: // 按大小 倒序
                sortBySize(false);
                break;
            case 6: // 按格式 正序
                sortByExtension(true);
                break;
            case 7: // 按格式 倒序
                sortByExtension(false);
                break;
        }

    }

    // 按格式排序，同一格式的文件归为一组
    private void sortByExtension(boolean raisePriority) {

        // Collections.sort is stable, so after this name sort the extension sort keeps names in
        // order within each extension.
        sortByName(raisePriority); // 首先将名称排序

        FileExtensionComparator comparator = new FileExtensionComparator(
                raisePriority);
        Collections.sort(files, comparator);

        List<String> separator = new ArrayList<String>(); // 用来存放分隔符
        List<List<FileInfo>> order = new ArrayList<List<FileInfo>>(); // 用来存放 分离标志与文件列表的映射关系
        FileInfo info;
        // Splits the sorted list into groups keyed by the text after the last dot, in the order
        // the keys first appear. "photo.JPG" has key "JPG", "README" has no dot and key "", and
        // all folders (type 3) share the key "..".
        for (int i = 0; i < files.size(); i++) {
            info = files.get(i);
            if (info.getType().intValue() != 3) {
                String[] nameSplits = info.getName().split("\\."); // 分割文件名
                String key = "";
                if (nameSplits.length > 1) {
                    key = nameSplits[nameSplits.length - 1]; // 取最后的后缀名
                }

                int index = separator.indexOf(key);
                if (index > -1) {
                    order.get(index).add(info);
                } else {
                    separator.add(key);
                    order.add(new ArrayList<FileInfo>());
                    order.get(separator.size() - 1).add(info);
                }
            } else {
                // 文件夹统一归入 ".." 分组，正序时放在最前
                int index = separator.indexOf("..");
                if (index > -1) {
                    order.get(index).add(info);
                } else {
                    if (raisePriority) {
                        separator.add(0, "..");
                    } else {
                        separator.add("..");
                    }

                    order.add(new ArrayList<FileInfo>());
                    order.get(separator.indexOf("..")).add(info);
                }
            }
        }

        // 重新排列 顺序
        ArrayList<FileInfo> newOrder = new ArrayList<FileInfo>();
        // The groups are joined in the order of the order list, and the joined list replaces
        // files.
        for (int i = 0; i < order.size(); i++) {
            newOrder.addAll(order.get(i));
        }

        files.clear();
        files = newOrder;
        return;
    }

    // 显示上传到这卡的弹出框（可以选择新建目录）
    private void showUploadDialog() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeigth = metrics.heightPixels;
        LinearLayout layout = new LinearLayout(FileListActive.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText input = new EditText(FileListActive.this);
        input.setLayoutParams(lp);
        input.setHint("默认为当前目录");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focusing the text field forces the soft keyboard open; both dialog buttons hide it again
        // through the field's window token.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputManager
                            .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        layout.addView(input);
        // Built on the parent activity. The OK handler turns the typed name into the upload target
        // and opens a file chooser.
        new AlertDialog.Builder(getParent())
                .setTitle("创建上传的目录")
                .setView(layout)
                .setPositiveButton(R.string.ok,

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // 收回键盘
                                inputManager.hideSoftInputFromWindow(
                                        input.getWindowToken(), 0);
                                // dir may be empty, in which case the upload goes into the folder
                                // being shown.
                                String dir = input.getText().toString();
                                try {
                                    // 获取此时的最上层目录，即参数某些值，默认上传到这个目录
                                    currentPathParam = pathStack.get(0)
                                            .getImgUrl();
                                    // An empty URL means the root, which leaves currentSubPath
                                    // empty. Otherwise the card path is the third "="-separated
                                    // part of the URL, decoded as GB2312.
                                    String params = currentPathParam;
                                    if (DirSizeUtils.isEmpty(params)) {
                                        currentSubPath = "";
                                    } else {
                                        String pathParam = params.split("=")[2];
                                        currentSubPath = URLDecoder.decode(
                                                pathParam, "GB2312");
                                    }

                                    // 以下是将当前进入的上传目录传入，以便在其中新建目录
                                    if (!DirSizeUtils.isEmpty(dir)
                                            && !DirSizeUtils.isEmpty(currentSubPath)) {
                                        // Inside a folder the typed name is appended after a
                                        // backslash, so a decoded path P with "new" typed becomes
                                        // P followed by "\new". At the root the typed name goes
                                        // directly under "A:\".
                                        currentSubPath = currentSubPath + "\\"
                                                + dir;
                                        // The new folder is where a cancelled upload is cleaned up.
                                        currentPathParam += URLEncoder.encode(
                                                "\\" + dir, "GB2312");
                                    } else if (!DirSizeUtils.isEmpty(dir)) {
                                        // 当前在根目录且dir 不为空，在根目录下新建目录
                                        currentSubPath = "A:\\" + dir;
                                        currentPathParam += URLEncoder.encode(
                                                "\\" + dir, "GB2312");
                                    }

                                    // 启动选择文件列表
                                    Intent target = new Intent(
                                            Intent.ACTION_GET_CONTENT);
                                    // Accepts any MIME type but only openable content. The chooser
                                    // is started from the parent activity with request code 1001,
                                    // which handleResult handles.
                                    target.setType("*/*");
                                    target.addCategory(Intent.CATEGORY_OPENABLE);

                                    try {
                                        getParent().startActivityForResult(
                                                Intent.createChooser(target,
                                                        "Select a File to Upload"),
                                                1001);// 添加回调 处理上传的文件
                                    } catch (ActivityNotFoundException ex) {
                                        // Without an app that can pick files, only a toast is
                                        // shown; the stored target values stay set.
                                        Toast.makeText(FileListActive.this,
                                                "Please install a File Manager.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // An encoding failure ends the handler before the chooser
                                    // opens.
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                inputManager.hideSoftInputFromWindow(
                                        input.getWindowToken(), 0);
                            }
                        }).create().show();

    }

    /**
     * Callers pass false when multi-select starts and true when it ends. The flag shows or hides
     * the shared tab toolbar and turns pull-to-refresh on or off. It is also sent as "clickable"
     * in a what-2 message to PhotoHostActive.mainHandler when that handler exists.
     */
    private void setSelectionMode(boolean isSelectionMode) {
        if (isSelectionMode) {
            toolbar.setVisibility(ImageView.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        refreshList.setPullToRefreshEnabled(isSelectionMode);// 执行的刷新是否 可拉动

        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putBoolean("clickable", isSelectionMode);
        message.setData(bundle);

        if (PhotoHostActive.mainHandler != null) {
            PhotoHostActive.mainHandler.sendMessage(message);

        }

    }

    private void downloadSelected() {
        // Walks checkedStates alongside files by index. Selected entries that fall outside
        // downloadDir, or already exist locally with the same size, are skipped silently, unlike
        // queueDownload's toast.
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.get(i)) { // 选中
                FileInfo info = files.get(i);
                File downloadFile = new File(downloadDir, info.getName());
                if (!isInDownloadDir(downloadFile)) {
                    continue;
                }
                if (downloadFile.exists()) {
                    if (downloadFile.length() == info.getFileSize()) { // 文件大小相同
                        continue;
                    }
                }

                // 否则 将其放入下载列表，启动服务后会根据此列表进行下载
                info.setPreview(UpdatePhotoService.sessionKey);
                DownloadService.pendingShares.add(info);

            }
        }

        // One message is sent after the loop, even when nothing was queued.
        Message message = new Message();
        message.what = 0;
        DownloadService.taskHandler.sendMessage(message);

        // 取消选择状态
        selectButton.setText(R.string.select_multi);
        // The rest repeats the leave-multi-select branch of the select button, so a download also
        // ends multi-select.
        backButton.setText(R.string.back);// 改变标题，变回返回按钮
        if (pathStack.size() == 1) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        titleView.setText(pathStack.get(0).getName());
        setSelectionMode(true);

        selectMode = !selectMode;
        // 刷新必要的视图(需要显示与隐藏之间的转化)
        adapter.notifyDataSetChanged();
    }

    private void showLoading(boolean showLoading) {
        // The loading bar is looked up on each call; while it shows, list scrolling is turned off.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        progressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);

        if (showLoading) {
            refreshList.setAllowScroll(false);// 开始加载数据，将禁止屏幕滚动 防止状态意外出现
        } else {
            refreshList.setAllowScroll(true);// 重新允许屏幕滚动，用户操作
        }

    }

    /**
     * Request 1001 comes from the upload dialog's chooser. The chosen URI is turned into a file
     * path, the progress dialog is reset with a cancel button, and the upload runs on a worker
     * thread into the currentSubPath the dialog stored.
     */
    protected void handleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        // A null intent or a path that cannot be resolved goes to the catch below,
                        // which shows the failure toast without starting an upload.
                        final File selectFile = new File(UriPathResolver.resolvePath(this, uri));
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 取消上传
                                        if (shareClient.cancelUpload()) {
                                        }
                                    }
                                });
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final UploadListener uploadListener = new UploadListener() {
                            @Override
                            public void onProgress(int current, int all) {
                                // A progress of 0 marks the start of a transfer, which is when the
                                // total becomes the dialog maximum.
                                if (current == 0) {
                                    progressDialog.setMax(all);
                                }
                                progressDialog.setProgress(current);
                            }
                        };

                        // 执行上传，成功后刷新列表
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Result codes: 1 means uploaded, after which loadFiles re-lists
                                // the current folder and moves its view work to the UI thread
                                // itself. 2 means the card lacks space, 0 means cancelled, and any
                                // other value means failed.
                                int result = shareClient
                                        .uploadFile(selectFile, currentSubPath,
                                                uploadListener);
                                String msg;
                                if (result == 1) {// 上传成功
                                    // 刷新此目录列表
                                    loadFiles(pathStack.get(0).getImgUrl());
                                    msg = "上传成功";
                                } else if (result == 2) {
                                    msg = "存储卡空间不足";
                                } else if (result == 0) { // 手机上点击取消上传

                                    try {
                                        // After a cancel the thread waits three seconds before
                                        // listing the target folder and deleting the partly
                                        // written file by name.
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    deleteRemoteFile(selectFile.getName()); // 删除不完全上传的文件
                                    msg = "已取消";
                                } else {
                                    msg = "上传失败";
                                }

                                final String finalMsg = msg;
                                // The toast and the dismissal run on the UI thread; the toast uses
                                // the parent activity.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiHelper.showShortToast(
                                                FileListActive.this.getParent(),
                                                finalMsg);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }).start();

                    } catch (Exception ex) {
                        UiHelper.showShortToast(this, "文件上传失败");
                    }
                }

                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<File> chosenFiles = (ArrayList<File>) data.getSerializableExtra("filelist");
                    for (int i = 0; i < chosenFiles.size(); i++) {
                        File file = chosenFiles.get(i);
                    }
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_folder_view);
        initViews();
        // The empty entry is the root placeholder kept at the bottom of pathStack. It must be in
        // place before loadFiles, whose callback reads pathStack index 0.
        pathStack.add(new FileInfo());// 加入一个空对象，充当根目录 此处的目录名为空

        loadFiles("");// 此时请求的是根目录
        // 下载目录
        downloadDir = new File(new File(
                EZApplication.storageRoots.get(0), "ezShare"), "files");

        sortChanged = false; // 进入目录列表就将标志重置
        // The toolbar is the host's tab group, which setSelectionMode shows and hides.
        // downloadDir, set just above to ezShare/files on the first storage root, is only read
        // when a file is opened or downloaded.
        toolbar = PhotoHostActive.mainTabGroup; // 取得相关控件

        // Published last, so getInstance only returns an activity whose views are already set up.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside multi-select, Back climbs one folder like the on-screen back button and consumes
        // the key. At the root, or in multi-select, the key goes to the superclass, so Back does
        // not leave multi-select here.
        if (!selectMode && keyCode == KeyEvent.KEYCODE_BACK) {
            if (pathStack.size() == 1) {
                // 只有一层的情况下，直接调用本类的前一层操作
                return super.onKeyDown(keyCode, event);
            } else {
                pathStack.remove(0);
                FileInfo info = pathStack.get(0); // 获取当前父目录
                if (pathStack.size() == 1) {
                    backButton.setVisibility(View.GONE);
                }

                titleView.setText(info.getName());
                loadFiles(info.getImgUrl());
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server check runs on the first resume and then only after needLoad is set true
        // again.
        if (needLoad) {
            needLoad = false;
            checkServerState();
        }
        // Re-sorting happens only when the stored type differs from the one in use. It reorders
        // the current files list without a new listing.
        if (sortType > -1 && sortChanged) { // 已初始化完毕 且 排列顺序改变了 才需要重新排列
            int settingSortType = getSharedPreferences(
                    "filesort", MODE_PRIVATE).getInt(
                    "type", 3);
            if (settingSortType != sortType) {
                sortType = settingSortType;
                applySortOrder();
                // The re-sorted list must be copied into the adapter, which holds its own list.
                adapter.setFiles(files);
                adapter.notifyDataSetChanged(); // 刷新相关视图
            }

            sortChanged = false;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 目录文件列表的适配器
    class FileAdapter extends BaseAdapter {
        int itemWidth;
        /**
         * Holds the row being bound during a getView call; each row keeps its own holder in its
         * tag.
         */
        ViewHolder holder = null;
        private CardConnection shareClient = EZApplication.shareManager;
        /**
         * The adapter owns a separate list filled by copying, so callers must use setFiles to
         * change what is shown. A delete removes the entry from this list and from the activity's.
         */
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        Context context;
        ImageLoader imageLoader;

        public FileAdapter(Context context, ArrayList<FileInfo> files) {
            this.context = context;
            this.files.addAll(files); // 添加该目录下的多个文件对象
            imageLoader = ImageLoader.getInstance();

        }

        // 对文件名进行缩短显示
        private String shortenName(String originName) {
            String frontName = "";
            String backName = "";
            // The base is the text before the first dot and the extension the text after the last
            // dot. A base over 11 characters keeps its first and last 5, so "ABCDEFGHIJKLM.txt"
            // becomes "ABCDE...IJKLM.txt". Middle parts are dropped when shortening, so
            // "abcdefghijkl.tar.gz" shows as "abcde...hijkl.gz". A name with no dot has no
            // extension: "ABCDEFGHIJKLM" becomes "ABCDE...IJKLM".
            String name = originName.split("\\.")[0];
            String extName = originName.split("\\.")[originName.split("\\.").length - 1]; // 获取后缀名
            if (name.length() > 11) {
                frontName = name.substring(0, 5);
                backName = name.substring(name.length() - 5, name.length());
                name = frontName + "..." + backName;
                originName = originName.indexOf('.') < 0 ? name : name + "." + extName;
            }
            return originName;
        }

        public FileInfo getFile(int position) {
            return files.get(position);
        }

        /**
         * Clears and copies, so later changes to the passed list do not reach the adapter.
         */
        public void setFiles(ArrayList<FileInfo> files) {// 设置该适配器绑定的文件列表
            this.files.clear();
            this.files.addAll(files);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return getFile(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FileInfo info = getFile(position);
            // Rows are inflated once and their child views cached in a ViewHolder tag. Recycled
            // rows are reset below, because each branch sets the visibility of every child it
            // uses.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.card_folder_item, null);

                holder.typeIcon = (ImageView) convertView.findViewById(R.id.card_file_type);
                holder.nameView = (TextView) convertView.findViewById(R.id.card_file_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.card_file_info);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.card_folder_delete);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.card_file_checked);
                holder.coverView = (LinearLayout) convertView.findViewById(R.id.card_folder_cover);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag(); // 重复使用此处理
            }

            int padding = (int) (DirSizeUtils.dipToPx(context, 5) * 2);
            int contentWidth = itemWidth - padding;

            // Folder rows (type 3) never show a tick. In multi-select they show the cover layout;
            // otherwise they show the delete button when the card allows managing or reports
            // version 1640. File rows show size and date, a tick when selected in multi-select,
            // and the same delete rule outside multi-select.
            if (info.getType().intValue() == 3) {
                holder.typeIcon.setImageResource(R.drawable.folder_icon);

                if (selectMode) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.coverView.setVisibility(View.VISIBLE);

                } else {
                    if (canManage || serverVersion == 1640) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                    holder.coverView.setVisibility(View.GONE);
                }

                holder.checkBox.setVisibility(View.INVISIBLE);
                String createTime = shareClient.formatDate(Long.valueOf(info
                        .getCreateTime()));
                holder.infoView.setText(createTime);
            } else {// 文件
                holder.typeIcon.setImageResource(DirSizeUtils.getFileIcon(info
                        .getName()));
                holder.deleteButton.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                String sizeInfo = (new ExifInfoBuilder()).formatSize(info
                        .getFileSize());
                String createTime = shareClient.formatDate(Long.valueOf(info
                        .getCreateTime()));
                holder.infoView.setText(sizeInfo + " | " + createTime);

                // 若为选择模式 且为文件则显示
                if (selectMode && checkedStates.get(position)) { // 当前选中（仅文件的视图中存在）
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }

                if (!selectMode && (canManage || serverVersion == 1640)) { // 删除文件需要管理权限
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }

            }

            // A new listener is bound on every call, so a recycled row deletes the entry it now
            // shows, which is captured as info.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showConfirmDialog(
                            FileListActive.this.getParent(),
                            "提示",
                            "文件删除之后不可恢复，确定要删除吗？",
                            "确定",
                            "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Folder URLs give their path from the third
                                                // "="-separated part and file URLs from the second,
                                                // matching what the upload dialog and
                                                // deleteRemoteFile read.
                                                String path = "";
                                                if (info.getType().intValue() == 3) {
                                                    path = info.getImgUrl()
                                                            .split("=")[2];
                                                } else {
                                                    path = info.getImgUrl()
                                                            .split("=")[1];
                                                }
                                                // The delete runs on a worker thread. Only on
                                                // success is the entry removed, first from the
                                                // adapter's list and then from the activity's, and
                                                // the list redrawn.
                                                final boolean successDeleted = shareClient
                                                        .deleteFile(path);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UiHelper.showShortToast(
                                                                FileListActive.this,
                                                                successDeleted ? "文件删除成功"
                                                                        : "文件删除失败");
                                                        if (successDeleted) {
                                                            // 从列表中移除已删除的文件并刷新
                                                            files.remove(info);
                                                            FileListActive.this.files
                                                                    .remove(info);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                UiHelper.showShortToast(
                                                        FileListActive.this,
                                                        "文件删除失败");
                                            }
                                        }
                                    }).start();

                                }
                            }, null);

                }
            });

            // 每一文件项的名称的
            holder.nameView.setText(shortenName(info.getName()));

            return convertView;
        }

        /**
         * Caches the child views of one inflated row so getView does not look them up again.
         */
        private class ViewHolder {
            ImageView typeIcon;
            TextView nameView;
            TextView infoView;
            ImageView deleteButton;
            ImageView checkBox;
            LinearLayout coverView;
        }
    }

}
