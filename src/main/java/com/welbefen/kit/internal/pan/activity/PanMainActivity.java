/*
 * Shows a list of remote files, folders and group entries that is read from a local
 * content-provider table through one restartable loader. Intent extras choose the mode: plain
 * browsing, picking a move destination, picking a save destination, sending a file to a
 * conversation, or returning a picked file to a Cordova caller. Navigation, search, refresh and
 * upload restart loader LOADER_KEY with a Bundle of parent_id, isGroup, query_model, title_name
 * and condition. onLoadFinished then rebuilds the group, dir and file lists, merges them into
 * allDatas in that order, and sets the header buttons and empty-state views. currentParentId,
 * GROUP_TAG and currentTitle hold the shared location state; each load result sets them, and
 * refreshes, uploads and new folders reuse them.
 */
package com.welbefen.kit.internal.pan.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.VideoActivity;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.GetPYUntl;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.pan.PanBaseAdapter;
import com.welbefen.kit.internal.pan.PanDataLoader;
import com.welbefen.kit.internal.pan.PanDownloadQueue;
import com.welbefen.kit.internal.pan.PanSyncHelp;
import com.welbefen.kit.internal.pan.PanUploadQueue;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.object.PanQueryDetail;
import com.welbefen.kit.internal.pan.object.PanQueryResult;
import com.welbefen.kit.internal.pan.object.SavePanFileInfo;
import com.welbefen.kit.internal.pan.panBean.PanDetails;
import com.welbefen.kit.internal.pan.utils.PanUtils;
import com.welbefen.kit.internal.takephoto.app.TakePhotoActivity;
import com.welbefen.kit.internal.takephoto.model.TImage;
import com.welbefen.kit.internal.takephoto.model.TResult;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.widget.MXDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Serves as the loader callback for PanQueryResult, the click listener for its header and
 * bottom-bar views, and the pull-to-refresh listener of the XListView, so all three routes run on
 * this one instance and share its fields.
 */
public class PanMainActivity extends TakePhotoActivity implements LoaderManager.LoaderCallbacks<PanQueryResult>, View.OnClickListener, IXListViewListener {

    /**
     * Header row that opens the group view from the root; it is hidden after entering a folder or
     * group and shown again when backing out of the group view.
     */
    private RelativeLayout file_sharing_layout;

    /**
     * The only loader id used here: initView calls initLoader with it once, and every later query
     * calls restartLoader with the same id, so the new Bundle replaces the previous query.
     */
    private final static int LOADER_KEY = 1001;

    /**
     * Preference key for the index last picked in the sort dialog; it only preselects the dialog,
     * while the order applied after each load comes from the per-user sort type read in
     * initDefaultSort.
     */
    private static String PAN_DIALOG_KEY = "pan_dialog_key";

    private ImageButton add_btn;
    private ImageButton sort_btn;
    private XListView pan_list;
    private View panListHead;
    private TextView title;
    private TextView files_info;
    private ImageButton pan_title_left_button;
    private ImageButton title_left_button;
    private FileViewTool fileViewTool;
    /**
     * Set from the downloadUrl field of a getDownloadUrl response just before downloadFiles runs;
     * together with downloadFileName it holds the last requested download.
     */
    private String downloadFileUrl;
    private String downloadFileName;
    private LinearLayout moveOption;
    private TextView moveOptionClose;
    private TextView moveOptionSave;
    /**
     * Move-mode extras: the id of the item being moved and its original parent as a string.
     * updateBottomMoveOption compares the parent with currentParentId to disable saving into the
     * folder the item came from.
     */
    private String moveFilesID;
    private String moveFilesParent;
    private ImageButton search_btn;
    /**
     * Latest text typed into the search box; it is the condition sent with search loads and the
     * key under which searchMap remembers a folder opened from the results.
     */
    private String searchKey;
    private View default_header;
    private View search_header;
    private EditText search_input;
    private InputMethodManager inputManager;
    private RelativeLayout pan_empty_folder;
    private RelativeLayout pan_empty_search;
    private RelativeLayout pan_empty_result;
    private RelativeLayout pan_empty_share;
    private RelativeLayout pan_empty_start;
    /**
     * Set by the search button and cleared at the end of handleBack unless handleBack returns
     * early to the search results; while set, refreshes go to initSearchLoad instead of the folder
     * load.
     */
    private boolean isSearchFlag;
    /**
     * Ids from the pan_file_id extra; saveMXFileId consumes them front first, one server request
     * at a time.
     */
    private ArrayList<Integer> cmFids;
    private static final int REQUEST_CODE_TAKE_PICTURE = 1;

    /**
     * Intent extra key carrying a serializable list of SavePanFileInfo that saveFile uploads into
     * the chosen folder.
     */
    public static final String SAVE_PAN_RES_KEY = "savePanResKey";

    /**
     * Intent extra key; when true (the default), saveMXFileId closes the screen after the last id
     * has been saved.
     */
    public static final String SAVE_AFTER_FINISH_PAGE = "saveAfterFinish";

    private List<SavePanFileInfo> saveFileInfos;

    /**
     * Read from SAVE_AFTER_FINISH_PAGE in initView; defaults to true when the extra is absent.
     */
    private boolean saveAfterFinish = true;

    /**
     * Cleared by saveFile so later calls to updateBottomMoveOption keep the save button disabled
     * instead of enabling it again after the next load.
     */
    private boolean saveBtnEnable = true;

    /**
     * Request code for the photo gallery; onActivityResult uploads each returned path, scaled down
     * unless the original-image option was checked.
     */
    private static final int REQUEST_CODE_IMAGE_PIC = 0x02;

    /**
     * Download URL fetched for a file picked in Cordova mode and passed to
     * takeSelectedPanFilesToJs.
     */
    private String selectedFileDownloadUrl = null;
    /**
     * 智能文件夹入口标记符
     */
    public static final String GROUP_TYPE = "group";
    /**
     * 个人文件夹入口标记符
     */
    public static final String DIR_TYPE = "dir";
    /**
     * 个人文件入口标记符
     */
    public static final String FILE_TYPE = "file";

    /**
     * 根据不同类型获取不同数据 分组 文件夹 文件
     */
    private List<PanDetails> allDatas = new ArrayList<PanDetails>();

    /**
     * parseCursor fills these three lists by row type, and allDatas is always rebuilt from them as
     * groups, then folders, then files, so the sort methods can reorder each part on its own.
     */
    private List<PanDetails> groupDatas = new ArrayList<PanDetails>();

    private List<PanDetails> dirDatas = new ArrayList<PanDetails>();

    private List<PanDetails> fileDatas = new ArrayList<PanDetails>();

    /**
     * 是否在分组或者文件夹中
     */
    private boolean isInsideFlag;

    /**
     * 是不是在分组中
     */
    private boolean GROUP_TAG = false;
    /**
     * 当前层级
     */
    private long currentParentId = 0;

    /**
     * Conversation id from conversation_id_to_start_pan; -1 means the screen was not opened from a
     * conversation. A value of 0 or more makes a file tap send that file to the conversation and
     * hides the sort and add buttons.
     */
    private int conversationID = -1;

    /**
     * Set from js_open_pan; in this mode a file tap fetches its download URL and returns the file
     * through setResult instead of opening it.
     */
    private boolean openPanByJs = false;
    /**
     * 当前标题
     */
    private String currentTitle;

    /**
     * Search condition echoed back in the load result; at the root, a non-empty value selects the
     * no-result empty view instead of the search hint.
     */
    private String currentCondition;

    /**
     * 保存上一次操作的id
     */

    private Map<String, Long> searchMap = new HashMap<String, Long>();

    /**
     * Empty jpg created by ready() in the cache root; its path is stored in MXContext before the
     * gallery opens.
     */
    private File targetFile = null;

    private PanBaseAdapter panBaseAdapter;

    /**
     * The six values 0 to 5 match both the item order of the sort dialog and the cases of
     * initDefaultSort, so a stored sort type and a dialog index use the same numbers.
     */
    private final static int SORT_BY_NAME_ASC = 0;

    private final static int SORT_BY_NAME_DESC = 1;

    private final static int SORT_BY_TIME_ASC = 2;

    private final static int SORT_BY_TIME_DESC = 3;

    private final static int SORT_BY_SIZE_ASC = 4;

    private final static int SORT_BY_SIZE_DESC = 5;

    /**
     * Reassigned from getLoaderManager before each restart; it always refers to this activity's
     * LoaderManager.
     */
    private LoaderManager loaderManager;

    /**
     * Set from the save_to_pan extra; it shows the bottom bar with a save label, and the save
     * button then uploads saveFileInfos and copies cmFids instead of moving an item.
     */
    private boolean isSaveToPan;

    private PermissionRequest permissionRequest;

    /**
     * Cordova entry point: the js_open_pan extra puts the new screen into pick mode, and the
     * picked file comes back to the plugin as a FilePickerParcelObject in the result intent under
     * requestCode.
     */
    public static void cordovaStartPanMainActivityForResult(CordovaPlugin plugin, Activity activity, CordovaInterface cordova, int requestCode) {
        Intent intent = new Intent(activity, PanMainActivity.class);
        intent.putExtra("js_open_pan", true);
        cordova.startActivityForResult(plugin, intent, requestCode);
    }

    /**
     * The listener is registered before the views and loader exist; its callbacks post or start
     * activities later, so they never run during creation. initView must run before
     * handleItemClick because it looks up pan_list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pan_main_layout);
        permissionRequest = new PermissionRequest(this);
        initPanListener();
        initView();
        handleItemClick();
    }

    private void initPanListener() {
        // Registers this screen's callbacks with the PanUtils singleton; onResume registers them
        // again so the visible screen receives them.
        PanUtils.getInstance().setPanUiChangeListener(new PanUtils.PanUiChangeListener() {

            @Override
            public void refreshData() {
                // Posts to the main looper, so the loader restart and view work run on the UI
                // thread whichever thread calls refreshData.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // In search mode the current search is run again, otherwise the current
                        // folder is reloaded with the forward model.
                        if (isSearchFlag) {
                            initSearchLoad();
                        } else {
                            initLoad(currentParentId, GROUP_TAG, currentTitle, PanQueryDetail.QUERY_MODEL_FORWARD);
                        }
                    }
                });
            }

            @Override
            public void transmit(int pos) {
                // Opens the conversation picker in forward mode with the fid of the row at pos in
                // allDatas; pos indexes allDatas directly.
                Intent intent = new Intent(PanMainActivity.this, ConversationSelecterActivity.class);
                intent.putExtra("pan_forward", true);
                intent.putExtra("file_id", allDatas.get(pos).getFid());
                startActivity(intent);
            }

            @Override
            public void move(int position, String id, String parent) {
                PanUtils.getInstance().clearMoveRefreshMark();
                Intent intent = new Intent(PanMainActivity.this, PanMainActivity.class);
                intent.putExtra("moveFilesID", id);
                intent.putExtra("moveFilesParent", parent);
                intent.putExtra("position", position);
                intent.putExtra("movingFlag", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the screen in front hears the drive's changes (a move screen opened from it took them over)
        initPanListener();
        // Reloads the current folder only when a completed move has set the mark; the visible
        // title text is used as the title for the reload.
        if (PanUtils.getInstance().checkMoveRefreshMark()) {
            initLoad(currentParentId, GROUP_TAG, title.getText().toString(), PanQueryDetail.QUERY_MODEL_FORWARD);
        }
    }

    /**
     * Asks for confirmation, showing the file size in human form, then fetches a download URL and
     * starts the download into file_pan_local_path; a null path lets downloadFiles derive one from
     * the current folder.
     */
    private void transmitDialog(final int position, final String file_pan_local_path) {
        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.mx_pan_transfer_dialog_title));
        String size = FileUtils.bytesToHuman(allDatas.get(position).getSize());
        builder.setMessage(String.format(getResources().getString(R.string.mx_pan_transfer_dialog_message), size));
        builder.setPositiveButton(R.string.mx_pan_transfer_dialog_download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PanService panService = new PanService();
                // The fid and name are read from allDatas at position again inside the callback,
                // so they come from whatever the list holds when the response arrives.
                panService.getDownloadUrl(String.valueOf(allDatas.get(position).getFid()), new WBViewCallBack(PanMainActivity.this) {

                    @Override
                    public void success(Object result) {
                        super.success(result);
                        JSONObject jsonObject = (JSONObject) result;
                        downloadFileUrl = jsonObject.getString("downloadUrl");
                        downloadFileName = allDatas.get(position).getName();
                        downloadFiles(position, downloadFileUrl, downloadFileName, file_pan_local_path);
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
                // The dialog is dismissed right away; the URL request continues asynchronously and
                // starts the download on success.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Binds views, reads every mode-selecting intent extra, starts the first load and configures
     * the adapter for the chosen mode. Move-mode settings are applied before save mode,
     * conversation mode and Cordova mode, so a later mode can add to them.
     */
    private void initView() {
        // The header is inflated separately and added with addHeaderView. Header rows report a
        // negative item id, which the item-click handler ignores.
        panListHead = LayoutInflater.from(this).inflate(R.layout.pan_main_list_head_layout, null);
        file_sharing_layout = (RelativeLayout) panListHead.findViewById(R.id.file_sharing_layout);
        pan_title_left_button = (ImageButton) findViewById(R.id.pan_title_left_button);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        files_info = (TextView) findViewById(R.id.files_info);
        add_btn = (ImageButton) findViewById(R.id.add_btn);
        sort_btn = (ImageButton) findViewById(R.id.sort_btn);
        pan_list = (XListView) findViewById(R.id.pan_list);
        title = (TextView) findViewById(R.id.title);
        moveOption = (LinearLayout) findViewById(R.id.ll_pan_main_option_move);
        moveOptionClose = (TextView) findViewById(R.id.tv_pan_main_option_move_close);
        moveOptionSave = (TextView) findViewById(R.id.tv_pan_main_option_move_save);
        search_btn = (ImageButton) findViewById(R.id.search_btn);
        default_header = findViewById(R.id.default_header);
        search_header = findViewById(R.id.search_header);
        search_input = (EditText) findViewById(R.id.search_input);
        pan_empty_folder = (RelativeLayout) findViewById(R.id.pan_empty_folder);
        pan_empty_search = (RelativeLayout) findViewById(R.id.pan_empty_search);
        pan_empty_result = (RelativeLayout) findViewById(R.id.pan_search_result_empty);
        pan_empty_share = (RelativeLayout) findViewById(R.id.pan_empty_share);
        pan_empty_start= (RelativeLayout) findViewById(R.id.pan_empty_start);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen opens; the search button shows it on
        // demand.
        inputManager.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
        // Paging is off and only pull-to-refresh is enabled, so onLoadMore is never needed and
        // onRefresh is the only refresh gesture.
        pan_list.setHasMore(false);
        pan_list.setPullLoadEnable(false);
        pan_list.setPullRefreshEnable(true);
        pan_list.setHeaderDividersEnabled(false);
        pan_list.setXListViewListener(this);
        pan_list.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));
        moveOptionClose.setOnClickListener(this);
        moveOptionSave.setOnClickListener(this);
        file_sharing_layout.setOnClickListener(this);
        pan_title_left_button.setOnClickListener(this);
        add_btn.setOnClickListener(this);
        sort_btn.setOnClickListener(this);

        search_btn.setOnClickListener(this);
        title_left_button.setOnClickListener(this);
        // Move-mode extras from the intent that PanUtils' move callback builds; position defaults
        // to 0 when absent.
        final boolean movingFlag = getIntent().getBooleanExtra("movingFlag", false);
        moveFilesID = getIntent().getStringExtra("moveFilesID");
        moveFilesParent = getIntent().getStringExtra("moveFilesParent");
        final int finalPosition = getIntent().getIntExtra("position", 0);
        // Normal mode starts at the root (parent 0, not a group) using the title already set in
        // the layout.
        if (!movingFlag) {
            Bundle bundle = new Bundle();
            bundle.putLong("parent_id", 0);
            bundle.putBoolean("isGroup", false);
            bundle.putString("title_name", title.getText().toString());
            loaderManager = getLoaderManager();
            loaderManager.initLoader(LOADER_KEY, bundle, this);
        } else {
            Bundle bundle = new Bundle();
            // Without moveFilesParent the bundle has no parent_id, and getLong then returns 0, so
            // the move screen starts at the root.
            if (moveFilesParent != null) {
                bundle.putLong("parent_id", Long.parseLong(moveFilesParent));
            }
            bundle.putBoolean("isGroup", false);
            bundle.putString("title_name", getString(R.string.mx_pan_move_title));
            loaderManager = getLoaderManager();
            loaderManager.initLoader(LOADER_KEY, bundle, this);
        }
        panBaseAdapter = new PanBaseAdapter(this, allDatas, currentParentId);
        pan_list.setAdapter(panBaseAdapter);
        pan_list.addHeaderView(panListHead);
        // Move mode shows the bottom bar, hides sorting and every empty-state view, and labels the
        // screen as a move destination picker.
        if (movingFlag) {
            panBaseAdapter.setFinalPosition(finalPosition);
            panBaseAdapter.setMoveFromParent(Long.parseLong(moveFilesParent));
            panBaseAdapter.setMovingFlag(true);
            panBaseAdapter.setSaveFlag(false);
            moveOption.setVisibility(View.VISIBLE);
            sort_btn.setVisibility(View.GONE);
            pan_empty_search.setVisibility(View.GONE);
            pan_empty_folder.setVisibility(View.GONE);
            pan_empty_result.setVisibility(View.GONE);
            pan_empty_share.setVisibility(View.GONE);
            pan_empty_start.setVisibility(View.GONE);
            moveOptionSave.setText(R.string.mx_pan_option_move_title);
            title.setText(R.string.mx_pan_move_title);
            // currentParentId is still 0 here, so saving starts disabled only when the item came
            // from the root. For example, moveFilesParent "0" disables it and "42" enables it;
            // later loads re-evaluate this through updateBottomMoveOption.
            if (moveFilesParent != null && moveFilesParent.equals(String.valueOf(currentParentId))) {
                moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_option_move_save_color));
                moveOptionSave.setEnabled(false);
            } else {
                moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_save_button_text_color));
                moveOptionSave.setEnabled(true);
            }
        }
        // Save mode reuses the move bottom bar with a save label and tells the adapter it is in
        // save mode.
        isSaveToPan = getIntent().getBooleanExtra("save_to_pan", false);
        if (isSaveToPan) {
            moveOption.setVisibility(View.VISIBLE);
            moveOptionSave.setText(R.string.mx_pan_move_save);
            panBaseAdapter.setSaveFlag(true);
            panBaseAdapter.notifyDataSetChanged();
        }
        cmFids = getIntent().getIntegerArrayListExtra("pan_file_id");

        // Unchecked cast of the serializable extra; it is null when the extra is absent, which
        // saveFile treats as nothing to save.
        saveFileInfos = (List<SavePanFileInfo>) getIntent().getSerializableExtra(SAVE_PAN_RES_KEY);

        saveAfterFinish = getIntent().getBooleanExtra(SAVE_AFTER_FINISH_PAGE, true);

        fileViewTool = new FileViewTool(this);

        // Values of 0 or more also tell the adapter the conversation id so rows can reflect send
        // mode.
        conversationID = getIntent().getIntExtra("conversation_id_to_start_pan", -1);

        if (conversationID >= 0) {
            panBaseAdapter.setConversationID(conversationID);
            panBaseAdapter.notifyDataSetChanged();
        }

        openPanByJs = getIntent().getBooleanExtra("js_open_pan", false);

        if (openPanByJs) {
            panBaseAdapter.setFromJs(true);
            panBaseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the sort type stored for the current account. -1 (nothing stored) falls back to time
     * descending, matching the dialog's default selection of index 3; values outside -1 to 5 leave
     * the order parseCursor produced.
     */
    private void initDefaultSort() {
        MXPreferenceEngine mxPreferenceEngine = MXPreferenceEngine.getInstance(this);
        int sortType = mxPreferenceEngine.getPanSortType(getCurrentId());
        switch (sortType) {
            case -1:
                // 默认取时间降序
                sortAndRefreshByTime("DESC");
                break;
            case 0:
                sortAndRefreshByName("ASC");
                break;
            case 1:
                sortAndRefreshByName("DESC");
                break;
            case 2:
                sortAndRefreshByTime("ASC");
                break;
            case 3:
                sortAndRefreshByTime("DESC");
                break;
            case 4:
                sortAndRefreshBySize("ASC");

                break;
            case 5:
                sortAndRefreshBySize("DESC");
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前用户ID
     *
     * @return
     */
    private int getCurrentId() {
        // Uses the account id, while queries and status updates use the current identity id; sort
        // preferences and conversation updates are keyed by the account id.
        return MXCacheManager.getInstance().getCurrentUser().getAccount_id();
    }

    /**
     * Reruns the search for searchKey under the current folder and title; the result passes
     * through onLoadFinished like any other load.
     */
    private void initSearchLoad() {
        Bundle bundle = new Bundle();
        bundle.putLong("parent_id", currentParentId);
        bundle.putBoolean("isGroup", false);
        bundle.putInt("query_model", PanQueryDetail.QUERY_MODEL_SEARCH);
        bundle.putString("title_name", currentTitle);
        bundle.putString("condition", searchKey);
        loaderManager = getLoaderManager();
        loaderManager.restartLoader(LOADER_KEY, bundle, this);
    }

    /**
     * The parameter shadows the field of the same name, so the field is not changed here; it
     * changes only when onLoadFinished takes parent_id from the result.
     */
    private void initLoad(Long currentParentId, boolean group, String title, int queryModel) {
        Bundle bundle = new Bundle();
        bundle.putLong("parent_id", currentParentId);
        bundle.putBoolean("isGroup", group);
        bundle.putInt("query_model", queryModel);
        bundle.putString("title_name", title);
        loaderManager = getLoaderManager();
        loaderManager.restartLoader(LOADER_KEY, bundle, this);
    }

    /**
     * Builds a PanDataLoader over the store URI with a PanQueryDetail for the current identity.
     * The condition is set only when non-empty, and query_model only when present; otherwise
     * PanQueryDetail keeps its own defaults. A null bundle yields a query with only the user id.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        PanDataLoader panDataLoader = new PanDataLoader(this);
        panDataLoader.setUri(PanStoreContract.PanEntry.getPanStoreUri(this));
        PanQueryDetail queryDetail = new PanQueryDetail();
        queryDetail.setCurrentUserId(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
        if (bundle != null) {
            queryDetail.setParent_id(bundle.getLong("parent_id"));
            queryDetail.setGroup(bundle.getBoolean("isGroup"));
            queryDetail.setTitle(bundle.getString("title_name"));
            if (!TextUtils.isEmpty(bundle.getString("condition"))) {
                queryDetail.setCondition(bundle.getString("condition"));
            }
            int query_model = bundle.getInt("query_model", -1);
            if (query_model != -1) {
                queryDetail.setQueryModel(query_model);
            }
        }
        panDataLoader.setQueryDetail(queryDetail);
        return panDataLoader;
    }

    /**
     * Central handler for every load result: it adopts the location from the result, rebuilds the
     * lists, sets buttons, title and empty views, applies the order, and hands the list to the
     * adapter.
     */
    @Override
    public void onLoadFinished(Loader<PanQueryResult> loader, PanQueryResult result) {
        // A null result closes the screen; within this class, this is the only way a load ends the
        // activity.
        if (result == null) {
            finish();
            return;
        }
        // In search mode the pull-to-refresh indicator stops here, because onRefresh only restarts
        // the search loader; in browse mode the sync callback in onRefresh stops it.
        if (isSearchFlag) {
            pan_list.stopRefresh();
        }
        // Shows the load time as hours and minutes, e.g. 14:05, under the refresh header.
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        pan_list.setRefreshTime(format.format(timestamp));
        Cursor data = result.getCursor();
        // Location state comes from the result, not from the request, because back loads send the
        // old parent and let the loader decide the destination; the save button is updated as soon
        // as the new parent is known.
        currentTitle = result.getTitle();
        currentParentId = result.getParent_id();
        updateBottomMoveOption();
        GROUP_TAG = result.isGroup();
        currentCondition = result.getCondition();
        // A missing title falls back to the group-area title or the default title, depending on
        // whether the result is a group listing.
        if (TextUtils.isEmpty(currentTitle)) {
            if (GROUP_TAG) {
                currentTitle = getResources().getString(R.string.mx_pan_file_sharing_subarea);
            } else {
                currentTitle = getResources().getString(R.string.mx_pan_default_title_name);
            }
        }
        // Must run before the empty checks below, which read allDatas.
        parseCursor(data);
        // At the root there are four cases: the group area, plain or move browsing, search open
        // with an empty box, and search with text. Inside a folder, the else branch further down
        // applies.
        if (currentParentId == 0) {
            // The group area only lists groups, so adding, sorting and searching are hidden there.
            if (GROUP_TAG) {

                if (allDatas == null || allDatas.size() == 0) {
                    pan_list.setVisibility(View.VISIBLE);
                    pan_empty_start.setVisibility(View.GONE);
                    pan_empty_search.setVisibility(View.GONE);
                    pan_empty_folder.setVisibility(View.GONE);
                    pan_empty_result.setVisibility(View.GONE);
                    pan_empty_share.setVisibility(View.VISIBLE);
                }

                add_btn.setVisibility(View.GONE);
                sort_btn.setVisibility(View.GONE);
                search_btn.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(currentCondition)) {
                if (!isSearchFlag) {
                    if (allDatas == null || allDatas.size() == 0) {
                        pan_list.setVisibility(View.VISIBLE);
                        pan_empty_start.setVisibility(View.VISIBLE);
                        pan_empty_share.setVisibility(View.GONE);
                        pan_empty_search.setVisibility(View.GONE);
                        pan_empty_folder.setVisibility(View.GONE);
                        pan_empty_result.setVisibility(View.GONE);
                    }

                    // In move mode the root keeps the share row and search, hides sorting and
                    // every empty view, and forces the move title over the default one.
                    if (panBaseAdapter.isMovingFlag()) {
                        moveOption.setVisibility(View.VISIBLE);
                        sort_btn.setVisibility(View.GONE);
                        search_btn.setVisibility(View.VISIBLE);
                        file_sharing_layout.setVisibility(View.VISIBLE);
                        pan_empty_search.setVisibility(View.GONE);
                        pan_empty_folder.setVisibility(View.GONE);
                        pan_empty_result.setVisibility(View.GONE);
                        pan_empty_share.setVisibility(View.GONE);
                        pan_empty_start.setVisibility(View.GONE);
                        currentTitle = getResources().getString(R.string.mx_pan_move_title);
                    } else {
                        default_header.setVisibility(View.VISIBLE);
                        search_header.setVisibility(View.GONE);
                        file_sharing_layout.setVisibility(View.VISIBLE);
                        currentTitle = getResources().getString(R.string.mx_pan_default_title_name);
                        search_btn.setVisibility(View.VISIBLE);
                        add_btn.setVisibility(View.VISIBLE);
                        sort_btn.setVisibility(View.VISIBLE);
                    }

                } else {
                    isInsideFlag = true;
                    if (allDatas == null || allDatas.size() == 0) {
                        pan_list.setVisibility(View.GONE);
                        pan_empty_start.setVisibility(View.GONE);
                        pan_empty_search.setVisibility(View.VISIBLE);
                        pan_empty_folder.setVisibility(View.GONE);
                        pan_empty_result.setVisibility(View.GONE);
                        pan_empty_share.setVisibility(View.GONE);
                    }
                }
            } else {
                isInsideFlag = true;
                if (allDatas == null || allDatas.size() == 0) {
                    pan_list.setVisibility(View.VISIBLE);
                    pan_empty_start.setVisibility(View.GONE);
                    pan_empty_share.setVisibility(View.GONE);
                    pan_empty_search.setVisibility(View.GONE);
                    pan_empty_folder.setVisibility(View.GONE);
                    pan_empty_result.setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (allDatas == null || allDatas.size() == 0) {
                pan_list.setVisibility(View.VISIBLE);
                pan_empty_start.setVisibility(View.GONE);
                pan_empty_search.setVisibility(View.GONE);
                pan_empty_folder.setVisibility(View.VISIBLE);
                pan_empty_result.setVisibility(View.GONE);
                pan_empty_share.setVisibility(View.GONE);
            }
            add_btn.setVisibility(View.VISIBLE);
            if (!panBaseAdapter.isMovingFlag()) {
                sort_btn.setVisibility(View.VISIBLE);
            } else {
                if (TextUtils.isEmpty(moveFilesParent) || "0".equals(moveFilesParent)) {

                } else {
                    file_sharing_layout.setVisibility(View.GONE);
                }
            }
            search_btn.setVisibility(View.GONE);
        }
        // Save mode overrides the choices above: the title is the save title, sorting is hidden,
        // adding is shown, and search is shown only at the non-group root.
        if (isSaveToPan) {
            search_btn.setVisibility(View.GONE);
            sort_btn.setVisibility(View.GONE);
            currentTitle = getString(R.string.mx_pan_save_title);
            if (currentParentId == 0 && !GROUP_TAG) {
                search_btn.setVisibility(View.VISIBLE);
                sort_btn.setVisibility(View.GONE);
                add_btn.setVisibility(View.VISIBLE);
            } else {
                search_btn.setVisibility(View.GONE);
                sort_btn.setVisibility(View.GONE);
                add_btn.setVisibility(View.VISIBLE);
            }
        }
        // Conversation mode hides sort and add whatever the location.
        if (conversationID >= 0) {
            sort_btn.setVisibility(View.GONE);
            add_btn.setVisibility(View.GONE);
        }
        // Sets the title after all branches above have finished choosing it.
        title.setText(currentTitle);

        // When rows exist, every empty view is hidden again, undoing anything shown above.
        if (allDatas != null && allDatas.size() != 0) {
            pan_list.setVisibility(View.VISIBLE);
            pan_empty_folder.setVisibility(View.GONE);
            pan_empty_share.setVisibility(View.GONE);
            pan_empty_search.setVisibility(View.GONE);
            pan_empty_start.setVisibility(View.GONE);
            pan_empty_result.setVisibility(View.GONE);
        }

        // The group area is always ordered by modification time descending, and the stored
        // preference is not applied there; everywhere else initDefaultSort reorders folders and
        // files.
        if (currentParentId == 0 && GROUP_TAG) {
            sortByTime(groupDatas, "DESC");
            allDatas.clear();
            allDatas.addAll(groupDatas);
            allDatas.addAll(dirDatas);
            allDatas.addAll(fileDatas);
            panBaseAdapter.notifyDataSetChanged();
        } else {
            initDefaultSort();
        }

        // The adapter receives the inside flag, the rebuilt list and the parent it was loaded for,
        // and is notified after all three are set.
        panBaseAdapter.setInside(isInsideFlag);
        panBaseAdapter.setPanDetailsList(allDatas);
        panBaseAdapter.setCurrentParentId(currentParentId);
        panBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on the tapped row's type. GROUP_TAG is cleared first, so the contents of a group
     * or folder are loaded as a normal listing.
     */
    private void handleItemClick() {
        pan_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                GROUP_TAG = false;
                // id, not position, indexes allDatas. Header rows, including the share row, report
                // a negative id and are ignored.
                if (id < 0) {
                    return;
                }
                if (id > allDatas.size()) {
                    return;
                }
                switch (allDatas.get((int) id).getType()) {
                    // Opening a group makes its fid the parent and loads it with isGroup false,
                    // marking the view as inside.
                    case GROUP_TYPE:
                        isInsideFlag = true;
                        file_sharing_layout.setVisibility(View.GONE);
                        currentParentId = allDatas.get((int) id).getFid();
                        initLoad(currentParentId, false, allDatas.get((int) id).getName(), PanQueryDetail.QUERY_MODEL_FORWARD);

                        break;
                    case DIR_TYPE:
                        // Entering a folder from the root clears the inside flag; deeper folders
                        // keep the flag's current value.
                        if (currentParentId == 0) {
                            isInsideFlag = false;
                        }
                        // When a folder is opened from search results, searchMap records it under
                        // the search key so handleBack can return to those results instead of the
                        // folder's parent.
                        if (search_header.getVisibility() == View.VISIBLE) {
                            searchMap.put(searchKey, allDatas.get((int) id).getFid());
                        }
                        file_sharing_layout.setVisibility(View.GONE);
                        currentParentId = allDatas.get((int) id).getFid();
                        initLoad(currentParentId, false, allDatas.get((int) id).getName(), PanQueryDetail.QUERY_MODEL_FORWARD);
                        // Evaluated with the new parent before the load returns, so the move save
                        // button reacts at once to entering the origin folder.
                        updateBottomMoveOption();

                        break;
                    case FILE_TYPE:
                        // Conversation and Cordova modes ask for confirmation before sending or
                        // returning the file; fid is captured now so the dialog acts on the tapped
                        // item.
                        if (conversationID >= 0 || openPanByJs) {
                            final long fid = allDatas.get((int) id).getFid();
                            MXDialog.Builder builder = new MXDialog.Builder(PanMainActivity.this);
                            builder.setMessage(getResources().getString(R.string.mx_pan_send_file_to_conversation));

                            builder.setPositiveButton(getResources().getString(R.string.mx_dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!openPanByJs) {
                                        final ProgressDialog progressDialog = ProgressDialog.show(PanMainActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_dialog_sending), true);
                                        PanService panService = new PanService();
                                        // Sends the file to the conversation on the server, then,
                                        // on success, stores the returned message, updates the
                                        // conversation, sets a refresh mark, broadcasts a forced
                                        // refresh and closes the screen.
                                        panService.sendToChat(fid, String.valueOf(conversationID), false, new WBViewCallBack(PanMainActivity.this) {
                                            @Override
                                            public void success(Object result) {
                                                super.success(result);
                                                JSONObject msgContent = (JSONObject) result;
                                                ConversationParser conversationParser = new ConversationParser();
                                                ConversationMessage msg = conversationParser.parseMessage(msgContent);
                                                DBStoreHelper db = DBStoreHelper.getInstance(PanMainActivity.this);
                                                // Save message to local database.
                                                msg.setId(db.insertLocalMessage(msg));
                                                // msg already carries the id from
                                                // insertLocalMessage, so the conversation's last
                                                // message points at the stored row.
                                                db.updateConversationLastMessage(msg, conversationID, getCurrentId());

                                                MXContext.getInstance().saveConversationRefreshMark();
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                // The broadcast is limited to receivers holding the
                                                // app signature permission and asks message screens
                                                // to refresh by force.
                                                Intent intent = new Intent("com.welbefen.action.message.refresh");
                                                intent.putExtra("com.welbefen.action.message.refresh.force", true);
                                                context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());

                                                finish();
                                            }

                                            @Override
                                            public void failure(MXError error) {
                                                progressDialog.dismiss();
                                                super.failure(error);
                                            }
                                        });
                                    } else {
                                        PanService panService = new PanService();
                                        // Cordova mode fetches a download URL first. On failure
                                        // the file is still returned, with a null URL, so the
                                        // caller always receives a result.
                                        panService.getDownloadUrl(String.valueOf(fid), new WBViewCallBack(PanMainActivity.this) {
                                            @Override
                                            public void success(Object result) {
                                                super.success(result);
                                                JSONObject jsonObject = (JSONObject) result;
                                                selectedFileDownloadUrl = jsonObject.getString("downloadUrl");
                                                takeSelectedPanFilesToJs(((int) id), selectedFileDownloadUrl);
                                            }

                                            @Override
                                            public void failure(MXError error) {
                                                super.failure(error);
                                                takeSelectedPanFilesToJs(((int) id), null);
                                            }
                                        });
                                    }
                                }
                            });

                            builder.setNegativeButton(getResources().getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.create().show();
                        } else {
                            // Normal mode acts only on files whose upload status, as reported by
                            // the upload queue for the row's content URI, is upload_complete. An
                            // in-progress download offers to stop it, and any other download state
                            // opens or offers the file.
                            PanDetails panDetail = allDatas.get((int) id);
                            String panDetailUri = PanStoreContract.PanEntry.buildUri(PanMainActivity.this, panDetail.get_id()).toString();
                            String uploadStatus = PanUploadQueue.getInstance().getFileUploadStatus(panDetailUri, panDetail.getUploadStatus());
                            if (TextUtils.equals(uploadStatus, "upload_complete")) {
                                String downloadStatus = PanDownloadQueue.getInstance().getDownloadStatus(panDetailUri, panDetail.getFileDownloadStatus());
                                if (TextUtils.equals(downloadStatus, "download_loading")) {
                                    showStopDownload(panDetail);
                                } else {
                                    show((int) id);
                                }
                            }
                        }
                        break;

                }
            }
        });

    }

    /**
     * Returns one picked file to the caller as a FilePickerParcelObject and finishes with
     * RESULT_OK. The local path is the stored one, otherwise a file under the download root named
     * after the item, created empty if missing so the path exists.
     */
    private void takeSelectedPanFilesToJs(int selectedIndex, String downloadUrl) {

        Intent data = new Intent();

        List<String> localFilePaths = new ArrayList<String>();
        List<String> originalFileNames = new ArrayList<String>();
        List<String> originalFileTypes = new ArrayList<String>();
        List<String> filesDownloadUrl = new ArrayList<String>();

        if (allDatas.get(selectedIndex).getFilePanLocalPath() != null) {
            localFilePaths.add(allDatas.get(selectedIndex).getFilePanLocalPath());
        } else {
            String originalName = allDatas.get(selectedIndex).getName();
            String targetFilePath = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + originalName;
            File targetFile = new File(targetFilePath);
            if (targetFile.exists()) {
                localFilePaths.add(targetFile.getAbsolutePath());
            } else {
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                localFilePaths.add(targetFile.getAbsolutePath());
            }
        }
        originalFileNames.add(allDatas.get(selectedIndex).getName());
        originalFileTypes.add(allDatas.get(selectedIndex).getType());
        // The list of download URLs holds the row's original upload path, while the freshly
        // fetched URL is passed separately as downloadUrl.
        filesDownloadUrl.add(allDatas.get(selectedIndex).getUpload_original_path());

        if (!originalFileNames.isEmpty()) {
            boolean[] isImage = new boolean[originalFileNames.size()];
            boolean[] isVideo = new boolean[originalFileNames.size()];
            // Image and video flags come from the MIME type guessed from the file name, with
            // application/octet-stream as the fallback; a name matching neither leaves both flags
            // false.
            String mimeType = MimeUtility.getMimeTypeForViewing("application/octet-stream", allDatas.get(selectedIndex).getName());
            if (FileUtils.isVideo(mimeType)) {
                isVideo[0] = true;
            } else if (FileUtils.isPicture(mimeType)) {
                isImage[0] = true;
            }

            FilePickerParcelObject parcelObject = new FilePickerParcelObject(localFilePaths, originalFileNames, originalFileTypes, filesDownloadUrl, isImage, isVideo, originalFileNames.size(), downloadUrl, allDatas.get(selectedIndex).getSize());
            data.putExtra(FilePickerParcelObject.class.getCanonicalName(), parcelObject);
        }
        setResult(Activity.RESULT_OK,data);
        finish();
    }

    /**
     * Both sides go through String.valueOf, so a null moveFilesParent becomes "null", which never
     * equals a numeric id; in save mode the button then simply follows saveBtnEnable. Example:
     * moveFilesParent "42" with currentParentId 42 disables the button.
     */
    private void updateBottomMoveOption() {
        if (!String.valueOf(moveFilesParent).equals(String.valueOf(currentParentId))) {
            if (saveBtnEnable) {
                moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_save_button_text_color));
                moveOptionSave.setEnabled(true);
            } else {
                moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_option_move_save_color));
                moveOptionSave.setEnabled(false);
            }
        } else {
            moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_option_move_save_color));
            moveOptionSave.setEnabled(false);
        }
    }

    /**
     * One listener for the share row, both back buttons, add, sort, the two bottom-bar actions and
     * search, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Opens the group area: root parent 0 with isGroup true. Title and buttons are set now,
        // before the load returns.
        if (viewId == R.id.file_sharing_layout) {
            // 获取某层级文件夹下的分组数据
            GROUP_TAG = true;
            file_sharing_layout.setVisibility(View.GONE);
            add_btn.setVisibility(View.GONE);
            sort_btn.setVisibility(View.GONE);
            title.setText(getResources().getString(R.string.mx_pan_file_sharing_subarea));
            Bundle bundle_group = new Bundle();
            bundle_group.putLong("parent_id", 0);
            bundle_group.putBoolean("isGroup", GROUP_TAG);
            bundle_group.putString("title_name", getResources().getString(R.string.mx_pan_file_sharing_subarea));
            loaderManager = getLoaderManager();
            loaderManager.restartLoader(LOADER_KEY, bundle_group, this);
        } else if (viewId == R.id.pan_title_left_button) {
            handleBack();
        } else if (viewId == R.id.title_left_button) {
            handleBack();
        } else if (viewId == R.id.add_btn) {
            // Upload options appear only outside move and save modes; creating a folder is always
            // offered.
            MXDialog.Builder builder = new MXDialog.Builder(PanMainActivity.this);
            final List<String> optionLists = new ArrayList<String>();
            if (!panBaseAdapter.isMovingFlag() && !panBaseAdapter.isSaveFlag()) {
                optionLists.add(getResources().getString(R.string.mx_pan_upload_files));
                optionLists.add(getResources().getString(R.string.mx_pan_upload_files_from_album));
                optionLists.add(getResources().getString(R.string.mx_pan_upload_files_from_camera));
            }
            optionLists.add(getResources().getString(R.string.mx_pan_create_new_files));
            // The choice is matched by label text rather than index because the list has either
            // four entries or one, so "create folder" is at index 3 or 0.
            builder.setItems(optionLists.toArray(new String[optionLists.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            if (optionLists.get(which).equals(getResources().getString(R.string.mx_pan_upload_files))) {

                                // Multi-select file picker; its result arrives in onActivityResult
                                // under request code 15 and goes to handlePickerFiles.
                                FilePickerActivity.startFilePickActivityForResult(PanMainActivity.this, true, 15);

                            } else if (optionLists.get(which).equals(getResources().getString(R.string.mx_pan_upload_files_from_album))) {
                                selectImageFromAlbum();

                            } else if (optionLists.get(which).equals(getResources().getString(R.string.mx_pan_upload_files_from_camera))) {

                                // Camera capture needs the camera permission. A denial does
                                // nothing; a rationale case shows a dialog naming the denied
                                // permissions.
                                permissionRequest.requestPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        selectImageFromCamera();
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {

                                    }

                                    @Override
                                    public void onShouldShowRationale(List<String> deniedPermissions) {
                                        PermissionRequest.showDialog(PanMainActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermissions));
                                    }
                                });
                            } else if (optionLists.get(which).equals(getResources().getString(R.string.mx_pan_create_new_files))) {
                                MXDialog.Builder builder = new MXDialog.Builder(PanMainActivity.this);
                                builder.setMessage(R.string.mx_pan_create_new_files);
                                final EditText editText = new EditText(PanMainActivity.this);
                                editText.setHint(getResources().getString(R.string.mx_pan_please_input_dir_name));
                                editText.setBackground(getResources().getDrawable(R.drawable.mx_pan_create_new_file_bg));
                                editText.setTextSize(13);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                editText.setLayoutParams(layoutParams);
                                editText.requestFocus();
                                builder.setView(editText);
                                builder.setPositiveButton(R.string.mx_pan_create, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        PanService panService = new PanService();
                                        // Creates the folder under the current parent with the
                                        // text as typed; the server response describes the new
                                        // folder.
                                        panService.createDir(String.valueOf(currentParentId), editText.getText().toString(), new WBViewCallBack(PanMainActivity.this) {
                                            @Override
                                            public void success(Object result) {
                                                super.success(result);
                                                // Increments the adapter's final position by one for
                                                // each folder created.
                                                int count = panBaseAdapter.getFinalPosition() + 1;
                                                panBaseAdapter.setFinalPosition(count);
                                                ContentResolver contentResolver = getContentResolver();
                                                UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                                                JSONObject jsonObject = (JSONObject) result;
                                                // The new folder is inserted into the store so later
                                                // loads include it, and it is also added to the
                                                // visible list right away without waiting for a
                                                // reload.
                                                ContentValues createDirContentValues = PanDetails.setContentValues(jsonObject, currentUser);
                                                contentResolver.insert(PanStoreContract.PanEntry.getPanStoreUri(PanMainActivity.this), createDirContentValues);

                                                PanDetails panDetails = new PanDetails();
                                                panDetails.setFid(jsonObject.getLong("fid"));
                                                panDetails.setParent(jsonObject.getLong("parent"));
                                                panDetails.setName(jsonObject.getString("name"));
                                                panDetails.setSize(jsonObject.getLong("size"));
                                                panDetails.setC_atime(jsonObject.getLong("c_atime"));
                                                panDetails.setC_ctime(jsonObject.getLong("c_ctime"));
                                                panDetails.setC_mtime(jsonObject.getLong("c_mtime"));
                                                panDetails.setCreator(jsonObject.getString("creator"));
                                                panDetails.setEditor(jsonObject.getString("editor"));
                                                panDetails.setType(jsonObject.getString("type"));
                                                panDetails.setUploadStatus("upload_complete");
                                                String iconStr = jsonObject.getString("icon");
                                                int icon = FileUtils.getFileIconByServerType(iconStr);
                                                panDetails.setIcon(icon);
                                                // The new folder goes to the top of the folder list,
                                                // and allDatas is rebuilt from folders and files
                                                // only, so any group rows leave the visible list
                                                // until the next load.
                                                dirDatas.add(0, panDetails);
                                                allDatas.clear();
                                                allDatas.addAll(dirDatas);
                                                allDatas.addAll(fileDatas);
                                                panBaseAdapter.notifyDataSetChanged();
                                                pan_list.setVisibility(View.VISIBLE);
                                                pan_empty_folder.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void failure(MXError error) {
                                                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                                super.failure(error);
                                            }
                                        });
                                    }
                                });
                                builder.setNegativeButton(R.string.mx_pan_cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog createDialog = builder.create();
                                // Opens the dialog with the keyboard visible so the name can be
                                // typed at once.
                                createDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                createDialog.show();
                            }
                        }
                    }
            );
            builder.create();
            builder.show();
        } else if (viewId == R.id.sort_btn) {
            // The dialog preselects the last picked index, or 3 (time descending) when none is
            // stored, matching the default in initDefaultSort.
            MXPreferenceEngine mxPreferenceEngine = MXPreferenceEngine.getInstance(PanMainActivity.this);
            int LastPosition = mxPreferenceEngine.getLastPosition(PAN_DIALOG_KEY);
            MXDialog.Builder sortBuilder = new MXDialog.Builder(PanMainActivity.this);
            List<String> array = new ArrayList<String>();
            array.add(getResources().getString(R.string.mx_pan_sort_by_name_asc));
            array.add(getResources().getString(R.string.mx_pan_sort_by_name_desc));
            array.add(getResources().getString(R.string.mx_pan_sort_by_time_asc));
            array.add(getResources().getString(R.string.mx_pan_sort_by_time_desc));
            array.add(getResources().getString(R.string.mx_pan_sort_by_size_asc));
            array.add(getResources().getString(R.string.mx_pan_sort_by_size_desc));
            sortBuilder.setCustomSelectedView(array, LastPosition == -1 ? 3 : LastPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index goes under PAN_DIALOG_KEY and the matching sort type under the
                    // account id; both equal which, so later loads apply the same order.
                    MXPreferenceEngine.getInstance(PanMainActivity.this).saveLastPositon(PAN_DIALOG_KEY, which);
                    switch (which) {
                        case 0:
                            sortAndRefreshByName("ASC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_NAME_ASC);
                            break;
                        case 1:
                            sortAndRefreshByName("DESC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_NAME_DESC);
                            break;
                        case 2:
                            sortAndRefreshByTime("ASC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_TIME_ASC);
                            break;
                        case 3:
                            sortAndRefreshByTime("DESC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_TIME_DESC);
                            break;
                        case 4:
                            sortAndRefreshBySize("ASC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_SIZE_ASC);
                            break;
                        case 5:
                            sortAndRefreshBySize("DESC");
                            WBSysUtils.toast(PanMainActivity.this, getResources().getString(R.string.mx_pan_resort), Toast.LENGTH_SHORT);
                            MXPreferenceEngine.getInstance(PanMainActivity.this).savePanSortType(getCurrentId(), SORT_BY_SIZE_DESC);
                            break;

                        default:
                            break;
                    }
                }
            });
            sortBuilder.create();
            sortBuilder.show();
        } else if (viewId == R.id.tv_pan_main_option_move_close) {
            // In save mode closing just finishes. In move mode a back load is issued first, then
            // the screen finishes without waiting for it.
            if (panBaseAdapter.isSaveFlag()) {
                finish();
                return;
            }
            Bundle bundle1 = new Bundle();
            bundle1.putLong("parent_id", currentParentId);
            bundle1.putBoolean("isGroup", false);
            bundle1.putInt("query_model", PanQueryDetail.QUERY_MODEL_BACK);
            bundle1.putString("title_name", currentTitle);
            loaderManager = getLoaderManager();
            loaderManager.restartLoader(LOADER_KEY, bundle1, this);
            finish();
        } else if (viewId == R.id.tv_pan_main_option_move_save) {
            // Save mode uploads the local files, then copies the server-side ids; saveFile runs
            // first and disables the save button.
            if (isSaveToPan) {
                saveFile();
                saveMXFileId();
            } else {
                PanService panService = new PanService();
                // Moves the item into the current folder. On success the bottom bar hides, the
                // store row with that fid is updated from the response, the screen finishes, and
                // the refresh mark tells the screen beneath to reload in onResume.
                panService.move("", moveFilesID, String.valueOf(currentParentId), false, new WBViewCallBack(PanMainActivity.this) {
                    @Override
                    public void success(Object result) {
                        super.success(result);
                        moveOption.setVisibility(View.GONE);
                        panBaseAdapter.setMovingFlag(false);
                        panBaseAdapter.notifyDataSetChanged();
                        ContentResolver contentResolver = getContentResolver();
                        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                        JSONObject jsonObject = (JSONObject) result;
                        ContentValues contentValues = PanDetails.setContentValues(jsonObject, currentUser);
                        contentResolver.update(PanStoreContract.PanEntry.getPanStoreUri(PanMainActivity.this), contentValues, "fid = ?", new String[]{moveFilesID});
                        finish();
                        PanUtils.getInstance().saveMoveRefreshMark();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
            }
        } else if (viewId == R.id.search_btn) {
            // Opens search: the list is emptied, the search hint is shown, the keyboard opens, and
            // a TextWatcher runs the search on each change.
            isSearchFlag = true;
            search_input.setText("");
            default_header.setVisibility(View.GONE);
            search_header.setVisibility(View.VISIBLE);
            file_sharing_layout.setVisibility(View.GONE);
            pan_empty_search.setVisibility(View.VISIBLE);
            pan_empty_result.setVisibility(View.GONE);
            pan_empty_share.setVisibility(View.GONE);
            pan_empty_folder.setVisibility(View.GONE);
            pan_empty_start.setVisibility(View.GONE);
            search_input.requestFocus();
            inputManager.showSoftInput(search_input, 2);
            if (allDatas != null && allDatas.size() != 0) {
                allDatas.clear();
            }
            panBaseAdapter.notifyDataSetChanged();
            search_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int st, int co, int af) {

                }

                @Override
                public void onTextChanged(CharSequence s, int st, int bf, int co) {
                    // Each keystroke restarts the loader with the search model under the current
                    // folder. Clearing the box sends an empty condition, which onCreateLoader
                    // leaves unset.
                    searchKey = s.toString();
                    Bundle bundle = new Bundle();
                    bundle.putLong("parent_id", currentParentId);
                    bundle.putBoolean("isGroup", false);
                    bundle.putInt("query_model", PanQueryDetail.QUERY_MODEL_SEARCH);
                    bundle.putString("title_name", currentTitle);
                    bundle.putString("condition", searchKey);
                    loaderManager = getLoaderManager();
                    loaderManager.restartLoader(LOADER_KEY, bundle, PanMainActivity.this);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Offers a single "stop download" item. Stopping cancels the queued task keyed by the row's
     * content URI, clears file_download_status for the current identity, and reloads the folder.
     */
    private void showStopDownload(final PanDetails panDetail) {
        String[] items = new String[]{getResources().getString(R.string.mx_pan_downaload_stop)};
        new MXDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (panDetail == null) {
                            return;
                        }
                        Uri uri = PanStoreContract.PanEntry.buildUri(PanMainActivity.this, panDetail.get_id());
                        PanDownloadQueue.getInstance().cancelDownloadTask(uri.toString());
                        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
                            int current_user_id = currentUser.getCurrentIdentity().getId();
                            String[] selectionArgs = new String[]{String.valueOf(current_user_id), String.valueOf(panDetail.get_id())};
                            ContentValues updateDetail = new ContentValues();
                            updateDetail.put("file_download_status", "");
                            getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(PanMainActivity.this),
                                    updateDetail,
                                    "current_user_id = ? and _id = ? ",
                                    selectionArgs);
                        }
                        initLoad(currentParentId, GROUP_TAG, currentTitle, PanQueryDetail.QUERY_MODEL_FORWARD);
                        break;
                }
            }
        }).create().show();
    }

    /**
     * Builds the local path from the SD-card folder, "/panfiles/", the path PanService derives for
     * the current folder, and the file name. An existing file opens with a MIME type guessed from
     * its name; otherwise preview or download is offered.
     */
    public void show(final int position) {

        PanService panService = new PanService();
        String sdPath = panService.getSDPath(PanMainActivity.this, String.valueOf(currentParentId));
        String filePath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/panfiles/" + sdPath + File.separator + allDatas.get(position).getName();
        String fileName = allDatas.get(position).getName();
        File file = new File(filePath);
        boolean fileExist = file.exists();

        if (fileExist) {
            String mimeType = FileUtils.guessContentTypeFromName(fileName);
            fileViewTool.show(filePath, mimeType, PanMainActivity.this);
        } else {
            String[] items = null;
            items = new String[]{getResources().getString(R.string.mx_pan_preview), getResources().getString(R.string.mx_pan_download)};

            MXDialog.Builder builder = new MXDialog.Builder(PanMainActivity.this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            PanService panService = new PanService();
                            // Preview asks the server for a preview URL and opens it in
                            // MXWebActivity.
                            panService.preview(String.valueOf(allDatas.get(position).getFid()), new WBViewCallBack(PanMainActivity.this) {
                                @Override
                                public void success(Object result) {
                                    super.success(result);
                                    JSONObject jsonObject = (JSONObject) result;
                                    String previewUrl = jsonObject.getString("previewUrl");
                                    Intent intent = new Intent(PanMainActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", previewUrl);
                                    startActivity(intent);

                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                            break;
                        case 1:
                            final long fid = allDatas.get(position).getFid();
                            PanService panService1 = new PanService();
                            panService1.getDownloadUrl(String.valueOf(fid), new WBViewCallBack(PanMainActivity.this) {
                                @Override
                                public void success(Object result) {
                                    super.success(result);
                                    JSONObject jsonObject = (JSONObject) result;
                                    downloadFileUrl = jsonObject.getString("downloadUrl");
                                    downloadFileName = allDatas.get(position).getName();
                                    // The three-argument overload passes a null local path, so
                                    // downloadFiles derives the folder from the current parent.
                                    downloadFiles(position, downloadFileUrl, downloadFileName);
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Back navigation. It first returns to search results when the current folder is the one
     * opened from the current search; otherwise it issues a back load. Example: search "abc", open
     * folder 42, back at 42 reruns "abc" and clears searchMap.
     */
    private void handleBack() {
        if (searchMap != null && searchMap.size() != 0
                && Long.valueOf(currentParentId).equals(searchMap.get(searchKey))) {
            Bundle bundle = new Bundle();
            bundle.putLong("parent_id", currentParentId);
            bundle.putBoolean("isGroup", false);
            bundle.putInt("query_model", PanQueryDetail.QUERY_MODEL_SEARCH);
            bundle.putString("title_name", currentTitle);
            bundle.putString("condition", searchKey);
            loaderManager = getLoaderManager();
            loaderManager.restartLoader(LOADER_KEY, bundle, this);
            searchMap.clear();
            // Returning early skips the reset below, so the screen stays in search mode after
            // returning to the results.
            return;
        } else {
            // Leaving the group area shows the share row again and asks for a back load flagged as
            // a group.
            if (GROUP_TAG) {
                file_sharing_layout.setVisibility(View.VISIBLE);
                initLoad(currentParentId, true, null, PanQueryDetail.QUERY_MODEL_BACK);
            } else {
                // Each branch hides the keyboard and sends a back load with the current parent as
                // the starting point; the result decides the new location.
                if (TextUtils.isEmpty(searchKey) && search_header.getVisibility() == View.VISIBLE) {
                    inputManager.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                    initLoad(currentParentId, true, null, PanQueryDetail.QUERY_MODEL_BACK);
                } else {
                    inputManager.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
                    if (isSearchFlag) {
                        initLoad(currentParentId, true, null, PanQueryDetail.QUERY_MODEL_BACK);
                    } else {
                        initLoad(currentParentId, false, null, PanQueryDetail.QUERY_MODEL_BACK);
                    }
                }
            }
        }
        isSearchFlag = false;
    }

    /**
     * 图片拍照
     */
    private void selectImageFromCamera() {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return;
        }
        Uri uri = Uri.fromFile(new File(MXKit.getInstance().getKitConfiguration().getCacheRoot(), System.currentTimeMillis() + ".jpg"));
        getTakePhoto().onPickFromCapture(uri);
    }

    /**
     * 选择图库
     */
    public void selectImageFromAlbum() {
        MXDialog.Builder builder = new MXDialog.Builder(PanMainActivity.this);
        builder.setItems(new String[]{getResources().getString(R.string.mx_pan_upload_photos), getResources().getString(R.string.mx_pan_upload_videos)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The gallery result path is fixed before the gallery opens. ready() must
                        // run first so targetFile exists; without mounted storage it stays null and
                        // the gallery does not open.
                        ready();
                        if (targetFile == null) {
                            break;
                        }
                        MXContext.getInstance().saveConversationPicPath(targetFile.getAbsolutePath());
                        Intent intent = new Intent(PanMainActivity.this, GalleryActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_IMAGE_PIC);
                        break;
                    case 1:
                        Intent intent1 = new Intent(PanMainActivity.this, VideoActivity.class);
                        startActivityForResult(intent1, 5);
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Creates an empty millisecond-named jpg in the cache root; a creation failure is only printed
     * and targetFile stays assigned.
     */
    public void ready() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        targetFile = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot(), System.currentTimeMillis() + ".jpg");
        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 排序
     *
     * @param mode
     */
    private void sortAndRefreshByName(String mode) {
        sortByName(dirDatas, mode);
        sortByName(fileDatas, mode);
        allDatas.clear();
        allDatas.addAll(groupDatas);
        allDatas.addAll(dirDatas);
        allDatas.addAll(fileDatas);
        panBaseAdapter.notifyDataSetChanged();
    }

    private void sortAndRefreshByTime(String mode) {
        sortByTime(dirDatas, mode);
        sortByTime(fileDatas, mode);
        allDatas.clear();
        allDatas.addAll(groupDatas);
        allDatas.addAll(dirDatas);
        allDatas.addAll(fileDatas);
        panBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Only files are sorted by size; folders keep whatever order they had.
     */
    private void sortAndRefreshBySize(String mode) {
        sortBySize(fileDatas, mode);
        allDatas.clear();
        allDatas.addAll(groupDatas);
        allDatas.addAll(dirDatas);
        allDatas.addAll(fileDatas);
        panBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Compares names with GetPYUntl.compareDistinguishNumbers; "DESC" swaps the arguments, and any
     * other mode sorts ascending.
     */
    private void sortByName(List<PanDetails> panDetails, final String mode) {
        Collections.sort(panDetails, new Comparator<PanDetails>() {
            @Override
            public int compare(PanDetails o1, PanDetails o2) {
                if ("DESC".equals(mode)) {
                    return GetPYUntl.compareDistinguishNumbers(o2.getName(), o1.getName());
                } else {
                    return GetPYUntl.compareDistinguishNumbers(o1.getName(), o2.getName());
                }

            }
        });
    }

    /**
     * Compares c_mtime with explicit branches instead of subtracting two longs, which could
     * overflow when narrowed to an int. Example: with "DESC", mtimes 100 and 200 give 200 first;
     * any other mode gives 100 first.
     */
    private void sortByTime(List<PanDetails> panDetails, final String model) {
        Collections.sort(panDetails, new Comparator<PanDetails>() {
            public int compare(PanDetails arg0, PanDetails arg1) {
                if ("DESC".equals(model)) {
                    if (arg1.getC_mtime() > arg0.getC_mtime()) {
                        return 1;
                    } else if (arg1.getC_mtime() < arg0.getC_mtime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (arg1.getC_mtime() > arg0.getC_mtime()) {
                        return -1;
                    } else if (arg1.getC_mtime() < arg0.getC_mtime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Same branch pattern on size: with "DESC", sizes 10 and 30 give 30 first; any other mode
     * sorts ascending.
     */
    private void sortBySize(List<PanDetails> panDetails, final String model) {
        Collections.sort(panDetails, new Comparator<PanDetails>() {
            public int compare(PanDetails arg0, PanDetails arg1) {
                if ("DESC".equals(model)) {
                    if (arg1.getSize() > arg0.getSize()) {
                        return 1;
                    } else if (arg1.getSize() < arg0.getSize()) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (arg1.getSize() > arg0.getSize()) {
                        return -1;
                    } else if (arg1.getSize() < arg0.getSize()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Clears all four lists, then reads each row into PanDetails and buckets it by type; rows of
     * other types are dropped. allDatas becomes groups, folders, files. A null cursor leaves every
     * list empty, and a non-null cursor is closed here.
     */
    private void parseCursor(Cursor cursor) {
        if (groupDatas != null && groupDatas.size() != 0) {
            groupDatas.clear();
        }
        if (dirDatas != null && dirDatas.size() != 0) {
            dirDatas.clear();
        }
        if (fileDatas != null && fileDatas.size() != 0) {
            fileDatas.clear();
        }
        if (allDatas != null && allDatas.size() != 0) {
            allDatas.clear();
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndex("type"));
                final PanDetails panDetail = new PanDetails();
                panDetail.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                panDetail.setFid(cursor.getLong(cursor.getColumnIndex("fid")));
                panDetail.setParent(cursor.getLong(cursor.getColumnIndex("parent")));
                panDetail.setName(cursor.getString(cursor.getColumnIndex("name")));
                panDetail.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                panDetail.setC_ctime(cursor.getLong(cursor.getColumnIndex("c_ctime")));
                panDetail.setC_atime(cursor.getLong(cursor.getColumnIndex("c_atime")));
                panDetail.setC_mtime(cursor.getLong(cursor.getColumnIndex("c_mtime")));
                panDetail.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
                panDetail.setEditor(cursor.getString(cursor.getColumnIndex("editor")));
                panDetail.setUploadStatus(cursor.getString(cursor.getColumnIndex("file_upload_status")));
                panDetail.setUpload_original_path(cursor.getString(cursor.getColumnIndex("file_local_original_path")));
                panDetail.setFileDownloadStatus(cursor.getString(cursor.getColumnIndex("file_download_status")));
                panDetail.setFilePanLocalPath(cursor.getString(cursor.getColumnIndex("file_pan_local_path")));
                panDetail.setType(type);
                // Every row starts with its download flag false.
                panDetail.setDownload(false);
                String iconStr = cursor.getString(cursor.getColumnIndex("icon"));
                // The icon column holds a server type string that FileUtils maps to an icon
                // resource.
                int icon = FileUtils.getFileIconByServerType(iconStr);
                panDetail.setIcon(icon);

                switch (panDetail.getType()) {
                    case GROUP_TYPE:
                        groupDatas.add(panDetail);
                        break;
                    case DIR_TYPE:
                        dirDatas.add(panDetail);
                        break;
                    case FILE_TYPE:
                        fileDatas.add(panDetail);
                        break;
                }
            }
            allDatas.addAll(groupDatas);
            allDatas.addAll(dirDatas);
            allDatas.addAll(fileDatas);
            cursor.close();
        }
    }

    /**
     * 文件的下载
     *
     * @param position
     * @param url
     * @param name
     */
    private void downloadFiles(int position, String url, String name, String file_pan_local_path) {

        String fileName = null;
        if (file_pan_local_path == null) {
            PanService panService = new PanService();
            fileName = panService.getSDPath(PanMainActivity.this, String.valueOf(currentParentId));
            file_pan_local_path = MXKit.getInstance().getKitConfiguration().getSdCardFolder()
                    + "/panfiles/" + fileName;
        }

        PanDetails panDetail = allDatas.get(position);

        if (panDetail == null) {
            return;
        }

        Uri uri = PanStoreContract.PanEntry.buildUri(PanMainActivity.this, panDetail.get_id());

        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
            int current_user_id = currentUser.getCurrentIdentity().getId();
            String[] selectionArgs = new String[]{String.valueOf(current_user_id), String.valueOf(panDetail.get_id())};

            ContentValues updateDetail = new ContentValues();
            updateDetail.put("file_download_status", "download_loading");
            getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(PanMainActivity.this),
                    updateDetail,
                    "current_user_id = ? and _id = ? ",
                    selectionArgs);
        }

        PanDownloadQueue.getInstance().startDownload(PanMainActivity.this, uri.toString(), name, file_pan_local_path, url);
    }

    /**
     * Convenience overload with no local path; the folder comes from the current parent.
     */
    private void downloadFiles(int position, String url, String name) {

        downloadFiles(position, url, name, null);
    }

    /**
     * Only the first image of the result is uploaded.
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        List<TImage> images = result.getImages();
        if (images != null && !images.isEmpty()) {
            TImage selectedImage = images.get(0);
            handleCapture(selectedImage.getOriginalPath());
        }
    }

    /**
     * Uploads a scaled copy of the capture. A nonzero size check shows an alert with the maximum
     * size and skips the upload; a null scaled path shows a "no image" toast.
     */
    private void handleCapture(String cameraImgPath) {
        String path = WBSysUtils.prepareSmallBitmap(cameraImgPath, 0, 0);
        if (path != null) {
            if (WBSysUtils.checkAttachementSize(this, path) != 0) {
                int max = WBSysUtils.uploadFileMaxSize();
                String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                WBSysUtils.showAlertDialog(PanMainActivity.this, null, realText);
                return;
            }
            String fileName = new File(path).getName();
            startUpload(fileName, "image", path);
        } else {
            WBSysUtils.toast(this, R.string.mx_pan_upload_no_image, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Non-OK results are ignored. The stored picture path is read up front but used only for
     * REQUEST_CODE_TAKE_PICTURE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = MXContext.getInstance().getConversationPicPath();
        switch (requestCode) {
            case REQUEST_CODE_IMAGE_PIC:
                if (data == null) {
                    return;
                }
                String[] paths = data.getStringArrayExtra("all_path");
                final boolean isOriginChecked = data.getBooleanExtra("IS_ORIGN_IMAGE_ENABLE", false);
                // Each gallery path is uploaded separately. Unless originals were requested, a
                // scaled copy is uploaded; oversize files are skipped with a toast and the loop
                // goes on.
                for (String url : paths) {
                    if (!isOriginChecked) {
                        url = WBSysUtils.prepareSmallBitmap(url, 0, 0);
                    }

                    if (!TextUtils.isEmpty(url)) {
                        String fileName = new File(url).getName();
                        if (WBSysUtils.checkAttachementSize(this, url) != 0) {
                            int max = WBSysUtils.uploadFileMaxSize();
                            String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                            WBSysUtils.toast(this, realText, Toast.LENGTH_SHORT, true);
                        } else {
                            startUpload(fileName, "image", url);
                        }
                    } else {
                        WBSysUtils.toast(this, R.string.mx_pan_upload_no_image, Toast.LENGTH_SHORT);
                    }
                }
                break;
            // Request code 5 carries videos; they are not scaled, and each is size-checked and
            // uploaded as "video".
            case 5:
                if (data == null) {
                    return;
                }
                paths = data.getStringArrayExtra("all_path");
                for (String url : paths) {

                    if (!TextUtils.isEmpty(url)) {
                        String fileName = new File(url).getName();
                        if (WBSysUtils.checkAttachementSize(this, url) != 0) {
                            int max = WBSysUtils.uploadFileMaxSize();
                            String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                            WBSysUtils.toast(this, realText, Toast.LENGTH_SHORT, true);
                        } else {
                            startUpload(fileName, "video", url);
                        }
                    } else {
                        WBSysUtils.toast(this, R.string.mx_pan_upload_no_video, Toast.LENGTH_SHORT);
                    }
                }
                break;
            // Uses the picture path saved in MXContext instead of the result intent.
            case REQUEST_CODE_TAKE_PICTURE:
                if (!TextUtils.isEmpty(path)) {
                    String fileName = new File(path).getName();
                    startUpload(fileName, "image", path);
                } else {
                    WBSysUtils.toast(this, R.string.mx_pan_upload_no_image, Toast.LENGTH_SHORT);
                }
                break;
            // Request code 15 comes from the file picker opened by the add menu.
            case 15:
                if (data == null) {
                    return;
                }
                FilePickerParcelObject parcelObject = data.getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
                handlePickerFiles(parcelObject);
                break;
        }
    }

    /**
     * Size checks differ by kind. Images and videos skip a file on any nonzero result, while other
     * files skip only on a positive result. An empty path ends the whole batch with a toast, so
     * later files in the same pick are not uploaded.
     */
    private void handlePickerFiles(FilePickerParcelObject parcelObject) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            // Should not happened.
            return;
        }
        if (parcelObject != null && parcelObject.count > 0) {
            boolean[] isImage = parcelObject.image;
            boolean[] isVideo = parcelObject.video;
            List<String> fileLocalPaths = parcelObject.filePaths;
            List<String> originalnames = parcelObject.fileNames;
            List<String> originalTypes = parcelObject.fileOriginalTypes;
            List<String> downloadUrls = parcelObject.fileDownLoadUrls;
            for (int i = 0; i < fileLocalPaths.size(); i++) {

                String filePath = "";
                if (isImage[i]) {
                    filePath = fileLocalPaths.get(i);
                    if (filePath != null) {
                        if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
                            int max = WBSysUtils.uploadFileMaxSize();
                            String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                            WBSysUtils.toast(this, realText, Toast.LENGTH_SHORT, true);
                            continue;
                        }
                    }

                } else if (isVideo[i]) {
                    filePath = fileLocalPaths.get(i);
                    if (!(filePath == null || "".equals(filePath))) {
                        if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
                            int max = WBSysUtils.uploadFileMaxSize();
                            String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                            WBSysUtils.toast(this, realText, Toast.LENGTH_SHORT, true);
                            continue;
                        }
                    }

                } else {
                    filePath = fileLocalPaths.get(i);
                    if (WBSysUtils.checkAttachementSize(this, filePath) > 0) {

                        int max = WBSysUtils.uploadFileMaxSize();
                        String realText = String.format(getResources().getString(R.string.mx_attachement_oversize), max);
                        WBSysUtils.toast(this, realText, Toast.LENGTH_SHORT, true);
                        continue;

                    } else if (WBSysUtils.checkAttachementSize(this, filePath) < 0) {
                        String originalType = originalTypes.get(i);
                        String downloadUrl = downloadUrls.get(i);

                    }
                }
                String fileName = originalnames.get(i);
                String fileMimeType = originalTypes.get(i);
                if (TextUtils.isEmpty(filePath)) {
                    WBSysUtils.toast(this, R.string.mx_pan_upload_no_file, Toast.LENGTH_SHORT);
                    return;
                }
                startUpload(fileName, fileMimeType, filePath);
            }
        }
    }

    /**
     * Overload without a remote URL, used for files picked or captured on the device.
     */
    private void startUpload(String fileName, String fileOriginalMimeType, String filePath) {
        startUpload(fileName, fileOriginalMimeType, filePath, null);
    }

    /**
     * Inserts an "uploading" row under the current parent, hands its content URI to PanUploadQueue
     * as the task key, then reloads so the new row appears. The icon column receives the type
     * string given here, for example "image" or "video".
     */
    private void startUpload(String fileName, String fileOriginalMimeType, String filePath, String remoteUrl) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            // Should not happened.
            return;
        }
        // Store into databases.
        String origin_file_path = filePath;
        ContentValues values = new ContentValues();
        values.put("name", fileName);
        values.put("parent", String.valueOf(currentParentId));
        values.put("c_ctime", String.valueOf(System.currentTimeMillis()));
        values.put("creator", currentUser.getCurrentIdentity().getName());
        values.put("type", FILE_TYPE);
        values.put("icon", fileOriginalMimeType);
        values.put("current_user_id", currentUser.getCurrentIdentity().getId());
        values.put("file_local_original_path", origin_file_path);
        values.put("file_upload_status", "uploading");
        values.put("exist_status", "Y");

        Uri uri = getContentResolver().insert(PanStoreContract.PanEntry.getPanStoreUri(this), values);

        PanUploadQueue.getInstance().startUpload(this, uri.toString(), currentParentId, fileName, filePath, remoteUrl);

        initLoad(currentParentId, GROUP_TAG, currentTitle, PanQueryDetail.QUERY_MODEL_FORWARD);
    }

    /**
     * 保存文件
     */
    private void saveFile() {
        if (saveFileInfos == null || saveFileInfos.isEmpty()) {
            return;
        }
        for (SavePanFileInfo info : saveFileInfos) {
            startUpload(info.getFileName(), info.getFileType(), info.getFilePath(), info.getUniqueness());
        }
        saveBtnEnable = false;
        moveOptionSave.setTextColor(getResources().getColor(R.color.mx_pan_option_move_save_color));
        moveOptionSave.setEnabled(false);
    }

    /**
     * Copies the ids one at a time. Each success removes the head and calls this method again, and
     * the empty list ends save mode, reloads and toasts. Example: [7, 9] sends 7, then 9, then
     * finishes. A failure stops the chain and leaves the remaining ids.
     */
    private void saveMXFileId() {
        if (cmFids == null || cmFids.isEmpty()) {
            return;
        }
        PanService panService = new PanService();
        panService.mxUploadToPan(cmFids.get(0), currentParentId, new WBViewCallBack(this) {
            @Override
            public void success(Object result) {
                super.success(result);
                cmFids.remove(0);
                if (cmFids.isEmpty()) {
                    panBaseAdapter.setMovingFlag(false);
                    moveOption.setVisibility(View.GONE);
                    initLoad(currentParentId, false, currentTitle, PanQueryDetail.QUERY_MODEL_FORWARD);
                    WBSysUtils.toast(PanMainActivity.this, getString(R.string.mx_pan_save_toast_text), Toast.LENGTH_SHORT);
                    if (saveAfterFinish) {
                        finish();
                    }
                } else {
                    saveMXFileId();
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);

            }
        });
    }

    /**
     * The back key is consumed and routed to handleBack, which only issues loads; leaving the
     * screen then goes through the finish paths of this class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty because pull-to-load is disabled in initView.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * In search mode the search is rerun and onLoadFinished stops the indicator. Otherwise the
     * data is synced first, then the indicator stops and the folder reloads on the main thread; a
     * failed sync only stops the indicator.
     */
    @Override
    public void onRefresh() {
        if (isSearchFlag) {
            initSearchLoad();
        } else {

            PanSyncHelp.getInstance().syncPanData(false, false, new WBViewCallBack(this) {
                @Override
                public void success(Object result) {
                    super.success(result);
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pan_list.stopRefresh();
                            initLoad(currentParentId, GROUP_TAG, currentTitle, PanQueryDetail.QUERY_MODEL_FORWARD);
                        }
                    });
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pan_list.stopRefresh();
                        }
                    });
                }
            });
        }
    }

    /**
     * Nothing to release: parseCursor has already closed the cursor and copied its rows into
     * PanDetails objects.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
