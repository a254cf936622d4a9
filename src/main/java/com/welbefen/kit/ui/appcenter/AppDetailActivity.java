/*
 * Shows one app-center entry passed in the intent and lets the user install it; when its type is 0
 * the entry is a category, so its member apps are loaded and each non-hidden one gets a row with
 * its own add or delete button. The main button sends the ids queued in toBeAddAppIds to
 * AppCenterService.AddApp. On success it stores the apps through DBStoreHelper, notifies the add
 * listener and install listeners, saves any official account ("ocu") in the reply, and switches to
 * the main screen. toBeAddAppIds and list are shared state: initScreen and fillToBeAddApps fill
 * them, the row buttons keep toBeAddAppIds current, and the main button reads both. onCreate must
 * read the intent extras before initView and initScreen, because both use appInfo, type and
 * bundled_install.
 */
package com.welbefen.kit.ui.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.widget.MXButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the AppInfo to show; it must be present, since onCreate calls getType
     * on it without a null check.
     */
    public static final String INTENT_APPSTORE_APP               = "INTENT_APPSTORE_APP";
    /**
     * Intent extra holding the parent category's AppInfo; a category row puts it there when it
     * opens another AppDetailActivity for a member app.
     */
    public static final String INTENT_APPSTORE_CATEGORY_APP      = "INTENT_APPSTORE_CATEGORY_APP";
    private ImageButton        titleLeftButton                   = null;
    private TextView           function                          = null;
    /**
     * Passed to setResult by finishWithAnim; it stays 0 (Activity.RESULT_CANCELED) unless
     * sendSuccessIntent sets RESULT_OK.
     */
    private int                resultCode                        = 0;
    private ImageView          avatar                            = null;
    private TextView           titleName                         = null;
    private TextView           app_name                          = null;
    private ProgressBar        firstloading;
    private AppCenterService   appCenterService                  = null;
    private UserAccount        currentUserInfo                   = null;
    private AppInfo            appInfo;
    private RelativeLayout     toBeAdd_parent                    = null;
    private TextView           toBeAdd_label                     = null;
    private LinearLayout       toBeAdd_layoout                   = null;
    /**
     * App ids the main button installs. initScreen fills it for a single app, and fillToBeAddApps
     * adds members not yet stored. Each row's add callback removes its id and each delete callback
     * puts it back.
     */
    private List<String>       toBeAddAppIds                     = new ArrayList<String>();
    /**
     * Apps written to the store after a main-button install: with more than one entry the whole
     * list goes to updateAppList, otherwise only appInfo is inserted.
     */
    private ArrayList<AppInfo> list                              = new ArrayList<AppInfo>();
    /**
     * Copied from appInfo.getType(); 0 makes initScreen load category members, and any other value
     * treats appInfo as a single app.
     */
    private int                type                              = 0;
    /**
     * Set only from the parent category extra; when true the main install button is hidden.
     */
    private boolean            bundled_install;
    /**
     * Row views keyed by app_id, so add and delete callbacks can flip the buttons of the row for
     * the app they handled.
     */
    private HashMap<String, View> toBeAddedViewsMap = new HashMap<String, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_app_detail);
        appCenterService = new AppCenterService();
        appInfo = (AppInfo) getIntent().getSerializableExtra(INTENT_APPSTORE_APP);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();

        // Present only when this screen was opened from a category row; its bundled flag and its
        // place as first entry in list come from here.
        AppInfo categoryInfo = (AppInfo) getIntent().getSerializableExtra(INTENT_APPSTORE_CATEGORY_APP);

        if (categoryInfo != null) {
            bundled_install = categoryInfo.isBundled_install();
            list.add(categoryInfo);
        }
        // Must be set before initScreen, which branches on it.
        type = appInfo.getType();
        initView();
        initScreen();
    }

    private void initView() {
        titleName = findViewById(R.id.title_name);
        app_name = findViewById(R.id.app_name);
        titleLeftButton = findViewById(R.id.title_left_button);
        avatar = findViewById(R.id.avatar);
        function = findViewById(R.id.function);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithAnim();
            }
        });
        toBeAdd_parent = findViewById(R.id.toBeAdd_parent);
        toBeAdd_label = findViewById(R.id.toBeAdd_label);
        toBeAdd_layoout = findViewById(R.id.toBeAdd_layoout);
        firstloading = findViewById(R.id.firstloading);
        final Button operation_btn = findViewById(R.id.operation_btn);
        // A category (type 0) gets the install-all label, and a single app gets the plain install
        // label.
        if (appInfo.getType() == 0) {
            operation_btn.setText(R.string.mx_app_store_app_install_all);
        } else {
            operation_btn.setText(R.string.mx_app_store_app_install);
        }

        // bundled_install is false unless a category extra was given and it reports bundled
        // install.
        if (bundled_install) {
            operation_btn.setVisibility(View.GONE);
        } else {
            operation_btn.setVisibility(View.VISIBLE);
        }

        operation_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spinner stays visible until the success or failure callback hides it.
                firstloading.setVisibility(View.VISIBLE);
                WBViewCallBack callBack = new WBViewCallBack(AppDetailActivity.this) {
                    @Override
                    public void success(Object result) {

                        // The user is read again when the reply arrives; with no identity the
                        // callback returns before storing apps or notifying anyone.
                        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                        if (account == null || account.getCurrentIdentity() == null) {
                            return;
                        }

                        final int userId = account.getCurrentIdentity().getId();
                        firstloading.setVisibility(View.GONE);
                        // Examples: a single app opened directly gives list [appInfo], size 1, so
                        // only appInfo is inserted. Opened from a category row, it gives
                        // [category, appInfo], size 2. A category with two loaded members gives
                        // [two members, appInfo], size 3. Both of the last two go through
                        // updateAppList.
                        if (list.size() > 1) {
                            DBStoreHelper.getInstance(mContext).updateAppList(list);
                        } else {
                            DBStoreHelper.getInstance(mContext).insertApp(appInfo);
                        }
                        // The main screen is requested before the listeners and ocu handling
                        // below, which still run in this callback.
                        MXKit.getInstance().switchToMainScreen(AppDetailActivity.this);

                        AppCenterManager.OnAppAddListener onAppAddListener = MXUIEngine.getInstance()
                                .getAppCenterManager().getOnAppAddListener();

                        if (onAppAddListener != null) {

                            onAppAddListener.onAdd(appInfo);
                        }

                        // Every non-null install listener receives the main appInfo, not each
                        // member app separately.
                        List<AppCenterController.OnAppInstallListener> installerListenerList = AppCenterController.getInstance().getInstallListenerList();
                        for (AppCenterController.OnAppInstallListener listener : installerListenerList) {
                            if (listener != null) {
                                listener.onInstall(appInfo);
                            }
                        }

                        // The reply may be one JSON object or an array of them; each is passed to
                        // handleOcuObject, and any other type is ignored.
                        if (result instanceof JSONObject) {
                            handleOcuObject((JSONObject) result, userId, mContext);
                        } else if (result instanceof JSONArray) {
                            final JSONArray array = (JSONArray) result;
                            for (int i = 0; i < array.size(); i++) {
                                final JSONObject jsonObject = array.getJSONObject(i);
                                handleOcuObject(jsonObject, userId, mContext);
                            }
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        firstloading.setVisibility(View.GONE);
                    }
                };
                // App ids are sent as a comma-separated list
                StringBuilder apps = new StringBuilder();
                // Each id is followed by a comma, so ids "a" and "b" give "a,b,", and an empty
                // queue sends an empty string.
                for (String str : toBeAddAppIds) {
                    apps.append(str).append(",");
                }
                // Uses the identity cached in onCreate, whereas the row add button refreshes
                // currentUserInfo before its request.
                appCenterService.AddApp(apps.toString(), currentUserInfo.getCurrentIdentity().getId(), callBack);

            }
        });
    }

    // Stores the official account that comes with an installed app
    private void handleOcuObject(final JSONObject jsonObject, final int userId, Context mContext) {
        // A reply without an "ocu" object stores nothing.
        JSONObject ocuObject = (JSONObject) jsonObject.get("ocu");

        if (ocuObject == null) {
            return;
        }

        ConversationOCUOwner conversationOCUOwner = new ConversationOCUOwner();
        conversationOCUOwner.setRole_code(3);
        conversationOCUOwner.setPublic_person_id(ocuObject.getIntValue("id"));
        conversationOCUOwner.setAvatar_url(ocuObject.getString("avatar_url"));
        conversationOCUOwner.setPerson_name(ocuObject.getString("name"));
        conversationOCUOwner.setCurrent_user_id(userId);
        // ocu_info is optional; without it only the owner record is synced, with no ocu id or type
        // set and nothing cached.
        final JSONObject objectInfo = ocuObject.getJSONObject("ocu_info");
        if (objectInfo != null) {
            ConversationOcuInfo conversationType = new ConversationOcuInfo();
            conversationType.construct(objectInfo);
            // The parsed info is tied to the owner's public person id, and the owner takes the
            // info's id and ocu type as strings.
            conversationType.setOcuUserID(conversationOCUOwner
                    .getPublic_person_id());
            conversationOCUOwner.setOcuID(String.valueOf(conversationType
                    .getId()));
            conversationOCUOwner
                    .setOcuType(String.valueOf(conversationType
                            .getOcu_type()));
            MXCacheManager.getInstance().cacheOcu(conversationType, userId);
            MXCacheManager.getInstance().cacheOcuinfo(conversationType,
                    userId);
        }
        // The owner record is synced whether or not ocu_info was present.
        DBStoreHelper.getInstance(mContext).syncConversationOCUOwner(conversationOCUOwner);
    }

    /**
     * Fills the header from appInfo, then either requests the category's member apps (type 0) or
     * queues appInfo itself as the only install target.
     */
    private void initScreen() {
        titleName.setText(appInfo.getName());
        app_name.setText(appInfo.getName());
        ImageLoader.getInstance().displayImage(appInfo.getAvatar_url(), avatar,
                MXKit.getInstance().getAvatarDisplayImageOptions());
        function.setText(appInfo.getDescription());
        if (type == 0) {
            firstloading.setVisibility(View.VISIBLE);
            WBViewCallBack callBack = new WBViewCallBack(AppDetailActivity.this) {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object result) {
                    // Unlike the install callbacks, this one calls super.success before its own
                    // handling.
                    super.success(result);
                    firstloading.setVisibility(View.GONE);
                    // A null reply hides the member section; otherwise the reply is cast to
                    // ArrayList<AppInfo>, appended to this.list and rendered as rows.
                    if (result == null) {
                        toBeAdd_parent.setVisibility(View.GONE);
                    } else {
                        toBeAdd_parent.setVisibility(View.VISIBLE);
                        ArrayList<AppInfo> list = (ArrayList<AppInfo>) result;
                        AppDetailActivity.this.list.addAll(list);
                        fillToBeAddApps(list);
                    }
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    firstloading.setVisibility(View.GONE);
                }

            };
            // The request is keyed by the current identity id and the category's oid.
            appCenterService.loadCategoryApps(this,
                    MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), appInfo.getOid(),
                    callBack);
        } else {
            // With no category extra, list ends with this single entry, so the main button inserts
            // appInfo alone.
            list.add(appInfo);
            toBeAddAppIds.add(appInfo.getApp_id());
            toBeAdd_parent.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one row per non-hidden member, collects their oids into app_ids, then stores those on
     * appInfo and appends appInfo to this.list.
     */
    private void fillToBeAddApps(ArrayList<AppInfo> list) {
        // Clears earlier rows so a repeated call does not stack duplicate rows.
        toBeAdd_layoout.removeAllViews();
        final ArrayList<String> app_ids = new ArrayList<String>();
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // With no identity it returns before setApps and list.add, so appInfo is then missing from
        // this.list.
        if (account == null || account.getCurrentIdentity() == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            // Hidden apps get no row, no entry in app_ids and no place in toBeAddAppIds, but
            // initScreen has already added them to this.list.
            if (!list.get(i).isHidden()) {
                // app_ids holds oids as strings, while toBeAddAppIds and the row map use app_id
                // values.
                app_ids.add(String.valueOf(list.get(i).getOid()));
                View item_view = View.inflate(this, R.layout.mx_to_be_add_item, null);
                ImageView avatar = item_view.findViewById(R.id.avatar);
                TextView app_name = item_view.findViewById(R.id.app_name);
                TextView app_size = item_view.findViewById(R.id.app_size);
                View divider = item_view.findViewById(R.id.mx_to_be_add_app_item_divider);
                ImageLoader.getInstance().displayImage(list.get(i).getAvatar_url(), avatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions());
                app_name.setText(list.get(i).getName());
                // The AppInfo travels as the view tag, so click handlers read it from the clicked
                // view instead of the loop index.
                item_view.setTag(list.get(i));
                final MXButton mx_btn_app_add = item_view.findViewById(R.id.mx_btn_app_add);
                final MXButton mx_btn_app_delete = item_view.findViewById(R.id.mx_btn_app_delete);
                // An app already stored for this identity shows delete; any other shows add and is
                // queued for install-all.
                if (DBStoreHelper.getInstance(AppDetailActivity.this).queryAppById(account.getCurrentIdentity().getId(), list.get(i).getApp_id()) != null) {
                    mx_btn_app_delete.setVisibility(View.VISIBLE);
                    mx_btn_app_add.setVisibility(View.GONE);
                } else {
                    toBeAddAppIds.add(list.get(i).getApp_id());
                    mx_btn_app_delete.setVisibility(View.GONE);
                    mx_btn_app_add.setVisibility(View.VISIBLE);
                }
                item_view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppInfo info = (AppInfo) v.getTag();
                        Intent intent = new Intent(AppDetailActivity.this, AppDetailActivity.class);
                        intent.putExtra(INTENT_APPSTORE_APP, info);
                        intent.putExtra(INTENT_APPSTORE_CATEGORY_APP, appInfo);
                        // Opens the member's details with this category as the parent extra, so
                        // the child reads this category's bundled flag and places it first in its
                        // own list.
                        AppDetailActivity.this.startActivityForResult(intent, 1003);
                    }
                });

                mx_btn_app_add.setTag(list.get(i));
                mx_btn_app_delete.setTag(list.get(i));

                mx_btn_app_add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        firstloading.setVisibility(View.VISIBLE);
                        final AppInfo info = (AppInfo) v.getTag();
                        WBViewCallBack callBack = new WBViewCallBack(AppDetailActivity.this) {
                            @Override
                            public void success(Object result) {
                                firstloading.setVisibility(View.GONE);

                                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                if (account == null || account.getCurrentIdentity() == null) {
                                    return;
                                }

                                final int userId = account.getCurrentIdentity().getId();
                                // Stores the member, and also stores the category appInfo if this
                                // identity lacks it, so installing one member records the category
                                // too.
                                DBStoreHelper.getInstance(mContext).insertApp(info);
                                if (DBStoreHelper.getInstance(AppDetailActivity.this).queryAppById(account.getCurrentIdentity().getId(), appInfo.getApp_id()) == null) {
                                    DBStoreHelper.getInstance(mContext).insertApp(appInfo);
                                }
                                AppCenterManager.OnAppAddListener onAppAddListener = MXUIEngine.getInstance()
                                        .getAppCenterManager().getOnAppAddListener();

                                if (onAppAddListener != null) {

                                    onAppAddListener.onAdd(info);
                                }

                                List<AppCenterController.OnAppInstallListener> installerListenerList = AppCenterController.getInstance().getInstallListenerList();
                                for (AppCenterController.OnAppInstallListener listener : installerListenerList) {
                                    if (listener != null) {
                                        listener.onInstall(info);
                                    }
                                }

                                // The ocu data is handled the same way as for the main install.
                                if (result instanceof JSONObject) {
                                    handleOcuObject((JSONObject) result, userId, mContext);
                                } else if (result instanceof JSONArray) {
                                    final JSONArray array = (JSONArray) result;
                                    for (int i = 0; i < array.size(); i++) {
                                        final JSONObject jsonObject = array.getJSONObject(i);
                                        handleOcuObject(jsonObject, userId, mContext);
                                    }
                                }


                                // The row is found through the map by app_id rather than through
                                // the clicked button, then switched to show delete.
                                View toBeAddView = toBeAddedViewsMap.get(info.getApp_id());
                                if (toBeAddView != null) {
                                    MXButton mx_btn_app_add = toBeAddView.findViewById(R.id.mx_btn_app_add);
                                    MXButton mx_btn_app_delete = toBeAddView.findViewById(R.id.mx_btn_app_delete);
                                    mx_btn_app_delete.setVisibility(View.VISIBLE);
                                    mx_btn_app_add.setVisibility(View.GONE);
                                }

                                // Dropping the id keeps install-all from sending an app that is
                                // already installed.
                                toBeAddAppIds.remove(info.getApp_id());
                            }

                            @Override
                            public void failure(MXError error) {
                                firstloading.setVisibility(View.GONE);
                            }

                        };
                        // Refreshes the cached user before sending this single app id.
                        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
                        appCenterService.AddApp(info.getApp_id(),
                                currentUserInfo.getCurrentIdentity().getId(), callBack);
                    }
                });

                mx_btn_app_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AppInfo info = (AppInfo) v.getTag();
                        firstloading.setVisibility(View.VISIBLE);
                        appCenterService.deleteApp(info.getApp_id(), new WBViewCallBack(AppDetailActivity.this) {

                            @Override
                            public void success(Object result) {
                                firstloading.setVisibility(View.GONE);

                                // On success the unread count is reset to 0, the local store row
                                // is removed, the manager uninstalls the app, and the row shows
                                // add again.
                                MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(AppDetailActivity.this, info.getApp_id(), 0);
                                DBStoreHelper.getInstance(mContext).removeAppById(info.getApp_id(), currentUserInfo.getCurrentIdentity().getId());

                                if (info != null) {
                                    MXUIEngine.getInstance().getAppCenterManager().unInstallApp(AppDetailActivity.this, info);
                                }
                                View toBeAddView = toBeAddedViewsMap.get(info.getApp_id());

                                if (toBeAddView != null) {
                                    MXButton mx_btn_app_add = toBeAddView.findViewById(R.id.mx_btn_app_add);
                                    MXButton mx_btn_app_delete = toBeAddView.findViewById(R.id.mx_btn_app_delete);
                                    mx_btn_app_delete.setVisibility(View.GONE);
                                    mx_btn_app_add.setVisibility(View.VISIBLE);
                                }

                                // The id is queued again so install-all includes it.
                                toBeAddAppIds.add(info.getApp_id());
                            }

                            @Override
                            public void failure(MXError error) {
                                firstloading.setVisibility(View.GONE);
                                super.failure(error);
                            }
                        });

                    }
                });
                // The index counts over the full list, hidden apps included, and only the entry at
                // the last index loses its divider.
                if (i == list.size() - 1) {
                    divider.setVisibility(View.GONE);
                }
                toBeAdd_layoout.addView(item_view);
                // Registered by app_id so later add and delete replies can find this row.
                toBeAddedViewsMap.put(list.get(i).getApp_id(), item_view);
            }

        }
        // appInfo carries the member oids, and appending it here makes this.list larger than one
        // entry, so the main install takes the updateAppList path.
        appInfo.setApps(app_ids);
        this.list.add(appInfo);

    }

    @Override
    public boolean onKeyDown(int $keyCode, KeyEvent $event) {
        // Back goes through finishWithAnim, like the title button, so resultCode is set before
        // finishing.
        switch ($keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishWithAnim();
                return true;
        }
        return super.onKeyDown($keyCode, $event);
    }

    /**
     * Marks the result as RESULT_OK, then finishes through the same path.
     */
    public void sendSuccessIntent() {
        resultCode = Activity.RESULT_OK;
        finishWithAnim();
    }

    public void finishWithAnim() {
        // setResult comes before finish so the caller receives resultCode.
        setResult(resultCode);
        finish();
    }

}
