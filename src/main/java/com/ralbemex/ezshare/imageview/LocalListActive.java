package com.ralbemex.ezshare.imageview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.share.ShareMenu2;
import com.ralbemex.ezshare.util.FileExtensionComparator2;
import com.ralbemex.ezshare.util.FileNameComparator2;
import com.ralbemex.ezshare.util.FileSizeComparator2;
import com.ralbemex.ezshare.util.FileTimeComparator;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * File view of the local tab (LocalSwitchHost mode 1), the phone-side twin of FileListActive: it
 * lists the files downloaded into ezShare/files on the first storage root, sorted by the order
 * chosen in the settings ("filesort"/"type"), and browses its folders; a tapped file is offered
 * to the apps that take it. listHandler message 0 reloads the list after a new file; sortChanged
 * makes the next resume re-sort.
 */
public class LocalListActive extends BaseActivity {
    /**
     * Set by the settings when the sort order changes; read and cleared in onResume.
     */
    public static boolean sortChanged = false;
    /**
     * Message 0 lists the current folder again. Null before onCreate and after onDestroy.
     */
    public static Handler listHandler;

    Button backButton;
    Button selectButton;
    TextView titleView;
    ImageView uploadButton;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private FileAdapter adapter;
    /**
     * The files of the folder shown, in display order. Filled on a worker thread; the adapter
     * keeps its own copy, handed over on the UI thread.
     */
    private ArrayList<File> files = new ArrayList<File>();
    /**
     * Index 0 is the folder shown; the last element is the download folder itself.
     */
    private ArrayList<File> pathStack = new ArrayList<File>();
    int sortType = -1; // -1: the setting has not been read yet

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Through the list's own adapter, so a header row, if any, gives no file.
            File file = (File) parent.getAdapter().getItem(position);
            if (file == null) {
                return;
            }
            if (file.isDirectory()) {
                pathStack.add(0, file);
                titleView.setText(file.getName());
                backButton.setVisibility(View.VISIBLE);
                loadFiles();
            } else {
                openFile(file);
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    goUp();
                    break;
                default:
                    break;
            }
        }
    };

    class ListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadFiles();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The download folder of card files: ezShare/files on the first storage root.
     */
    static File getDownloadDir() {
        return new File(new File(EZApplication.storageRoots.get(0), "ezShare"), "files");
    }

    private void goUp() {
        if (pathStack.size() < 2) {
            return;
        }
        pathStack.remove(0);
        if (pathStack.size() == 1) {
            backButton.setVisibility(View.GONE);
        }
        titleView.setText(pathStack.get(0).getName());
        loadFiles();
    }

    /**
     * Offers the apps that take the file in the apps panel, as FileListActive does for a card's
     * media file: a photo as an image, any other file by its type.
     */
    private void openFile(File file) {
        if (DirSizeUtils.isImageFile(file.getName())) {
            new ShareMenu2(this, file, 0).show(titleView);
        } else {
            ArrayList<File> one = new ArrayList<File>();
            one.add(file);
            new ShareMenu2(this, one, DirSizeUtils.getMimeType(file.getName()), 0).show(titleView);
        }
    }

    /**
     * Lists the folder shown on a worker thread, sorts it and shows it. A missing folder gives an
     * empty list.
     */
    private void loadFiles() {
        final File dir = pathStack.get(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<File> listed = new ArrayList<File>();
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        listed.add(child);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later folder change makes this result stale.
                        if (pathStack.isEmpty() || !dir.equals(pathStack.get(0))) {
                            return;
                        }
                        files.clear();
                        files.addAll(listed);
                        applySortOrder();
                        adapter.setFiles(files);
                        adapter.notifyDataSetChanged();
                        refreshList.d();
                    }
                });
            }
        }).start();
    }

    /**
     * Sorts files by the stored order: 0 name up, 1 name down, 2 date up, 3 date down (the
     * default), 4 size up, 5 size down, 6 type up, 7 type down. Other values keep the listing
     * order.
     */
    private void applySortOrder() {
        if (sortType < 0) {
            sortType = getSharedPreferences("filesort", MODE_PRIVATE).getInt("type", 3);
        }
        switch (sortType) {
            case 0:
                sortByName(true);
                break;
            case 1:
                sortByName(false);
                break;
            case 2:
                sortByDate(true);
                break;
            case 3:
                sortByDate(false);
                break;
            case 4:
                sortBySize(true);
                break;
            case 5:
                sortBySize(false);
                break;
            case 6:
                sortByExtension(true);
                break;
            case 7:
                sortByExtension(false);
                break;
            default:
                break;
        }
    }

    private void sortByName(boolean ascending) {
        Collections.sort(files, new FileNameComparator2(ascending));
    }

    // Equal keys answer "equal", as the time and size comparators do, so the sort keeps them in
    // place.
    private void sortByDate(boolean ascending) {
        final FileTimeComparator comparator = new FileTimeComparator(ascending);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.lastModified() == f2.lastModified() ? 0 : comparator.compare(f1, f2);
            }
        });
    }

    private void sortBySize(boolean ascending) {
        final FileSizeComparator2 comparator = new FileSizeComparator2(ascending);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.length() == f2.length() ? 0 : comparator.compare(f1, f2);
            }
        });
    }

    /**
     * Files grouped by extension, names sorted inside each group; folders form one group, first
     * when ascending and last when descending.
     */
    private void sortByExtension(boolean ascending) {
        sortByName(ascending);
        List<File> folders = new ArrayList<File>();
        List<File> plain = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                plain.add(file);
            } else {
                folders.add(file);
            }
        }
        Collections.sort(plain, new FileExtensionComparator2(ascending));
        files.clear();
        if (ascending) {
            files.addAll(folders);
            files.addAll(plain);
        } else {
            files.addAll(plain);
            files.addAll(folders);
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        selectButton = (Button) findViewById(R.id.btn_choose);
        titleView = (TextView) findViewById(R.id.txt_title);
        uploadButton = (ImageView) findViewById(R.id.file_uplaod);
        // Nothing here is uploaded or selected for download.
        selectButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        backButton.setText(R.string.back);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(buttonClickListener);
        refreshList = (PullToRefreshListView) findViewById(R.id.ez_folder_list);
        listView = refreshList.getRefreshableView();
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);
        refreshList.setOnRefreshListener(new PullToRefreshBase.b() {
            @Override
            public void a() {
                loadFiles();
            }
        });
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_folder_view);
        initViews();
        File root = getDownloadDir();
        pathStack.add(root);
        titleView.setText(root.getName());
        sortChanged = false;
        listHandler = new ListHandler();
        loadFiles();
    }

    @Override
    protected void onDestroy() {
        listHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves a subfolder; at the download folder it gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && pathStack.size() > 1) {
            goUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As in FileListActive: re-sort only once the setting has been read and it changed.
        if (sortType > -1 && sortChanged) {
            int settingSortType = getSharedPreferences("filesort", MODE_PRIVATE).getInt("type", 3);
            if (settingSortType != sortType) {
                sortType = settingSortType;
                applySortOrder();
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
            }
            sortChanged = false;
        }
    }

    class FileAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<File> files = new ArrayList<File>();

        public FileAdapter(Context context) {
            this.context = context;
        }

        public void setFiles(ArrayList<File> files) {
            this.files.clear();
            this.files.addAll(files);
        }

        // Long base names keep their first and last 5 characters, as in FileListActive.
        private String shortenName(String originName) {
            String[] parts = originName.split("\\.");
            if (parts.length == 0) {
                return originName;
            }
            String name = parts[0];
            String extName = parts[parts.length - 1];
            if (name.length() > 11) {
                name = name.substring(0, 5) + "..." + name.substring(name.length() - 5);
                originName = name + "." + extName;
            }
            return originName;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = files.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.card_folder_item, null);
            }
            ImageView typeIcon = (ImageView) convertView.findViewById(R.id.card_file_type);
            TextView nameView = (TextView) convertView.findViewById(R.id.card_file_name);
            TextView infoView = (TextView) convertView.findViewById(R.id.card_file_info);
            convertView.findViewById(R.id.card_folder_delete).setVisibility(View.GONE);
            convertView.findViewById(R.id.card_file_checked).setVisibility(View.INVISIBLE);
            ((LinearLayout) convertView.findViewById(R.id.card_folder_cover)).setVisibility(View.GONE);

            String date = DirSizeUtils.formatDate(new Date(file.lastModified()));
            if (file.isDirectory()) {
                typeIcon.setImageResource(R.drawable.folder_icon);
                infoView.setText(date);
            } else {
                typeIcon.setImageResource(DirSizeUtils.getFileIcon(file.getName()));
                infoView.setText(DirSizeUtils.formatSize(file.length()) + " | " + date);
            }
            nameView.setText(shortenName(file.getName()));
            return convertView;
        }
    }
}
