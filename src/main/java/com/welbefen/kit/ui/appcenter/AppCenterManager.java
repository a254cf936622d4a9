package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.internal.MXInternalService;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.appstore.GroupApp;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppConfigParser;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.internal.ChatController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppCenterManager {
    private Context mContext;

    private OnAppLoadingListener onAppLoadingListener;

    public AppCenterManager(Context context) {
        mContext = context;
    }

    /**
     * Without a context, mContext stays null for code paths that use it.
     */
    public AppCenterManager() {
    }

    public static final String APP_CENTER_MODE_KEY = "app_center_mode";

    public static final String APP_CENTER_MODE_LIST = "list";

    public static final String APP_CENTER_MODE_NINE_GRID = "nine_grid";

    //设备尺寸除数(横向数据量计算除数)
    public static final double SCREEN_SIZE_DIVIDER = 4.92;

    public interface OnAppNeedLoginListener {
        void onAppNeedLogin();
    }

    /**
     * 登陆回调处理
     */
    private OnAppNeedLoginListener onAppNeedLoginListener;

    public OnAppNeedLoginListener getOnAppNeedLoginListener() {
        return onAppNeedLoginListener;
    }

    public void setOnAppNeedLoginListener(OnAppNeedLoginListener onAppNeedLoginListener) {
        this.onAppNeedLoginListener = onAppNeedLoginListener;
    }

    public interface OnAppLoadingListener {
        void onFinish();
    }

    /**
     * 应用刷新回调接口
     */
    public interface OnRefreshExtensionListener {
        /**
         * 应用中心刷新通知事件，通知用户刷新自定义视图
         */
        void onExtensionRefresh();
    }

    /**
     * 应用刷新回调处理
     */
    private OnRefreshExtensionListener mRefreshExtensionListener;

    public OnRefreshExtensionListener getRefreshExtensionListener() {
        return mRefreshExtensionListener;
    }

    public void setRefreshExtensionListener(OnRefreshExtensionListener mRefreshExtensionListener) {
        this.mRefreshExtensionListener = mRefreshExtensionListener;
    }

    /**
     * Per the existing note, an implementation that handles the back press must return false.
     */
    public static interface HomeScreenBackListener {
        /**
         * 处理 返回按钮事件的回调，如果使用了则必须返回false
         */
        boolean onBack(Context context);
    }


    public static interface OnPasswordVerityListener {
        void onHandleVerity();
    }

    /**
     * 点击返回按钮的回调处理
     */
    private HomeScreenBackListener backListener;
    /**
     * 点击应用图标的回调处理
     */
    private OnAppClickListener appListener;


    public HomeScreenBackListener getBackListener() {
        return backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {
        this.backListener = backListener;
    }

    public OnAppClickListener getAppListener() {
        return appListener;
    }

    public void setAppListener(OnAppClickListener appListener) {
        this.appListener = appListener;
    }

    /**
     * <p>
     * 当引用是否点击处理接口，返回值决定是否不由系统处理
     * 返回true表示取消系统处理
     * 返回false表示系统继续处理点击事件
     */
    public static interface OnAppClickListener {
        /**
         * 该方法是小应用更新或者安装消息回调处理
         *
         * @param context
         * @param appId
         * @param onAPPLaunchListener
         * @param onAPPUpgradeListener
         * @param params
         * @return
         */
        boolean onAuthRequest(Context context,
                              String appId,
                              OnAPPLaunchListener onAPPLaunchListener,
                              OnAPPUpgradeListener onAPPUpgradeListener,
                              String params);

        boolean onClick(Context context, String appId);
    }


    public interface MXAppCenterCallBack {

        void onSuccess(List<MXAppInfo> apps);

        void onFail(MXError error);

    }

    /**
     * 添加应用处理回调，返回true时系统将不处理
     */
    private OnAppAddListener onAppAddListener;

    /**
     * <p>
     * 设置当前网络切换的点击回调处理
     */
    private MXUIEngine.NetworkSwitchListener networkSwitchListener;

    /**
     * <p>
     * 设置当前网络切换的点击回调处理
     *
     * @param networkSwitchListener
     */
    public void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {
        this.networkSwitchListener = networkSwitchListener;
    }

    public MXUIEngine.NetworkSwitchListener getNetworkSwitchListener() {
        return networkSwitchListener;
    }

    private OnEditModeListener editModeListener;

    public OnEditModeListener getEditModeListener() {
        return editModeListener;
    }

    public void setEditModeListener(OnEditModeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    public OnAppAddListener getOnAppAddListener() {
        return onAppAddListener;
    }

    public void setOnAppAddListener(OnAppAddListener onAppAddListener) {
        this.onAppAddListener = onAppAddListener;
    }

    private boolean fillGridView = true;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }


    public View getHeaderView() {
        return headerView;
    }

    private View headerView;

    private View employmentHeaderView;

    public View getEmploymentHeaderView() {
        return employmentHeaderView;
    }

    public void setEmploymentHeaderView(View employmentHeaderView) {
        this.employmentHeaderView = employmentHeaderView;
    }

    private View nonPublicTitleHeaderView;

    public View getNonPublicTitleHeaderView() {
        return nonPublicTitleHeaderView;
    }

    public void setNonPublicTitleHeaderView(View nonPublicTitleHeaderView) {
        this.nonPublicTitleHeaderView = nonPublicTitleHeaderView;
    }

    private View mExtensionView;

    public void setExtensionView(View view) {
        mExtensionView = view;
    }

    public View getExtensionView() {
        return mExtensionView;
    }

    public void addApp(Context context) {
        Intent intent = new Intent(context, AllAppsActivity.class);
        context.startActivity(intent);
    }

    public void addApp(Context context, String categoryId) {
        Intent intent = new Intent(context, AllAppsActivity.class);
        // The category id is passed under "assign_category_id" for AllAppsActivity to read.
        intent.putExtra("assign_category_id", categoryId);
        context.startActivity(intent);
    }

    public void switchNetwork(Context context, int oid) {
        AppCenterController.getInstance().switchNetwork(context, oid);
    }

    public interface OnEditModeListener {
        void onStartEditMode();

        void onEndEditMode();
    }

    public interface OnAppAddListener {
        boolean onAdd(AppInfo appInfo);
    }

    public interface MXAppAuthRequestListener {
        boolean onAdd(AppInfo appInfo);
    }


    public MXAppCenterActivity getAppCenterActivity() {
        return appCenterActivity;
    }

    public void setAppCenterActivity(MXAppCenterActivity appCenterActivity) {
        this.appCenterActivity = appCenterActivity;
    }

    private MXAppCenterActivity appCenterActivity;

    public void setOnAppLoadingListener(OnAppLoadingListener onAppLoadingListener) {
        this.onAppLoadingListener = onAppLoadingListener;
    }

    public OnAppLoadingListener getOnAppLoadingListener() {
        return onAppLoadingListener;
    }

    public void setAppUnreadCount(Context context, String appId, int count) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            AppInfo info = DBStoreHelper.getInstance(context).queryAppById(account.getCurrentIdentity().getId(), appId);
            if (info != null) {
                // The unread count is stored per app and per identity, so switching identity shows
                // a different count.
                MXPreferenceEngine.getInstance(context).saveAppUnreadCount(appId, account.getCurrentIdentity().getId(), count);
            }
            // The refresh broadcast goes out even when the app is not found and no count was
            // saved. It is limited to receivers holding the kit's signature permission.
            context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"), MXKit.getInstance().getAppSignaturePermission());
        }
    }

    public void setAPPMessageUnreadCount(Context context, String appId, int count) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            ConversationOcuInfo conversationOcuInfo = MXCacheManager.getInstance().getOCUInfoByAppId(appId, account.getCurrentIdentity().getId());
            if (conversationOcuInfo == null) {
                return;
            }
            ConversationOCUOwner conversationOCUOwner = DBStoreHelper.getInstance(context).queryConversationOCUOwnerByOCUId(conversationOcuInfo.getId(), account.getCurrentIdentity().getId());
            // If the app has no public account owner or no conversation, the call stops before any
            // unread count is written or the chat list is refreshed.
            if (conversationOCUOwner == null) {
                return;
            }
            Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByOcuId(String.valueOf(conversationOCUOwner.getPublic_person_id()), account.getCurrentIdentity().getId());
            if (conversation == null) {
                return;
            }
            DBStoreHelper.getInstance(context).updateConversationUnread(conversation, count);
            // The chat list is refreshed only after the stored unread value has changed, so it
            // reads the new count.
            ChatController.getInstance().refreshChatList(context);
        }
    }

    public void hideApps(Context context, String[] appIds) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null && appIds != null && appIds.length > 0) {
            for (int i = 0; i < appIds.length; i++) {
                // Null or empty ids are skipped, while the remaining ids are still hidden.
                if (appIds[i] != null && !"".equals(appIds[i])) {
                    MXPreferenceEngine.getInstance(context).saveAppHide(account.getCurrentIdentity().getId(), appIds[i]);
                }
            }
            // One broadcast is sent after all ids are written, not one per id.
            context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"), MXKit.getInstance().getAppSignaturePermission());
        }
    }

    public void displayApps(Context context, String[] appIds) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null && appIds != null && appIds.length > 0) {
            for (int i = 0; i < appIds.length; i++) {
                // This is the reverse of hideApps; the same null and empty skipping applies.
                if (appIds[i] != null && !"".equals(appIds[i])) {
                    MXPreferenceEngine.getInstance(context).resetAppHide(account.getCurrentIdentity().getId(), appIds[i]);
                }
            }
            context.sendBroadcast(new Intent("com.welbefen.appstore.refresh"), MXKit.getInstance().getAppSignaturePermission());
        }
    }

    private MXAppCenterView appView;

    public void setAppView(MXAppCenterView appView) {
        this.appView = appView;
    }

    public void setAppView(MXAppCategoryView categoryView) {
        this.categoryView = categoryView;
    }

    public void setAppView(MXAppCenterListView appListView) {
        this.appListView = appListView;
    }

    public void setAppView(MXAppCategoryListView categoryListView) {
        this.categoryListView = categoryListView;
    }

    /**
     * Every registered view is released, so later edit calls do nothing until a view is set again.
     */
    public void clearAppView() {
        this.appView = null;
        this.categoryView = null;
        this.appListView = null;
        this.categoryListView = null;
        this.categoryListView = null;
    }

    private MXAppCategoryView categoryView;
    private MXAppCenterListView appListView;
    private MXAppCategoryListView categoryListView;

    /**
     * Edit mode is ended on every registered view that is not null.
     */
    @Deprecated
    public void endEdit() {
        if (appView != null) {
            appView.endEdit();
        }
        if (categoryView != null) {
            categoryView.endEdit();
        }
        if (appListView != null) {
            appListView.endEdit();
        }
        if (categoryListView != null) {
            categoryListView.endEdit();
        }
    }

    @Deprecated
    public void startEdit() {
        // Only the list views support starting a drag; the grid views are not affected.
        if (appListView != null) {
            appListView.startDrag();
        }
        if (categoryListView != null) {
            categoryListView.startDrag();
        }
    }

    public int getCurrentVersion(Context context, AppInfo appInfo) {
        //如果当前版本为插件应用，则获取该应用在APP STORE里的版本信息
        //如果当前应用为原生应用类型，则获取的是该设备上该应用的应用的版本信息
        int currentVersion = 0;
        // Type 3 reads the version from the cached plugin config first. The on-disk version code
        // is used only when no config or plugin info exists. Without a current identity the result
        // stays 0.
        if (appInfo.getType() == 3) {
            UserAccount account = MXCacheManager.getInstance().getCurrentUser();
            if (account == null || account.getCurrentIdentity() == null) {
                return currentVersion;
            } else {
                String appId = appInfo.getApp_id();
                AppConfig appConfig = AppCenterController.getInstance().getAppconfig(context, appInfo.getApp_id(), account.getCurrentIdentity().getId());
                if (appConfig != null && appConfig.getPluginInfo() != null) {
                    currentVersion = appConfig.getPluginInfo().getVersionCode();
                } else {
                    currentVersion = AppcenterUtils.getAPPVsrsionCode(context, appId);
                }
            }
        } else if (appInfo.getType() == 1) {
            PackageInfo packageInfo = WBSysUtils.getPackageInfo(context, appInfo.getPackage_name());
            if (packageInfo != null) {
                currentVersion = packageInfo.versionCode;
            }
        }

        return currentVersion;
    }

    public int getCurrentGroupAppVersion(Context context, GroupApp groupApp) {
        int currentVersion = 0;
        // Unlike getCurrentVersion, this reads only the on-disk version for plugins and never
        // consults the cached config.
        if (groupApp.getType() == 3) {
            String appId = groupApp.getApp_id();
            currentVersion = AppcenterUtils.getAPPVsrsionCode(context, appId);
        } else if (groupApp.getType() == 1) {
            PackageInfo packageInfo = WBSysUtils.getPackageInfo(context, groupApp.getPackage_name());
            if (packageInfo != null) {
                currentVersion = packageInfo.versionCode;
            }
        }
        return currentVersion;
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话
     *
     * @param context
     * @param mxAppInfo
     * @param onAPPLaunchListener
     */
    public void launchAppInfo(Context context, MXAppInfo mxAppInfo, AppLaunchCallback onAPPLaunchListener) {
        launchAppInfo(context, mxAppInfo, null, onAPPLaunchListener);
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话
     *
     * @param context
     * @param mxAppInfo
     * @param params
     * @param onAPPLaunchListener
     */
    public void launchAppInfo(Context context, MXAppInfo mxAppInfo, String params, AppLaunchCallback onAPPLaunchListener) {
        launchAppInfo(context, mxAppInfo, params, false, onAPPLaunchListener);
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话
     *
     * @param context
     * @param mxAppInfo
     * @param params
     * @param onAPPLaunchListener
     */
    public void launchAppInfo(Context context, MXAppInfo mxAppInfo, String params, boolean isSingle, final AppLaunchCallback onAPPLaunchListener) {
        // The whole launch is handed to the internal service; the context here only selects that
        // service instance.
        MXInternalService.getInstance(context).launchAppInfo(mxAppInfo, params, isSingle, onAPPLaunchListener);
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话，
     * 该方法不支持会话中打开其它应用的操作
     *
     * @param context
     * @param mxAppInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     * @param isSingle
     */
    public void launchPluginApp(Context context,
                                MXAppInfo mxAppInfo,
                                OnAPPUpgradeListener onAPPUpgradeListener,
                                OnAPPLaunchListener onAPPLaunchListener,
                                boolean isSingle) {
        AppInfo appInfo = new AppInfo();
        appInfo.setId(mxAppInfo.getId());
        appInfo.setApp_id(mxAppInfo.getAppID());
        appInfo.setName(mxAppInfo.getName());
        appInfo.setAvatar_url(mxAppInfo.getAvatarUrl());
        appInfo.setApp_order(mxAppInfo.getChatDisplayOrder());
        appInfo.setType(mxAppInfo.getType());
        appInfo.setVersion_code(mxAppInfo.getVersion_code());
        appInfo.setUpgrade_info_url(mxAppInfo.getUpgrade_info_url());
        appInfo.setOid(mxAppInfo.getOid());
        appInfo.setPackage_name(mxAppInfo.getPackage_name());
        // Only these fields are carried over from MXAppInfo. Any other AppInfo fields keep their
        // defaults.
        appInfo.setAndroid_launcher(mxAppInfo.getAndroid_launcher());
        appInfo.setUrl(mxAppInfo.getUrl());
        appInfo.setAuth_enable(mxAppInfo.isAuth_enable());
        // The converted app is launched through the private overload with no app id and no flag.
        launchPluginApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchListener, null, isSingle, null);
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话
     *
     * @param context
     * @param appInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     */
    public void launchPluginApp(final Context context,
                                final AppInfo appInfo,
                                OnAPPUpgradeListener onAPPUpgradeListener,
                                OnAPPLaunchListener onAPPLaunchListener,
                                boolean isSingle,
                                String flag) {
        launchPluginApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchListener, null, isSingle, flag);
    }

    /**
     * <p>
     * 启动会话中的应用，此时一般在聊天界面启动的是会话
     *
     * @param context
     * @param appInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     * @param isSingle
     */
    public void launchPluginApp(Context context,
                                AppInfo appInfo,
                                OnAPPUpgradeListener onAPPUpgradeListener,
                                OnAPPLaunchListener onAPPLaunchListener,
                                boolean isSingle) {
        launchPluginApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchListener, null, isSingle, null);
    }

    /**
     * <p>
     * 根据应用ID获取当前用户的应用信息
     *
     * @param context
     * @param appId
     * @return
     */
    public AppInfo getAppInfoByAppId(Context context, String appId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // With no current user or identity, the lookup runs under user id 0 instead of failing.
        int userId = account != null && account.getCurrentIdentity() != null ? account.getCurrentIdentity().getId() : 0;
        return DBStoreHelper.getInstance(context).queryAppById(userId, appId);
    }


    /**
     * 根据应用在应用中心的ID启动应用，此时一般在会话界面打开会话
     *
     * @param context
     * @param appId
     * @param params
     * @param isSingle
     * @param onAPPLaunchListener
     */
    public void launchAppById(Context context, String appId, String params, boolean isSingle, boolean showDialog,
                              final OnAPPLaunchListener onAPPLaunchListener) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // The same user-id-0 fallback applies. A missing app or a type 0 app ends the call
        // silently, without notifying the listener.
        int userId = account != null && account.getCurrentIdentity() != null ? account.getCurrentIdentity().getId() : 0;
        AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(userId, appId);
        if (appInfo == null) {
            return;
        }
        // Type 0 entries are never launched from here.
        if (appInfo.getType() == 0) {
            return;
        }
        // showDialog and isSingle are accepted but not passed on to the launcher.
        launchAppByAppInfo(context, appInfo, params, isSingle, showDialog, onAPPLaunchListener);
    }

    /**
     * 通过Url启动应用
     *
     * @param context
     * @param url
     */
    public void launchAppByUrl(Context context, String url) {
        NativeOperation operation = new NativeOperation();
        // The URL is parsed into a native operation before launch, with no launch listener.
        operation.construct(url);
        UrlAppLaunchHelper.getInstance().launch(context, operation, null);
    }

    /**
     * <p>
     * 在会话界面，以回话的视图启动应用
     *
     * @param context
     * @param appInfo
     */
    public void launchAppByAppInfo(Context context, AppInfo appInfo, String params, boolean isSingle, boolean showDialog,
                                   OnAPPLaunchListener onAPPLaunchListener) {

        if (appInfo == null) {
            return;
        }
        // params is passed in the fifth argument slot, the same slot the other launch paths use
        // for the flag.
        AppCenterController.getInstance().launch(context, appInfo, onAPPLaunchListener, null, params);
    }

    /**
     * <p>
     * <p>
     * 此接口主要是在会话视图启动应用用的，此时的应用相当于会话，一般来说不好支持会话的级联跳转，即
     * 通过一个会话内的消息去暗转到另外一个会话
     *
     * @param context
     * @param appInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     */
    private void launchPluginApp(Context context,
                                 AppInfo appInfo,
                                 OnAPPUpgradeListener onAPPUpgradeListener,
                                 OnAPPLaunchListener onAPPLaunchListener,
                                 String appId,
                                 boolean isSingle,
                                 String flag) {
        // appId and isSingle are accepted but not passed on; only the flag reaches the controller.
        AppCenterController.getInstance().launch(context, appInfo, onAPPLaunchListener, onAPPUpgradeListener, flag);
    }


    /**
     * <p>
     * <p>
     * 此接口主要是在会话视图启动应用用的，此时的应用相当于会话，一般来说不好支持会话的级联跳转，即
     * 通过一个会话内的消息去暗转到另外一个会话
     *
     * @param context
     * @param mxAppInfo
     * @param onAPPLaunchListener
     */
    public void launchRemoteWebApp(Context context, MXAppInfo mxAppInfo, OnAPPLaunchListener onAPPLaunchListener) {

        AppInfo appInfo = new AppInfo();
        appInfo.setId(mxAppInfo.getId());
        appInfo.setApp_id(mxAppInfo.getAppID());
        appInfo.setName(mxAppInfo.getName());
        appInfo.setAvatar_url(mxAppInfo.getAvatarUrl());
        appInfo.setApp_order(mxAppInfo.getChatDisplayOrder());
        appInfo.setType(mxAppInfo.getType());
        appInfo.setVersion_code(mxAppInfo.getVersion_code());
        appInfo.setUpgrade_info_url(mxAppInfo.getUpgrade_info_url());
        appInfo.setOid(mxAppInfo.getOid());
        appInfo.setPackage_name(mxAppInfo.getPackage_name());
        appInfo.setAndroid_launcher(mxAppInfo.getAndroid_launcher());
        appInfo.setUrl(mxAppInfo.getUrl());
        appInfo.setAuth_enable(mxAppInfo.isAuth_enable());

        launchRemoteWebApp(context, appInfo, onAPPLaunchListener);
    }

    /**
     * <p>
     * <p>
     * 此接口主要是在会话视图启动应用用的，此时的应用相当于会话，一般来说不好支持会话的级联跳转，即
     * 通过一个会话内的消息去暗转到另外一个会话
     *
     * @param context
     * @param appInfo
     * @param onAPPLaunchListener
     */
    public void launchRemoteWebApp(Context context, AppInfo appInfo, final OnAPPLaunchListener onAPPLaunchListener) {
        // An app without a URL is ignored and the listener is not told.
        if (TextUtils.isEmpty(appInfo.getUrl())) {
            return;
        }
        AppCenterController.getInstance().launch(context, appInfo, onAPPLaunchListener, null, null);
    }

    public String getUpgradeFileName(String appID, int versionCode) {
        // The upgrade file name is the app id and version code joined by an underscore. For
        // example, "abc" with 3 gives "abc_3".
        return appID + "_" + versionCode;
    }

    /**
     * <p>
     * 该接口用于启动原生应用，如果native应用没有安装，则会触发相关的更新
     *
     * @param context
     * @param mxAppInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     * @param is_auth
     */
    @Deprecated
    public void launchAndroidApp(Context context, MXAppInfo mxAppInfo,
                                 OnAPPUpgradeListener onAPPUpgradeListener,
                                 OnAPPLaunchListener onAPPLaunchListener,
                                 boolean is_auth) {
        AppInfo appInfo = new AppInfo();
        appInfo.setId(mxAppInfo.getId());
        appInfo.setApp_id(mxAppInfo.getAppID());
        appInfo.setName(mxAppInfo.getName());
        appInfo.setAvatar_url(mxAppInfo.getAvatarUrl());
        appInfo.setApp_order(mxAppInfo.getChatDisplayOrder());
        appInfo.setType(mxAppInfo.getType());
        appInfo.setVersion_code(mxAppInfo.getVersion_code());
        appInfo.setUpgrade_info_url(mxAppInfo.getUpgrade_info_url());
        appInfo.setOid(mxAppInfo.getOid());
        appInfo.setPackage_name(mxAppInfo.getPackage_name());
        appInfo.setAndroid_launcher(mxAppInfo.getAndroid_launcher());
        appInfo.setUrl(mxAppInfo.getUrl());
        appInfo.setAuth_enable(mxAppInfo.isAuth_enable());

        launchAndroidApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchListener, is_auth);
    }

    /**
     * <p>
     * 该接口用于启动原生应用，如果native应用没有安装，则会触发相关的更新
     *
     * @param context
     * @param appInfo
     * @param onAPPUpgradeListener
     * @param onAPPLaunchListener
     * @param is_auth
     */
    public void launchAndroidApp(Context context, AppInfo appInfo,
                                 OnAPPUpgradeListener onAPPUpgradeListener,
                                 OnAPPLaunchListener onAPPLaunchListener,
                                 boolean is_auth) {
        // is_auth is accepted but not passed on to the controller.
        AppCenterController.getInstance().launch(context, appInfo, onAPPLaunchListener, onAPPUpgradeListener, null);
    }


    public void refreshAppConfigList(Context context) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            int userId = account.getCurrentIdentity().getId();
            List<AppInfo> appInfos = AppCenterController.getInstance().loadAppList(context, userId);
            // Reloading the list first means configs are rebuilt for exactly the apps stored for
            // this user.
            updateAppconfigByApps(context, appInfos);
        }
    }

    public void refreshAppByID(Context context, String appId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            int userId = account.getCurrentIdentity().getId();
            // The reloaded list is discarded; only the single app's config is refreshed
            // afterwards.
            AppCenterController.getInstance().loadAppList(context, userId);
            initAppconfigByAppID(context, appId);
        }
    }

    private AppConfigParser appConfigParser = new AppConfigParser();

    public void updateAppconfigByApps(Context context, List<AppInfo> appInfos) {

        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
            // appInfos must not be null, because it is iterated directly once a current identity
            // exists.
            for (AppInfo appInfo : appInfos) {
                AppConfig appConfig = appConfigParser.parse(context, appInfo.getApp_id());
                if (appConfig == null) {
                    // The first app whose config cannot be parsed ends the whole loop. Apps after
                    // it in the list are not saved to the cache.
                    return;
                }
                MXCacheManager.getInstance().saveAppConfig(appConfig, currentUser.getCurrentIdentity().getId());
            }
        }
    }


    public void initAppconfigByAppID(Context context, String appID) {

        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
            AppConfig appConfig = appConfigParser.parse(context, appID);
            if (appConfig == null) {
                return;
            }
            MXCacheManager.getInstance().saveAppConfig(appConfig, currentUser.getCurrentIdentity().getId());
        }
    }

    /**
     * 根据Scheme获取视频应用的应用ID
     *
     * @return
     */
    public static String getAppIdByScheme(Context context) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // Only the user is checked here; a user without a current identity is not guarded against.
        if (account == null) {
            return null;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppConfigByScheme(context, "video://", account.getCurrentIdentity().getId());
        if (appConfig == null) {
            return null;
        }
        return appConfig.getAppID();
    }

    /**
     * 根据Scheme找到视频应用的Launcher参数
     *
     * @return
     */
    public static String getAppLauncherParams(Context context) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return null;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppConfigByScheme(context, "video://", account.getCurrentIdentity().getId());
        if (appConfig == null) {
            return null;
        }
        // A config without plugin settings has no launcher params, so null is returned.
        AppPluginConfig appPluginConfig = appConfig.getAppPluginConfig();
        if (appPluginConfig == null) {
            return null;
        }

        return appPluginConfig.getLauncher_params();
    }

    /**
     * 根据应用ID找到视频应用的Launcher参数
     *
     * @return
     */
    public static String getAppLauncherParamsById(Context context, String appId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return null;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppconfig(context, appId, account.getCurrentIdentity().getId());
        if (appConfig == null) {
            return null;
        }
        AppPluginConfig appPluginConfig = appConfig.getAppPluginConfig();
        if (appPluginConfig == null) {
            return null;
        }
        return appPluginConfig.getLauncher_params();
    }

    public static String getAPPCoreRoot() {
        // The path is the app store home followed by appstore/plugin/core/, always ending in a
        // separator so file names can be appended directly.
        return MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "plugin" + File.separator + "core" + File.separator;
    }

    /**
     * 卸载应用
     *
     * @param appContext
     * @param appInfo
     */
    public void unInstallApp(Context appContext, AppInfo appInfo) {
        // Only plugin apps of type 3 and native apps of type 1 have local files to remove. Other
        // types are left as they are.
        if (appInfo.getType() == 3) {
            final String appType = AppcenterUtils.getAPPType(appContext, appInfo.getApp_id());
            // A plugin of native kind is also uninstalled through the plugin executor before its
            // web install directory is deleted.
            if ("native".equalsIgnoreCase(appType)) {
                NativePluginExcutor.getInstance().uninstallNativeApp(appContext, appInfo);
            }

            File file = new File(AppcenterUtils.getWebAppInstallRoot() + appInfo.getApp_id());
            FileUtils.deleteFileOrDirectory(file);
        } else if (appInfo.getType() == 1) {
            // Native apps keep their files under a separate install root, keyed by app id.
            String installPath = AppcenterUtils.getAndroidAppInstallRoot() + appInfo.getApp_id();
            File file = new File(installPath);
            FileUtils.deleteFileOrDirectory(file);
        }

    }

    /**
     * Availability rule per app type: 3 is plugin, 1 is native package, 2 is always available. Any
     * other type returns false.
     */
    public static boolean isAppAvaliableAppExist(Context context, AppInfo app) {

        if (app.getType() == 3) {
            int versionCode = AppcenterUtils.getAPPVsrsionCode(context, app.getApp_id());
            // A plugin counts as present when its local version code is at least the listed one.
            // For example, local 4 against listed 4 is true, and local 3 against listed 4 is
            // false.
            return versionCode >= app.getVersion_code() ? true : false;
        } else if (app.getType() == 1) {
            // A native app is checked only when both the package name and the launcher are set. If
            // either is empty, the method falls through and returns false.
            String packageName = app.getPackage_name();
            String launcher = app.getAndroid_launcher();
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(launcher)) {
                return WBSysUtils.isAppAvilible(context, packageName);
            }
        } else if (app.getType() == 2) {
            return true;
        }
        return false;
    }

    /**
     * 为方便获取第三方的应用需要扩展该接口，按照未安装的应用
     */
    public void getUninstallAppOut(Context context,
                                   final int userId,
                                   final int networkId,
                                   final MXAppCenterCallBack mxApiCallBack) {
        getUninstallApp(userId, networkId, new WBViewCallBack(context) {

            @Override
            public void success(Object responseObject) {
                super.success(responseObject);
                // A null response is reported as an empty list, so onSuccess is always called on
                // success.
                if (responseObject == null) {
                    mxApiCallBack.onSuccess(new ArrayList<MXAppInfo>());
                } else {
                    List<MXAppInfo> appInfos = new ArrayList<>();
                    ArrayList<AppInfo> tempAppList = (ArrayList<AppInfo>) responseObject;
                    appInfos.clear();
                    for (AppInfo appInfo : tempAppList) {

                        MXAppInfo mxAppInfo = new MXAppInfo();
                        mxAppInfo.setAppID(appInfo.getApp_id());
                        mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
                        mxAppInfo.setChatDisplayOrder(appInfo.getApp_order());
                        mxAppInfo.setName(appInfo.getName());
                        mxAppInfo.setId(appInfo.getId());
                        mxAppInfo.setType(appInfo.getType());
                        mxAppInfo.setVersion_code(appInfo.getVersion_code());
                        mxAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
                        mxAppInfo.setOid(appInfo.getOid());
                        mxAppInfo.setPackage_name(appInfo.getPackage_name());
                        mxAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
                        mxAppInfo.setUrl(appInfo.getUrl());
                        appInfos.add(mxAppInfo);
                    }
                    mxApiCallBack.onSuccess(appInfos);
                }
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                mxApiCallBack.onFail(mxError);
            }
        });
    }

    void getUninstallApp(int userId, int networkId, WBViewCallBack associateCallBack) {
        // userId is passed where getInstallApp passes networkId; the -1 argument is the same in
        // both.
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_NOT_INSTALLED, userId, -1, associateCallBack);
    }

    public void getInstallAppOut(final Context context,
                                 final int networkId,
                                 final MXAppCenterCallBack mxApiCallBack) {
        getInstallApp(context, networkId, new WBViewCallBack(context) {

            @Override
            public void success(Object responseObject) {
                super.success(responseObject);
                // Here, unlike the uninstalled-app query, a null response produces no callback at
                // all.
                if (responseObject == null) return;

                List<MXAppInfo> appInfos = new ArrayList<>();
                ArrayList<AppInfo> tempAppList = (ArrayList<AppInfo>) responseObject;
                appInfos.clear();
                for (AppInfo appInfo : tempAppList) {

                    MXAppInfo mxAppInfo = new MXAppInfo();
                    mxAppInfo.setAppID(appInfo.getApp_id());
                    mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
                    mxAppInfo.setChatDisplayOrder(appInfo.getApp_order());
                    mxAppInfo.setName(appInfo.getName());
                    mxAppInfo.setId(appInfo.getId());
                    mxAppInfo.setType(appInfo.getType());
                    mxAppInfo.setVersion_code(appInfo.getVersion_code());
                    mxAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
                    mxAppInfo.setOid(appInfo.getOid());
                    mxAppInfo.setPackage_name(appInfo.getPackage_name());
                    mxAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
                    mxAppInfo.setUrl(appInfo.getUrl());
                    // Installed-app results also carry the default-install flag, which the
                    // uninstalled-app conversion leaves out.
                    mxAppInfo.setIs_default_install(appInfo.isIs_default_install());
                    appInfos.add(mxAppInfo);
                }
                mxApiCallBack.onSuccess(appInfos);
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                mxApiCallBack.onFail(mxError);
            }
        });
    }

    public List<MXAppInfo> getLocalAddedAppList(Context context, int networkId) {

        // networkId is passed where loadAppList takes a user id elsewhere in this class.
        List<AppInfo> apps = AppCenterController.getInstance().loadAppList(context, networkId);
        List<MXAppInfo> appInfos = new ArrayList<>();
        for (AppInfo appInfo : apps) {
            MXAppInfo mxAppInfo = new MXAppInfo();
            mxAppInfo.setAppID(appInfo.getApp_id());
            mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
            mxAppInfo.setChatDisplayOrder(appInfo.getApp_order());
            mxAppInfo.setName(appInfo.getName());
            mxAppInfo.setId(appInfo.getId());
            mxAppInfo.setType(appInfo.getType());
            mxAppInfo.setVersion_code(appInfo.getVersion_code());
            mxAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
            mxAppInfo.setOid(appInfo.getOid());
            mxAppInfo.setPackage_name(appInfo.getPackage_name());
            mxAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
            mxAppInfo.setUrl(appInfo.getUrl());
            mxAppInfo.setIs_default_install(appInfo.isIs_default_install());
            appInfos.add(mxAppInfo);
        }
        return appInfos;
    }

    void getInstallApp(Context context, int networkId, WBViewCallBack associateCallBack) {
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, networkId, -1, associateCallBack);
    }

    public void getUpdateApps(final Context context, final int networkId, final MXAppCenterCallBack mxApiCallBack) {
        getInstallApp(context, networkId, new WBViewCallBack(context) {

            @Override
            public void success(Object responseObject) {
                super.success(responseObject);
                if (responseObject == null) return;

                List<MXAppInfo> appInfos = new ArrayList<>();
                ArrayList<AppInfo> tempAppList = (ArrayList<AppInfo>) responseObject;
                appInfos.clear();
                for (AppInfo appInfo : tempAppList) {
                    // Only apps whose local version differs from the server's listed version are
                    // returned. Apps not installed locally also qualify.
                    if (isNeedUpdate(context, appInfo)) {
                        MXAppInfo mxAppInfo = new MXAppInfo();
                        mxAppInfo.setAppID(appInfo.getApp_id());
                        mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
                        mxAppInfo.setChatDisplayOrder(appInfo.getApp_order());
                        mxAppInfo.setName(appInfo.getName());
                        mxAppInfo.setId(appInfo.getId());
                        mxAppInfo.setType(appInfo.getType());
                        mxAppInfo.setVersion_code(appInfo.getVersion_code());
                        mxAppInfo.setUpgrade_info_url(appInfo.getUpgrade_info_url());
                        mxAppInfo.setOid(appInfo.getOid());
                        mxAppInfo.setPackage_name(appInfo.getPackage_name());
                        mxAppInfo.setAndroid_launcher(appInfo.getAndroid_launcher());
                        mxAppInfo.setUrl(appInfo.getUrl());
                        appInfos.add(mxAppInfo);
                    }
                }
                mxApiCallBack.onSuccess(appInfos);
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                mxApiCallBack.onFail(mxError);
            }
        });
    }

    private boolean isNeedUpdate(Context context, AppInfo appInfo) {
        // For type 3 this is the plugin's store version, falling back to the on-disk version. For
        // type 1 it is the installed package's versionCode. Every other type reads as 0.
        int currentVersion = getCurrentVersion(context, appInfo);
        // Any difference between the listed version and the local one counts as needing an update,
        // in either direction. An app that is not installed reads as version 0, so a listed
        // version of 5 against 0 is reported as an update.
        return appInfo.getVersion_code() == currentVersion ? false : true;
    }

    public interface AppAuthRequestListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * 如果该应用的服务端需要token验证，则通过该接口获取ssoToken
     * 参数callBack中的 Object返回值为ssoToken，如需要这个属性需转成
     * 成String类型
     *
     * @param context
     * @param oid
     * @param appId
     */
    public void getAppSSOToken(final Context context,
                               final int oid, final String appId, final MXCommonCallBack callBack) {
        // A non-empty cached token is returned at once, without a network request.
        String cachString = MXCacheManager.getInstance().getCachedAppSSOToken(oid, appId);
        if (!TextUtils.isEmpty(cachString)) {
            callBack.onSuccess(cachString);
            return;
        }

        AppCenterService appCenterService = new AppCenterService();
        appCenterService.getAppSSOToken(appId, new WBViewCallBack(context) {
            @Override
            public void success(Object responseObject) {
                String appssoToken = (String) responseObject;
                // An empty token from the server is reported through mxError with a localized
                // message, not through onSuccess.
                if (!TextUtils.isEmpty(appssoToken)) {
                    callBack.onSuccess(appssoToken);
                } else {
                    callBack.mxError(context.getString(R.string.mx_error_js_api_get_fail));
                }
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                callBack.mxError(context.getString(R.string.mx_error_js_api_get_fail));
            }
        });
    }

    public boolean isFillGridView() {
        return fillGridView;
    }


    public void launtchApp(final Context context, final String appId,
                           OnAPPLaunchListener onAPPLaunchListener,
                           OnAPPUpgradeListener onAPPUpgradeListener,
                           String params) {
        AppInfo appInfo = getAppInfoByAppId(context, appId);
        // This passes false as the extra flag. appInfo may be null when the id is not stored for
        // the current user.
        AppCenterController.getInstance().launch(context, appInfo, onAPPLaunchListener, onAPPUpgradeListener, params,false);
    }

    public boolean appIsAdded(Context context, String appId, int oid) {
        return DBStoreHelper.getInstance(context).checkAppSubscribed(appId, oid);
    }

    public void subscribedApp(final Context context,
                              final int currentUseId,
                              final String appId,
                              final MXCommonCallBack callBack) {
        boolean appAdded = DBStoreHelper.getInstance(context).checkAppSubscribed(appId, currentUseId);
        final AppCenterService appCenterService = new AppCenterService();
        // This toggles the subscription: an app not yet subscribed is added, and one already
        // subscribed is deleted.
        if (!appAdded) {
            appCenterService.AddApp(appId, currentUseId, new WBViewCallBack(context) {
                @Override
                public void success(Object responseObject) {
                    super.success(responseObject);
                    JSONObject object = (JSONObject) responseObject;
                    AppInfo appInfo = new AppInfo();
                    JSONObject appJson = object.getJSONObject("app");
                    appInfo.setType(appJson.getIntValue("type"));
                    appInfo.setApp_id(appJson.getString("app_id"));
                    // The server's "id" field is stored as oid, while "app_id" is the app's string
                    // id.
                    appInfo.setOid(appJson.getIntValue("id"));
                    appInfo.setName(appJson.getString("name"));
                    appInfo.setDescription(appJson.getString("description"));
                    appInfo.setNetwork_id(appJson.getIntValue("network_id"));
                    appInfo.setAvatar_url(appJson.getString("avatar_url"));
                    appInfo.setApp_order(appJson.getIntValue("display_order"));
                    appInfo.setCurrent_user_id(currentUseId);

                    // A missing auth_enable field is treated as false.
                    appInfo.setAuth_enable(appJson.getBoolean("auth_enable") != null ? appJson.getBoolean
                            ("auth_enable").booleanValue() : false);
                    appInfo.setAndroid_launcher(appJson.getString("android_launcher"));
                    appInfo.setIs_default_install(appJson.getBooleanValue("is_default_install"));
                    appInfo.setPackage_name(appJson.getString("package_name"));
                    appInfo.setUpgrade_info_url(appJson.getString("upgrade_info_url"));
                    appInfo.setUrl(appJson.getString("url"));

                    appInfo.setVersion(appJson.getString("version"));
                    appInfo.setVersion_code(appJson.getIntValue("version_code"));
                    appInfo.setShow_in_flipper(appJson.getIntValue("show_in_flipper"));
                    appInfo.setFlipper_avatar_url(appJson.getString("flipper_avatar_url"));


                    List<String> categories = new ArrayList<>();
                    JSONArray categoriesJson = appJson.getJSONArray("categories");
                    // Categories are set only when the field is present, so an absent array leaves
                    // them untouched rather than empty.
                    if (categoriesJson != null) {
                        for (int i = 0; i < categoriesJson.size(); i++) {
                            categories.add(categoriesJson.getString(i));
                        }
                        appInfo.setCategories(categories);
                    }

                    appInfo.setMax_version_fingerprint(appJson.getString("max_version_fingerprint"));

                    // A size that is not numeric is logged, and max_version_size is left at its
                    // default.
                    String mvSize = appJson.getString("max_version_size");
                    if (!TextUtils.isEmpty(mvSize)) {
                        try {
                            appInfo.setMax_version_size(Long.parseLong(mvSize));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    List<AppInfo> apps = new ArrayList<>();

                    apps.add(appInfo);
                    // The local row is written only after the server confirms the add, and before
                    // the caller's callback runs.
                    DBStoreHelper.getInstance(mContext).updateAppList(apps);
                    callBack.onSuccess(responseObject);
                }

                @Override
                public void failure(MXError mxError) {
                    super.failure(mxError);
                    callBack.mxError(mxError);
                }
            });
        } else {
            appCenterService.deleteApp(appId, new WBViewCallBack(context) {
                @Override
                public void success(Object responseObject) {
                    super.success(responseObject);
                    // The local row is removed only after the server confirms the delete.
                    DBStoreHelper.getInstance(mContext).removeAppById(appId, currentUseId);
                    callBack.onSuccess(responseObject);
                }

                @Override
                public void failure(MXError mxError) {
                    super.failure(mxError);
                    callBack.mxError(mxError);
                }
            });
        }
    }

    public void updateApps(Context context, List<MXAppInfo> apps) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // This uses the same user-id-0 fallback. Each converted row is tagged with that id before
        // the batch update.
        int userId = account != null && account.getCurrentIdentity() != null ? account.getCurrentIdentity().getId() : 0;
        List<AppInfo> appList = new ArrayList<>();

        // A null list returns before anything is written; an empty list still calls updateAppList
        // with no rows.
        if (apps == null)
            return;

        for (MXAppInfo mxAppInfo : apps) {
            AppInfo appInfo = new AppInfo();
            appInfo.setId(mxAppInfo.getId());
            appInfo.setApp_id(mxAppInfo.getAppID());
            appInfo.setName(mxAppInfo.getName());
            appInfo.setAvatar_url(mxAppInfo.getAvatarUrl());
            appInfo.setApp_order(mxAppInfo.getChatDisplayOrder());
            appInfo.setType(mxAppInfo.getType());
            appInfo.setVersion_code(mxAppInfo.getVersion_code());
            appInfo.setUpgrade_info_url(mxAppInfo.getUpgrade_info_url());
            appInfo.setOid(mxAppInfo.getOid());
            appInfo.setPackage_name(mxAppInfo.getPackage_name());
            appInfo.setAndroid_launcher(mxAppInfo.getAndroid_launcher());
            appInfo.setUrl(mxAppInfo.getUrl());
            appInfo.setAuth_enable(mxAppInfo.isAuth_enable());
            appInfo.setCurrent_user_id(userId);
            appInfo.setIs_default_install(mxAppInfo.is_default_install());
            appList.add(appInfo);
        }

        AppCenterController.getInstance().updateAppList(context, appList);
    }

    public void removeApps(Context context, List<MXAppInfo> apps) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        int userId = account != null && account.getCurrentIdentity() != null ? account.getCurrentIdentity().getId() : 0;
        List<AppInfo> appList = new ArrayList<>();

        // A null list is ignored. Rows are matched by the fields copied below.
        if (apps == null)
            return;

        for (MXAppInfo mxAppInfo : apps) {
            AppInfo appInfo = new AppInfo();
            appInfo.setId(mxAppInfo.getId());


            appInfo.setApp_id(mxAppInfo.getAppID());
            appInfo.setName(mxAppInfo.getName());
            appInfo.setAvatar_url(mxAppInfo.getAvatarUrl());
            appInfo.setApp_order(mxAppInfo.getChatDisplayOrder());
            appInfo.setType(mxAppInfo.getType());
            appInfo.setVersion_code(mxAppInfo.getVersion_code());
            appInfo.setUpgrade_info_url(mxAppInfo.getUpgrade_info_url());
            appInfo.setOid(mxAppInfo.getOid());
            appInfo.setPackage_name(mxAppInfo.getPackage_name());
            appInfo.setAndroid_launcher(mxAppInfo.getAndroid_launcher());
            appInfo.setUrl(mxAppInfo.getUrl());
            appInfo.setAuth_enable(mxAppInfo.isAuth_enable());
            appInfo.setCurrent_user_id(userId);
            appInfo.setIs_default_install(mxAppInfo.is_default_install());
            appList.add(appInfo);
        }
        DBStoreHelper.getInstance(context).removeAppList(appList);
    }


    public void clearApps(Context context) {
        try {
            // Any failure while clearing is logged and swallowed, so callers never see it.
            DBStoreHelper.getInstance(context).clearApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean needFilterByNet = false;

    public void setNeedFilterByNet(boolean needFilterByNet) {
        this.needFilterByNet = needFilterByNet;
    }

    public boolean isNeedFilterByNet() {
        return needFilterByNet;
    }

    public String getCurrentMode(Context context) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            // With no user, or no saved value, the mode defaults to nine-grid.
            return APP_CENTER_MODE_NINE_GRID;
        }
        // The mode is stored per login name under "app_center_mode" followed by the login name.
        // For example, login "user01" gives "app_center_modeuser01".
        String mode = MXAPI.getInstance(context).getValue(context, APP_CENTER_MODE_KEY + "" + currentUser.getLoginName());
        if (TextUtils.isEmpty(mode)) {
            return APP_CENTER_MODE_NINE_GRID;
        }

        return mode;
    }

    public boolean isAppNeedLogin(Context mContext, AppInfo appInfo) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

        // No user, no identity, or no app means no login is required.
        if (appInfo == null || account == null || account.getCurrentIdentity() == null) {
            return false;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppconfig(mContext, appInfo.getApp_id(), account.getCurrentIdentity().getId());
        // Apps without a plugin config are treated as not needing login.
        if (appConfig == null || appConfig.getPluginInfo() == null) {
            return false;
        }

        return appConfig.getPluginInfo().isNeed_login();
    }

    /**
     * @param mContext
     * @param appInfo
     * @return
     */
    public String appPluginNewsApi(Context mContext, AppInfo appInfo) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

        // A missing user, identity or plugin config yields null instead of an empty string.
        if (appInfo == null || account == null || account.getCurrentIdentity() == null) {
            return null;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppconfig(mContext, appInfo.getApp_id(), account.getCurrentIdentity().getId());
        if (appConfig == null || appConfig.getPluginInfo() == null) {
            return null;
        }

        return appConfig.getPluginInfo().getNews_api();
    }

    /**
     * @param mContext
     * @param appInfo
     * @return
     */
    public String appPluginOcuId(Context mContext, AppInfo appInfo) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

        if (appInfo == null || account == null || account.getCurrentIdentity() == null) {
            return null;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppconfig(mContext, appInfo.getApp_id(), account.getCurrentIdentity().getId());
        if (appConfig == null || appConfig.getPluginInfo() == null) {
            return null;
        }

        return appConfig.getPluginInfo().getOcu_id();
    }

    public boolean appPluginNewsNeedBanner(Context mContext, AppInfo appInfo) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

        // Unlike the other plugin lookups, a missing user or config defaults to showing the
        // banner.
        if (appInfo == null || account == null || account.getCurrentIdentity() == null) {
            return true;
        }

        AppConfig appConfig = AppCenterController.getInstance().getAppconfig(mContext, appInfo.getApp_id(), account.getCurrentIdentity().getId());
        if (appConfig == null || appConfig.getPluginInfo() == null) {
            return true;
        }

        return appConfig.getPluginInfo().isNeed_banner();
    }

    public interface OnAPPUpgradeListener {
        void onStart(String appID);

        void onGetUpdateInfoSuccess(AppUpgradeInfo appUpgradeInfo);

        void onDownloadComplete(String appID);

        void onInstallComplete(String appID);

        void onUpdateFail(String appID, MXError mxError);

        void onProgressUpdate(int percent, String appID);

        void onStartInstall(String appID);

        /**
         * Interface fields are implicitly static and final, so this is a shared constant null.
         */
        String appId = null;
    }

    /**
     * when the app is not start properly,this callback will be alert
     */
    public interface OnAPPLaunchListener {
        void onStart();

        void onStartFail();

        void handleIntent(Intent intent);

        boolean handleInstall();

        boolean handleUpgrade();
    }

    public boolean isListMode(Context context) {
        // This is true only for the exact "list" value; any other stored string counts as not list
        // mode.
        return APP_CENTER_MODE_LIST.equals(getCurrentMode(context));
    }
}
