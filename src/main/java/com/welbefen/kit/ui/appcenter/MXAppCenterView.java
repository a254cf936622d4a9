/*
 * Shows the current user identity's apps as a grid, keeping a stack of app lists whose top is the
 * one on screen: opening a category level pushes a list and onBack pops it. A full load reads the
 * local list from AppCenterController, drops non-common-use apps, fetches the server list, merges
 * it into local storage, then reloads locally; prepareViewData filters, orders and pads the list
 * before the adapter gets it, and autoInstallOrUpgrade may start background downloads. Item clicks
 * pass login, delete-state, install and debounce checks before opening a category, adding an app
 * or launching through AppcenterLaunchHelper. Long press enters edit mode and endEdit stores the
 * new order. Broadcast receivers and an install listener on the shared controller trigger reloads;
 * the listener is dropped on detach and restored on attach.
 */
package com.welbefen.kit.ui.appcenter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.app.DynamicGridAdapter;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.third.grid.DynamicGridView;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用中心View 展现应用
 *
 */
public class MXAppCenterView extends LinearLayout {
    public static final double SCREEN_SIZE_DIVIDER = 4.9200000000000000000000000000000;
    private static final String TAG = MXAppCenterView.class.getName();
    /**
     * Set by loadData(List, OnAppCenterViewLoadCallBack) and called once the server request in
     * requestUserApps succeeds or fails; it is kept until the next such call.
     */
    private OnAppCenterViewLoadCallBack callBack;
    private Context mContext;
    private View content = null;
    private DynamicGridView gridView = null;

    private ImageView nodata = null;
    private ProgressBar loading = null;
    private DynamicGridAdapter adapter = null;
    private AppCenterService appCenterService = null;
    private UserAccount currentUserInfo = null;
    private AppCenterManager appCenterManager = null;
    private AppCenterController appCenterController = null;
    private BroadcastReceiver refreshBroadcastReceiver = null;
    private BroadcastReceiver networkMonitor = null;
    /**
     * Time of the last accepted item click, used to drop clicks that arrive within 1000 ms of it.
     */
    private long lastTimeClick = 0;
    /**
     * True while the adapter shows delete markers; item clicks are ignored in this state.
     */
    private boolean isDeleteStatus = false;
    /**
     * Read from the kit configuration before initAppList; when true, main-page lists carry a
     * synthetic more entry that acts as the add button.
     */
    private boolean appCenterAddButton = false;
    // 是否支持分类
    private boolean assignCategory = false;
    /**
     * The top list is what the grid shows and what the click handler indexes by position.
     * initAppList pushes the base level, prepareViewData swaps the top on the main page,
     * loadCategoryData pushes a level and onBack pops down to, but never below, one level.
     */
    private Stack<List<AppInfo>> appCenterDataStack;
    /**
     * Set through setIsCategoryPage after construction; when true, reloads go through
     * categoryChangeListener, main-page ordering is skipped and the network monitor does not
     * reload.
     */
    private boolean isCategoryPage = false;
    private AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener;
    /**
     * Filled by getColumn in init and used both for the grid's column count and for padding lists
     * with placeholders.
     */
    private int columnNum = 3;
    /**
     * Passed to addApp when the add entry is clicked and categories are assigned; stays null
     * unless setCurrentCategoryId is called.
     */
    private String currentCategoryId;
    /**
     * Kept in a field so the same listener object can be removed on detach and registered again on
     * attach.
     */
    private AppCenterController.OnAppInstallListener installListener;
    /**
     * Static, so shared by every instance; overwritten from the kit configuration on each
     * autoInstallOrUpgrade call and compared with package sizes reported by the server.
     */
    public static long MAX_AUTO_DOWN_SIZE;

    /**
     * The container itself takes no clicks, long clicks or focus; item handling lives in the grid
     * listeners set up by init.
     */
    public MXAppCenterView(Context context) {
        super(context);
        this.mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        init();
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated from XML.
     */
    public MXAppCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        // Must be read before initAppList, which decides from this flag whether the first list
        // holds the more entry.
        appCenterAddButton = MXKit.getInstance().getKitConfiguration().isAppCenterAddButton();
        assignCategory = ResourceUtil.getConfBoolean(mContext, "mx_app_center_assign_category", false);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Inflated without a parent and added to this layout at full size as the last step of
        // init.
        content = LayoutInflater.from(mContext).inflate(R.layout.mx_app_center_view, null);
        gridView = (DynamicGridView) content.findViewById(R.id.mx_gridview);
        nodata = (ImageView) content.findViewById(R.id.nodata);
        loading = (ProgressBar) content.findViewById(R.id.firstloading);
        // 生成堆栈
        appCenterDataStack = new Stack<List<AppInfo>>();
        // 初始化堆栈
        initAppList();
        appCenterService = new AppCenterService();
        // Computed before the adapter and grid are built so that both use the same column count.
        columnNum = getColumn(mContext);
        // The adapter starts on the very list object at the top of the stack, so in-place changes
        // to that list reach it.
        adapter = new DynamicGridAdapter(mContext, appCenterDataStack.peek(), columnNum);
        // The adapter is given this handler; a message with what 0 and an app id as its object
        // opens the uninstall confirmation.
        adapter.setHandler(new PublicGridHandler());
        gridView.setNumColumns(columnNum);
        // set grid adapte
        gridView.setAdapter(adapter);
        adapter.setOnAppInstallListener(new DynamicGridAdapter.OnAppInstallListener() {

            @Override
            public boolean onInstall(AppInfo appInfo, View parentView) {
                // An install request from a grid cell installs or updates without a confirmation
                // dialog and without launching the app; the return value is always false.
                appInstallOrUpdate(appInfo, parentView, false, false);
                return false;
            }

        });

        // onclick event

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View parentview, int position, long id) {
                final AppInfo clickAppInfo = appCenterDataStack.peek().get(position);
                // For type 2 apps the URL is decoded and checked for a login flag: a decoded value
                // ending in "#login=true" gives "true" after the last "#login=", so parseBoolean
                // yields true; "#login=1" or "#login=yes" yield false. A true flag with permission
                // 1 asks the host to log in and stops the click.
                if (clickAppInfo.getType() == 2) {
                    try {
                        String url = clickAppInfo.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String target = URLDecoder.decode(url, "UTF-8");
                            if (!TextUtils.isEmpty(target)) {
                                if (target.contains("#login=")) {
                                    boolean loginPage = Boolean.parseBoolean(
                                            target.substring(target.lastIndexOf("#login=") + "#login=".length(), target.length()));
                                    if (loginPage) {
                                        // api应用需要登录，且用户权限为1时，触发登录
                                        int permission = MXAPI.getInstance(MXAppCenterView.this.mContext).getCurrentUserPermission();
                                        if (permission == 1) {
                                            MXAppCenterView.this.appCenterManager.getOnAppNeedLoginListener().onAppNeedLogin();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        MXLog.e("error", e);
                    }
                }
                // This login check applies to every app type, after the type 2 URL check above.
                if (appCenterManager.isAppNeedLogin(MXAppCenterView.this.getContext(), clickAppInfo)) {
                    int permission = MXAPI.getInstance(MXAppCenterView.this.getContext()).getCurrentUserPermission();
                    // 需要登录的应用，用户权限为1时触发登录
                    if (permission == 1) {
                        MXAppCenterView.this.appCenterManager.getOnAppNeedLoginListener().onAppNeedLogin();
                        return;
                    }
                }

                // 如果是删除状态什么都不做
                if (isDeleteStatus) {
                    return;
                }
                // 如果该应用正在安装或更新，则不处理点击事件
                if (AppcenterLaunchHelper.getInstance().getInstallingApps().contains(clickAppInfo.getApp_id())) {
                    return;
                }
                // Debounce: if a click was accepted at 5000 ms, one at 5800 ms is dropped and one
                // at 6000 ms is accepted. Clicks dropped earlier for delete state or installing do
                // not move the timestamp, but a placeholder click does, since that check comes
                // after.
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastTimeClick) < 1000) {
                    return;
                } else {
                    lastTimeClick = currentTime;
                }
                // 如果是占位符
                if (clickAppInfo.isPlaceHolder()) {
                    return;
                }
                // A listener returning false blocks all default handling below, including the add
                // entry and category opening.
                AppCenterManager.OnAppClickListener appListener = appCenterManager.getAppListener();
                // 如果没有设置监听器，那么默认跳转应用
                boolean allowLaunch = true;
                if (appListener != null) {
                    allowLaunch = appListener.onClick(mContext, clickAppInfo.getApp_id());
                }
                if (allowLaunch) {
                    if (clickAppInfo.isAppCenterAddButton()) {
                        // With categories assigned, the add action receives the current category
                        // id, which is null until setCurrentCategoryId is called.
                        if (assignCategory) {

                            appCenterManager.addApp(MXAppCenterView.this.mContext, currentCategoryId);
                        } else {
                            // 如果是添加按钮
                            appCenterManager.addApp(MXAppCenterView.this.mContext);
                        }
                    } else {
                        // 如果应用类型是0（分类）
                        if (clickAppInfo.getType() == 0) {
                            // The clicked category AppInfo travels as the "INTER_CATEGORY_PAGE"
                            // extra to the category activity.
                            Intent intent = new Intent(mContext, AppCenterCategoryActivity.class);
                            intent.putExtra("INTER_CATEGORY_PAGE", clickAppInfo);
                            mContext.startActivity(intent);
                        } else {
                            try {
                                // Clicks on other types show the dialog and launch; any exception
                                // here is logged and reported as a launch failure toast.
                                appInstallOrUpdate(clickAppInfo, parentview, true, true);
                            } catch (Exception e) {
                                MXLog.e("mx_app_warning", e);
                                WBSysUtils.toast(mContext,
                                        mContext.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            }

        });

        AppCenterController instance = AppCenterController.getInstance();
        // isCategoryPage is still false during construction, so this listener is always registered
        // from init. It stays on the shared controller singleton only while the view is attached.
        if (!isCategoryPage || ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", false)) {
            instance.addInstallListeners(installListener = new AppCenterController.OnAppInstallListener() {

                @Override
                public boolean onInstall(AppInfo appInfo) {
                    // isCategoryPage may become true after registration, so the configuration
                    // check is repeated on each callback; a category page without the show flag
                    // ignores install events.
                    if (isCategoryPage && !ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", false)) {
                        return false;
                    }
                    // The UI is updated only when the installed app is not already available; the
                    // category page then asks its listener to reload and the main page reloads
                    // local data without a network request.
                    if (!AppCenterManager.isAppAvaliableAppExist(mContext, appInfo)) {
                        // 只要涉及安装的应用都需要更新ui
                        adapter.installApp(appInfo);
                        if (isCategoryPage) {
                            categoryChangeListener.gridCategoryReLoadData();
                        } else {
                            loadData(false);
                        }
                    }
                    return false;
                }

            });
        }
        // onLongClick, enter more action menu
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
                // Long press reads the adapter's item, which includes placeholders, rather than
                // the stack top.
                AppInfo app = (AppInfo) adapter.getItem(position);
                if (app.isPlaceHolder()) {
                    return false;
                }
                if (app.isAppCenterAddButton()) {
                    return false;
                }
                // Long press is refused only when both delete and drag are disabled; either flag
                // alone is enough to enter edit mode.
                if (!ResourceUtil.getConfBoolean(mContext, "mx_appcenter_delete_enable", true) && !ResourceUtil.getConfBoolean(mContext, "mx_appcenter_drag_enable", true)) {
                    return false;
                }
                switchViewStateToEdit(position);
                // Returning true consumes the long press so no click follows.
                return true;
            }

        });
        // Drag callbacks only log positions; the new order is read from the adapter when endEdit
        // runs.
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                MXLog.d(TAG, "drag started at position " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                MXLog.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            }
        });
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init already registered the listener, so the contains check keeps attach from adding it
        // twice; after a detach it is added back.
        if (installListener != null && !AppCenterController.getInstance().getInstallListenerList().contains(installListener)) {
            AppCenterController.getInstance().addInstallListeners(installListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The shared controller keeps its listener list beyond this view's lifetime, so the
        // listener is taken off while the view is detached.
        AppCenterController.getInstance().getInstallListenerList().remove(installListener);
        super.onDetachedFromWindow();
    }

    /**
     * app安装或更新操作
     *
     * @param appInfo
     * @param parentView
     * @param showDialog
     * @param isLaunch
     */
    private void appInstallOrUpdate(AppInfo appInfo, View parentView, boolean showDialog, boolean isLaunch) {
        // 找到parentView
        final View downloadProgress = parentView;
        // Nothing happens without the tapped cell, since the helper needs its mark views.
        if (downloadProgress == null) {
            return;
        }
        // 防止重复请求
        if (AppcenterLaunchHelper.getInstance().loadingAppContain(appInfo.getApp_id())) {
            return;
        }

        final TextView progressText = (TextView) downloadProgress.findViewById(R.id.app_upgrade_progress);
        String progressStr = appInfo.getProgressText();
        // 如果应用正在下载中
        if (!TextUtils.isEmpty(progressStr) && progressStr.contains("%")) {
            return;
        }

        // The cell's marks, the spinner and the adapter are handed to the launch-helper singleton
        // before launch, so it can update the tapped cell; each call replaces the views set by the
        // previous one.
        loading.setVisibility(View.VISIBLE);
        ImageView newAppMark = (ImageView) downloadProgress.findViewById(R.id.app_new_flag);
        ImageView needInstallMark = (ImageView) downloadProgress.findViewById(R.id.app_need_install_flag);
        AppcenterLaunchHelper.getInstance().setAppNeedInstallMarkView(needInstallMark);
        AppcenterLaunchHelper.getInstance().setAppNewMarkView(newAppMark);
        AppcenterLaunchHelper.getInstance().setLoadingView(loading);
        AppcenterLaunchHelper.getInstance().setAdapter(adapter);
        AppcenterLaunchHelper.getInstance().launch(mContext, appInfo, showDialog, isLaunch);
    }

    public void refresh() {
        // Re-applies filters and ordering to the data already on the top of the stack, without
        // reading storage or the network; an empty top list leaves the view unchanged.
        if (appCenterDataStack.peek() != null && !appCenterDataStack.peek().isEmpty()) {
            prepareViewData();
            onLoad();
        }
    }

    public void reLoad() {
        // The current user is re-read first; without a user or identity nothing reloads and the
        // no-data image keeps its state.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        nodata.setVisibility(View.GONE);
        loadData(true);
    }

    /**
     * Both filters change the top list in place before anything else runs.
     */
    private void prepareViewData() {
        // 1、没有网络的情况下 -过滤依赖网络的应用
        this.filterAppByNet(appCenterDataStack.peek());
        // 2、增加隐藏应用的过滤
        this.filterHideApps(appCenterDataStack.peek());

        if (!isCategoryPage) {
            // 3、按照既定排序规则显示APP
            List<AppInfo> handleData = HandleAppCenterData.getInstance().handleMainData(mContext, appCenterDataStack.pop());
            if (appCenterAddButton) {
                if (!this.containMoreBtn(handleData)) {
                    AppInfo appCenterAddButton = new AppInfo();
                    // Inside this branch the flag is true, so the entry is marked as the add
                    // button.
                    appCenterAddButton.setAppCenterAddButton(this.appCenterAddButton);
                    appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                    handleData.add(appCenterAddButton);
                }
            }
            List<AppInfo> placeHolderData = HandleAppCenterData.getInstance().addPlaceHolder(handleData, mContext, this.columnNum);
            appCenterDataStack.push(placeHolderData);
            onLoad();
            adapter.set(appCenterDataStack.peek());
        } else {

            // 增加更多
            if (assignCategory) {
                if (!this.containMoreBtn(appCenterDataStack.peek())) {
                    AppInfo appCenterAddButton = new AppInfo();
                    appCenterAddButton.setAppCenterAddButton(true);
                    appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                    appCenterDataStack.peek().add(appCenterAddButton);
                }

            }
            onLoad();
            adapter.set(HandleAppCenterData.getInstance().addPlaceHolder(appCenterDataStack.peek(), mContext, this.columnNum));
        }
    }

    /**
     * 过滤隐藏应用
     *
     * @param newApps
     */
    private void filterHideApps(List<AppInfo> newApps) {
        // Without a user there is no identity to look up preferences, so the list is left
        // unfiltered.
        if (currentUserInfo == null) {
            return;
        }
        List<AppInfo> tempCache = new ArrayList<AppInfo>();
        // Matches are collected first and removed after the loop, because removing while iterating
        // with for-each would throw ConcurrentModificationException.
        for (AppInfo appInfo : newApps) {
            // 把用户设置为隐藏状态的找出来
            if (MXPreferenceEngine
                    .getInstance(mContext)
                    .isAppHide(currentUserInfo.getCurrentIdentity().getId(),
                            appInfo.getApp_id())
                    || appInfo.isHidden()) {
                tempCache.add(appInfo);
            }
        }
        // 从集合中直接清除哦隐藏的应用
        newApps.removeAll(tempCache);
    }

    /**
     * 根据需要过滤离开网络就不可用的应用
     *
     * @param newApps
     */
    private void filterAppByNet(List<AppInfo> newApps) {
        // Runs only when the app center manager reports that filtering is needed; it then drops
        // every app whose intranet flag is set.
        if (!MXUIEngine.getInstance().getAppCenterManager().isNeedFilterByNet()) {
            return;
        }
        List<AppInfo> tempCache = new ArrayList<AppInfo>();
        for (AppInfo appInfo : newApps) {
            // 把需要网络才能访问的集合
            if (appInfo.isIntranet_enable()) {
                tempCache.add(appInfo);
            }
        }
        // 从集合中清除依赖网络的应用
        newApps.removeAll(tempCache);
    }

    /**
     * 过滤掉不是常用应用的应用
     *
     * @param appInfos
     */
    private void filterNoCommonUseApps(List<AppInfo> appInfos) {
        List<AppInfo> tempCache = new ArrayList<AppInfo>();
        for (AppInfo appInfo : appInfos) {
            // Only the exact value "N" removes an app; null or any other value keeps it, since
            // TextUtils.equals accepts null.
            if (TextUtils.equals("N", appInfo.getCommonUse())) {
                tempCache.add(appInfo);
            }
        }
        appInfos.removeAll(tempCache);
    }

    /**
     * switch view state to edit mode
     *
     * @param position touch index
     */
    private void switchViewStateToEdit(int position) {
        // invokeEdit becomes true when delete state is newly entered or the grid was not yet in
        // edit mode; only then is the main-page edit listener told. The category listener's
        // gridEditStart is called on every call.
        boolean invokeEdit = false;
        if (!this.isDeleteStatus) {
            // Delete markers appear only when the delete configuration allows it; the state flag
            // below is set either way.
            if (ResourceUtil.getConfBoolean(this.mContext, "mx_appcenter_delete_enable", true)) {

                adapter.enableDeleteStatus();
            }
            invokeEdit = true;
        }
        // The list is rebuilt before the delete flag is set.
        this.prepareViewData();
        // The delete flag is set, so a long press while already in delete state keeps it on.
        this.isDeleteStatus = true;
        if (!gridView.isEditMode()) {
            // Edit mode starts on the pressed position so that item can be dragged at once.
            gridView.startEditMode(position);
            invokeEdit = true;
        }
        // 进入到编辑模式
        if (this.isCategoryPage) {
            this.categoryChangeListener.gridEditStart();
        } else {
            if (this.appCenterManager.getEditModeListener() != null && invokeEdit) {
                this.appCenterManager.getEditModeListener().onStartEditMode();
            }
        }
    }

    public void endEdit() {
        // invokeEdit records whether delete state or edit mode was actually left, so the main-page
        // listener hears onEndEditMode only then.
        boolean invokeEdit = false;
        if (this.isDeleteStatus) {
            adapter.disabeDeleteStatus();
            // Only reached when the flag is true, so this sets it to false.
            this.isDeleteStatus = !this.isDeleteStatus;
            invokeEdit = true;
        }
        List<String> newDataSource = new ArrayList<>();
        // 如果处于编辑模式的话，则结束编辑模式
        if (gridView.isEditMode()) {
            gridView.stopEditMode();
            // 更新缓存
            List<AppInfo> cacheApps = appCenterDataStack.peek();
            cacheApps.clear();
            // 需要把排序后的刷入数据库
            List<Object> items = adapter.getItems();
            List<String> displayOrder = new ArrayList<String>();
            for (Object object : items) {
                AppInfo app = (AppInfo) object;
                if (app.isPlaceHolder() || app.isAppCenterAddButton()) {
                    continue;
                }
                displayOrder.add(app.getApp_id() + "");
                // The category listener receives each app's oid as a string, in the new order.
                newDataSource.add(String.valueOf(app.getOid()));
                cacheApps.add(app);
            }
            // The new order of app ids is stored for the current identity.
            DBStoreHelper.getInstance(mContext).updateAppDisplayOrder(displayOrder,
                    currentUserInfo.getCurrentIdentity().getId());
            invokeEdit = true;
        }
        if (currentUserInfo != null) {
            // prepareViewData puts the more entry and placeholders back on the main page after
            // they were dropped above.
            prepareViewData();
        }
        if (this.isCategoryPage) {
            // The category listener is always called, with an empty list when the grid was not in
            // edit mode.
            this.categoryChangeListener.gridEditEnd(newDataSource);
        } else {
            if (this.appCenterManager.getEditModeListener() != null && invokeEdit) {
                this.appCenterManager.getEditModeListener().onEndEditMode();
            }
        }
    }

    private class PublicGridHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled; it carries the app id to delete as msg.obj.
            if (msg.what == 0) {
                final String appID = (String) msg.obj;
                MXDialog.Builder dialog = new MXDialog.Builder(mContext);
                dialog.setMessage(R.string.mx_ask_uninstall_app);
                dialog.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 调用接口，通知服务器需要删除记录了
                        UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
                        if (currentUserAccount == null) {
                            return;
                        }
                        // The app is looked up in the local database for the current identity
                        // before the server call, since the record is removed on success.
                        final AppInfo waitForDeletedApp = DBStoreHelper.getInstance(mContext).queryAppById(
                                currentUserAccount.getCurrentIdentity().getId(), appID);
                        String appIds = HandleAppCenterData.getInstance().getAppIds(mContext, waitForDeletedApp);
                        // The server delete runs with a progress dialog using the warning title
                        // and in-progress text.
                        appCenterService.deleteApp(appIds, new WBViewCallBack(mContext, true, mContext.getResources()
                                .getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                            @Override
                            public void success(Object result) {
                                //删除应用记录，并且把角标清零
                                MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(context, appID, 0);
                                DBStoreHelper.getInstance(mContext).removeAppById(appID,
                                        currentUserInfo.getCurrentIdentity().getId());
                                // 是否卸载应用文件
                                if (waitForDeletedApp != null) {
                                    appCenterManager.unInstallApp(mContext, waitForDeletedApp);
                                }
                                // 如果是文件夹的话，需要清除该文件夹有关联的角标信息
                                if (waitForDeletedApp != null && waitForDeletedApp.getType() == 0) {
                                    List<AppInfo> relatedApps = HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext,waitForDeletedApp.getApps());
                                    for (int i = 0; relatedApps != null && i < relatedApps.size(); i++) {
                                        AppInfo app = relatedApps.get(i);
                                        MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(context, app.getApp_id(), 0);
                                        DBStoreHelper.getInstance(mContext).removeAppById(app.getApp_id(),
                                                currentUserInfo.getCurrentIdentity().getId());
                                    }
                                }
                                // The grid then reloads from local data without a network request,
                                // or through the category listener on a category page.
                                if (isCategoryPage) {
                                    categoryChangeListener.gridCategoryReLoadData();
                                } else {
                                    loadData(false);
                                }
                            }

                            @Override
                            public void failure(MXError error) {
                                // Failure is left to the base callback's handling.
                                super.failure(error);
                            }

                        });
                    }
                });
                dialog.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

    }

    /**
     * 加载应用
     */
    public synchronized void loadData(List<String> ids, final OnAppCenterViewLoadCallBack viewCB) {
        // The callback is stored before loading so requestUserApps can notify it.
        this.callBack = viewCB;
        if (ids != null) {
            // With ids, the local list is read and the server is always asked; the result is shown
            // through loadCategoryData for those ids. A current user with an identity is required
            // here.
            int userId = currentUserInfo.getCurrentIdentity().getId();
            // 当需要只根据ids进行加载时候，需要一定会激发网络获取数据
            List<AppInfo> currentAppInfos = AppCenterController.getInstance().loadAppList(mContext, userId);
            this.requestUserApps(currentAppInfos, ids);
        } else {
            // 普通加载
            this.loadData(true);
        }
    }

    /**
     * 加载应用
     *
     * @param requestInternet 是否重新请求网络
     */
    public synchronized void loadData(boolean requestInternet) {
        // Without a user nothing loads and the view keeps its current data.
        if (currentUserInfo == null) {
            return;
        }
        int userId = currentUserInfo.getCurrentIdentity().getId();
        // The top list is reset in place and filled with local apps, minus those whose common-use
        // value is "N", keeping the more entry last.
        this.clearAppList();
        List<AppInfo> appInfolocal = AppCenterController.getInstance().loadAppList(mContext, userId);
        // 不是常用的应用不在应用中心显示
        this.filterNoCommonUseApps(appInfolocal);
        this.addToAppList(appInfolocal);
        if (requestInternet) {
            // With network, requestUserApps handles the display and calls loadData(false) again
            // from its callbacks; without it the list is prepared at once and auto install or
            // upgrade is checked.
            this.requestUserApps(appInfolocal, null);
        } else {
            this.prepareViewData();
            onLoad();
            // 自动升级或者新增的应用
            autoInstallOrUpgrade();
        }
    }

    /**
     * 从服务器请求用户应用并与本地数据合并
     *
     * @param appInfolocal
     * @param ids
     */
    private void requestUserApps(final List<AppInfo> appInfolocal, final List<String> ids) {
        WBViewCallBack callBack = new WBViewCallBack(mContext) {
            @Override
            public void success(Object result) {
                // The load callback is called before the result is checked, so it also fires for a
                // null result.
                if (MXAppCenterView.this.callBack != null) {
                    MXAppCenterView.this.callBack.loadComplete();
                }
                if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                    // 强制刷新只需要刷新一次
                    MXContext.getInstance().clearAppForceRefreshMark();
                }
                // A null result stops here without reloading the grid.
                if (result == null) {
                    return;
                }
                List<AppInfo> appInfoServer = (ArrayList<AppInfo>) result;
                List<AppInfo> appsList = new ArrayList<AppInfo>();
                // For each server app the first local entry with the same id is removed, so
                // afterwards appInfolocal holds only apps the server no longer lists. Local [a, b,
                // c] and server [b, c, d] store [b, c, d] and leave [a] for removal.
                for (int i = 0; i < appInfoServer.size(); i++) {
                    AppInfo appInfoThis = appInfoServer.get(i);
                    String app_id = appInfoThis.getApp_id();
                    // 找到对应的本地位置的应用
                    if (appInfolocal != null && !appInfolocal.isEmpty()) {
                        for (int k = 0; k < appInfolocal.size(); k++) {
                            AppInfo appInfoLocal = appInfolocal.get(k);
                            // Local entries with a null or empty id never match and so stay in the
                            // removal list.
                            if (appInfoLocal.getApp_id() != null && !"".equals(appInfoLocal.getApp_id())) {
                                if (appInfoLocal.getApp_id().equals(app_id)) {
                                    appInfolocal.remove(appInfoLocal);
                                    break;
                                }
                            }
                        }
                    }
                    appsList.add(appInfoServer.get(i));
                }
                if (!appsList.isEmpty()) {
                    AppCenterController.getInstance().updateAppList(mContext, appsList);
                }
                // 说明本地应用是多的，需要删除
                if (appInfolocal != null && !appsList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeAppList(appInfolocal);
                }
                // The main load redisplays from local storage; a category load shows the apps for
                // the requested ids, dropping non-common-use ones.
                if (ids == null) {
                    loadData(false);
                } else {
                    List<AppInfo> appCate = HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, ids);
                    loadCategoryData(appCate, true);
                }
            }

            @Override
            public void failure(MXError error) {
                if (MXAppCenterView.this.callBack != null) {
                    MXAppCenterView.this.callBack.loadComplete();
                }
                // On failure the spinner is hidden and the main load falls back to local data; a
                // category load stops here.
                loading.setVisibility(View.GONE);
                if (ids == null) {
                    loadData(false);
                }
            }
        };
        int userId = currentUserInfo.getCurrentIdentity().getId();
        AppCenterController controller = AppCenterController.getInstance();

        controller.loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, userId, -1, callBack);
    }

    /**
     * 加载完成
     */
    private void onLoad() {
        // The no-data image shows only when the top list is null or empty; a more entry or
        // placeholders count as content.
        if (appCenterDataStack.peek() != null && appCenterDataStack.peek().size() > 0) {
            nodata.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 启动应用变化监听器
     */
    public void enableAppChangeMonitor() {
        // A previous receiver is unregistered first, so repeated calls do not register twice; the
        // null reset also lets disableAppChangeMonitor run safely afterwards.
        if (refreshBroadcastReceiver != null) {
            mContext.unregisterReceiver(refreshBroadcastReceiver);
            refreshBroadcastReceiver = null;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welbefen.appstore.refresh");
        refreshBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.welbefen.appstore.refresh")) {
                    // With the reload extra true the data is reloaded from local storage;
                    // otherwise only the current list is re-filtered and redrawn.
                    boolean isNeedReoload = intent.getBooleanExtra("com.welbefen.appstore.refresh.isNeedReoload", false);
                    if (isNeedReoload) {
                        if (isCategoryPage) {
                            categoryChangeListener.gridCategoryReLoadData();
                        } else {
                            loadData(false);
                        }
                    } else {
                        refresh();
                    }
                }
            }
        };
        // The receiver is registered with the kit's signature permission, so Android delivers only
        // broadcasts from senders holding that permission.
        mContext.registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * 禁止应用变化监听器
     */
    public void disableAppChangeMonitor() {
        if (refreshBroadcastReceiver != null) {
            mContext.unregisterReceiver(refreshBroadcastReceiver);
            refreshBroadcastReceiver = null;
        }
    }

    /**
     * 启动网络监听器
     */
    public void enableAppNetworkMonitor() {
        if (networkMonitor != null) {
            mContext.unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welbefen.action.network.status");
        networkMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.welbefen.action.network.status".equals(action)) {
                    // On a network status broadcast, only a connected main page reloads, and it
                    // asks the server again.
                    if ((WBSysUtils.isNetworkConnected(mContext)) && (!isCategoryPage)) {
                        loadData(true);
                    }
                }
            }
        };
        // Registered with the same permission as the refresh receiver; disableAppNetworkMonitor
        // must be called to unregister it.
        mContext.registerReceiver(networkMonitor, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * 禁止网络监听器
     */
    public void disableAppNetworkMonitor() {
        if (networkMonitor != null) {
            mContext.unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
    }

    /**
     * 清空应用列表
     */
    private void clearAppList() {
        // Locks on the top list object and clears it in place; on the main page with the add flag,
        // the more entry becomes its only item.
        synchronized (appCenterDataStack.peek()) {
            List<AppInfo> newApps = appCenterDataStack.peek();
            newApps.clear();
            if (appCenterAddButton && !isCategoryPage) {
                AppInfo appCenterAddButton = new AppInfo();
                appCenterAddButton.setAppCenterAddButton(this.appCenterAddButton);
                appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                newApps.add(appCenterAddButton);
            }
        }
    }

    /**
     * 把应用添加到列表
     */
    private void addToAppList(List<AppInfo> appInfolocal) {

        // Requires the top list to end with the more entry, as clearAppList leaves it: the last
        // item is removed, apps appended and a new more entry added, so [more] plus [A, B] gives
        // [A, B, more].
        synchronized (appCenterDataStack.peek()) {
            if (appCenterAddButton && !isCategoryPage) {
                List<AppInfo> appCache = appCenterDataStack.peek();
                appCache.remove(appCache.size() - 1);
                appCache.addAll(appInfolocal);
                AppInfo appCenterAddButton = new AppInfo();
                appCenterAddButton.setAppCenterAddButton(this.appCenterAddButton);
                appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                appCache.add(appCenterAddButton);
            } else {
                appCenterDataStack.peek().addAll(appInfolocal);
            }
        }
    }

    /**
     * 初始化应用
     */
    private void initAppList() {
        // Pushes the base level; the stack is never empty after init, since onBack keeps at least
        // one level.
        List<AppInfo> emptyApps = new ArrayList<AppInfo>();
        if (appCenterAddButton && !isCategoryPage) {
            AppInfo appCenterAddButton = new AppInfo();
            appCenterAddButton.setAppCenterAddButton(this.appCenterAddButton);
            appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
            emptyApps.add(appCenterAddButton);
        }

        this.appCenterDataStack.push(emptyApps);
    }

    /**
     * 获取APP列表
     */

    public Stack<List<AppInfo>> getStack() {
        // Returns the live stack itself, so callers that change it change what this view shows.
        return appCenterDataStack;
    }

    /**
     * 返回操作
     */
    public void onBack() {
        // Popping happens only above the base level; the adapter and no-data image then follow the
        // new top.
        if (appCenterDataStack.size() > 1) {
            appCenterDataStack.pop();
            onLoad();
            List<AppInfo> infos = appCenterDataStack.peek();
            adapter.set(infos);
        }
    }

    public void setIsCategoryPage(boolean isCategoryPage) {
        this.isCategoryPage = isCategoryPage;
    }

    public void loadCategoryData(List<AppInfo> appCate, boolean filterCommonUse) {
        // Filters change the caller's list in place; common-use filtering is applied only when
        // requested.
        this.filterAppByNet(appCate);
        this.filterHideApps(appCate);
        if (filterCommonUse) {
            this.filterNoCommonUseApps(appCate);
        }
        if (assignCategory) {
            if (!this.containMoreBtn(appCate)) {
                AppInfo appCenterAddButton = new AppInfo();
                appCenterAddButton.setAppCenterAddButton(true);
                appCenterAddButton.setName(this.mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                appCate.add(appCenterAddButton);
            }
        }
        // Each call pushes a new level, so repeated category loads deepen the stack until onBack
        // pops them.
        List<AppInfo> placeholderData = HandleAppCenterData.getInstance().addPlaceHolder(appCate, this.mContext, this.columnNum);
        appCenterDataStack.push(placeholderData);
        onLoad();
        adapter.set(appCenterDataStack.peek());
    }

    /**
     * 加载数据完毕回调
     */
    public interface OnAppCenterViewLoadCallBack {
        void loadComplete();
    }

    /**
     * 以及应用里面是否有more按钮
     *
     * @param appCate
     * @return
     */
    private boolean containMoreBtn(List<AppInfo> appCate) {

        // Scans the list and stops at the first entry flagged as the add button.
        for (AppInfo appInfo : appCate) {
            if (appInfo.isAppCenterAddButton()) {
                return true;
            }
        }
        return false;
    }

    public void setCategoryChangeListener(AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener) {
        this.categoryChangeListener = categoryChangeListener;
    }

    public boolean isGridEdit() {
        return gridView.isEditMode();
    }

    /**
     * 自动安装或者更新应用
     */
    public void autoInstallOrUpgrade() {
        // Candidate apps come from HandleAppCenterData; each is sent as its id and currently
        // installed version code.
        final List<AppInfo> downAppList = HandleAppCenterData.getInstance().getAutoUpgradeOrInstallApp(mContext);
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        JSONArray downLoadApps = new JSONArray();
        MAX_AUTO_DOWN_SIZE = MXKit.getInstance().getKitConfiguration().getAppCenterAutoDownMaxSize();
        for (AppInfo appInfo : downAppList) {
            JSONObject json = new JSONObject();
            json.put("app_id", appInfo.getApp_id());
            int currentVersion = appCenterManager.getCurrentVersion(mContext, appInfo);
            json.put("version_code", currentVersion);

            // Installed apps (version not 0) are always sent; new apps only when their maximum
            // size is nonzero and strictly under the limit. With a limit of 10000000, a new app of
            // 8000000 is sent while 0 or 12000000 are not.
            if (currentVersion == 0) {
                if(appInfo.getMax_version_size() != 0 && appInfo.getMax_version_size() < MAX_AUTO_DOWN_SIZE) {  //只有新应用下载大小小于设置的值，才可以加入自动下载的应用列表中
                    downLoadApps.add(json);
                }
            } else {
                downLoadApps.add(json);
            }
        }
        // No request is made when no app qualifies.
        if(downLoadApps.size() != 0){
            appCenterService.getAppAutoUpdateInfo(downLoadApps.toJSONString(), new WBViewCallBack(mContext){
                @Override
                public void success(Object result) {
                    super.success(result);
                    if (result == null) {
                        return;
                    }
                    List<AppUpgradeInfo> upradeInfos = (List<AppUpgradeInfo>) result;
                    for (AppUpgradeInfo updateInfo : upradeInfos) {
                        // 找不到对应的应用信息则跳过
                        AppInfo downAppByAppID = getDownAppByAppID(downAppList, updateInfo.getApp_id());
                        if (downAppByAppID == null) {
                            continue;
                        }
                        int apkVsrsionCode = AppcenterUtils.getAPPVsrsionCode(context, downAppByAppID.getApp_id());
                        // The local package path is the app's directory plus its current version
                        // code and ".zip".
                        String filePath = AppcenterUtils.getAppPath(downAppByAppID.getApp_id()) + File.separator + apkVsrsionCode + ".zip";
                        boolean needDown = true;

                        // 增量包
                        if (updateInfo.getSmart_url() != null && updateInfo.getSmart_size() != 0) {
                            File fileDown = new File(filePath);
                            if (fileDown.exists()) {
                                needDown = updateInfo.getSmart_size() > MAX_AUTO_DOWN_SIZE ? false : true;
                            } else {
                                needDown = updateInfo.getSize() > MAX_AUTO_DOWN_SIZE ? false : true;
                            }
                        } else {
                            // 完整包
                            needDown = updateInfo.getSize() > MAX_AUTO_DOWN_SIZE ? false : true;
                        }
                        if (!needDown) {
                            continue;
                        }
                        if (downAppByAppID.getType() == 1) {
                            continue;
                        }

                        // 只有类型为3的应用自动下载
                        if (downAppByAppID.getType() == 3) {
                            adapter.updateDownUIByAppId(updateInfo.getApp_id());
                            AppCenterAutoDownHelper.getInstance().startPluginAutoDown(mContext, updateInfo, downAppByAppID);
                        }
                    }
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                }
            });
        }
    }

    /**
     * 根据app_id找到需要下载的应用对象
     *
     * @param downAppList
     * @param app_id
     * @return
     */
    private AppInfo getDownAppByAppID(List<AppInfo> downAppList, String app_id) {
        // A null or empty list or a null id finds nothing.
        if (downAppList == null || downAppList.size() == 0 || app_id == null)
            return null;

        for (AppInfo appInfo : downAppList) {
            // Returns the first candidate whose id equals the given one.
            boolean equals = TextUtils.equals(app_id, appInfo.getApp_id());
            if (equals)
                return appInfo;
        }
        return null;
    }

    /**
     * 根据屏幕大小确定一行显示的最大数量
     *
     * @param context
     * @return
     */
    public int getColumn(Context context) {
        int currentW = WindowUtils.getScreenWidth(context);  //获取屏幕宽度
        int defaultW = (int) context.getResources().getDimension(R.dimen.mx_default_grid_item_width);
        // Both bounds are parsed from string resources, so a non-numeric value throws
        // NumberFormatException.
        int minColum = Integer.parseInt(context.getString(R.string.app_center_gridview_minColum));  //最小列数
        int maxColum = Integer.parseInt(context.getString(R.string.app_center_gridview_maxColum));  //最大列数
        // Integer division of screen width by the default item width, clamped to the resource
        // bounds: a value at or below the minimum gives the minimum and a value at or above the
        // maximum gives the maximum. With items 300 wide and bounds 3 and 5, widths 1080, 1440 and
        // 1800 give 3, 4 and 5.
        int column = currentW / defaultW;
        if (column <= minColum) {  //不超过最小列数时，返回最小列数
            return minColum;
        }else if(column < maxColum){
            return column;  //增加的列数如果小于要求的最大列数，就直接返回
        }
        return maxColum;
    }

    /**
     * 设置gridview是否可编辑
     */
    public void setGridViewEditEnable(boolean isEnable) {
        // Only toggles whether the grid allows edit mode; the current mode is left as it is.
        if (gridView != null) {
            gridView.setEditModeEnabled(isEnable);
        }
    }

    /**
     * 通知适配器进入删除模式
     */
    public void enableDeleteStatus(){
        // Unlike switchViewStateToEdit, this sets delete state without starting edit mode or
        // notifying any edit listener.
        isDeleteStatus = true;
        adapter.enableDeleteStatus();
        adapter.notifyDataSetChanged(); //必须要，重新设置数据源
    }
    /**
     * 通知适配器退出删除模式
     */
    public void disableDeleteStatus(){
        // Clears delete state without stopping edit mode, saving order or notifying listeners;
        // endEdit does those.
        isDeleteStatus = false;
        adapter.disabeDeleteStatus();
        adapter.notifyDataSetChanged(); //必须要，重新设置数据源
    }

    /**通知gridview进入编辑模式*/
    public void startEditMode(){
        // Starts grid edit mode without a start position and without setting delete state, then
        // redraws the adapter.
        if (gridView != null) {
            gridView.startEditMode();
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Used only by the add entry's click when categories are assigned.
     */
    public void setCurrentCategoryId(String currentCategoryId) {
        this.currentCategoryId = currentCategoryId;
    }



}
