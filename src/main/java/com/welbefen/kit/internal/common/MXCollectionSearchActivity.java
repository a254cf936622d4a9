/*
 * An Android screen that searches the user's saved collection items by keyword, pages through the
 * results, and opens, plays or deletes each one. Text typed into the search box is debounced and
 * sent to CollectionService. Each result batch lands in orgData, and refreshCurrentPageData copies
 * it into the adapter's list on the UI thread. Scrolling to the bottom asks for the next page
 * after the last loaded id. A tap dispatches on the item's message type, a long press deletes
 * after confirmation, and the proximity sensor switches voice playback between speaker and
 * earpiece. Ids deleted here go back to the caller as the activity result when the title back
 * button is used.
 */
package com.welbefen.kit.internal.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.CollectionAdapter;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.FileCollectionBottomDialog;
import com.welbefen.kit.internal.core.downloader.DownloadTask;
import com.welbefen.kit.internal.core.downloader.DownloadTaskListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own SensorEventListener, so the same instance is registered for the
 * proximity sensor in onResume and removed in onPause.
 */
public class MXCollectionSearchActivity extends BaseActivity implements SensorEventListener {

    /**
     * This is the list instance handed to CollectionAdapter. Only refreshCurrentPageData rewrites
     * it, as a full copy of orgData, so the adapter sees changes to orgData only after that call.
     */
    private List<CollectionObject> adapterData = new ArrayList<CollectionObject>();

    /**
     * Holds the search results in server order. List positions from the click listeners index into
     * it, and its last element's id is the paging cursor for continueLoadData.
     */
    private List<CollectionObject> orgData = new ArrayList<CollectionObject>();

    /**
     * Created from mKeyguardManager in onCreate. It is disabled while the black cover view is
     * shown and re-enabled when the cover is hidden.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private KeyguardManager mKeyguardManager;

    private ImageButton leftbutton = null;

    private TextView titleName = null;

    private LinearLayout nodata;

    private EditText search_input = null;

    private ImageView remove_icon = null;

    private ProgressBar firstloading = null;

    private ListView listView = null;

    private CollectionService service = null;

    private CollectionAdapter adapter = null;

    /**
     * Gates loading of the next page. The scroll listener clears it when a load starts, and a load
     * sets it false for a short, empty, null or failed page. A page of 20 or more items sets it
     * true again.
     */
    private boolean isNeedContinueLoad = true;

    private DownloaderManager dlManager = null;

    /**
     * Holds the most recently created file action dialog; each file tap replaces it with a new
     * instance.
     */
    private FileCollectionBottomDialog popMenu = null;

    /**
     * Ids of collections whose deletion succeeded on this screen, returned to the caller by
     * sendRefreshResult.
     */
    private List<Integer> removedCollections = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which runs later inside
        // initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window opens with the keyboard hidden and does not resize for it; the keyboard is
        // shown explicitly by the delayed post at the end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // The current identity id from this account is passed to every FileCollectionBottomDialog
        // created on a file tap.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager.newKeyguardLock(MXCollectionSearchActivity.this.getClass().getName());
        // onResume registers this sensor, and onSensorChanged uses its maximum range as the
        // threshold for "far".
        mProximiny = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // initView has to run first, because it looks up listView, which the adapter is attached
        // to just below.
        initView();
        dlManager = DownloaderManager.getInstance(this);
        service = new CollectionService();
        adapter = new CollectionAdapter(MXCollectionSearchActivity.this, adapterData);
        // The adapter reports voice clicks back through this handler as what == 1.
        adapter.setHandler(new CollectionMessageHandler());
        listView.setAdapter(adapter);
        addListClickListener();

        // The keyboard request is posted to the main looper with a 200 ms delay, so it runs after
        // onCreate has returned rather than during window setup.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void addListClickListener() {
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A position equal to orgData.size() has no backing item, so the long press is
                // consumed without opening a dialog.
                if (position == orgData.size()) return true;
                MXDialog.Builder builder = new MXDialog.Builder(MXCollectionSearchActivity.this);
                // The item is captured as final for the dialog callbacks. Later, remove(Object)
                // takes this same reference out of orgData.
                final CollectionObject co = orgData.get(position);
                if (null != co) {
                    builder.setMessage(R.string.mx_collections_ask_delete);
                    builder.setPositiveButton(R.string.mx_ok, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete request is asynchronous and the dialog closes at once.
                            // The local list and removedCollections change only in the success
                            // callback, so an item whose deletion fails stays in the list.
                            service.deleteCollectiion(co.getId(), new WBViewCallBack(MXCollectionSearchActivity.this) {

                                @Override
                                public void success(Object result) {
                                    // The id is recorded before the item is removed, so leaving
                                    // through the title button reports it to the caller.
                                    removedCollections.add(co.getId());
                                    orgData.remove(co);
                                    refreshCurrentPageData();
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.mx_cancel, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dlg = builder.create();
                    dlg.show();
                    return true;
                }
                // Returning false for a null item leaves the long press unconsumed.
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A position with no backing item is ignored, as in the long-press listener.
                if (position == orgData.size()) return;
                CollectionObject object = orgData.get(position);
                // Dispatches on the stored message type string; a type not listed below does
                // nothing.
                String message_type = object.getMessage_type();
                if ("file".equals(message_type)) {
                    // File items without a download URL do nothing on tap.
                    if (object.getDownload_url() != null && !"".equals(object.getDownload_url())) {
                        // The value is whether file downloading is enabled, despite the name.
                        // Together with the presence of a preview (owa) URL and the cloud-disk
                        // option, it picks one of the branches below. With downloads enabled and a
                        // preview URL, the dialog gets 5 or 6 by the cloud option and 1. With a
                        // preview URL only, the code passes 5 and 2 or opens the preview. With
                        // neither, it passes 5 and 3, 5 and 7, opens the file directly, or shows a
                        // toast.
                        boolean fileDownloaded = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
                        if (fileDownloaded && !TextUtils.isEmpty(object.getOwa_url())) {
                            if (WBSysUtils.isDisplaySaveToCloudDiskOption(MXCollectionSearchActivity.this)) {
                                popMenu = new FileCollectionBottomDialog(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId(), 5,
                                        1);
                                if (!popMenu.isShowing()) popMenu.show();
                            } else {
                                popMenu = new FileCollectionBottomDialog(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId(), 6,
                                        1);
                                if (!popMenu.isShowing()) popMenu.show();
                            }
                        } else if (!TextUtils.isEmpty(object.getOwa_url())) {
                            if (WBSysUtils.isDisplaySaveToCloudDiskOption(MXCollectionSearchActivity.this)) {
                                popMenu = new FileCollectionBottomDialog(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId(), 5,
                                        2);
                                if (!popMenu.isShowing()) popMenu.show();
                            } else {
                                // The stored preview URL is relative; it is prefixed with the
                                // configured server host before the web activity loads it.
                                String url = MXKit.getInstance().getKitConfiguration().getServerHost() + object.getOwa_url();
                                MXWebActivity.loadUrl(MXCollectionSearchActivity.this, url);
                            }
                        } else {
                            if (WBSysUtils.isDisplaySaveToCloudDiskOption(MXCollectionSearchActivity.this)) {
                                if (fileDownloaded) {
                                    popMenu = new FileCollectionBottomDialog(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId(), 5,
                                            3);
                                    if (!popMenu.isShowing()) popMenu.show();
                                } else {
                                    popMenu = new FileCollectionBottomDialog(MXCollectionSearchActivity.this, object, currentUserInfo.getCurrentIdentity().getId(), 5,
                                            7);
                                    if (!popMenu.isShowing()) popMenu.show();
                                }
                            } else {
                                if (fileDownloaded) {
                                    FileViewTool tool = new FileViewTool(MXCollectionSearchActivity.this);
                                    if (object.getDownload_url().startsWith("file://")) {
                                        tool.show(object.getDownload_url().replaceFirst("file://", ""), object.getContent_type(), MXCollectionSearchActivity.this);
                                    } else {
                                        FilePO po = new FilePO();
                                        po.setName(object.getFile_name());
                                        // created_at holds epoch time as a numeric string. It is
                                        // parsed to a long and converted to ISO 8601, and a
                                        // non-numeric value throws NumberFormatException here.
                                        po.setCreated_at(SystemDateUtils.dateLongToiso8601(Long.parseLong(object.getCreated_at())));
                                        po.setDownload_url(object.getDownload_url());
                                        po.setThumbnail_url(object.getThumbnail_url());
                                        po.setSize(object.getFile_size());
                                        po.setContent_type(object.getContent_type());
                                        po.setCreator_id(object.getSender_id());
                                        WBSysUtils.downloadFile(MXCollectionSearchActivity.this, po, true);
                                    }
                                } else {
                                    // Reached only when downloading is disabled and there is
                                    // neither a preview URL nor the cloud-disk option.
                                    WBSysUtils.toast(MXCollectionSearchActivity.this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                } else if ("image".equals(message_type)) {
                    // An image opens in the image viewer as a one-item list, which is why the
                    // start position passed below is 0.
                    Intent intent = new Intent(MXCollectionSearchActivity.this, ImageDetailsActivity.class);
                    List<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
                    ImageUrl iu = new ImageUrl();
                    // The display URL is the thumbnail URL plus a size segment, so a thumbnail URL
                    // ending in "/t" yields one ending in "/t/1280x1280".
                    String normalUrl = object.getThumbnail_url() + "/1280x1280";
                    String thumbnailUrl = object.getThumbnail_url();
                    String orignalUrl = object.getDownload_url();
                    iu.setThumbnailUrl(thumbnailUrl);
                    if (null == normalUrl || "".equals(normalUrl)) {
                        iu.setNormalUrl(thumbnailUrl);
                        iu.setOrignalUrl(thumbnailUrl);
                    } else {
                        iu.setNormalUrl(normalUrl);
                        // When the item has no download URL, the full-size image falls back to the
                        // 1280 display URL.
                        if (null == orignalUrl || "".equals(orignalUrl)) {
                            iu.setOrignalUrl(normalUrl);
                        } else {
                            iu.setOrignalUrl(orignalUrl);
                        }
                    }
                    imageUrls.add(iu);
                    intent.putExtra("image_position", 0);
                    intent.putExtra("image_urls", (Serializable) imageUrls);
                    intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
                    MXCollectionSearchActivity.this.startActivity(intent);
                } else if ("video".equals(message_type)) {
                    // Video items without a download URL do nothing on tap.
                    if (object.getDownload_url() != null && !"".equals(object.getDownload_url())) {
                        Intent i = new Intent(MXCollectionSearchActivity.this, ConversationMessageRecordPreviewActivity.class);
                        String file_name = object.getFile_name();
                        // A file name without a dot has an empty suffix; a null file name throws.
                        String suffix = getFileSuffix(file_name);
                        i.putExtra("fileName", object.getFile_id() + suffix);
                        i.putExtra("fileName", object.getFile_id() + ".mp4");
                        i.putExtra("is_preview", false);
                        i.putExtra("message_id", object.getMessage_id());
                        i.putExtra("video_donwload_url", object.getDownload_url());
                        // The file size is passed as a double under the "video_length" key.
                        i.putExtra("video_length", (double) object.getFile_size());
                        MXCollectionSearchActivity.this.startActivity(i);
                    }
                } else if ("voice_file".equals(message_type)) {
                    // Voice items are played through the adapter, using the list position.
                    adapter.playVoiceMessage(position);
                } else if ("link".equals(message_type) || "thread".equals(message_type)) {
                    // Links and threads with a positive message id go through share-link
                    // resolution. Otherwise only their plain URL is opened, with no share data
                    // attached.
                    if (object.getMessage_id() > 0) {
                        ShareLink link = new ShareLink();
                        link.setTitle(object.getTitle());
                        link.setThumbnail(object.getThumbnail_url());
                        link.setUrl(object.getUrl());
                        link.setAppUrl(object.getApp_url());
                        boolean linkProcessed = false;
                        // A registered plugin listener gets the first chance to handle the link; a
                        // true result skips all handling below.
                        MXDataPlugin.MXShareLinkListener shareLinkListener = MXDataPlugin.getInstance().getMXShareLinkListener();
                        if (shareLinkListener != null) {
                            linkProcessed = shareLinkListener.onLinkClicked(MXCollectionSearchActivity.this, link);
                        }
                        if (!linkProcessed) {
                            NativeOperation operation = new NativeOperation();
                            // With an app URL, the app launcher is tried first, then the native
                            // operation invoker. The web page for the plain URL opens only if both
                            // report the link unhandled.
                            if (link.getAppUrl() != null && !"".equals(link.getAppUrl())) {
                                operation.construct(link.getAppUrl());
                                if (!UrlAppLaunchHelper.getInstance().launch(MXCollectionSearchActivity.this, operation, null)) {
                                    boolean result = NativeOperationInvoker.getInstance().handleNativeInvoke(MXCollectionSearchActivity.this, operation, null);
                                    if (!result && null != link.getUrl() && !"".equals(link.getUrl())) {
                                        Intent intent = new Intent(MXCollectionSearchActivity.this, MXWebActivity.class);
                                        intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                                        intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                                        // The extra parameters produced by the operation built
                                        // from the app URL are passed on to the web page.
                                        intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                                        MXCollectionSearchActivity.this.startActivity(intent);
                                    }
                                }
                            } else {
                                if (null != link.getUrl() && !"".equals(link.getUrl())) {
                                    Intent intent = new Intent(MXCollectionSearchActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                                    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                                    MXCollectionSearchActivity.this.startActivity(intent);
                                }
                            }
                        }
                    } else {
                        if (null != object.getUrl() && !"".equals(object.getUrl())) {
                            Intent intent = new Intent(MXCollectionSearchActivity.this, MXWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL", object.getUrl());
                            MXCollectionSearchActivity.this.startActivity(intent);
                        }
                    }
                } else if ("interact_message".equals(message_type)) {
                    String app_url = object.getApp_url();
                    String url = object.getUrl();
                    NativeOperation operation = new NativeOperation();
                    // Both extra parameters go into the operation's map before construct runs.
                    // Nothing further happens when app_url is empty.
                    operation.getExtParamMap().put("isConversationTopicMessage", "true");
                    operation.getExtParamMap().put("conversation_id", String.valueOf(object.getConversation_id()));
                    if (!TextUtils.isEmpty(app_url)) {
                        operation.construct(app_url);
                        if (!NativeOperationInvoker.getInstance().handleNativeInvoke(MXCollectionSearchActivity.this, operation, null)) {
                            return;
                        }
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading more starts only when scrolling has stopped with the last row visible
                // and the gate is open. The gate is cleared right after the request starts, so
                // further idle events can't start duplicate requests while it is in flight.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // With 20 rows, for example, getCount() - 1 is 19, so a last visible index of
                    // 19 means the bottom is reached.
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                        if (isNeedContinueLoad) {
                            continueLoadData();
                            isNeedContinueLoad = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The Disposable returned by subscribe below is not stored, which is the result the
     * CheckResult suppression covers.
     */
    @SuppressLint("CheckResult") private void initView() {
        setContentView(R.layout.mx_collections_search_list);
        black_place_holder = findViewById(R.id.black_place_holder);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        listView = (ListView) findViewById(R.id.list);
        search_input = (EditText) findViewById(R.id.search_input);

        // RxBinding emits the current text on subscription and then each change. The 500 ms
        // debounce collapses fast typing into one search, and the callback runs on the main
        // thread. The callback uses remove_icon and adapter, which are assigned later, below and
        // in onCreate; the debounce delays every emission, including the first, by 500 ms, so both
        // are set before it runs.
        RxTextView.textChanges(search_input).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                // Text is trimmed, so input that is only whitespace counts as empty and sends no
                // request.
                String condition = charSequence == null ? "" : charSequence.toString().trim();
                remove_icon.setVisibility(condition.isEmpty() ? View.GONE : View.VISIBLE);
                if (condition.isEmpty()) {
                    adapter.setCondition(null);
                    orgData.clear();
                    refreshCurrentPageData();
                } else {
                    adapter.setCondition(condition);
                    // queryCollectionsData reads the input field again instead of taking this
                    // value; it trims the text the same way.
                    queryCollectionsData();
                }
            }
        });
        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        remove_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text also fires the debounced watcher, which resets the adapter's
                // condition 500 ms later. The two lines below empty the list at once.
                search_input.setText("");
                orgData.clear();
                refreshCurrentPageData();
            }
        });

        initSystemTitle();
    }

    private void initSystemTitle() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A result is set only when something was deleted. Otherwise the activity finishes
                // with no result intent.
                if (!removedCollections.isEmpty()) sendRefreshResult();
                else finish();
            }
        });
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_common_search);
    }

    /**
     * Loads the first page (cursor -1) for the current input and replaces orgData with it. A page
     * shorter than 20 ends paging and a full page allows more, while an empty page leaves the flag
     * as it was.
     */
    private void queryCollectionsData() {
        firstloading.setVisibility(View.VISIBLE);
        service.getCollectionList(search_input.getText().toString().trim(), -1, new WBViewCallBack(MXCollectionSearchActivity.this) {

            @Override
            public void success(Object result) {
                firstloading.setVisibility(View.GONE);
                // The service result is cast unchecked to a list of CollectionObject.
                List<CollectionObject> data = (List<CollectionObject>) result;
                orgData.clear();
                if (data != null && !data.isEmpty()) {
                    orgData.addAll(data);
                    if (data.size() < 20) {
                        isNeedContinueLoad = false;
                    } else {
                        isNeedContinueLoad = true;
                    }
                }
                refreshCurrentPageData();
                nodata.setVisibility(orgData.size() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void failure(MXError error) {
                // On failure the previous results stay in orgData and on screen; the empty view
                // appears only if there are none.
                super.failure(error);
                firstloading.setVisibility(View.GONE);
                nodata.setVisibility(orgData.size() > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Appends the next page after the last loaded item. The cursor is that item's id, or -1 if
     * nothing is loaded, which requests the first page again; after a page ending with id 345, for
     * example, 345 is sent.
     */
    private synchronized void continueLoadData() {
        int lastId = -1;
        if (!orgData.isEmpty()) {
            lastId = orgData.get(orgData.size() - 1).getId();
        }
        firstloading.setVisibility(View.VISIBLE);
        service.getCollectionList(search_input.getText().toString().trim(), lastId, new WBViewCallBack(MXCollectionSearchActivity.this) {

            @Override
            public void success(Object result) {
                firstloading.setVisibility(View.GONE);
                if (result != null) {
                    List<CollectionObject> data = (List<CollectionObject>) result;
                    if (!data.isEmpty()) {
                        // New items are appended without checking them against what is already
                        // loaded.
                        orgData.addAll(data);
                        refreshCurrentPageData();
                        if (data.size() < 20) {
                            isNeedContinueLoad = false;
                        } else {
                            isNeedContinueLoad = true;
                        }
                    } else {
                        isNeedContinueLoad = false;
                    }
                } else {
                    isNeedContinueLoad = false;
                }
            }

            @Override
            public void failure(MXError error) {
                // After a failed page, paging stays off until a new search returns a full page of
                // 20.
                isNeedContinueLoad = false;
                super.failure(error);
                firstloading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * It is created in onCreate with the no-argument Handler constructor, so it is bound to the
     * main looper, and handleMessage runs on the UI thread.
     */
    class CollectionMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 1: voice message clicked in the adapter, obj is the item index as a string
            if (msg.what == 1) {
                // The adapter sends the index as a string. It is parsed and used directly as a
                // position in orgData.
                int index = Integer.parseInt((String) msg.obj);
                CollectionObject co = orgData.get(index);
                playVoiceMessage(co);
            }
        }
    }

    /**
     * Works as a toggle. It does nothing while checkOccupyAudio reports true. A tap while any
     * audio is playing stops that audio instead of switching to the tapped item. Otherwise it
     * plays the cached file, or downloads it first when it is not found.
     */
    private void playVoiceMessage(CollectionObject co) {
        if (AudioMediaManager.getInstance().checkOccupyAudio(this)) return;
        if (AudioMediaManager.getInstance().isPlaying()) {
            AudioMediaManager.getInstance().stopAudio();
            adapter.setPlaying(false);
            refreshCurrentPageData();
            return;
        }

        // The cache is looked up with a fixed .amr extension first, then with the file name's own
        // suffix, which is the name downloads are saved under.
        File voice = new File(ConversationCacheUtil.getConversationVoiceTemp() + File.separator + "" + co.getFile_id() + ".amr");
        if (!voice.exists()) {
            String file_name = co.getFile_name();
            voice = new File(ConversationCacheUtil.getConversationVoiceTemp() + File.separator + "" + co.getFile_id() + getFileSuffix(file_name));
        }
        if (voice.exists()) {
            // When playback completes, the playing flag is reset, stopBackgroundAudioFocus is
            // called with false, the list is redrawn, and the adapter is told playback finished.
            AudioMediaManager.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    adapter.setPlaying(false);
                    AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionSearchActivity.this, false);
                    refreshCurrentPageData();
                    adapter.onPlayingCompletion();
                }
            });
            AudioMediaManager.getInstance().setAudioFile(voice);
            adapter.setPlaying(true);
            // stopBackgroundAudioFocus is called with true just before playback starts; the
            // completion listener calls it with false.
            AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionSearchActivity.this, true);
            // Playback starts at position 0 on the music stream; onSensorChanged may later switch
            // it to the voice-call stream.
            AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 0);
        } else {
            startDownloadVoiceFile(co);
        }
        // The redraw runs after either branch, so the adapter's new playing state is shown.
        refreshCurrentPageData();
    }

    /**
     * Returns the last dot and everything after it. "memo.amr" gives ".amr", "a.b.m4a" gives
     * ".m4a", and "memo" gives "".
     */
    private String getFileSuffix(String fileName) {
        int dot = fileName.lastIndexOf(".");
        return dot < 0 ? "" : fileName.substring(dot, fileName.length());
    }

    private void startDownloadVoiceFile(final CollectionObject voiceCo) {
        String file_name = voiceCo.getFile_name();
        // Same suffix rule as for video: a file name with no dot has an empty suffix.
        final String suffix = getFileSuffix(file_name);
        // The file is saved in the voice temp directory as file id plus suffix; id 42 with
        // "rec.m4a" becomes "42.m4a", the second name playVoiceMessage looks for.
        dlManager.startDownload(voiceCo.getDownload_url(), "" + voiceCo.getFile_id() + suffix, ConversationCacheUtil.getConversationVoiceTemp() + File.separator, true,
                new DownloadTaskListener() {

                    @Override
                    public void preDownload(DownloadTask task) {
                    }

                    @Override
                    public void updateProcess(DownloadTask task) {
                    }

                    @Override
                    public void finishDownload(DownloadTask task) {
                        // After the download the voice file is played through playVoiceMessage
                        // again, which also looks it up under the file name's own suffix.
                        AudioMediaManager.getInstance().setAudioFile(new File(ConversationCacheUtil.getConversationVoiceTemp() + File.separator + voiceCo.getFile_id() + suffix));
                        playVoiceMessage(voiceCo);
                    }

                    // A failed or cancelled download leaves nothing to play, and these callbacks
                    // take no action.
                    @Override
                    public void errorDownload(DownloadTask task, MXError error) {
                    }

                    @Override
                    public void cancelDownload(DownloadTask task) {
                    }
                });
    }

    /**
     * Posting through runOnUiThread lets this be called from service callbacks and media
     * listeners. The list is cleared and refilled from orgData, so the adapter always ends up with
     * a full copy.
     */
    private void refreshCurrentPageData() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapterData.clear();
                adapterData.addAll(orgData);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The list of removed ids is returned under "collections_search_removed_result" with
     * RESULT_OK, and the activity then finishes.
     */
    private void sendRefreshResult() {
        Intent intent = new Intent();
        intent.putExtra("collections_search_removed_result", (Serializable) removedCollections);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private SensorManager mSensorManager;

    private Sensor mProximiny;

    private UserAccount currentUserInfo;

    @Override
    public void onSensorChanged(SensorEvent paramSensorEvent) {
        // For a proximity sensor, values[0] is the reported distance.
        float range = paramSensorEvent.values[0];
        // While nothing is playing, sensor events only make sure the cover view is hidden and the
        // keyguard re-enabled.
        if (!AudioMediaManager.getInstance().isPlaying()) {
            hideBlackScreen();
            return;
        }
        // A reading at or beyond the sensor's maximum range counts as far. Playback switches to
        // the music stream, resuming at the current position, and the cover is removed.
        if (range >= mProximiny.getMaximumRange()) {
            AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
            AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionSearchActivity.this, true);
            AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, AudioMediaManager.getInstance().getCurrentAudioPosition());
            hideBlackScreen();
        } else {
            try {
                // When near, the screen is covered and playback restarts on the voice-call stream
                // from position 0. Any exception or error here is logged instead of being thrown.
                showBlackScreen();
                AudioMediaManager.getInstance().setBackgroundPlayFlag(true);
                AudioMediaManager.getInstance().stopBackgroundAudioFocus(MXCollectionSearchActivity.this, true);
                AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_VOICE_CALL, 0);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            } catch (Throwable e1) {
                MXLog.e("mx_app_warning", e1);
            }
        }
    }

    private View black_place_holder = null;

    /**
     * While the cover is up, the keyguard is disabled and the keyboard is hidden if a view has
     * focus.
     */
    private void showBlackScreen() {
        mKeyguardLock.disableKeyguard();
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        black_place_holder.setVisibility(View.VISIBLE);
    }

    private void hideBlackScreen() {
        try {
            // Errors from re-enabling the keyguard are ignored, so the cover view below is hidden
            // in every case.
            mKeyguardLock.reenableKeyguard();
        } catch (Throwable e) {

        }
        black_place_holder.setVisibility(View.GONE);
    }

    @Override
    public void onAccuracyChanged(Sensor paramSensor, int paramInt) {

    }

    @Override
    protected void onPause() {
        // Leaving the screen stops both sensor updates and playback; onResume registers the sensor
        // again.
        mSensorManager.unregisterListener(this);
        AudioMediaManager.getInstance().stopAudio();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The proximity sensor is registered at the normal delay each time the screen becomes
        // active.
        mSensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }
}
