/*
 * A layout that lists the current identity's downloaded files from the local database, filters
 * them by name as the user types, and reports picks to an OnSelectItemListener. Every query (the
 * initial load, each non-empty text change, and clearing the text) runs on a new thread and posts
 * its result to mHandler, tagged with a generation number. The handler drops any message whose
 * generation is not the latest, so a slower earlier query cannot overwrite a newer one. A click
 * first passes size limits and then notifies the listener, while selectedFiles grows only through
 * handleSelectedFile.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.filepicker.DownLoadFilePluginAdapter;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileScreen extends LinearLayout {
    /**
     * 通过数据库查询文件
     */
    private static final int QUERRY_FILE_BY_DB = 1;

    /**
     * Message code for a query that returned no rows; the handler then hides the list and shows
     * the nodata image.
     */
    private static final int QUERRY_FILE_EMPTY = 0;

    private XListView listView;

    private EditText  searchName;

    /**
     * Backing list shared with the adapter; the handler clears and refills it in place rather than
     * replacing it, and click positions index into it.
     */
    private ArrayList<FilePO> resultFiles = new ArrayList<FilePO>();

    private DownLoadFilePluginAdapter adapter;

    private Context mContext;

    private OnSelectItemListener onSelectItemListener;

    /**
     * Selects toggle mode in the click handler and is also passed to the adapter.
     */
    private boolean mOptMultiFileItem = true;

    /**
     * Size of what is already attached, in bytes; it is used only when fromMailSelect is true and
     * is added to the clicked file's size.
     */
    private int totalSize;

    /**
     * When true, the per-file upload limit is skipped and the mail total limit applies instead.
     */
    private boolean fromMailSelect;

    /**
     * Only the second constructor sets this; when true, the handler keeps only files whose
     * extension contains "doc" or "ppt".
     */
    private boolean mSelectFromDocView = false;

    private ImageView nodata;

    private ImageView searchRemoveIcon;

    /**
     * Files marked as selected, matched by name through containObj; the adapter receives this list
     * to draw check states.
     */
    private List<FilePO> selectedFiles = new ArrayList<FilePO>();

    /**
     * Bumped by each query before its thread starts; workers copy their value into msg.arg1 and
     * the handler ignores any other value.
     */
    private int queryGeneration;

    /**
     * Constructor for use with layout attributes; mSelectFromDocView stays false here.
     */
    public DownloadFileScreen(Context context, AttributeSet attrs, OnSelectItemListener onSelectItemListener,
            boolean mOptMultiFileItem, int totalSize, boolean fromMailSelect) {
        super(context, attrs);
        mContext = context;
        this.onSelectItemListener = onSelectItemListener;
        this.mOptMultiFileItem = mOptMultiFileItem;
        this.totalSize = totalSize;
        this.fromMailSelect = fromMailSelect;
        init();
    }

    public DownloadFileScreen(Context context, OnSelectItemListener onSelectItemListener, boolean mOptMultiFileItem,
            boolean mSelectFromDocView, int totalSize, boolean fromMailSelect) {
        super(context);
        mContext = context;
        this.onSelectItemListener = onSelectItemListener;
        this.mOptMultiFileItem = mOptMultiFileItem;
        this.mSelectFromDocView = mSelectFromDocView;
        this.totalSize = totalSize;
        this.fromMailSelect = fromMailSelect;
        init();
    }

    /**
     * The adapter is attached to resultFiles before the first query starts, so the handler's
     * notifyDataSetChanged reaches it.
     */
    private void init() {
        View view = View.inflate(mContext, R.layout.mx_download_file_screen, null);
        listView = (XListView) view.findViewById(R.id.overload_file_xlist);
        nodata = (ImageView) view.findViewById(R.id.mx_file_pick_download_nodata);
        searchName = (EditText) view.findViewById(R.id.searchName);
        searchRemoveIcon = (ImageView) view.findViewById(R.id.remove_icon);
        // Both pull gestures are off because every query loads the whole result at once.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        adapter = new DownLoadFilePluginAdapter(mContext, resultFiles, mOptMultiFileItem);
        listView.setAdapter(adapter);
        getDownloadFileDataByDB();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilePO file = resultFiles.get(position);
                int maxFileSize = WBSysUtils.uploadFileMaxSize();
                // With an upload limit of 10, the bound is 10 * 1024 * 1024 = 10485760 bytes, so a
                // 12 MB file shows the oversize dialog and is not reported.
                if (!fromMailSelect && file.getSize() > maxFileSize * 1024 * 1024) {
                    // 判断文件大小是否超出设置的最大值
                    WBSysUtils.showAlertDialog(mContext,
                            null, String.format(
                            ResourceUtil.getConfString(mContext, "mx_attachement_oversize"), maxFileSize));
                    return;
                }
                // The mail limit defaults to 50 * 1024 * 1024 = 52428800 bytes and is replaced by
                // the config string, parsed as an integer byte count, when that string is
                // non-empty.
                String string = ResourceUtil.getConfString(mContext, "mx_mail_message_max_size");
                int maxAttchMentSize = 50 * 1024 * 1024;
                if (!TextUtils.isEmpty(string)) {
                    maxAttchMentSize = Integer.parseInt(string);
                }
                if(fromMailSelect){
                    //邮件添加附件时判断超出邮件最大值
                    if(	 (totalSize + file.getSize()) > maxAttchMentSize){
                        int maxSize = maxAttchMentSize/(1024*1024);
                        String sizeLimit = mContext.getResources().getString(R.string.mx_mail_attachement_add_max_size);
                        sizeLimit = String.format(sizeLimit, maxSize);
                        WBSysUtils.toast(mContext, sizeLimit, Toast.LENGTH_LONG);
                        return;
                    }
                }
                if (mOptMultiFileItem) {
                    ImageView checkIcon = (ImageView) view.findViewById(R.id.checkbox);
                    // Lookup is by file name, so a different file with the same name also counts
                    // as selected.
                    int index = containObj(selectedFiles, file);
                    if (index != -1) {
                        // 如果该文件已经在选择的队列里，就将它移除
                        selectedFiles.remove(index);
                        adapter.setSelectedFiles(selectedFiles);
                        onSelectItemListener.onItemReduceListener(file);
                    } else {
                        // 如果该文件是没有选中的，就通知添加
                        onSelectItemListener.onItemAddListener(file);
                    }
                } else {
                    // Single-select mode always reports an add and keeps no selection state here.
                    onSelectItemListener.onItemAddListener(file);
                }
            }
        });


        searchName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke starts a new thread; the generation check keeps only the last result.
            // Empty text reloads the full list and hides the keyboard.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterStr = s.toString();
                if (!TextUtils.isEmpty(filterStr)) {
                    // Need to filter
                    searchRemoveIcon.setVisibility(View.VISIBLE);
                    fuzzyQueryFileByName(filterStr);
                } else {
                    searchRemoveIcon.setVisibility(View.GONE);
                    getDownloadFileDataByDB();
                    WBSysUtils.hideSoftInput(mContext,searchName);
                }
            }
        });

        searchRemoveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides this icon and reloads the
                // full list.
                searchName.setText("");
            }
        });

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll-state change hides the soft keyboard so it does not cover the list.
                WBSysUtils.hideSoftInput(mContext,searchName);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


    }

    /**
     * Created without a Looper, so it runs on the looper of the thread that builds this view. That
     * is what lets the worker threads post results for the view to apply.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stale result from a superseded query; applying it would overwrite the newer list.
            if (msg.arg1 != queryGeneration) {
                return;
            }
            switch (msg.what) {
                case QUERRY_FILE_BY_DB:
                    listView.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                    resultFiles.clear();
                    resultFiles.addAll((ArrayList<FilePO>) msg.obj);
                    // Keeps a file by the text from its last dot: "report.docx" gives ".docx",
                    // which is kept, and "notes.txt" is dropped. Names with no dot are dropped. If
                    // nothing is left, the list stays visible but empty instead of showing the
                    // nodata image.
                    if(mSelectFromDocView){
                        List<FilePO> docOrPpts = new ArrayList<FilePO>();
                        for(FilePO fileItem:resultFiles){
                            int index = fileItem.getName().lastIndexOf(".");
                            if(index!=-1){
                                String end = fileItem.getName().substring(index);
                                if(end.contains("doc")||end.contains("ppt")){
                                    docOrPpts.add(fileItem);
                                }
                            }

                        }
                        resultFiles.clear();
                        resultFiles.addAll(docOrPpts);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case QUERRY_FILE_EMPTY:
                    listView.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Loads all downloads for the current identity on a background thread; only the result of
     * the latest query is applied.
     */
    private void getDownloadFileDataByDB() {
        // The user id is read here on the calling thread; only the database query runs on the
        // worker.
        final int generation = ++queryGeneration;
        final int currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        final FileDBService localFileservice = FileDBService.getInstance(mContext);
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<FilePO> data = localFileservice.getDownloadedFileByUser(currentUserId);
                if (!data.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.obj = data;
                    msg.what = QUERRY_FILE_BY_DB;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = QUERRY_FILE_EMPTY;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * Same flow as getDownloadFileDataByDB, but with the search text passed as the name filter.
     */
    private void fuzzyQueryFileByName(final String limit) {
        final int generation = ++queryGeneration;
        final int currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        final FileDBService localFileservice = FileDBService.getInstance(mContext);
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<FilePO> data = localFileservice.fuzzyQueryFileByName(currentUserId, limit);
                if (!data.isEmpty()) {
                    Message msg = Message.obtain();
                    msg.obj = data;
                    msg.what = QUERRY_FILE_BY_DB;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = QUERRY_FILE_EMPTY;
                    msg.arg1 = generation;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();

    }


    /**
     * Linear scan by name using TextUtils.equals, so two null names also match. It returns the
     * first matching index, or -1 if there is none.
     */
    public int containObj(List<FilePO> objList, FilePO obj) {
        for (int i = 0; i < objList.size(); i++) {
            if (TextUtils.equals(objList.get(i).getName(), obj.getName())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * 还原已选的文件
     */
    public Boolean handleSelectedFile(Context context, FilePO obj) {
        // The file is added only if its local path exists on disk; there is no duplicate check, so
        // repeat calls add it again.
        File file = new File(obj.getLocal_file_path());
        if (file.exists()) {
            selectedFiles.add(obj);
            adapter.setSelectedFiles(selectedFiles);
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }


    /**
     * Callbacks for clicks: an add for a new pick, or a reduce when a multi-select item already in
     * selectedFiles is clicked again.
     */
    public interface OnSelectItemListener {
        void onItemAddListener(FilePO item);

        void onItemReduceListener(FilePO item);
    }

}
