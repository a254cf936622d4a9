/*
 * Shows the current user's app-center list in a RecyclerView inside a FrameLayout. It loads apps
 * from the local database, syncs them with the server, and handles clicks, long-press drag
 * reordering and install events. The list on screen is the top of a stack of lists. Main-page data
 * is popped, filtered, padded with placeholders and pushed back. Category lists are pushed on top
 * and onBack removes them. loadData reads the database and may also ask the server, then
 * prepareViewData rebuilds the adapter. endEdit saves a drag order. Broadcast receivers, and a
 * listener registered on the shared AppCenterController, trigger reloads; each has a matching
 * disable or detach step that must run.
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
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.app.DynamicListAdapter;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppCenterTouchHelper;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.appcenter.internal.OnItemTouchCallbackListener;
import com.welbefen.kit.ui.appcenter.internal.TouchCallback;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.RecyclerViewUtil;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class MXAppCenterListView extends FrameLayout {

    public static final double SCREEN_SIZE_DIVIDER = 4.92;
    private static final String TAG = MXAppCenterListView.class.getName();
    AppCenterManager mAppCenterManager;
    /**
     * Upper size limit for automatic downloads. autoInstallOrUpgrade reloads it from the kit
     * configuration on each call and compares it with both the listed package size and the size
     * the server returns.
     */
    private long MAX_AUTO_DOWN_SIZE = 0;
    private Context mContext = null;
    private View content = null;
    private RecyclerView gridView = null;
    private ImageView nodata = null;
    private ProgressBar loading = null;
    private AppCenterRecyclerviewAdapter adapter = null;
    private AppCenterService appCenterService = null;
    private UserAccount currentUserInfo = null;

    /**
     * The list on top is the one the adapter shows and the one that onMove, refresh and endEdit
     * work on. init pushes one list, and loadCategoryData pushes more on top. onBack pops back
     * down to that bottom list and never removes it.
     */
    private Stack<List<AppInfo>> appCenterDataStack = null;
    private int columnNum;
    private AppCenterManager appCenterManager = null;
    private AppCenterController appCenterController = null;
    private BroadcastReceiver refreshBroadcastReceiver = null;
    private BroadcastReceiver networkMonitor = null;
    /**
     * Time of the last accepted item click, in milliseconds. Clicks that come less than 1000 ms
     * after it are dropped.
     */
    private long lastTimeClick = 0;
    private AppCenterTouchHelper appCenterTouchHelper;
    private OnAppCenterViewLoadCallBack callBack;
    /**
     * Mirrors the adapter's delete/edit state. While it is true, item clicks are ignored, and
     * endEdit only saves an order while it is true.
     */
    private boolean isDeleteStatus = false;
    private boolean appCenterAddButton = false;
    private String currentCategoryId;
    private AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener;
    private boolean assignCategory = false;
    private boolean isCategoryPage=false;
    /**
     * Copy of the top list taken after every successful swap in onMove. endEdit reads it to save
     * the new order and then sets it back to null, so a value here means a drag happened during
     * the current edit session.
     */
    private List<AppInfo> dragAfterAppInfoList = null;
    /**
     * Kept in a field so the same listener object can be taken off the controller in
     * onDetachedFromWindow and added again in onAttachedToWindow.
     */
    private AppCenterController.OnAppInstallListener installListener;

    public MXAppCenterListView(Context context) {
        super(context);
        // This runs before mContext is assigned on the next lines. Code in this class uses
        // appCenterManager, not this field.
        mAppCenterManager = new AppCenterManager(mContext);
        columnNum = 1;
        // init reads resources and inflates layouts through mContext, so mContext must be set
        // before init() is called.
        this.mContext = context;
        // The FrameLayout itself takes no clicks or focus, so touches go to the RecyclerView items
        // inside it.
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        init();
    }


    public MXAppCenterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppCenterManager = new AppCenterManager(mContext);
        columnNum = 1;
        this.mContext = context;
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        // Reads configuration first, because initAppList and the click handler depend on
        // appCenterAddButton and assignCategory.
        appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        appCenterAddButton = MXKit.getInstance().getKitConfiguration().isAppCenterAddButton();
        assignCategory = ResourceUtil.getConfBoolean(mContext, "mx_app_center_assign_category", false);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        content = LayoutInflater.from(mContext).inflate(R.layout.mx_app_center_list_view, null);
        gridView = (RecyclerView) content.findViewById(R.id.mx_listview);
        RecyclerViewUtil.vertical(getContext(), gridView);
        // The existing comment says the adapter layout does not change. With fixed size, content
        // changes do not make the RecyclerView re-measure itself.
        gridView.setHasFixedSize(true); // adapter 布局不会发生变化
        // Nested scrolling is turned off, so this list does not pass scrolling on to a scrolling
        // parent.
        gridView.setNestedScrollingEnabled(false);
        appCenterTouchHelper = new AppCenterTouchHelper(new TouchCallback(new OnItemTouchCallbackListener() {

            /** 当某个Item被滑动删除的时候 */
            @Override
            public void onSwiped(int adapterPosition) {
            }

            /** 当两个Item位置互换的时候被回调 */
            @Override
            public boolean onMove(int srcPosition, int targetPosition) {
                // Swaps inside the list on top of the stack. Returning false for an empty list or
                // for any position out of range tells the touch helper the move was refused.
                List<AppInfo> dataList = appCenterDataStack.peek();
                if (dataList == null || dataList.size() == 0) {
                    return false;
                }
                if ((srcPosition < 0 || srcPosition >= dataList.size()) || (targetPosition < 0 || targetPosition >= dataList.size()))
                    return false;
                Collections.swap(dataList, srcPosition, targetPosition);
                adapter.notifyItemMoved(srcPosition, targetPosition);
                if (dragAfterAppInfoList == null) {
                    dragAfterAppInfoList = new ArrayList<>();
                }
                // The snapshot is refilled on every swap, so after several swaps it holds only the
                // final order.
                dragAfterAppInfoList.clear();
                dragAfterAppInfoList.addAll(dataList);

                return true;
            }
        }));
        // Dragging can be switched off with the mx_appcenter_drag_enable resource, which defaults
        // to true. Swipe-to-delete is always off, which is why onSwiped above is empty.
        appCenterTouchHelper.setEnableDrag(ResourceUtil.getConfBoolean(mContext, "mx_appcenter_drag_enable", true));
        appCenterTouchHelper.setEnableSwipe(false);
        appCenterTouchHelper.attachToRecyclerView(gridView);
        nodata = content.findViewById(R.id.nodata);
        loading = content.findViewById(R.id.firstloading);
        // The stack must exist before initAppList pushes the first list and before the adapter is
        // built from peek().
        appCenterDataStack = new Stack<List<AppInfo>>();
        initAppList();

        appCenterService = new AppCenterService();

        // getColumn always returns 1. columnNum is only used to pad lists with placeholders.
        columnNum = getColumn(mContext);
        List<AppInfo> list = new ArrayList<>();

        // The adapter starts with the list on top of the stack, which holds at most the add button
        // at this point. Later loads replace its contents through addAllAfterClear.
        adapter = new AppCenterRecyclerviewAdapter(appCenterDataStack.peek(), mContext,
                new AppCenterRecyclerviewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        // The position is looked up in the list on top of the stack, so that list
                        // has to match what the adapter is showing.
                        AppInfo appInfo = appCenterDataStack.peek().get(position);

                        if (isDeleteStatus) {

                            return;
                        }
                        List<String> loadingApps = AppcenterLaunchHelper.getInstance().getInstallingApps();

                        // 只拦截安装中应用的点击事件
                        if (loadingApps.contains(appInfo.getApp_id())) {
                            return;
                        }
                        // The time check comes after the edit and installing checks, so those
                        // clicks do not restart the 1000 ms window. A click on a placeholder does
                        // restart it, because the placeholder check comes after lastTimeClick is
                        // updated.
                        long curent = System.currentTimeMillis();

                        if (curent - lastTimeClick < 1000) {
                            return;
                        }

                        lastTimeClick = curent;

                        if (appInfo.isPlaceHolder())
                            return;

                        AppCenterManager.OnAppClickListener appClickListener = appCenterManager.getAppListener();
                        // An outside OnAppClickListener can handle the click itself and return
                        // false to stop the default action. If no listener is set, the default
                        // action always runs.
                        boolean isDoNext = appClickListener != null ? appClickListener.onClick(mContext, appInfo.getApp_id()) : true;

                        if (isDoNext) {

                            if (appInfo.isAppCenterAddButton()) {
                                // When assignCategory is on, the add button passes the current
                                // category id so the new app goes into that category.
                                if (assignCategory) {
                                    appCenterManager.addApp(mContext, currentCategoryId);
                                } else {
                                    appCenterManager.addApp(mContext);
                                }

                            } else {
                                // Type 0 is handled as a category and opens
                                // AppCenterCategoryActivity with the AppInfo attached. Every other
                                // type goes through the launch helper with auto-install and
                                // force-update both on.
                                if (appInfo.getType() == 0) {
                                    Intent categoryIntent = new Intent(mContext, AppCenterCategoryActivity.class);
                                    categoryIntent.putExtra("INTER_CATEGORY_PAGE", appInfo);
                                    mContext.startActivity(categoryIntent);
                                } else {
                                    try {
                                        appInstallOrUpdate(appInfo, view, true, true);
                                    } catch (Exception e) {
                                        MXLog.e("mx_app_warning", e);
                                        // A launch that throws is logged and shown to the user as
                                        // a short toast instead of crashing the click handler.
                                        WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                                    }

                                }
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                        // Vibrate on long press
                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 70 ms, hands the held ViewHolder to the touch helper so the
                        // drag starts right away, then reports that edit mode has started.
                        vibrator.vibrate(70);
                        appCenterTouchHelper.startDrag(viewHolder);
                        switchViewStateToEdit(position);
                    }
                });
        gridView.setAdapter(adapter);

        // Install requests from the adapter go through the same path as clicks, but with
        // auto-install and force-update both off.
        adapter.setOnAppInstallListener(new DynamicListAdapter.OnAppInstallListener() {
            @Override
            public boolean onInstall(AppInfo app, View view) {
                // 安装或更新应用
                appInstallOrUpdate(app, view, false, false);
                return false;
            }
        });

        AppCenterController controller = AppCenterController.getInstance();

        // This runs during construction, before setIsCategoryPage can be called, so isCategoryPage
        // is still false here. The listener stays on the controller only while the view is attached.
        if (!isCategoryPage || ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", false)) {
            controller.addInstallListeners(installListener = new AppCenterController.OnAppInstallListener() {

                @Override
                public boolean onInstall(AppInfo app) {
                    // Checked again on each call because isCategoryPage can change after
                    // construction. Category pages ignore install events unless
                    // mx_appcenter_category_show is enabled.
                    if (isCategoryPage && !ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", false)) {
                        return false;
                    }
                    // Only apps not yet present as available are added. The matching page then
                    // reloads: the category page through its listener, the main page from the
                    // database without a server request.
                    if (!AppCenterManager.isAppAvaliableAppExist(mContext, app)) {
                        adapter.installApp(app);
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

        // The inflated layout fills this FrameLayout in both directions.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The contains check stops the same listener being registered twice when the view is
        // attached again after onDetachedFromWindow removed it.
        if (installListener != null && !AppCenterController.getInstance().getInstallListenerList().contains(installListener)) {
            AppCenterController.getInstance().addInstallListeners(installListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Taking the listener off the shared controller list stops install events from reaching a
        // view that is off screen.
        AppCenterController.getInstance().getInstallListenerList().remove(installListener);
        super.onDetachedFromWindow();
    }

    private void switchViewStateToEdit(int position) {

        // Category pages report edit mode through categoryChangeListener. The main page uses the
        // optional edit-mode listener on appCenterManager, and if that is missing nothing is
        // reported.
        if (isCategoryPage){
            categoryChangeListener.gridEditStart();
        }else{
            if (appCenterManager.getEditModeListener() != null) {
                appCenterManager.getEditModeListener().onStartEditMode();
            }
        }
    }

    private void appInstallOrUpdate(AppInfo info, View view
            , boolean isAutoInstall
            , boolean isForceUpdate) {
        // Returns without doing anything when there is no item view, when the app is already
        // loading in the launch helper, or when its progress text contains "%", meaning a download
        // percentage is showing.
        if (view == null) {
            return;
        }
        if (AppcenterLaunchHelper.getInstance().loadingAppContain(info.getApp_id())) {
            return;
        }

        TextView progressText = view.findViewById(R.id.app_upgrade_progress);
        String text = info.getProgressText();
        if (!TextUtils.isEmpty(text) && text.contains("%")) {
            return;
        }

        // The spinner is shown first. The item's mark views, the spinner and the adapter are then
        // given to the shared launch helper, which needs them before launch() runs.
        loading.setVisibility(View.VISIBLE);
        ImageView newflagView = (ImageView) view.findViewById(R.id.app_new_flag);
        ImageView needInstallMark = (ImageView) view.findViewById(R.id.app_need_install_flag);
        AppcenterLaunchHelper.getInstance().setAppNeedInstallMarkView(needInstallMark);
        AppcenterLaunchHelper.getInstance().setAppNewMarkView(newflagView);
        AppcenterLaunchHelper.getInstance().setLoadingView(this.loading);
        AppcenterLaunchHelper.getInstance().setAdapter(adapter);
        AppcenterLaunchHelper.getInstance().launch(mContext, info, isAutoInstall, isForceUpdate);
    }

    public void refresh() {
        // Does nothing until a load has filled the list on top. Otherwise it filters and rebuilds
        // the view from the data already in memory, without reading the database.
        if (appCenterDataStack.peek() == null || appCenterDataStack.peek().isEmpty())
            return;
        prepareViewData();
        onLoad();
    }

    public void reLoad() {
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Reloads only when there is a current user with an identity, because loading keys
        // everything on the identity id. In that case it also asks the server.
        if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
            nodata.setVisibility(View.GONE);
            loadData(true);
        }
    }

    private void prepareViewData() {
        // Both filters remove items from the list on top in place. filterHideApps needs
        // currentUserInfo and its identity to be non-null.
        filterAppByNet(appCenterDataStack.peek());
        filterHideApps(appCenterDataStack.peek());
        if (isCategoryPage) {
            // The category page adds placeholders only to what it passes to the adapter. The list
            // on the stack keeps no placeholders.
            onLoad();
            adapter.addAllAfterClear(HandleAppCenterData.getInstance().addPlaceHolder(appCenterDataStack.peek(), mContext, columnNum));
        } else {
            // 对数据进行处理
            List<AppInfo> handledList = HandleAppCenterData.getInstance().handleMainData(mContext, appCenterDataStack.pop());

            // The add button is appended only if handleMainData did not keep one, so the list
            // never holds two.
            if (appCenterAddButton && !containMoreBtn(handledList)) {
                AppInfo moreBtnInfo = new AppInfo();
                moreBtnInfo.setAppCenterAddButton(appCenterAddButton);
                moreBtnInfo.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                handledList.add(moreBtnInfo);
            }
            // 处理过后加入placeHolder
            List<AppInfo> placedList = HandleAppCenterData.getInstance()
                    .addPlaceHolder(handledList, mContext, columnNum);
            //放回栈中
            appCenterDataStack.push(placedList);
            // Pop and push keep the stack the same depth while the processed list, with its
            // placeholders, replaces the raw one on top.
            onLoad();
            adapter.addAllAfterClear(appCenterDataStack.peek());

        }
    }

    private void filterHideApps(List<AppInfo> apps) {
        List<AppInfo> hiddenApps = new ArrayList<>();

        for (AppInfo app : apps) {
            // An app is hidden if the preference engine marks it hidden for this identity or if
            // its own hidden flag is set.
            boolean isHide = MXPreferenceEngine.getInstance(mContext).isAppHide(currentUserInfo.getCurrentIdentity().getId(), app.getApp_id());
            if (isHide || app.isHidden()) {
                hiddenApps.add(app);
            }
        }

        apps.removeAll(hiddenApps);
    }

    private void filterAppByNet(List<AppInfo> apps) {
        // The filter runs only when AppCenterManager reports it is needed. Then every app with
        // intranet_enable set is removed.
        if (!MXUIEngine.getInstance().getAppCenterManager().isNeedFilterByNet()) {
            return;
        }
        List<AppInfo> removeApps = new ArrayList<>();
        for (AppInfo appInfo : apps) {
            if (appInfo.isIntranet_enable()) {
                removeApps.add(appInfo);
            }
        }
        apps.removeAll(removeApps);
    }

    private void filterNoCommonUseApps(List<AppInfo> apps) {
        List<AppInfo> noCommonUseApps = new ArrayList<>();

        for (AppInfo app : apps) {
            // Removes only apps whose common-use value is exactly "N". A null or any other value
            // keeps the app.
            if (TextUtils.equals("N", app.getCommonUse())) {
                noCommonUseApps.add(app);
            }
        }

        apps.removeAll(noCommonUseApps);
    }

    private void filterEmptyCategory(List<AppInfo> apps) {
        List<AppInfo> emptyCategory = new ArrayList<>();

        List<String> commonUseApps = new ArrayList<>();

        for (AppInfo app : apps) {
            // First pass: collects, as strings, the oids of non-category apps marked "Y" for
            // common use.
            if (app.getType() != 0 && TextUtils.equals(app.getCommonUse(), "Y")) {
                commonUseApps.add(String.valueOf(app.getOid()));
            }
        }

        for (AppInfo app : apps) {
            boolean isCategoryShouldHide = true;

            // Second pass: a category (type 0) is removed unless its sub-app list contains one of
            // those oids, and a null sub-app list also removes it. Example: if app oid 7 is "Y", a
            // category with apps ["7","9"] stays and a category with ["9"] is removed.
            if (app.getType() == 0) {
                List<String> subApps = app.getApps();
                if (subApps != null) {
                    for (String oid : commonUseApps) {
                        if (subApps.contains(oid)) {
                            isCategoryShouldHide = false;
                            break;
                        }
                    }
                }


                if (isCategoryShouldHide) {
                    emptyCategory.add(app);
                }
            }
        }

        apps.removeAll(emptyCategory);
    }


    public void endEdit() {

        List<String> currentCategoryList = new ArrayList<>();

        boolean isNeedToNotify = false;

        // The order is saved only when edit mode is on and at least one swap happened. Otherwise
        // edit mode ends with nothing saved.
        if (isDeleteStatus && dragAfterAppInfoList != null && !dragAfterAppInfoList.isEmpty()) {
            adapter.disabeDeleteStatus();
            // The condition above guarantees isDeleteStatus is true here, so this XOR sets it to
            // false.
            isDeleteStatus ^= true;
            isNeedToNotify = true;
            final List<AppInfo> orderedApps = appCenterDataStack.peek();
            // The list on top is rebuilt from the snapshot without placeholders or the add button.
            // prepareViewData below adds them back.
            orderedApps.clear();
            List<AppInfo> dragAfterAppInfoListCopy = new ArrayList<>();
            if (dragAfterAppInfoList != null && !dragAfterAppInfoList.isEmpty()) {
                dragAfterAppInfoListCopy.addAll(dragAfterAppInfoList);
            }

            final List<String> orderedAppsIds = new ArrayList<>();

            for (AppInfo appInfo : dragAfterAppInfoListCopy) {
                if (appInfo.isPlaceHolder() || appInfo.isAppCenterAddButton())
                    continue;

                orderedAppsIds.add(String.valueOf(appInfo.getApp_id()));
                // Collects the oids of the apps in their new order. Category pages pass this list
                // to gridEditEnd, and it is empty when nothing was reordered.
                currentCategoryList.add(String.valueOf(appInfo.getOid()));
                orderedApps.add(appInfo);
            }

            // The app-id order is saved per identity, so the next load from the database uses it.
            DBStoreHelper.getInstance(mContext).updateAppDisplayOrder(orderedAppsIds, currentUserInfo.getCurrentIdentity().getId());
        }

        if (currentUserInfo != null) {
            prepareViewData();
        }

        if (isCategoryPage) {
            categoryChangeListener.gridEditEnd(currentCategoryList);
        } else {
            // The main page's edit-mode listener is told edit mode ended only when a new order was
            // saved.
            if (appCenterManager.getEditModeListener() != null && isNeedToNotify)
                appCenterManager.getEditModeListener().onEndEditMode();
        }
        // Clearing the snapshot makes the next edit session start empty. stopDrag then turns off
        // the adapter's edit state if it is still on.
        dragAfterAppInfoList = null;
        stopDrag();
    }

    public void startEditMode() {

    }

    public synchronized void loadData(List<String> categoryId, OnAppCenterViewLoadCallBack callback) {

        this.callBack = callback;
        // With category ids given, the database list is synced with the server and that category's
        // apps are loaded on success. With null, this is the full main-page load.
        if (categoryId != null) {
            // Assumes currentUserInfo and its identity are non-null. This overload does not check
            // them.
            final int identityId = currentUserInfo.getCurrentIdentity().getId();
            // 1.1、读取缓存列表（从数据库取出来）
            List<AppInfo> appListFromDB = AppCenterController.getInstance().loadAppList(mContext, identityId);
            // 1.2、请求列表
            requestUserApps(appListFromDB, categoryId);
        } else {
            loadData(true);
        }

    }

    public synchronized void loadData(boolean isNeedReload) {

        // Only a missing user is checked. A user without a current identity would fail on the next
        // line.
        if (currentUserInfo == null) {
            return;
        }

        final int identityId = currentUserInfo.getCurrentIdentity().getId();
        // clearAppList leaves the add button as the only entry, which addToAppList relies on.
        clearAppList();
        // 1.1、读取缓存列表（从数据库取出来）
        List<AppInfo> appListFromDB = AppCenterController.getInstance().loadAppList(mContext, identityId);
        // Apps marked "N" are dropped before display. This same list also goes to requestUserApps,
        // where it is compared with the server reply.
        filterNoCommonUseApps(appListFromDB);
        addToAppList(appListFromDB);
        if (isNeedReload) {
            // 1.2、请求列表
            requestUserApps(appListFromDB, null);
        } else {
            prepareViewData();
            onLoad();
            // The local-only path also starts automatic installs and upgrades once the view is
            // built.
            autoInstallOrUpgrade();
        }
    }

    private void requestUserApps(final List<AppInfo> appListFromDB, final List<String> categoryId) {
        WBViewCallBack callBack = new WBViewCallBack(mContext) {
            @Override
            public void success(Object object) {
                // The load callback fires on both success and failure, before the result is
                // handled, so callers always learn the request finished.
                if (MXAppCenterListView.this.callBack != null) {
                    MXAppCenterListView.this.callBack.loadComplete();
                }

                if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                    MXContext.getInstance().clearAppForceRefreshMark();
                }

                if (object == null) {
                    return;
                }

                List<AppInfo> listFromServer = (ArrayList<AppInfo>) object;

                List<AppInfo> updateAppList = new ArrayList<>();

                // For each server app, the first database entry with the same app_id is removed
                // from appListFromDB, so what is left is apps the server no longer returns.
                // Database entries with an empty id are skipped and stay. Example: database
                // {A,B,C} and server {B,D} give updates {B,D} and leftovers {A,C}.
                for (int index = 0; index < listFromServer.size(); index++) {
                    AppInfo appInfoFromServer = listFromServer.get(index);
                    String appId = appInfoFromServer.getApp_id();
                    // 直接组装更新列表
                    if (appListFromDB != null && !appListFromDB.isEmpty()) {
                        for (int j = 0; j < appListFromDB.size(); j++) {
                            AppInfo appInfo = appListFromDB.get(j);
                            String dbApp = appInfo.getApp_id();
                            if (TextUtils.isEmpty(dbApp))
                                continue;
                            if (dbApp.equals(appId)) {
                                appListFromDB.remove(appInfo);
                                break;
                            }
                        }
                    }
                    // Every server entry is written, whether or not it was already in the
                    // database.
                    updateAppList.add(appInfoFromServer);
                }

                // 4、更新数据库所有App记录
                if (!updateAppList.isEmpty()) {
                    // Leftover apps are deleted from the database only when the server returned at
                    // least one app, so an empty reply never empties the stored list.
                    AppCenterController.getInstance().updateAppList(mContext, updateAppList);
                }

                // 5、数据库中多余的App ID删除
                if (appListFromDB != null && !updateAppList.isEmpty())
                    DBStoreHelper.getInstance(mContext).removeAppList(appListFromDB);

                //获取数据，调用刷新缓存中的appcenterlist的接口
                if (categoryId == null)
                    loadData(false);
                else {
                    List<AppInfo> listByCategoryId = HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, categoryId);
                    loadCategoryData(listByCategoryId);
                }
            }

            @Override
            public void failure(MXError error) {

                if (MXAppCenterListView.this.callBack != null) {
                    MXAppCenterListView.this.callBack.loadComplete();
                }

                // On failure the main page falls back to what the database holds. Category pages
                // are left unchanged.
                loading.setVisibility(View.GONE);
                if (categoryId == null)
                    loadData(false);
            }

        };
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, currentUserInfo.getCurrentIdentity().getId(), -1,
                callBack);
    }

    private void onLoad() {
        // Treats a missing or empty list on top as no data and shows the empty-state image.
        if (appCenterDataStack.peek() == null || appCenterDataStack.peek().size() <= 0) {
            // 设置无数据显示默认图标
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }
    }

    /**
     * 进入应用中心页面启动监听，监听应用更新广播 (只需要在进入时启动一次即可)
     */
    public void enableAppChangeMonitor() {
        // Any earlier receiver is unregistered first, so calling this again does not leave a
        // second receiver registered.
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
                    // When the extra is true, data is reloaded from the database: through the
                    // category listener on category pages, with loadData(false) elsewhere.
                    // Otherwise refresh() rebuilds from memory.
                    boolean isNeedReoload = intent.getBooleanExtra("com.welbefen.appstore.refresh.isNeedReoload", false);
                    if (isNeedReoload) {
                        if (isCategoryPage){
                            categoryChangeListener.gridCategoryReLoadData();
                        }else{
                            loadData(false);
                        }

                    } else {
                        refresh();
                    }
                }
            }

        };

        // Passing the kit's signature permission means only senders holding that permission can
        // deliver this broadcast.
        mContext.registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * 停止监听应用更新广播
     */
    public void disableAppChangeMonitor() {
        if (refreshBroadcastReceiver != null) {
            mContext.unregisterReceiver(refreshBroadcastReceiver);
            refreshBroadcastReceiver = null;
        }
    }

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
                if ("com.welbefen.action.network.status".equals(intent.getAction())) {
                    // When the network comes back, only the main page reloads and asks the server
                    // again.
                    if (WBSysUtils.isNetworkConnected(mContext) && !isCategoryPage) {
                        loadData(true);
                    }
                }
            }
        };
        mContext.registerReceiver(networkMonitor, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * 停止监听网络状况变更广播
     */
    public void disableAppNetworkMonitor() {
        if (networkMonitor != null) {
            mContext.unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
    }

    private void clearAppList() {
        // Locks on the list object on top of the stack, not on the stack, so it only guards
        // against other code locking on that same list.
        synchronized (appCenterDataStack.peek()) {

            List<AppInfo> list = appCenterDataStack.peek();
            list.clear();
            if (appCenterAddButton && !isCategoryPage) {
                AppInfo info = new AppInfo();
                info.setAppCenterAddButton(appCenterAddButton);
                info.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                list.add(info);
            }
        }
    }

    private void addToAppList(List<AppInfo> appListFromDB) {
        synchronized (appCenterDataStack.peek()) {
            if (appCenterAddButton && !isCategoryPage) {
                List<AppInfo> list = appCenterDataStack.peek();
                // Precondition: the list is not empty and its last item is the add button, as
                // clearAppList leaves it. The button is removed and added again after the new apps
                // so it stays last.
                list.remove(list.size() - 1);
                list.addAll(appListFromDB);
                AppInfo info = new AppInfo();
                info.setAppCenterAddButton(appCenterAddButton);
                info.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
                list.add(info);
            } else {
                appCenterDataStack.peek().addAll(appListFromDB);
            }
        }
    }

    private void initAppList() {
        List<AppInfo> list = new ArrayList<>();
        // Runs from init, while isCategoryPage is still false, so the add-button flag alone
        // decides whether the first list has the button.
        if (appCenterAddButton && !isCategoryPage) {
            AppInfo info = new AppInfo();
            info.setAppCenterAddButton(appCenterAddButton);
            info.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
            list.add(info);
        }
        appCenterDataStack.push(list);
    }

    public Stack<List<AppInfo>> getStack() {
        // Returns the live stack. Changes made by callers change what this view shows and works
        // on.
        return appCenterDataStack;
    }

    public void onBack() {
        // The bottom list is never popped. The list under the top one is shown again with a full
        // adapter refresh.
        if (appCenterDataStack.size() > 1) {
            appCenterDataStack.pop();
            onLoad();
            List<AppInfo> list = appCenterDataStack.peek();
            adapter.addAllAfterClear(list);
        }
    }

    /**
     * 获取当前设备应用中心的列数
     */
    public int getColumn(Context context) {
        // Always returns 1 whatever the context, so placeholder padding is worked out for one
        // column.
        return 1;
    }

    public void setIsCategoryPage(boolean isCategoryPage) {
        this.isCategoryPage = isCategoryPage;
    }

    /**
     * 加载分类数据并刷新列表
     */
    public void loadCategoryData(List<AppInfo> list) {
        // Filters the given list in place, adds the add button when categories can be assigned to,
        // pads it with placeholders and pushes it as a new level, so onBack can return to the
        // previous list.
        filterAppByNet(list);
        filterHideApps(list);
        filterNoCommonUseApps(list);
        if (assignCategory && !containMoreBtn(list)) {
            AppInfo info = new AppInfo();
            info.setAppCenterAddButton(true);
            info.setName(mContext.getResources().getString(R.string.mx_work_circle_message_item_more));
            list.add(info);
        }

        List<AppInfo> placedList = HandleAppCenterData.getInstance()
                .addPlaceHolder(list, mContext, columnNum);

        appCenterDataStack.push(placedList);
        onLoad();
        adapter.addAllAfterClear(appCenterDataStack.peek());
        autoInstallOrUpgrade();
    }

    private boolean containMoreBtn(List<AppInfo> list) {
        for (AppInfo info : list) {
            if (info.isAppCenterAddButton()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户存在于某个分类之内时，拖动的回调
     */
    public void setCategoryChangeListener(AppCenterCategoryActivity.CategoryChangeListener categoryChangeListener) {
        this.categoryChangeListener = categoryChangeListener;
    }

    public boolean isGridEdit() {
        return true;
    }

    public void setGridViewEditEnable(boolean enable) {

    }

    /**
     * Asks the server about upgrades for the apps HandleAppCenterData selects, sending a JSON
     * array of app_id and the installed version_code. The code treats a version of 0 as not
     * installed.
     */
    public void autoInstallOrUpgrade() {

        final List<AppInfo> downAppList = HandleAppCenterData.getInstance().getAutoUpgradeOrInstallApp(mContext);

        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();

        final JSONArray param = new JSONArray();

        MAX_AUTO_DOWN_SIZE = MXKit.getInstance().getKitConfiguration().getAppCenterAutoDownMaxSize();

        for (AppInfo appInfo : downAppList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", appInfo.getApp_id());
            int versionCode = appCenterManager.getCurrentVersion(mContext, appInfo);
            jsonObject.put("version_code", versionCode);
            if (versionCode == 0) {
                // 未安装的应用只在大小不超过上限时自动下载
                if (appInfo.getMax_version_size() != 0 && appInfo.getMax_version_size() < MAX_AUTO_DOWN_SIZE)
                    param.add(jsonObject);
            } else {
                // Installed apps are always sent. Their size is checked against the limit after
                // the server replies.
                param.add(jsonObject);
            }
        }

        if (param.size() != 0) {
            appCenterService.getAppAutoUpdateInfo(param.toJSONString(), new WBViewCallBack(mContext) {
                @Override
                public void success(Object data) {
                    super.success(data);
                    if (data == null) {
                        return;
                    }
                    List<AppUpgradeInfo> appUpdate = (List<AppUpgradeInfo>) data;

                    for (AppUpgradeInfo updateAPP : appUpdate) {

                        // Replies for apps that were not in the requested list are skipped.
                        AppInfo localApp = getDownAppByAppID(downAppList, updateAPP.getApp_id());

                        if (localApp == null) {
                            continue;
                        }

                        int current = AppcenterUtils.getAPPVsrsionCode(context, localApp.getApp_id());
                        String path = AppcenterUtils.getAppPath(localApp.getApp_id()) + File.separator + current + ".zip";

                        long version_size = 0;
                        // The smart size is used only when the server gives a smart URL and a
                        // non-zero smart size, and the zip of the installed version exists
                        // locally. Otherwise the full size is used. Example: smart 2,000, full
                        // 30,000, zip present, limit 10,000 gives 2,000, which passes.
                        if (updateAPP.getSmart_url() != null && updateAPP.getSmart_size() != 0) {
                            File file = new File(path);

                            if (file.exists()) {
                                version_size = updateAPP.getSmart_size();
                            } else {
                                version_size = updateAPP.getSize();
                            }

                        } else {
                            version_size = updateAPP.getSize();
                        }

                        if (version_size > MAX_AUTO_DOWN_SIZE)
                            continue;

                        // Type 1 apps are never downloaded automatically here, and only type 3
                        // apps start an automatic plugin download. Other types do nothing.
                        if (localApp.getType() == 1) {
                            continue;
                        }

                        if (localApp.getType() == 3) {
                            // The adapter's download state for the app is updated before the
                            // download starts.
                            adapter.updateDownUIByAppId(updateAPP.getApp_id());
                            AppCenterAutoDownHelper.getInstance().startPluginAutoDown(mContext, updateAPP, localApp);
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

    private AppInfo getDownAppByAppID(List<AppInfo> downAppList, String appID) {

        // Linear search by app_id. Returns null for a null or empty list, a null id, or no match.
        if (downAppList == null || downAppList.size() == 0 || appID == null) {
            return null;
        }

        for (AppInfo appInfo : downAppList) {
            if (TextUtils.equals(appID, appInfo.getApp_id())) {
                return appInfo;
            }
        }
        return null;
    }

    public void startDrag() {
        // Only acts when the adapter's edit state changes, so repeated calls do not redraw the
        // whole list. stopDrag below is guarded the same way.
        if (!adapter.isDeleteStatus()) {
            isDeleteStatus = true;
            adapter.enableDeleteStatus();
            adapter.notifyDataSetChanged();
        }
    }

    public void stopDrag() {
        if (adapter.isDeleteStatus()) {
            isDeleteStatus = false;
            adapter.disabeDeleteStatus();
            adapter.notifyDataSetChanged();
        }
    }

    public void enableDeleteStatus() {
        // Unlike startDrag, this always turns edit mode on and redraws the list, even when it is
        // already on.
        adapter.enableDeleteStatus();
        adapter.notifyDataSetChanged();
        isDeleteStatus = true;
    }

    public void disableDeleteStatus() {
        adapter.disabeDeleteStatus();
        adapter.notifyDataSetChanged();
        isDeleteStatus = false;
    }

    public void setCurrentCategoryId(String currentId) {
        this.currentCategoryId = currentId;
    }

    public interface OnAppCenterViewLoadCallBack {
        void loadComplete();
    }

    /**
     * Handles message 0, whose obj is an app id, by asking the user to confirm uninstalling that
     * app.
     */
    private class PublicGridHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                final String appID = (String) msg.obj;

                MXDialog.Builder builder = new MXDialog.Builder(mContext);
                builder.setMessage(R.string.mx_ask_uninstall_app);
                builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserAccount account = MXCacheManager.getInstance().getCurrentUser();

                        if (account == null) {
                            return;
                        }

                        // The app is looked up again for the current identity when OK is tapped.
                        // It can be null, and the success path below checks for that.
                        final AppInfo app = DBStoreHelper.getInstance(mContext).queryAppById(account.getCurrentIdentity().getId(), appID);
                        String appIds = HandleAppCenterData.getInstance().getAppIds(mContext, app);

                        // The server delete shows a progress dialog. Local cleanup runs only after
                        // the server succeeds.
                        appCenterService.deleteApp(appIds, new WBViewCallBack(mContext, true,
                                mContext.getResources().getString(R.string.mx_warning_dialog_title),
                                mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                            @Override
                            public void success(Object object) {

                                // The app's unread count is cleared and its database record
                                // removed, then it is uninstalled locally if the record was found.
                                MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(context, appID, 0);
                                DBStoreHelper.getInstance(mContext).removeAppById(appID, currentUserInfo.getCurrentIdentity().getId());

                                if (app != null) {
                                    appCenterManager.unInstallApp(mContext, app);
                                }

                                // Deleting a category also clears the unread count and database
                                // record of each app in it.
                                if (app != null && app.getType() == 0) {
                                    List<AppInfo> categoryData = HandleAppCenterData.getInstance().getAppInfoByCategoryId(mContext, app.getApps());
                                    for (int i = 0; categoryData != null && i < categoryData.size(); i++) {
                                        AppInfo info = categoryData.get(i);
                                        MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(context, info.getApp_id(), 0);
                                        DBStoreHelper.getInstance(mContext).removeAppById(info.getApp_id(), currentUserInfo.getCurrentIdentity().getId());
                                    }
                                }
                                // After cleanup, the current page reloads from the database with
                                // no server request.
                                if (isCategoryPage) {
                                    categoryChangeListener.gridCategoryReLoadData();
                                } else {
                                    loadData(false);
                                }
                            }

                            @Override
                            public void failure(final MXError error) {
                                super.failure(error);
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

}
