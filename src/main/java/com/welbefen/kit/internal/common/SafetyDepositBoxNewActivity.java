/*
 * Shows the user's safety deposit box entries in the parent collection list screen and loads them
 * in pages of 20 through SafetyDepositBoxService. Two lists are kept: orgData holds every row
 * fetched so far, and adapterData holds only the rows flagged to show in the list.
 * requestCollectionsData replaces orgData with the first page. continueLoadData appends the page
 * after the last row's waterline id and clears isNeedContinueLoad once a short or empty page
 * arrives. Taps are routed by message type to the editor, voice playback, link handlers or the
 * location screen; long presses ask to delete, and an OK result from the editor reloads from the
 * first page.
 */
package com.welbefen.kit.internal.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.SafetyDepositBoxService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.LocationShowActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SafetyDepositBoxNewActivity extends MXCollectionActivity {

    /**
     * Sent as the limit of every fetch. A page shorter than this is taken as the last one, so
     * paging stops after it.
     */
    private static final int LIMIT_PAGE_SIZE = 20;

    /**
     * Both request codes are handled the same way in onActivityResult: each reloads the whole
     * list.
     */
    private static final int REQUEST_EDIT_CREATE = 1000;

    private static final int REQUEST_EDIT_EDIT = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        search_btn.setVisibility(View.GONE);
        // The title's format string is filled with an empty argument, so no count or name appears
        // in the header.
        titleName.setText(String.format(getString(R.string.mx_setting_safety_deposit_box), ""));
        // The header button opens the editor with no extras, so the editor starts a new entry
        // rather than updating one.
        ImageButton rightBtn = (ImageButton) findViewById(R.id.right_btn_new_public_account);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, SafetyDepositBoxEditActivity.class);
                startActivityForResult(mIntent, REQUEST_EDIT_CREATE);
            }
        });

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to adapterData.size() is one past the last data row. Long
                // presses there are consumed without showing a dialog.
                if (position == adapterData.size()) {
                    return true;
                }
                CollectionObject co = adapterData.get(position);
                // A null row returns false, leaving the long press unconsumed.
                if (co != null) {
                    showDeleteDialog(co);
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the same one-past-the-end check as the long-press handler, so that row
                // never reaches adapterData.get.
                if (position == adapterData.size()) {
                    return;
                }
                CollectionObject co = adapterData.get(position);
                String messageType = co.getMessage_type();
                int message_id = co.getMessage_id();
                // Text, file, image and video rows are opened in the editor in update mode.
                if ("text_message".equals(messageType) || "file".equals(messageType)
                        || "image".equals(messageType) || "video".equals(messageType)
                        || "file".equals(messageType)) {

                    // One entry can span several rows that share a waterline id. They are all
                    // gathered from orgData, including rows hidden from the list, so the editor
                    // gets the whole entry. For example, an entry with waterline id 7 stored as a
                    // text row and an image row sends both rows.
                    List<CollectionObject> editObjects = new ArrayList<CollectionObject>();
                    for (CollectionObject item : orgData) {
                        if (item.getWaterlineId() == co.getWaterlineId()) {
                            editObjects.add(item);
                        }
                    }

                    Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, SafetyDepositBoxEditActivity.class);
                    mIntent.putExtra("safe_box_edit_data", (Serializable) editObjects);
                    mIntent.putExtra("safe_box_edit_id", co.getWaterlineId());
                    // This flag, together with safe_box_edit_id, tells the editor to update the
                    // existing entry instead of creating a new one.
                    mIntent.putExtra("safe_box_edit_update", true);
                    startActivityForResult(mIntent,REQUEST_EDIT_EDIT);
                } else if ("voice_file".equals(messageType)) {
                    // Voice rows play in place by adapter position instead of opening another
                    // screen.
                    adapter.playVoiceMessage(position);
                } else if ("link".equals(messageType) || "thread".equals(messageType)) {
                    // Rows with a positive message id are rebuilt as a ShareLink so they can go
                    // through the shared link-handling path.
                    if (co.getMessage_id() > 0) {
                        ShareLink shareLink = new ShareLink();
                        shareLink.setTitle(co.getTitle());
                        shareLink.setThumbnail(co.getThumbnail_url());
                        shareLink.setUrl(co.getUrl());
                        shareLink.setAppUrl(co.getApp_url());
                        MXDataPlugin.MXShareLinkListener listener = MXDataPlugin.getInstance().getMXShareLinkListener();
                        // A registered plugin listener gets the first chance. The built-in
                        // handling below runs only if there is no listener or it returns false.
                        if (listener == null || !listener.onLinkClicked(SafetyDepositBoxNewActivity.this, shareLink)) {
                            NativeOperation nativeOperation = new NativeOperation();
                            // With no app URL, the web page opens only when a non-empty URL
                            // exists; otherwise the tap does nothing.
                            if (shareLink.getAppUrl() == null || "".equals(shareLink.getAppUrl())) {
                                if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
                                    Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, MXWebActivity.class);
                                    mIntent.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
                                    mIntent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                                    mIntent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", nativeOperation.getExtParamForUrl());
                                    startActivity(mIntent);
                                }
                            } else {
                                // With an app URL, the app launcher is tried first, then the
                                // native-operation invoker. The web page opens only if both
                                // decline and a URL is present.
                                nativeOperation.construct(shareLink.getAppUrl());
                                if (!UrlAppLaunchHelper.getInstance().launch(SafetyDepositBoxNewActivity.this, nativeOperation, null)) {
                                    if (!NativeOperationInvoker.getInstance().handleNativeInvoke(SafetyDepositBoxNewActivity.this, nativeOperation, null)) {
                                        if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
                                            Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, MXWebActivity.class);
                                            mIntent.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
                                            mIntent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                                            mIntent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", nativeOperation.getExtParamForUrl());
                                            startActivity(mIntent);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Rows with a message id of 0 or less open the plain URL, with no share
                        // graph or extra parameters.
                        if (co.getUrl() != null && !"".equals(co.getUrl())) {
                            Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, MXWebActivity.class);
                            mIntent.putExtra("MXKIT_WEB_LAUNCH_URL", co.getUrl());
                            startActivity(mIntent);
                        }
                    }
                } else if ("plugin_message".equals(messageType)) {
                    // The title goes through Html.fromHtml to get plain text before it is parsed
                    // as JSON.
                    String redisBodyText = String.valueOf(Html.fromHtml(co.getTitle()));
                    JSONObject jsonObject = JSONObject.parseObject(redisBodyText);
                    // Only payloads whose key is mx_location are handled; other plugin messages
                    // are ignored.
                    if (jsonObject != null && "mx_location".equals(jsonObject.get("key"))) {
                        // If the data object is missing, the location screen still opens, with
                        // coordinates of 0 and null name, address and image.
                        double longitude = 0;
                        double latitude = 0;
                        String locationName = null, locationAddress = null, imagePath = null;
                        JSONObject json = JSONObject.parseObject(jsonObject.getString("data"));
                        if (json != null) {
                            longitude = json.getDouble("MXLongitude");
                            latitude = json.getDouble("MXLatitude");
                            locationName = json.getString("MXLocationName");
                            locationAddress = json.getString("MXLocationAddress");
                            imagePath = json.getString("MXLocationImage");
                        }
                        Intent mIntent = new Intent(SafetyDepositBoxNewActivity.this, LocationShowActivity.class);
                        // The location screen reads latitude under "v" and longitude under "v1".
                        mIntent.putExtra("v", latitude);
                        mIntent.putExtra("v1", longitude);
                        mIntent.putExtra("locationName", locationName);
                        mIntent.putExtra("locationAddress", locationAddress);
                        mIntent.putExtra("locationImage", imagePath);
                        mIntent.putExtra("messageId", message_id);
                        startActivity(mIntent);
                    }

                } else if ("interact_message".equals(messageType)) {
                    String appUrl = co.getApp_url();
                    co.getUrl();
                    NativeOperation nativeOperation = new NativeOperation();
                    // These extra parameters tell the native handler the target is a topic message
                    // in the given conversation.
                    nativeOperation.getExtParamMap().put("isConversationTopicMessage", "true");
                    nativeOperation.getExtParamMap().put("conversation_id", String.valueOf(co.getConversation_id()));
                    // 跳转到 conversation
                    if (!TextUtils.isEmpty(appUrl)) {
                        nativeOperation.construct(appUrl);
                        if (!NativeOperationInvoker.getInstance().handleNativeInvoke(SafetyDepositBoxNewActivity.this,
                                nativeOperation, null)) {
                            return;
                        }
                    }
                }
            }
        });
    }

    private void refreshCurrentPageData() {
        // Posted to the UI thread because it touches the adapter and views, and it is called from
        // service callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // adapterData is rebuilt from orgData on each call, so appends and deletions made
                // to orgData always show up. Rows whose isShowAtList is false are then dropped.
                adapterData.clear();
                adapterData.addAll(orgData);
                {
                    Iterator<CollectionObject> iterator = adapterData.iterator();
                    while (iterator.hasNext()) {
                        CollectionObject item = iterator.next();
                        if (!item.isShowAtList()) {
                            iterator.remove();
                        }
                    }
                }
                if (adapterData.isEmpty()) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }
                // The notify comes after the filtering so the adapter never shows a half-built
                // list.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void requestCollectionsData() {
        firstloading.setVisibility(View.VISIBLE);
        SafetyDepositBoxService service = new SafetyDepositBoxService();
        // A waterline id of -1 asks for the first page.
        service.getStrongBoxData(-1, LIMIT_PAGE_SIZE, new WBViewCallBack(this) {
            @SuppressWarnings("unchecked")
            @Override
            public void success(Object data) {
                firstloading.setVisibility(View.GONE);
                if (data != null) {
                    List<CollectionObject> list = (List<CollectionObject>) data;
                    // A full first page leaves isNeedContinueLoad as it was. onActivityResult sets
                    // it to true before reloading.
                    if (!list.isEmpty()) {
                        orgData.clear();
                        orgData.addAll(list);
                        refreshCurrentPageData();
                        if (list.size() < LIMIT_PAGE_SIZE) {
                            isNeedContinueLoad = false;
                        }
                    } else {
                        // An empty result still clears orgData, so rows from an earlier load do
                        // not stay on screen.
                        orgData.clear();
                        orgData.addAll(list);
                        refreshCurrentPageData();
                        nodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    nodata.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(MXError error) {
                // The base callback's failure handling runs first, then the spinner is hidden and
                // the empty label shown.
                super.failure(error);
                firstloading.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected synchronized void continueLoadData() {
        firstloading.setVisibility(View.VISIBLE);
        // The cursor is the waterline id of the last row in orgData. With no rows it stays -1,
        // which fetches the first page again.
        int lastWaterlineId = -1;
        if (!orgData.isEmpty()) {
            CollectionObject co = orgData.get(orgData.size() - 1);
            lastWaterlineId = co.getWaterlineId();
        }
        SafetyDepositBoxService service = new SafetyDepositBoxService();
        service.getStrongBoxData(lastWaterlineId, LIMIT_PAGE_SIZE, new WBViewCallBack(this) {
            @SuppressWarnings("unchecked")
            @Override
            public void success(Object data) {
                firstloading.setVisibility(View.GONE);
                if (data != null) {
                    List<CollectionObject> list = (List<CollectionObject>) data;
                    if (!list.isEmpty()) {
                        orgData.addAll(list);
                        refreshCurrentPageData();
                        // The flag is set on every outcome. For example, a page of 20 rows keeps
                        // paging on, while a page of 7, an empty page or null data turns it off.
                        if (list.size() < LIMIT_PAGE_SIZE) {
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
                // A failed page stops further paging until a reload turns the flag back on.
                isNeedContinueLoad = false;
                super.failure(error);
                firstloading.setVisibility(View.GONE);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // After a create or an edit, the list reloads from the first page with paging
            // re-enabled, because the change can land on any page.
            case REQUEST_EDIT_CREATE: {
                isNeedContinueLoad = true;
                requestCollectionsData();
            }
            break;
            case REQUEST_EDIT_EDIT: {
                isNeedContinueLoad = true;
                requestCollectionsData();
            }
            break;
        }
    }

    @Override
    protected void showDeleteDialog(final CollectionObject co) {
        MXDialog.Builder mxbuilder = new MXDialog.Builder(SafetyDepositBoxNewActivity.this);
        if (co != null) {
            mxbuilder.setMessage(R.string.mx_safety_deposit_box_ask_delete);
            mxbuilder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SafetyDepositBoxService safetyDepositBoxService = new SafetyDepositBoxService();
                    // The server delete runs first. Local rows are removed only in its success
                    // callback, so a failed delete keeps the entry visible.
                    safetyDepositBoxService.deleteStrongBoxData(co, new WBViewCallBack(SafetyDepositBoxNewActivity.this) {
                        @Override
                        public void success(Object data) {
                            WBSysUtils.toast(SafetyDepositBoxNewActivity.this, R.string.mx_safety_deposit_box_delete, Toast.LENGTH_SHORT);
                            deleteData(co);
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
                    // The dialog closes straight away, without waiting for the server's answer.
                    dialog.dismiss();
                }
            });
            mxbuilder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mxbuilder.create().show();
        }
    }

    /**
     * Removes every row with the entry's waterline id, since the server deletes the whole entry.
     */
    private void deleteData(CollectionObject co) {
        {
            // Iterator.remove lets matching rows be dropped while walking orgData, without
            // skipping or index errors.
            Iterator<CollectionObject> iterator = orgData.iterator();
            while (iterator.hasNext()) {
                CollectionObject item = iterator.next();
                if (item.getWaterlineId() == co.getWaterlineId()) {
                    iterator.remove();
                }
            }
        }
        // The list is rebuilt from the trimmed orgData, which also shows the empty label when the
        // last entry goes.
        refreshCurrentPageData();
    }

}
