/*
 * Shows the signed-in identity's files in one XListView, in one of two modes chosen by an intent
 * extra: files downloaded to the device, read from a local database on a pool thread, or files the
 * user uploaded, fetched page by page from a remote service. Both modes fill the shared files
 * list. Database loads hand their results back through newfiles and a REFRESH_MESSAGE on mHandler,
 * while remote callbacks update the list directly on the main thread. A debounced search box
 * filters the list. A long press opens a delete/forward sheet, and a batch-delete edit mode tracks
 * checked entries in selectedFiles, keyed by file id. Forwarding builds a file ConversationMessage
 * and opens a conversation picker, asking first when the device is off Wi-Fi and the file is over
 * a configured size.
 */
package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.ErrorHandler;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.FileClickListener;
import com.welbefen.kit.internal.common.adapter.DownLoadedFileAdapter;
import com.welbefen.kit.internal.common.adapter.FileComplexAdapter;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.common.view.dialog.FileUploadBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.FileUploadLongClickBottomDialog;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implements IXListViewListener so the list's pull-to-refresh and load-more gestures call
 * onRefresh and onLoadMore. onCreate creates only one of the two adapter fields, chosen by
 * currentRequestType: adapter for the downloaded mode, uploadFileAdapter for the uploaded mode.
 */
public class DownloadedFileActivity extends BaseActivity implements IXListViewListener {

    /**
     * Adapter state codes. SELECT_ALL means every entry is checked and CANCEL_SELECT_ALL means
     * not. handleSelectAll reads the adapter's stored state to decide which way to toggle, and
     * updateDeleteButtonState writes the state back after each change.
     */
    public static final int SELECT_ALL = -3;
    public static final int CANCEL_SELECT_ALL = -4;
    /**
     * Message codes that MyHandler accepts besides REFRESH_MESSAGE, since the upload adapter
     * receives mHandler through setHandler. For SHORT_CLICK_ITEM, obj is cast to an Integer
     * position; for LONG_CLICK_DELETE_ITEM, obj is cast to a String and parsed into a position.
     */
    public static final int SHORT_CLICK_ITEM = 0x800;
    public static final int LONG_CLICK_DELETE_ITEM = 0x400;
    /**
     * Posted after a background database load has stored its result in newfiles, so the swap into
     * files and the adapter refresh happen on the handler's thread, not the pool thread.
     */
    private static final int REFRESH_MESSAGE = 0x00;
    /**
     * Intent extra key that picks the mode. A missing extra falls back to REQUEST_TYPE_DOWNLOADED.
     */
    public static final String REQUEST_TYPE_KEY = "request_type";
    public static final int REQUEST_TYPE_DOWNLOADED = 0; //只管理已经下载的文件
    public static final int REQUEST_TYPE_UPLOADED = 1; // 只管理上传的文件
    /**
     * Backing list handed to whichever adapter is created. It is changed in place with clear,
     * addAll and remove, never reassigned, so the adapter keeps the same instance and only needs
     * notifyDataSetChanged.
     */
    private ArrayList<DecorateFilePO> files = new ArrayList<DecorateFilePO>();
    /**
     * Written by pool threads in onRefresh and fuzzyQueryFileByName, then copied into files by
     * MyHandler. It stays null until the first background load finishes.
     */
    private List<DecorateFilePO> newfiles;
    /**
     * Checked entries in edit mode, keyed by file id, so checking the same id twice overwrites the
     * entry instead of adding a second one. Its size is compared with files.size() to work out the
     * select-all state.
     */
    private final Map<Integer, DecorateFilePO> selectedFiles = new ArrayMap<>();
    private XListView xlist;
    private DownLoadedFileAdapter adapter;
    private ProgressBar firstloading;
    private ImageButton title_left_button;
    private ImageView iconSelectAll;
    private LinearLayout btnSelectAll;
    private Button btnCancel, btnBatchingDelete;
    private FileDBService localFileservice;
    private FileUploadLongClickBottomDialog popMenu;
    private LinearLayout nodata, searchLayout;
    /**
     * Page number for uploaded-file queries. onRefresh resets it to 1 and onLoadMore increments it
     * before each request, so the first load-more asks for page 2.
     */
    private int currentSize = -1;
    private TextView title_name;
    /**
     * Current search text. The debounced text watcher sets it, and onLoad reads it to hide batch
     * delete while a non-empty search is shown.
     */
    private String limit;
    private EditText searchEdit;
    private ImageView searchRemoveIcon;

    private int currentRequestType = REQUEST_TYPE_DOWNLOADED;
    private FileComplexAdapter uploadFileAdapter;
    private WBFileService fileService;
    /**
     * Created with the looper of the thread that constructs the activity. It carries pool-thread
     * results and upload-adapter events back to that thread.
     */
    private final Handler mHandler = new MyHandler(this);

    /**
     * True while batch-delete mode is active. It makes item taps toggle checks instead of opening
     * files, turns long press into a no-op, and makes a key press leave the mode instead of the
     * screen.
     */
    private boolean isEditState = false;
    /**
     * Lets the search subscriber skip its first emission, because RxTextView.textChanges emits the
     * field's current text on subscribe, which would otherwise start a search alongside the
     * initial onRefresh.
     */
    private boolean isFirstEnter = true;
    /**
     * Marks the list as holding search results, so onLoad keeps the search bar visible even when
     * there are no matches. Deletes, leaving edit mode and onRestart clear it.
     */
    private boolean isSearchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_downloaded_file);
        currentRequestType = getIntent().getIntExtra(REQUEST_TYPE_KEY, REQUEST_TYPE_DOWNLOADED);
        title_name = (TextView) findViewById(R.id.title_name);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        title_left_button.setVisibility(View.VISIBLE);
        title_left_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCancel = (Button) findViewById(R.id.title_left_cancel);
        btnCancel.setOnClickListener(mOnClickListener);
        btnBatchingDelete = (Button) findViewById(R.id.title_right_save_button);
        btnBatchingDelete.setOnClickListener(mOnClickListener);
        btnSelectAll = (LinearLayout) findViewById(R.id.btn_select_all);
        btnSelectAll.setOnClickListener(mOnClickListener);
        iconSelectAll = (ImageView) findViewById(R.id.icon_select_all);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        searchLayout = (LinearLayout) findViewById(R.id.file_selected_search_layout);
        searchEdit = (EditText) findViewById(R.id.searchName);
        searchRemoveIcon = (ImageView) findViewById(R.id.remove_icon);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        xlist = (XListView) findViewById(R.id.xlist);
        xlist.setXListViewListener(this);
        // Load-more starts disabled. onLoad enables it for the uploaded mode once the list is
        // non-empty, and onLoadMore disables it again when a page comes back empty.
        xlist.setPullLoadEnable(false);
        fileService = new WBFileService();

        searchLayout.setVisibility(View.VISIBLE);
        searchRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        // A change must stay quiet for 500 ms before it is emitted, so typing "abc" quickly gives
        // one search for "abc" rather than three. The result is observed on the main thread
        // because the consumer touches views.
        RxTextView.textChanges(searchEdit)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CharSequence>() {
                    @Override
                    public void accept(CharSequence charSequence) throws Exception {
                        if (isFirstEnter) {
                            isFirstEnter = false;
                            return;
                        }
                        isSearchResult = true;
                        limit = charSequence.toString();
                        // An empty query means the search was cleared: hide the clear icon,
                        // re-enable paging, close the keyboard and reload the full list.
                        if (TextUtils.isEmpty(limit)) {
                            searchRemoveIcon.setVisibility(View.GONE);
                            xlist.setHasMore(true);
                            WBSysUtils.hideSoftInput(DownloadedFileActivity.this, searchEdit);
                            onRefresh();
                        } else {
                            searchRemoveIcon.setVisibility(View.VISIBLE);
                            // 进行模糊查询
                            if (currentRequestType == REQUEST_TYPE_DOWNLOADED) {
                                fuzzyQueryFileByName(limit);
                            } else {
                                // Server search results arrive as one list, so load-more and
                                // pull-refresh are turned off while they are shown.
                                xlist.setHasMore(false);
                                xlist.setPullRefreshEnable(false);
                                searchUploadedFile(limit);
                            }
                        }
                    }
                });

        // Hides the keyboard as soon as the user drags or flings the list. Other scroll state
        // changes leave it alone.
        xlist.setOnScrollListener(new XListView.SimpleOnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    WBSysUtils.hideSoftInput(view.getContext(), searchEdit);
                }
            }
        });
        // Wires the adapter and listeners for the current mode. Only the downloaded mode creates
        // the local database service and sets item click and long-click handlers on the list. In
        // the uploaded mode, row events come in through the adapter and mHandler.
        switch (currentRequestType) {
            case REQUEST_TYPE_DOWNLOADED:
                localFileservice = FileDBService.getInstance(this);
                title_name.setText(R.string.mx_downloaded_file);
                adapter = new DownLoadedFileAdapter(this, this.files);
                xlist.setAdapter(adapter);
                xlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("download screen", "onItemClick() called with: " + "position = [" + position + "], id = [" + id + "]");
                        // XListView positions count header rows, so the header count is subtracted
                        // before indexing files. For example, with one header the first file
                        // arrives as position 1 and maps to index 0.
                        position = position - xlist.getHeaderViewsCount();
                        final DecorateFilePO file = files.get(position);
                        // In edit mode a tap toggles the entry's checked flag and keeps
                        // selectedFiles in step with it, then recomputes the delete and select-all
                        // state.
                        if (isEditState) {
                            if (file.isChecked()) {
                                file.setChecked(false);
                                selectedFiles.remove(file.getId());
                            } else {
                                file.setChecked(true);
                                selectedFiles.put(file.getId(), file);
                            }

                            adapter.notifyDataSetChanged();
                            updateDeleteButtonState();
                        } else {
                            final String fullfilePath = file.getName();
                            final FileViewTool tool = new FileViewTool(DownloadedFileActivity.this);
                            //邮件附件类型
                            if (TextUtils.equals(file.getOriginal_type(), String.valueOf(6))) {
                                final File mailFile = new File(file.getLocal_file_path());

                                // When the local copy is gone, the parent directory is created
                                // first so writeToLocalFile has a place to write.
                                if (!mailFile.exists()) {
                                    File mailFileDir = mailFile.getParentFile();
                                    if (!mailFileDir.exists())
                                        mailFileDir.mkdirs();
                                    // A config flag, default true, decides whether the user
                                    // confirms before the copy is restored; both branches then do
                                    // the same work. showMailAttachment runs after the copy
                                    // attempt even when openInputStream throws
                                    // FileNotFoundException, because the catch only logs.
                                    if (ResourceUtil.getConfBoolean(DownloadedFileActivity.this, "mx_error_js_api_download_before_open_alert", true)) {
                                        WBSysUtils.showSystemDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip),
                                                getString(R.string.mx_delete_systemdialog_message), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        InputStream inputStream;
                                                        try {
                                                            Uri fileUri = Uri.parse(file.getDownload_url());
                                                            ContentResolver resolver = getContentResolver();
                                                            inputStream = resolver.openInputStream(fileUri);
                                                            FileUtils.writeToLocalFile(mailFile, inputStream);
                                                            adapter.notifyDataSetChanged();
                                                        } catch (FileNotFoundException e) {
                                                            MXLog.e("mx_app_warning", e);
                                                        }
                                                        tool.showMailAttachment(mailFile, file.getContent_type(), DownloadedFileActivity.this);
                                                    }
                                                }, null, false);
                                    } else {
                                        InputStream inputStream;
                                        try {
                                            Uri fileUri = Uri.parse(file.getDownload_url());
                                            ContentResolver resolver = getContentResolver();
                                            inputStream = resolver.openInputStream(fileUri);
                                            FileUtils.writeToLocalFile(mailFile, inputStream);
                                            adapter.notifyDataSetChanged();
                                        } catch (FileNotFoundException e) {
                                            MXLog.e("mx_app_warning", e);
                                        }
                                        tool.showMailAttachment(mailFile, file.getContent_type(), DownloadedFileActivity.this);
                                    }
                                } else {
                                    tool.showMailAttachment(mailFile, file.getContent_type(), DownloadedFileActivity.this);
                                }
                            } else {

                                // Other entries open directly only when DownloaderManager reports
                                // them DOWNLOADED. Otherwise they are downloaded again, after an
                                // optional confirm dialog, and opened from the completion callback
                                // in reDownloadLocalDeletedFile.
                                if (DownloaderManager.getInstance(DownloadedFileActivity.this).getFileStauts(file) == FileStatus.DOWNLOADED) {
                                    // The id passed to the viewer is the name
                                    // FileUtils.getFileNameByUrl takes from api_url, parsed as an
                                    // int. It stays 0 when api_url is empty, and parseInt throws
                                    // NumberFormatException if that name is not an integer.
                                    int file_id = 0;
                                    if (!TextUtils.isEmpty(file.getApi_url())) {
                                        file_id = Integer.parseInt(FileUtils.getFileNameByUrl(file.getApi_url()));
                                    }
                                    // The opened path is the configured download root with the
                                    // entry's name appended, so the name is used as a path
                                    // relative to that root.
                                    tool.show(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + fullfilePath, file.getCatalog(), file.getContent_type(), file_id, file.getDownload_url(), DownloadedFileActivity.this);
                                } else {
                                    if (ResourceUtil.getConfBoolean(DownloadedFileActivity.this, "mx_error_js_api_download_before_open_alert", true)) {
                                        WBSysUtils.showSystemDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip),
                                                getString(R.string.mx_delete_systemdialog_message), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        reDownloadLocalDeletedFile(file, false);
                                                    }
                                                }, null, true);
                                    } else {
                                        reDownloadLocalDeletedFile(file, false);
                                    }
                                }
                            }
                        }
                    }
                });
                xlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("download screen", "onItemLongClick() called with: " + "position = [" + position + "], id = [" + id + "]");
                        // Returning true consumes the long press so it does not also count as a
                        // tap. In edit mode nothing else happens.
                        if (isEditState) {
                            return true;
                        }
                        position = position - xlist.getHeaderViewsCount();
                        final FilePO file = files.get(position);
                        // A new sheet is built for each long press, its first item is relabelled
                        // as delete, and the listener's two callbacks carry out delete and forward
                        // for the pressed entry.
                        popMenu = new FileUploadLongClickBottomDialog(DownloadedFileActivity.this);
                        popMenu.setFirstItemText(R.string.mx_tab_more_delete_file);
                        popMenu.setDataChangedListener(new FileUploadLongClickBottomDialog.DataChangedListener() {

                            @Override
                            public void updateDataAfterChange() {
                                // Deletion here is only local: the database record is removed, the
                                // entry leaves files, and onLoad recomputes the empty view and
                                // buttons. isSearchResult is cleared so that if the list becomes
                                // empty, onLoad hides the search bar.
                                isSearchResult = false;
                                localFileservice.deleteDownloadedFile(file);
                                files.remove(file);
                                adapter.notifyDataSetChanged();
                                onLoad();
                            }

                            @Override
                            public void forwardToConversation() {
                                //邮件附件类型
                                if (TextUtils.equals(file.getOriginal_type(), String.valueOf(6))) {
                                    final File mailFile = new File(file.getLocal_file_path());
                                    if (!mailFile.exists()) {
                                        File mailFileDir = mailFile.getParentFile();
                                        if (!mailFileDir.exists())
                                            mailFileDir.mkdirs();
                                        if (ResourceUtil.getConfBoolean(DownloadedFileActivity.this, "mx_error_js_api_download_before_open_alert", true)) {
                                            WBSysUtils.showSystemDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip),
                                                    getString(R.string.mx_delete_systemdialog_forward_message), new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            InputStream inputStream;
                                                            try {
                                                                Uri fileUri = Uri.parse(file.getDownload_url());
                                                                ContentResolver resolver = getContentResolver();
                                                                inputStream = resolver.openInputStream(fileUri);
                                                                FileUtils.writeToLocalFile(mailFile, inputStream);
                                                                adapter.notifyDataSetChanged();
                                                            } catch (FileNotFoundException e) {
                                                                e.printStackTrace();
                                                            }

                                                            ConversationMessage message = createFileMessage("file", 0, file.getLocal_file_path(), file.getName());
                                                            dialogSendConversationMessage(message);
                                                        }
                                                    }, null, false);
                                        } else {
                                            InputStream inputStream;
                                            try {
                                                Uri fileUri = Uri.parse(file.getDownload_url());
                                                ContentResolver resolver = getContentResolver();
                                                inputStream = resolver.openInputStream(fileUri);
                                                FileUtils.writeToLocalFile(mailFile, inputStream);
                                                adapter.notifyDataSetChanged();
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            ConversationMessage message = createFileMessage("file", 0, file.getLocal_file_path(), file.getName());
                                            dialogSendConversationMessage(message);
                                        }
                                    } else {
                                        ConversationMessage message = createFileMessage("file", 0, file.getLocal_file_path(), file.getName());
                                        dialogSendConversationMessage(message);
                                    }
                                } else {
                                    if (DownloaderManager.getInstance(DownloadedFileActivity.this).getFileStauts(file) == FileStatus.DOWNLOADED) {
                                        ConversationMessage message = createFileMessage("file", 0, file.getLocal_file_path(), file.getName());
                                        dialogSendConversationMessage(message);
                                    } else {
                                        if (ResourceUtil.getConfBoolean(DownloadedFileActivity.this, "mx_error_js_api_download_before_open_alert", true)) {
                                            WBSysUtils.showSystemDialog(DownloadedFileActivity.this, getString(R.string.mx_system_tip),
                                                    getString(R.string.mx_delete_systemdialog_forward_message), new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            reDownloadLocalDeletedFile(file, true);
                                                        }
                                                    }, null, true);
                                        } else {
                                            reDownloadLocalDeletedFile(file, true);
                                        }
                                    }
                                }
                            }

                        });
                        if (!popMenu.isShowing()) {
                            popMenu.show();
                        }

                        return true;
                    }

                });
                break;

            case REQUEST_TYPE_UPLOADED:
                title_name.setText(R.string.mx_work_circle_my_file);
                uploadFileAdapter = new FileComplexAdapter(DownloadedFileActivity.this, files);
                // The upload adapter handles its own row clicks. It reports taps and long-press
                // deletes back through mHandler messages and calls onFileOpenTypeChange when a
                // file needs the download/open sheet.
                uploadFileAdapter.setOnFileClickListener(new FileClickListener() {
                    @Override
                    public void onFileOpenTypeChange(final ProgressBar progress_bar, final FilePO file) {
                        FileUploadBottomDialog dialog = new FileUploadBottomDialog(DownloadedFileActivity.this, file, 6, 1);
                        dialog.setOnDownloadClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The sheet's download action passes the row's progress bar and
                                // file back to the adapter's downloadOrOpenFile.
                                uploadFileAdapter.downloadOrOpenFile(progress_bar, file);
                            }
                        });
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }

                    }
                });

                uploadFileAdapter.setSupportDelete(true);
                uploadFileAdapter.setHandler(mHandler);
                xlist.setAdapter(uploadFileAdapter);
                break;
        }
        // Initial load for either mode. isFirstEnter skips the search field's first emission, so
        // the search watcher does not start a second load at startup.
        onRefresh();
    }

    /**
     * Replaces files with the server's matches for limit. On failure only the refresh indicator
     * stops, and the current list stays.
     */
    private void searchUploadedFile(String limit) {
        fileService.searchUploadedFiles(limit, new WBViewCallBack(this) {

            @Override
            public void success(Object data) {
                super.success(data);
                ArrayList<FilePO> responseData = (ArrayList<FilePO>) data;
                files.clear();
                files.addAll((ArrayList) responseData);
                uploadFileAdapter.notifyDataSetChanged();
                onLoad();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                xlist.stopRefresh();

            }

        });
    }

    /**
     * Outside edit mode the batch-delete button is enabled when there is anything to delete;
     * inside edit mode only when something is checked. Select-all counts as reached when the
     * selected count equals the list size, so an empty list with nothing selected (0 == 0) shows
     * the checked icon.
     */
    private void updateDeleteButtonState() {
        if ((!isEditState && files.size() != 0) || (isEditState && selectedFiles.size() != 0)) {
            btnBatchingDelete.setEnabled(true);
        } else {
            btnBatchingDelete.setEnabled(false);
        }
        //计算状态
        boolean isDownloadTab = currentRequestType == REQUEST_TYPE_DOWNLOADED;
        if (selectedFiles.size() != files.size()) {
            iconSelectAll.setImageResource(R.drawable.mx_icon_forwardmsg_normal);
            if (isDownloadTab) {
                adapter.setCurrentState(CANCEL_SELECT_ALL);
            } else {
                uploadFileAdapter.setCurrentState(CANCEL_SELECT_ALL);
            }
        } else {
            iconSelectAll.setImageResource(R.drawable.mx_icon_forwardmsg_checked);
            if (isDownloadTab) {
                adapter.setCurrentState(SELECT_ALL);
            } else {
                uploadFileAdapter.setCurrentState(SELECT_ALL);
            }
        }
    }

    /**
     * Shared finishing step for every load. It stops both spinners, stamps the refresh time, sets
     * the search bar, batch-delete button, paging and empty view from the current list size, then
     * recomputes button state. With results, batch delete is hidden only while a non-empty search
     * is in effect. With no results, the search bar stays visible only if the list came from a
     * search.
     */
    private void onLoad() {
        firstloading.setVisibility(View.GONE);
        xlist.stopRefresh();
        xlist.stopLoadMore();
        String dateTime = WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d));
        xlist.setRefreshTime(dateTime);
        if (files.size() > 0) {
            searchLayout.setVisibility(View.VISIBLE);
            if (isSearchResult && !TextUtils.isEmpty(limit)) {
                btnBatchingDelete.setVisibility(View.GONE);
            } else {
                btnBatchingDelete.setVisibility(View.VISIBLE);
            }
            if (currentRequestType == REQUEST_TYPE_UPLOADED) {
                xlist.setPullLoadEnable(true);
            }
            nodata.setVisibility(View.GONE);
        } else {
            if (isSearchResult) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
            btnBatchingDelete.setVisibility(View.GONE);
            xlist.setPullLoadEnable(false);
            nodata.setVisibility(View.VISIBLE);
        }
        updateDeleteButtonState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode every key press, not only Back, leaves edit mode and is consumed.
        if (isEditState) {
            handleCancelEvent();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            boolean isDownloadTab = currentRequestType == REQUEST_TYPE_DOWNLOADED;
            int viewId = view.getId();
            if (viewId == R.id.btn_select_all) {//全选与取消
                handleSelectAll(isDownloadTab);
            } else if (viewId == R.id.title_right_save_button) {//批量删除事件
                // The same button both enters edit mode and confirms deletion, and its current
                // label tells which. handleCancelEvent resets the label to mx_batching_delete,
                // which is what lets the next press enter edit mode again.
                if (Objects.equals(btnBatchingDelete.getText().toString(), getString(R.string.mx_batching_delete))) {
                    title_name.setText(R.string.mx_title_batching_delete_file);
                    btnBatchingDelete.setText(R.string.mx_delete);
                    btnCancel.setVisibility(View.VISIBLE);
                    title_left_button.setVisibility(View.GONE);
                    // Hides the search layout's first child while the layout itself stays visible.
                    // handleCancelEvent shows that child again.
                    searchLayout.getChildAt(0).setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    btnSelectAll.setVisibility(View.VISIBLE);
                    isEditState = true;
                    // Pull-to-refresh is off in edit mode so a reload cannot replace the entries
                    // that selectedFiles still refers to.
                    xlist.setPullRefreshEnable(false);
                    if (isDownloadTab) adapter.setEditable(true);
                    else uploadFileAdapter.setEditable(true);
                } else {
                    confirmDeleteDialog(isDownloadTab);
                }
            } else if (viewId == R.id.title_left_cancel) { //退出批量删除
                handleCancelEvent();
            }
        }
    };

    private void handleSelectAll(boolean isDowndload) {
        // Toggles by the adapter's stored state, not by counting. CANCEL_SELECT_ALL selects every
        // entry, adding any ids not yet present; SELECT_ALL clears the selection. Any other state
        // value changes nothing except the final button refresh.
        int cur_state = isDowndload ? adapter.getCurrentState() : uploadFileAdapter.getCurrentState();
        if (cur_state == CANCEL_SELECT_ALL) {//当前未全选，点击后全选
            iconSelectAll.setImageResource(R.drawable.mx_icon_forwardmsg_checked);
            // The adapter call and the loop are skipped when every entry is already selected.
            if (selectedFiles.size() != files.size()) {
                if (isDowndload) {
                    adapter.setSelectAll(true);
                } else {
                    uploadFileAdapter.setSelectAll(true);
                }
                for (DecorateFilePO po : files) {
                    if (!selectedFiles.containsKey(po.getId())) {
                        selectedFiles.put(po.getId(), po);
                    }
                }
            }
        } else if (cur_state == SELECT_ALL) {//当前已全选，点击后取消全选
            iconSelectAll.setImageResource(R.drawable.mx_icon_forwardmsg_normal);
            if (isDowndload) {
                adapter.setSelectAll(false);
            } else {
                uploadFileAdapter.setSelectAll(false);
            }
            selectedFiles.clear();
        }
        updateDeleteButtonState();
    }

    private void confirmDeleteDialog(final boolean isDownloaded) {
        // With a selection, the dialog asks for confirmation and offers OK and Cancel. With none,
        // it only tells the user to select files, and OK just dismisses it.
        final boolean hasFiles = selectedFiles.size() != 0;
        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setMessage(getString(hasFiles ? R.string.mx_my_files_ask_for_confirm : R.string.mx_my_files_ask_to_select_files));
        builder.setPositiveButton(R.string.mx_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasFiles) {
                    deleteSelectedFiles(isDownloaded);
                }
                dialog.dismiss();
            }
        });
        if (hasFiles) {
            builder.setNegativeButton(R.string.mx_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Downloaded entries are deleted locally in one pass, and then edit mode ends. Uploaded
     * entries are deleted on the server by a comma-joined id list, so ids 3, 7 and 9 become
     * "3,7,9". Only ids the response lists in succeed_ids are then removed from files and from the
     * selection.
     */
    private void deleteSelectedFiles(boolean isDownloaded) {
        isSearchResult = false;
        if (isDownloaded) {
            // The database delete and removeAll both read selectedFiles.values(), so the selection
            // is cleared only after both have used it.
            localFileservice.deleteFiles(selectedFiles.values());
            files.removeAll(selectedFiles.values());
            adapter.notifyDataSetChanged();
            selectedFiles.clear();
            onLoad();
            handleCancelEvent();
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<DecorateFilePO> it = selectedFiles.values().iterator();
            while (it.hasNext()) {
                builder.append(it.next().getId());
                if (it.hasNext()) {
                    builder.append(",");
                }
            }
            // The callback is created with the application context, not the activity.
            fileService.deleteUploadedFiles(builder.toString(), new WBViewCallBack(getApplication()) {
                @Override
                public void success(Object data) {
                    isSearchResult = false;
                    // Only a JSONObject result is processed; any other payload leaves the list and
                    // edit mode as they are. A JSONException is turned into an MXError and sent to
                    // failure, which also leaves edit mode.
                    if (data instanceof JSONObject) {
                        JSONObject result = (JSONObject) data;
                        try {
                            JSONArray succeed_ids = result.getJSONArray("succeed_ids");
                            if (succeed_ids != null && succeed_ids.size() != 0) {
                                int size = succeed_ids.size();
                                for (int i = 0; i < size; i++) {
                                    int id = succeed_ids.getIntValue(i);
                                    if (selectedFiles.containsKey(id)) {
                                        // selectedFiles.remove returns the entry for that id,
                                        // which is then taken out of files. Ids that are not in
                                        // the selection are skipped.
                                        files.remove(selectedFiles.remove(id));
                                    }
                                }
                            }
                            uploadFileAdapter.notifyDataSetChanged();
                            handleCancelEvent();
                        } catch (JSONException e) {
                            MXError error = ErrorHandler.handleException(context, e);
                            failure(error);
                        }
                    }
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    handleCancelEvent();
                }
            });
        }
    }

    /**
     * Leaves edit mode. It restores the normal title, buttons and search row, clears checks in the
     * adapter and in selectedFiles, and then reloads the list.
     */
    private void handleCancelEvent() {
        isSearchResult = false;
        boolean isDownloaded = currentRequestType == REQUEST_TYPE_DOWNLOADED;
        btnBatchingDelete.setText(R.string.mx_batching_delete);
        title_name.setText(isDownloaded ? R.string.mx_downloaded_file : R.string.mx_work_circle_my_file);
        btnCancel.setVisibility(View.GONE);
        title_left_button.setVisibility(View.VISIBLE);
        searchLayout.getChildAt(0).setVisibility(View.VISIBLE);
        btnSelectAll.setVisibility(View.GONE);
        if (!isEditState && files.size() == 0) {
            onRefresh();
        }
        isEditState = false;
        // Restores pull-to-refresh, which was turned off when edit mode began.
        xlist.setPullRefreshEnable(true);
        if (isDownloaded) {
            adapter.setSelectAll(false);
            adapter.setEditable(false);
        } else {
            uploadFileAdapter.setSelectAll(false);
            uploadFileAdapter.setEditable(false);
        }
        iconSelectAll.setImageResource(R.drawable.mx_icon_forwardmsg_normal);
        selectedFiles.clear();
        onRefresh();
    }

    /**
     * Holds the activity through a SoftReference, so pending messages do not keep it strongly
     * reachable, and dispatches on msg.what.
     */
    private static final class MyHandler extends Handler {
        final SoftReference<Activity> mRefActivity;

        MyHandler(Activity activity) {
            mRefActivity = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadedFileActivity activity = (DownloadedFileActivity) mRefActivity.get();
            switch (msg.what) {
                case REFRESH_MESSAGE:
                    // Replaces files with the latest background result. A null or empty newfiles
                    // leaves the list empty, and onLoad then shows the no-data view.
                    activity.files.clear();
                    if (activity.newfiles != null && activity.newfiles.size() > 0) {
                        activity.files.addAll(activity.newfiles);
                    }
                    activity.onLoad();
                    activity.adapter.notifyDataSetChanged();
                    break;
                case SHORT_CLICK_ITEM: {
                    activity.handleItemClick((Integer) msg.obj);
                    break;
                }
                case LONG_CLICK_DELETE_ITEM: {//从上传文件列表中删除
                    try {
                        // The position arrives as a String. A non-numeric value is logged and
                        // ignored.
                        int position = Integer.parseInt((String) msg.obj);
                        activity.handleItemLongClick(position);
                    } catch (NumberFormatException e) {
                        MXLog.e("error", e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Long-press sheet for the uploaded mode. Delete asks the server and removes the entry only on
     * success. Forward sends a message that refers to the server file id instead of a local copy,
     * and goes straight to the conversation picker without the Wi-Fi size check.
     */
    private void handleItemLongClick(int item) {
        final FilePO file = files.get(item);
        popMenu = new FileUploadLongClickBottomDialog(this);
        popMenu.setFirstItemText(R.string.mx_tab_more_delete_file);
        popMenu.setDataChangedListener(new FileUploadLongClickBottomDialog.DataChangedListener() {
            @Override
            public void updateDataAfterChange() {

                fileService.deleteUploadedFile(file.getId(), new WBViewCallBack(DownloadedFileActivity.this) {
                    @Override
                    public void success(Object data) {
                        isSearchResult = false;
                        files.remove(file);
                        // When the last entry is deleted, a reload is started as well as the
                        // empty-view update.
                        if (files.size() == 0) {
                            onRefresh();
                        }
                        uploadFileAdapter.notifyDataSetChanged();
                        onLoad();
                    }

                    public void failure(MXError error) {
                        super.failure(error);
                    }

                });

            }

            @Override
            public void forwardToConversation() {
                ConversationMessage message = createFileMessage("file", file.getId(), "", "");
                forwardFileToConversation(message);

            }

        });
        if (!popMenu.isShowing()) {
            popMenu.show();
        }
    }

    /**
     * Tap handler for the uploaded mode. Outside edit mode it does nothing, so opening files is
     * left to the adapter.
     */
    private void handleItemClick(int item) {
        DecorateFilePO po = files.get(item);
        if (isEditState) {
            if (po.isChecked()) {
                po.setChecked(false);
                selectedFiles.remove(po.getId());
            } else {
                po.setChecked(true);
                selectedFiles.put(po.getId(), po);
            }
            uploadFileAdapter.notifyDataSetChanged();
            updateDeleteButtonState();
        }
    }


    @Override
    public void onRefresh() {
        // Downloaded mode reads the database on a pool thread and posts REFRESH_MESSAGE. If there
        // is no current user or identity, it returns without posting, so the first-load spinner
        // stays visible. Uploaded mode restarts paging at page 1 and replaces files with the
        // server's first page.
        switch (currentRequestType) {
            case REQUEST_TYPE_DOWNLOADED:
                ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (MXCacheManager.getInstance().getCurrentUser() == null || MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() == null) {
                            return;
                        }
                        int user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
                        newfiles = fileService.getDownLoadFile(DownloadedFileActivity.this, user_id);
                        Message message = new Message();
                        message.what = REFRESH_MESSAGE;
                        mHandler.sendMessage(message);
                    }
                });

                break;
            case REQUEST_TYPE_UPLOADED:
                currentSize = 1;
                fileService.getFileList(FileQueryType.FILE_UPLOAD_BY_ME, -1, MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), -1, currentSize, new WBViewCallBack(this) {
                    @Override
                    public void success(Object data) {
                        super.success(data);
                        ArrayList<FilePO> responseData = (ArrayList<FilePO>) data;
                        files.clear();
                        files.addAll((ArrayList) responseData);
                        uploadFileAdapter.notifyDataSetChanged();
                        onLoad();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        xlist.stopRefresh();
                    }
                });
                break;
        }
    }

    @Override
    protected void onRestart() {
        // Coming back to the screen redraws the uploaded list without a network call, so rows pick
        // up status changes made while the user was away.
        super.onRestart();
        // 返回本页面时刷新上传文件列表的状态
        if (currentRequestType == REQUEST_TYPE_UPLOADED && uploadFileAdapter != null) {
            isSearchResult = false;
            uploadFileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        //下载文件tab不支持加载更多
        if (currentRequestType == REQUEST_TYPE_DOWNLOADED)
            return;
        // The page counter moves forward before the request. After onRefresh sets it to 1, the
        // first load-more asks for page 2, the next for page 3.
        currentSize++;
        fileService.getFileList(FileQueryType.FILE_UPLOAD_BY_ME, -1, MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), -1, currentSize, new WBViewCallBack(this) {
            @Override
            public void success(Object data) {
                final ArrayList<FilePO> newfiles = (ArrayList<FilePO>) data;
                // An empty page ends paging: spinners stop and load-more stays disabled until a
                // later onLoad with results turns it back on.
                if (newfiles == null || newfiles.isEmpty()) {
                    firstloading.setVisibility(View.GONE);
                    xlist.stopRefresh();
                    xlist.stopLoadMore();
                    xlist.setPullLoadEnable(false);
                    return;
                }
                // Each new entry's status is filled in from DownloaderManager so rows show whether
                // the file is already local, and the page is appended after the existing entries.
                for (FilePO po : newfiles) {
                    FileStatus status = DownloaderManager.getInstance(mContext).getFileStauts(po);
                    po.setStatus(status);
                }
                int position = files.size();
                files.addAll(position, (ArrayList) newfiles);
                uploadFileAdapter.notifyDataSetChanged();
                onLoad();
            }

            public void failure(MXError error) {
                super.failure(error);
                xlist.stopLoadMore();
            }
        });

    }

    /**
     * Reads the identity id on the calling thread, then queries the local database by name on a
     * pool thread. Results reach the list through newfiles and REFRESH_MESSAGE, as a normal reload
     * does. With no current identity nothing happens.
     */
    private void fuzzyQueryFileByName(final String limit) {
        if (MXCacheManager.getInstance().getCurrentUser() == null || MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() == null) {
            return;
        }
        final int user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                newfiles = fileService.fuzzyQueryFileByName(DownloadedFileActivity.this, user_id, limit);
                Message message = new Message();
                message.what = REFRESH_MESSAGE;
                mHandler.sendMessage(message);
            }
        });

    }

    /**
     * Removes the stale database record, then starts the download again into the configured root.
     * The listener copies progress into the entry's status and shows a cancelable progress dialog
     * from start until completion or error. On completion it forwards the local copy or opens it,
     * depending on isNeedForward.
     */
    private void reDownloadLocalDeletedFile(final FilePO filePO, final boolean isNeedForward) {
        localFileservice.deleteDownloadedFile(filePO);
        filePO.setListener(new DownloaderListener() {
            // Set in start and dismissed in error and completed, so both of those depend on start
            // having run first.
            ProgressDialog myDialog = null;

            public void error(String message) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                myDialog.dismiss();
            }

            @Override
            public void completed() {
                filePO.setStatus(FileStatus.DOWNLOADED);
                myDialog.dismiss();
                if (isNeedForward) {
                    ConversationMessage message = createFileMessage("file", 0, filePO.getLocal_file_path(), filePO.getName());
                    dialogSendConversationMessage(message);
                } else {
                    FileViewTool tool = new FileViewTool(DownloadedFileActivity.this);
                    tool.show(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePO.getName(), filePO.getCatalog(), filePO.getContent_type(), filePO.getId(), filePO.getDownload_url(), DownloadedFileActivity.this);
                }
            }

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                myDialog = ProgressDialog.show(DownloadedFileActivity.this, getString(R.string.mx_dialog_please_wait), getString(R.string.mx_dialog_attachment_loading), true, true);
            }

            @Override
            public void progress(long total, long transfered) {
                filePO.setStatus(FileStatus.DOWNLOADING);
            }
        });
        DownloaderManager.getInstance(this)
                .startDownload(filePO, MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        // Redraws at once so the row can show its new status before the download finishes.
        adapter.notifyDataSetChanged();

    }

    /**
     * 进入选择会话界面转发文件
     *
     * @param message 要转发的文件消息
     */
    private void forwardFileToConversation(ConversationMessage message) {
        // The picker gets a one-element message list as a Serializable, together with data type 5
        // and single-choice mode.
        List<ConversationMessage> messages = new ArrayList<>();
        messages.add(message);
        Intent intent = new Intent(this, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 5);
        intent.putExtra("ismultichoice", false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("forward_messages", (Serializable) messages);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 创建文件类型会话消息
     *
     * @param messageType 消息类型
     * @param fileId      文件ID
     * @param filePath    文件路径
     * @param fileTitle   文件名
     * @return 创建的会话消息
     */
    private ConversationMessage createFileMessage(String messageType, int fileId, String filePath, String fileTitle) {
        ConversationMessage message = new ConversationMessage();
        message.setMessage_type(messageType);
        List<UploadFile> uploadFiles = new ArrayList<>();
        if (fileId > 0) {
            message.setFile_id(fileId);
        } else if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            UploadFile uploadFile = new UploadFile(file.getName(), file);
            if (fileTitle != null && !"".equals(fileTitle)) {
                uploadFile.setFileName(fileTitle);
            }
            uploadFiles.add(uploadFile);
            // The long file length is narrowed to int for the message size.
            message.setSize((int) file.length());
            message.setUploadFiles(uploadFiles);
            message.setDownload_url("file://" + filePath);
        }
        message.setContent_type(FileUtils.guessContentTypeFromName(fileTitle));
        message.setName(fileTitle);
        message.convertUploadFilesJson();
        message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        message.setMessageSendState(1);
        // The message id is the object's hash code, and the local id is "a_" followed by a value
        // from getConversationMsgLocalId(15), so each built message gets its own identifiers.
        message.setMessage_id(message.hashCode());
        String local_id = "a_" + WBSysUtils.getConversationMsgLocalId(15);
        message.setLocal_id(local_id);
        message.setUnread(true);
        message.setIs_secret_chat("false");
        return message;
    }

    /**
     * Asks before forwarding only when Wi-Fi is not connected and the attachments' total size is
     * over the mx_down_file_size_limit config value. An empty config leaves the limit at 0, so off
     * Wi-Fi any non-empty attachment prompts. A non-numeric value makes parseInt throw.
     */
    private void dialogSendConversationMessage(final ConversationMessage message) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi counts as connected only when the interface is available and its detailed state is
        // CONNECTED.
        boolean is_wifi_connected = wifiInfo.isAvailable() && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        String download_size_role_limit = ResourceUtil.getConfString(this, "mx_down_file_size_limit");
        int down_file_size_limit = 0;

        if (!TextUtils.isEmpty(download_size_role_limit)) {
            down_file_size_limit = Integer.parseInt(download_size_role_limit);
        }
        long size = 0;
        // Only attachments whose file exists count toward the size; a missing file adds nothing.
        for (UploadFile fp : message.getUploadFiles()) {
            if (fp.getFile().exists()) {
                size += fp.getFile().length();
            }
        }

        if (!is_wifi_connected && size > down_file_size_limit) {

            WBSysUtils.showSystemDialog(this, this.getString(R.string.mx_system_tip), this.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    forwardFileToConversation(message);
                }
            }, null, true);

        } else {
            forwardFileToConversation(message);
        }
    }
}
