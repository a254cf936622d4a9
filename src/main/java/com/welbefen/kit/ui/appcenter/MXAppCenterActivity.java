/*
 * Runs the app center screen, which shows the user's apps in one of four views picked by two
 * switches: list or grid layout, from the app center manager's current mode, and plain or category
 * display, from a config flag read once in onCreate. onCreate builds the layout and registers a
 * receiver for the finish-editing broadcast. Each onResume re-checks the mode, hands the active
 * view to the manager, loads its data and turns on its monitors, and onPause undoes that. A
 * pull-to-refresh reloads the active view and rebuilds the banner. When the backlog feature is on,
 * a week calendar marks days that have backlog items, a long press on a day creates one, and a
 * paged grid shows backlog badges.
 */
package com.welbefen.kit.ui.appcenter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.MXBackLogCalendarActivity;
import com.welbefen.kit.internal.backlog.adapter.BackLogPanelAdapter;
import com.welbefen.kit.internal.backlog.bean.BackLogBadgeBean;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.MXBannerViewPaper;
import com.welbefen.kit.internal.common.view.NoScrollGridView;
import com.welbefen.kit.internal.common.view.WrapContentHeightViewPager;
import com.welbefen.kit.internal.common.view.calendar.CalendarView;
import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;
import com.welbefen.kit.internal.common.view.calendar.bean.CalendarViewDelegate;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.CustomPullLayout;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MXAppCenterActivity extends BaseActivity {

    /**
     * Grid-mode views. Together with the two list-mode views below they make four app views, and
     * showAppView makes only the one that matches isListMode and categoryShow visible.
     */
    private MXAppCenterView appView = null;
    private MXAppCategoryView categoryView = null;
    /**
     * Fetched in onCreate before initView, because initView reads the header and extension views
     * from it.
     */
    private AppCenterManager appCenterManager;
    private UserAccount currentUserInfo;
    private MXBannerViewPaper mxBannerViewPaper;
    private OcuImageInfo ocuImageInfo;
    private PermissionRequest permissionRequest;
    /**
     * Mode string stored after initView. onResume compares it with the live mode so it can rebuild
     * the views if the mode changed while the screen was away.
     */
    private String appMode;
    /**
     * Network id of the current identity, kept so onResume can detect an identity switch. It stays
     * 0 when no user or identity is cached.
     */
    private int currentNetId = 0;
    private boolean appRefreshComplete = false;
    private Object uniqueInstance = new Object();
    /**
     * Time in milliseconds of the last banner rebuild accepted by onConfigurationChanged, used to
     * drop changes that arrive within one second of it.
     */
    private long lastTimeClick = 0;
    /**
     * Read from config in onCreate and never changed afterwards. When true, every load, monitor,
     * edit and back action goes to the category views instead of the plain app views.
     */
    private boolean categoryShow = false;
    /**
     * Config switch for the backlog calendar and badge panel. Each backlog path also requires the
     * GTasks feature to be enabled before it does anything.
     */
    private boolean backlogShow = false;
    private LinearLayout appCenterExtensionHeaderLayout;
    private RelativeLayout gridViewLayout;
    private RelativeLayout listViewLayout;
    private CustomPullLayout customPullLayout;
    private LinearLayout appCenterHeaderLayout;
    private MXAppCenterDateHeaderView mHeaderViewByRolling;
    private LinearLayout mAppCenterExtensionLayout;
    private RelativeLayout headerContainer;
    private LinearLayout mCalendarLayout;
    private CalendarView calendarView;
    private LinearLayout backLogLayout;
    private ProgressBar loading;
    /**
     * Columns per backlog badge page. It stays 3 unless the backlog feature is on, in which case
     * initBackLogLayout replaces it with the screen-based value from getColumn.
     */
    private int columnNum = 3;
    private MXAppCenterListView appListView;
    private MXAppCategoryListView categoryListView;
    private MXAppCenterStyleManager mStyleManager;
    private boolean isLoadCommonApp = false;

    /**
     * Forces a reload of whichever view is active when the finish-editing broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy, so it only acts while the activity
     * exists.
     */
    private final BroadcastReceiver mOnFinishEditingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked as well as the intent, so any other action delivered here is
            // ignored.
            if (intent != null && "com.welbefen.action.APPCENTER_COMMON_APPS_FINISH_EDITING".equals(intent.getAction())) {
                updateCommonApps(true);
            }
        }
    };

    /**
     * Sends a load to the one active view out of the four, chosen first by list or grid mode and
     * then by categoryShow. forceUpdate is passed to that view's loadData unchanged.
     */
    private void updateCommonApps(boolean forceUpdate) {
        if (isListMode()) {
            if (!categoryShow) {
                appListView.loadData(forceUpdate);
            } else {
                categoryListView.loadData(forceUpdate);
            }
        } else {
            if (!categoryShow)
                appView.loadData(forceUpdate);
            else
                categoryView.loadData(forceUpdate);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AppCenterManager.HomeScreenBackListener backListener = appCenterManager.getBackListener();

                // Without a back listener the case breaks out and the method returns false, so the
                // back key is not consumed by this activity.
                if (backListener != null) {
                    if (!categoryShow) {
                        if (isListMode()) {
                            // A stack size of one means the plain list view is at its root page.
                            // Editing ends and the listener's result decides whether the key is
                            // consumed.
                            if (appListView.getStack().size() == 1) {
                                appListView.endEdit();
                                return backListener.onBack(this);
                            } else {
                                // On a deeper page the view goes back one level itself, and the
                                // key is consumed so the activity stays open.
                                appListView.onBack();
                                appListView.endEdit();
                                return true;
                            }
                        } else {
                            // Same rule as the list branch: at the root page, hand the key to the
                            // listener; deeper, step back inside the grid.
                            if (appView.getStack().size() == 1) {
                                appView.endEdit();
                                return backListener.onBack(this);
                            } else {
                                appView.onBack();
                                appView.endEdit();
                                return true;
                            }
                        }
                    } else return backListener.onBack(this);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // With no cached user or identity, currentNetId keeps 0.
        if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null)
            currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        // Both flags default to false when the config does not set them.
        categoryShow = ResourceUtil.getConfBoolean(this, "mx_appcenter_category_show",false);
        backlogShow = ResourceUtil.getConfBoolean(this, "mx_app_backlog_show",false);
        appCenterManager.setAppCenterActivity(this);
        permissionRequest = new PermissionRequest(this);
        mStyleManager = new MXAppCenterStyleManager(this);
        initView();
        // Stored after initView so that the first onResume has a baseline to compare the live mode
        // against.
        appMode = getCurrentMode();
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.welbefen.action.APPCENTER_COMMON_APPS_FINISH_EDITING");
        // Registered last, after the views exist, because onReceive loads data into them.
        registerReceiver(mOnFinishEditingReceiver, intentToReceiveFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(mOnFinishEditingReceiver);
    }

    /**
     * Inflates the layout, binds the four app views, mounts the manager's optional header view,
     * shows the matching app view, builds the banner and the backlog parts, places the extension
     * view and wires pull-to-refresh.
     */
    private void initView() {
        setContentView(R.layout.mx_tab_app_center);
        loading = (ProgressBar) findViewById(R.id.mx_loading);
        customPullLayout = (CustomPullLayout) findViewById(R.id.mx_app_center_content);
        gridViewLayout = (RelativeLayout) findViewById(R.id.app_center_grid_layout);
        listViewLayout = (RelativeLayout) findViewById(R.id.app_center_list_layout);
        appView = (MXAppCenterView) findViewById(R.id.app_center_view);
        categoryView = (MXAppCategoryView) findViewById(R.id.app_center_category_view);
        appListView = (MXAppCenterListView) findViewById(R.id.app_center_list_view);
        categoryListView = (MXAppCategoryListView) findViewById(R.id.app_center_category_list_view);
        // Only the category list view reports load progress to this activity. A forced load keeps
        // the spinner hidden; any other load shows it until success or failure hides it.
        categoryListView.setOnRequestDataListener(new MXAppCategoryListView.OnRequestDataListener() {
            @Override
            public void onStart(boolean forceUpdate) {
                if (forceUpdate) {
                    loading.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                loading.setVisibility(View.GONE);
            }
        });
        headerContainer = (RelativeLayout) findViewById(R.id.view_header);
        appCenterHeaderLayout = (LinearLayout) findViewById(R.id.app_center_header_layout);
        appCenterExtensionHeaderLayout = (LinearLayout) findViewById(R.id.mx_extend_view_layout);
        mAppCenterExtensionLayout = (LinearLayout) findViewById(R.id.app_center_extension_layout);
        // The header view is owned by the manager and may still be attached to an earlier layout.
        // A View can have only one parent, so it is detached first; otherwise addView would throw.
        View headview = appCenterManager.getHeaderView();
        if (headview != null) {
            headerContainer.removeAllViews();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (headview.getParent() != null) {
                ViewGroup vg = (ViewGroup) headview.getParent();
                vg.removeView(headview);
            }
            headerContainer.addView(headview, lp);
        }

        // Order matters here: initBackLogLayout looks up calendarView and sets columnNum before
        // the two backlog requests, whose callbacks use both.
        showAppView();
        switchDiffHeaderByStyle();
        initBackLogLayout();
        requestBackLogDate();
        requestBackLogBadge();

        initExtensionview();
        customPullLayout.setPullRefreshAble(true);
        // A refresh reloads only the active view and stops the pull animation in that load's
        // completion callback. It then rebuilds the banner and calls the manager's extension
        // refresh listener if one is set.
        customPullLayout.setOnRefreshListener(new CustomPullLayout.onRefreshListener() {
            @Override
            public void refresh() {
                if (isListMode()) {
                    if (!categoryShow) {
                        appListView.loadData(null, new MXAppCenterListView.OnAppCenterViewLoadCallBack() {
                            @Override
                            public void loadComplete() {
                                customPullLayout.stopRefresh();
                            }
                        });
                    } else {
                        categoryListView.loadData(new MXAppCenterView.OnAppCenterViewLoadCallBack() {
                            @Override
                            public void loadComplete() {
                                customPullLayout.stopRefresh();
                            }
                        });
                    }
                } else {
                    if (!categoryShow)
                        appView.loadData(null, new MXAppCenterView.OnAppCenterViewLoadCallBack() {
                            @Override
                            public void loadComplete() {
                                customPullLayout.stopRefresh();
                            }
                        });
                    else {
                        categoryView.loadData(new MXAppCenterView.OnAppCenterViewLoadCallBack() {
                            @Override
                            public void loadComplete() {
                                customPullLayout.stopRefresh();
                            }
                        });
                    }
                }
                switchDiffHeaderByStyle();
                if (appCenterManager.getRefreshExtensionListener() != null) {
                    appCenterManager.getRefreshExtensionListener().onExtensionRefresh();
                }
            }
        });
    }

    /**
     * Places the manager's extension view below the app views. In list mode it is shown only when
     * client_appcenter_banner_hide_in_list_mode is false, and that flag defaults to true, which
     * hides it. In grid mode it follows the kit's banner setting. With no extension view, the
     * layout's visibility is left as it is.
     */
    private void initExtensionview() {
        View extensionView = appCenterManager.getExtensionView();
        if (extensionView != null) {
            if (isListMode()) {
                if (ResourceUtil.getConfBoolean(this, "client_appcenter_banner_hide_in_list_mode",true)) {
                    mAppCenterExtensionLayout.setVisibility(View.GONE);
                } else {
                    mAppCenterExtensionLayout.setVisibility(View.VISIBLE);
                    mAppCenterExtensionLayout.removeAllViews();
                    // As with the header, the view is detached from any earlier parent so addView
                    // does not fail when the method runs again after a mode change.
                    if (extensionView.getParent() != null) {
                        ViewGroup vg = (ViewGroup) extensionView.getParent();
                        vg.removeView(extensionView);
                    }
                    mAppCenterExtensionLayout.addView(extensionView);
                }
            } else {
                if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
                    mAppCenterExtensionLayout.setVisibility(View.VISIBLE);
                    mAppCenterExtensionLayout.removeAllViews();
                    if (extensionView.getParent() != null) {
                        ViewGroup vg = (ViewGroup) extensionView.getParent();
                        vg.removeView(extensionView);
                    }
                    mAppCenterExtensionLayout.addView(extensionView);
                } else {
                    mAppCenterExtensionLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The mode changed while the screen was paused, so the view visibility, banner and
        // extension placement are rebuilt. An empty stored mode skips this check.
        if (!TextUtils.isEmpty(appMode) && !appMode.equals(getCurrentMode())) {
            appMode = getCurrentMode();
            showAppView();
            switchDiffHeaderByStyle();
            initExtensionview();
        }

        // The manager is given the currently shown view on every resume, and onPause clears it
        // again. The network switch listener routes switches through netWorkChange.
        if (appCenterManager != null) {
            if (isListMode()) {
                if (!categoryShow)
                    appCenterManager.setAppView(appListView);
                else
                    appCenterManager.setAppView(categoryListView);
            } else {
                if (!categoryShow)
                    appCenterManager.setAppView(appView);
                else
                    appCenterManager.setAppView(categoryView);
            }
            appCenterManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {
                @Override
                public void switchNetwork(int netId) {
                    netWorkChange(netId);
                }
            });
        }
        // The user is re-read from the cache because the identity may have changed while the
        // screen was away.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
            // The identity's network differs from the one seen last, so netWorkChange reloads the
            // view and records the new network id from the cache.
            if (currentNetId != currentUserInfo.getCurrentIdentity().getNetwork_id()) {
                netWorkChange(currentNetId);
            } else {
                // Same network: a forced reload happens only when the kit config enables forced
                // app refresh and MXContext reports the refresh mark. Otherwise the stored app
                // list is read first to decide whether to force the load.
                if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh() && MXContext.getInstance().checkAppForceRefreshMark()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCommonApps(true);
                        }
                    });
                } else {
                    ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the app list for the current identity on a pool thread. The
                            // result is used only to pick forceUpdate, and the load itself runs
                            // back on the UI thread.
                            final List result = AppCenterController.getInstance().loadAppList(MXAppCenterActivity.this, currentUserInfo.getCurrentIdentity().getId());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean forceUpdate = false;
                                    // A null or empty result gives loadData(true); any non-empty
                                    // result gives loadData(false).
                                    if (result == null || result.isEmpty()) {
                                        forceUpdate = true;
                                    }
                                    updateCommonApps(forceUpdate);
                                }
                            });
                        }
                    });
                }
            }
            // Monitors are turned on only when a user identity is present, and only on the active
            // view. onPause turns off the same pair on the same view.
            if (isListMode()) {
                if (!categoryShow){
                    appListView.enableAppChangeMonitor();
                    appListView.enableAppNetworkMonitor();
                }
                else{
                    categoryListView.enableAppChangeMonitor();
                    categoryListView.enableAppNetworkMonitor();
                }
            } else {
                if (!categoryShow) {
                    appView.enableAppChangeMonitor();
                    appView.enableAppNetworkMonitor();
                } else{
                    categoryView.enableAppChangeMonitor();
                    categoryView.enableAppNetworkMonitor();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: releases the view from the manager, then turns off the active view's
        // network and change monitors and ends any edit in progress, all before the superclass
        // call.
        if (appCenterManager != null) {
            appCenterManager.clearAppView();
        }
        if (isListMode()) {
            if (!categoryShow) {
                appListView.disableAppNetworkMonitor();
                appListView.disableAppChangeMonitor();
                appListView.endEdit();
            } else {
                categoryListView.disableAppNetworkMonitor();
                categoryListView.disableAppChangeMonitor();
                categoryListView.endEdit();
            }
        } else {
            if (!categoryShow) {
                appView.disableAppNetworkMonitor();
                appView.disableAppChangeMonitor();
                appView.endEdit();
            } else {
                categoryView.disableAppNetworkMonitor();
                categoryView.disableAppChangeMonitor();
                categoryView.endEdit();
            }
        }
        super.onPause();
    }

    /**
     * 切换UserCredential的时候更新数据
     */
    protected void netWorkChange(int netId) {
        // The network id is taken from the cached current user. With no user or identity, the
        // method returns before reloading anything.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
            currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        } else {
            return;
        }
        // Only the active view reloads, and the banner is rebuilt afterwards.
        if (isListMode()) {
            if (!categoryShow)
                appListView.reLoad();
            else categoryListView.reLoad();
        } else {
            if (!categoryShow)
                appView.reLoad();
            else
                categoryView.reLoad();
        }
        switchDiffHeaderByStyle();
    }

    /**
     * Every header rebuild in this class goes through this method, which delegates to
     * initBannerShow.
     */
    private void switchDiffHeaderByStyle() {
        initBannerShow();
    }

    /**
     * In grid mode, reuses the first child of the extension header if it is already a date header
     * and rebinds it; otherwise it replaces the children with a new one. In list mode the layout
     * is emptied and hidden.
     */
    private void updateDateHeader() {
        final LinearLayout llAppCenterDate = appCenterExtensionHeaderLayout;
        if (!isListMode()) {
            llAppCenterDate.setVisibility(View.VISIBLE);
            View childView = llAppCenterDate.getChildAt(0);
            if (childView instanceof MXAppCenterDateHeaderView) {
                ((MXAppCenterDateHeaderView) childView).bindData();
            } else {
                llAppCenterDate.removeAllViews();
                MXAppCenterDateHeaderView headerView = new MXAppCenterDateHeaderView(this);
                llAppCenterDate.addView(headerView);
                headerView.bindData();
            }
        } else {
            llAppCenterDate.removeAllViews();
            llAppCenterDate.setVisibility(View.GONE);
        }
    }

    /**
     * Each call that shows the banner creates a new MXBannerViewPaper and replaces the header
     * layout's children, so every refresh or accepted configuration change starts with a fresh
     * banner. Visibility follows the same rules as initExtensionview.
     */
    private void initBannerShow() {
        if (isListMode()) {
            if (ResourceUtil.getConfBoolean(this, "client_appcenter_banner_hide_in_list_mode",true)) {
                appCenterHeaderLayout.setVisibility(View.GONE);
                return;
            } else {
                appCenterHeaderLayout.setVisibility(View.VISIBLE);
                mxBannerViewPaper = new MXBannerViewPaper(this);
                appCenterHeaderLayout.removeAllViews();
                appCenterHeaderLayout.addView(mxBannerViewPaper, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            if (MXKit.getInstance().getKitConfiguration().isBannerShow()) {
                appCenterHeaderLayout.setVisibility(View.VISIBLE);
                mxBannerViewPaper = new MXBannerViewPaper(this);
                appCenterHeaderLayout.removeAllViews();
                appCenterHeaderLayout.addView(mxBannerViewPaper, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                appCenterHeaderLayout.setVisibility(View.GONE);
            }
        }
    }

    private void requestBackLogDate() {
        // Runs only when both the backlog config flag and the GTasks feature are on; otherwise no
        // request is made.
        if (backlogShow && MXFeatureEngine.getInstance(MXAppCenterActivity.this).isGTasksEnable())
            new BackLogService().queryCalendarStatus("19000101", "20991231", new WBViewCallBack(MXAppCenterActivity.this) {
                @Override
                public void success(Object obj) {
                    super.success(obj);
                    if (obj == null)
                        return;
                    // The cast assumes the service returns day strings. Each string is split by
                    // position into year, month and day, and a string that fails to parse is
                    // skipped while the others still load.
                    List<String> scheme = (List<String>) obj;
                    List<Calendar> schemes = new ArrayList<>();
                    for (String day : scheme) {
                        try {
                            // yyyyMMdd
                            int year = Integer.parseInt(day.substring(0, 4));
                            int month = Integer.parseInt(day.substring(4, 6));
                            // The day takes everything after the sixth character, not just two
                            // characters.
                            int itemDay = Integer.parseInt(day.substring(6, day.length()));
                            // The month stays 1-based, as it is in the string; only
                            // showBackLogEditDialog subtracts one when it hands the month to
                            // java.util.Calendar.
                            schemes.add(getSchemeCalendar(year, month, itemDay, 0xFF13ACF0, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // mSchemeDate is a static list shared through CalendarViewDelegate. Clearing
                    // it before addAll replaces the marks from earlier responses instead of piling
                    // onto them. The calendar repaints only if initBackLogLayout found it.
                    CalendarViewDelegate.mSchemeDate.clear();
                    CalendarViewDelegate.mSchemeDate.addAll(schemes);
                    if (calendarView != null)
                        calendarView.setSchemeDate();
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                }
            });
    }

    /**
     * A tap on a day opens the backlog calendar screen for that day, and a long press opens the
     * create dialog. Selections reported with click false are ignored.
     */
    void initCalendarListener() {
        if (backlogShow && MXFeatureEngine.getInstance(MXAppCenterActivity.this).isGTasksEnable()) {
            calendarView.setDateSelectedListener(new CalendarView.OnDateSelectedListener() {
                @Override
                public void onDateSelected(Calendar calendar, boolean click) {
                    if (click)
                        MXBackLogCalendarActivity.start(MXAppCenterActivity.this, calendar);
                }
            });
            calendarView.setDateLongClickListener(new CalendarView.OnDateLongClickListener() {
                @Override
                public void onDateLongClick(Calendar calendar) {
                    showBackLogEditDialog(calendar);
                }
            }, true);
        }
    }

    /**
     * Looks up the calendar and badge layouts. With the feature off, both are hidden and
     * calendarView stays null, which the date callbacks check before repainting.
     */
    void initBackLogLayout() {
        mCalendarLayout = (LinearLayout) findViewById(R.id.mx_calendar_layout);
        backLogLayout = (LinearLayout) findViewById(R.id.mx_backlog_layout);
        if (backlogShow && MXFeatureEngine.getInstance(MXAppCenterActivity.this).isGTasksEnable()) {
            calendarView = (CalendarView) findViewById(R.id.mx_calendar_week_view);
            mCalendarLayout.setVisibility(View.VISIBLE);
            // columnNum changes only on this path, so the badge pages match the screen width.
            columnNum = getColumn(MXAppCenterActivity.this);
            initCalendarListener();
        } else {
            mCalendarLayout.setVisibility(View.GONE);
            backLogLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches badge entries and rebuilds the paged panel with init true, which resets it to the
     * first page. A null result leaves the panel as it was, and an empty list hides it. It is also
     * called again after a backlog item is created.
     */
    void requestBackLogBadge() {
        if (backlogShow && MXFeatureEngine.getInstance(MXAppCenterActivity.this).isGTasksEnable()) {
            BackLogService backLogService = new BackLogService();
            backLogService.queryBacklogBadge(new WBViewCallBack(MXAppCenterActivity.this) {
                @Override
                public void success(Object obj) {
                    super.success(obj);
                    if (obj == null)
                        return;
                    List<BackLogBadgeBean> scorllList = (List<BackLogBadgeBean>) obj;
                    if (scorllList == null || scorllList.isEmpty()) {
                        backLogLayout.setVisibility(View.GONE);
                    } else {
                        prepareBackLogView(scorllList, true);
                        backLogLayout.setVisibility(View.VISIBLE);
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
     * Index of the selected badge page. The pager listener updates it so that a rebuild with init
     * false can return to the same page.
     */
    int pageCount = 0;

    /**
     * Splits the badges into pages, pads each page with placeholders to a full row, turns each
     * page into a non-scrolling grid, adds one dot per page and sets the pages on the pager. The
     * inflated panel is kept at child index 1 of backLogLayout and reused on later calls.
     */
    void prepareBackLogView(List<BackLogBadgeBean> panelScrollList, boolean init) {
        View rootView = backLogLayout.getChildAt(1);
        // The panel is inflated and inserted at index 1 only the first time; later calls find it
        // there.
        if (rootView == null) {
            rootView = View.inflate(MXAppCenterActivity.this, R.layout.mx_app_backlog_layout, null);
            backLogLayout.addView(rootView, 1);
        }
        final WrapContentHeightViewPager mBackLogViewPager = (WrapContentHeightViewPager) rootView.findViewById(R.id.mx_backlog_panel_flipper);
        final LinearLayout mPointLayout = (LinearLayout) rootView.findViewById(R.id.mx_backlog_panel_dot);
        List<List<BackLogBadgeBean>> panelScrollTotalList = new ArrayList<>();
        List<List<BackLogBadgeBean>> panelScrollSubList = new ArrayList<>();
        int rowNum = 1;
        List<BackLogBadgeBean> tempList = null;
        // Counts the items in the page being filled; it returns to 0 each time a page is closed.
        int secondLoopIndex = 0;
        // Split the badges into pages of columnNum * rowNum items
        for (int i = 0; i < panelScrollList.size(); i++) {
            if (secondLoopIndex == 0)
                tempList = new ArrayList<>();
            if (secondLoopIndex < columnNum * rowNum && tempList != null) {
                tempList.add(panelScrollList.get(i));
                secondLoopIndex++;
            }
            // Example with columnNum 3, rowNum 1 and 7 badges: pages close when the count reaches
            // 3, after items 3 and 6, and the last item closes a third page of one. The sizes are
            // therefore 3, 3 and 1.
            if (secondLoopIndex == columnNum * rowNum || (i == panelScrollList.size() - 1 && !tempList.isEmpty())) {
                panelScrollTotalList.add(tempList);
                secondLoopIndex = 0;
            }
        }
        // Pad every page with placeholders up to a full row
        if (panelScrollTotalList.isEmpty()) {
            List<BackLogBadgeBean> tempList1 = new ArrayList<>();
            for (int i = 0; i < columnNum * rowNum; i++) {
                BackLogBadgeBean appScrollBadgeBean = new BackLogBadgeBean();
                appScrollBadgeBean.setPlaceHolder(true);
                tempList1.add(appScrollBadgeBean);
            }
            panelScrollSubList.add(tempList1);
        } else {
            for (List<BackLogBadgeBean> tempList1 : panelScrollTotalList) {
                // Continuing the example, the page of 1 gives 1 % 3 = 1, so 3 - 1 = 2 placeholders
                // are added. Full pages give 0 and get none.
                int addNum = tempList1.size() % (columnNum * rowNum);
                if (addNum > 0) {
                    addNum = columnNum * rowNum - addNum;
                }
                for (int i = 0; i < addNum; i++) {
                    BackLogBadgeBean appScrollBadgeBean = new BackLogBadgeBean();
                    appScrollBadgeBean.setPlaceHolder(true);
                    tempList1.add(appScrollBadgeBean);
                }
                panelScrollSubList.add(tempList1);
            }
        }
        List<View> viewPages = new ArrayList<>();
        // One grid per page, with columnNum columns so that each page shows exactly one row of
        // items.
        for (int k = 0; k < panelScrollSubList.size(); k++) {
            NoScrollGridView appPanelGridView = new NoScrollGridView(this);
            BackLogPanelAdapter appPanelAdapter = new BackLogPanelAdapter(MXAppCenterActivity.this, panelScrollSubList.get(k));
            appPanelGridView.setAdapter(appPanelAdapter);
            appPanelGridView.setNumColumns(columnNum);
            // Zero colors for the background, cache hint and selector keep the grid transparent
            // and without a press highlight.
            appPanelGridView.setBackgroundColor(0);
            appPanelGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            appPanelGridView.setCacheColorHint(0);
            appPanelGridView.setSelector(new ColorDrawable(0));
            appPanelGridView.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            appPanelGridView.setGravity(Gravity.CENTER);
            viewPages.add(appPanelGridView);
        }
        final List<ImageView> appPointViews = new ArrayList<ImageView>();
        mPointLayout.removeAllViews();
        // One dot per page, sized and spaced in raw pixels.
        for (int i = 0; i < viewPages.size(); i++) {
            ImageView pointView = new ImageView(this);
            pointView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 14;
            layoutParams.height = 14;
            mPointLayout.addView(pointView, layoutParams);
            // With init true, pageCount resets and the first dot is marked. Otherwise the dot at
            // the saved pageCount is marked.
            if (init) {
                pageCount = 0;
                if (i == 0) {
                    pointView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                }
            } else {
                if (i == pageCount) {
                    pointView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                }
            }
            appPointViews.add(pointView);
        }
        // The pager adapter is replaced on every rebuild. With init false the pager returns to the
        // page saved in pageCount.
        mBackLogViewPager.setAdapter(new ConversationSmileyViewPagerAdapter(viewPages));
        if (init) {
            pageCount = 0;
            mBackLogViewPager.setCurrentItem(0);
        } else {
            mBackLogViewPager.setCurrentItem(pageCount);
        }
        mBackLogViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                pageCount = position;
                for (int i = 0; i < appPointViews.size(); i++) {
                    if (position == i) {
                        appPointViews.get(i).setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                    } else {
                        appPointViews.get(i).setBackgroundResource(R.drawable.mx_added_app_panel_dot_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Divides the screen width by the grid item width and clamps the result between the minimum
     * and maximum read from string resources, which must parse as integers. Example: a 1080-pixel
     * screen, 270-pixel items, minimum 3 and maximum 5 give 1080 / 270 = 4, which lies between
     * them, so 4 is returned. A quotient of 3 or less returns the minimum, and 5 or more returns
     * the maximum.
     */
    public int getColumn(Context context) {
        int width = WindowUtils.getScreenWidth(context);
        int gridViweItemWidth = (int) context.getResources().getDimension(R.dimen.mx_default_grid_item_width);
        int minColoums = Integer.parseInt(context.getString(R.string.app_center_gridview_minColum));
        int maxColoums = Integer.parseInt(context.getString(R.string.app_center_gridview_maxColum));
        int coloums = width / gridViweItemWidth;
        if (coloums <= minColoums) {
            return minColoums;
        } else if (coloums < maxColoums) {
            return coloums;
        } else {
            return maxColoums;
        }
    }


    /**
     * Asks for a title for a new backlog item on the long-pressed day. The dialog message shows
     * the bean's month and day as they are.
     */
    void showBackLogEditDialog(final Calendar calendar) {
        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setMessage(getString(R.string.mx_creat_backlog_dialog_title, String.valueOf(calendar.getMonth()), String.valueOf(calendar.getDay())));
        final EditText editText = new EditText(this);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setHint(getString(R.string.mx_creat_backlog_dialog_edit_hint));
        editText.setMaxLines(5);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.mx_creat_backlog_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final String title = editText.getText().toString();
                // An empty title shows a toast and closes the dialog without calling the service.
                if (TextUtils.isEmpty(title)) {
                    WBSysUtils.toast(MXAppCenterActivity.this, getString(R.string.mx_new_backlog_title_is_empty_tip), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                    return;
                }

                Date date = new Date();
                long timestamp = date.getTime() / 1000;
                final int year = calendar.getYear();
                final int month = calendar.getMonth();
                final int day = calendar.getDay();
                // Selected day, at the start of the next hour
                java.util.Calendar dialogCalander = java.util.Calendar.getInstance();
                java.util.Calendar calendarTemp = java.util.Calendar.getInstance();
                calendarTemp.add(java.util.Calendar.HOUR_OF_DAY, 1);
                // month - 1 is needed because java.util.Calendar months start at 0, while the
                // calendar bean's are 1-based. Example: at 14:20, calendarTemp's hour becomes 15,
                // so the item starts at 15:00 on the chosen day. At 23:20 the added hour wraps to
                // 0, which gives 00:00 on the chosen day.
                dialogCalander.set(year, month - 1, day, calendarTemp.get(java.util.Calendar.HOUR_OF_DAY), 0);
                // Without a current identity the dialog just closes and nothing is added.
                if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
                    BackLogService backLogService = new BackLogService();
                    // The start time is sent as whole seconds since the epoch, in a string. A
                    // blocking progress dialog is shown while the request runs.
                    backLogService.addBackLog(title, String.valueOf(dialogCalander.getTimeInMillis() / 1000), null, null, null, null, null, new WBViewCallBack(MXAppCenterActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title),
                            getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                        @Override
                        public void success(Object obj) {
                            super.success(obj);
                            // Appends the day to the shared scheme list so that its mark appears
                            // without querying the dates again, then re-fetches the badges.
                            CalendarViewDelegate.mSchemeDate.add(getSchemeCalendar(year,  month,  day, 0xFF13ACF0, null));
                            if (calendarView != null)
                                calendarView.setSchemeDate();
                            requestBackLogBadge();
                            dialog.dismiss();
                        }

                        @Override
                        public void failure(MXError error) {
                            // On failure the dialog only closes, and the calendar and badges stay
                            // as they were.
                            super.failure(error);
                            dialog.dismiss();
                        }
                    });

                } else {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog creatDialog = builder.create();
        creatDialog.setCancelable(true);
        creatDialog.show();
    }

    /**
     * Builds a calendar bean that marks a single day with the given color and text. The month is
     * stored as given, and both callers pass it 1-based.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        calendar.addScheme(new Calendar.Scheme());
        return calendar;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only grid mode rebuilds the banner here; in list mode a configuration change does
        // nothing in this method.
        if (!isListMode()) {
            long time = System.currentTimeMillis();
            long timeD = time - lastTimeClick;
            // Example: changes at 0 ms and 600 ms after the last accepted one: the second is
            // dropped because 600 < 1000. A change at 1200 ms is accepted and becomes the new
            // reference time.
            if (timeD < 1000) {
                return;
            }
            lastTimeClick = time;
            switchDiffHeaderByStyle();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Collects whichever of the two permissions have not been granted yet.
        String[] permisinos = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        List<String> needPermisions = new ArrayList<>();
        for (String p : permisinos) {
            int state = ContextCompat.checkSelfPermission(this, p);
            if (state != PackageManager.PERMISSION_GRANTED) {
                needPermisions.add(p);
            }
        }
        // The request goes through the parent activity and only on API 23 and above. With no
        // parent, or with everything granted, nothing is requested.
        if (!needPermisions.isEmpty() && getParent() != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                getParent().requestPermissions(needPermisions.toArray(new String[needPermisions.size()]), 2001);
            }
        }
    }

    /**
     * Asks the manager every time instead of caching the result, so a mode change takes effect on
     * the next call. appMode is the cached copy, used only for change detection in onResume.
     */
    private boolean isListMode() {
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        return appCenterManager.isListMode(this);
    }

    private String getCurrentMode() {
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        return appCenterManager.getCurrentMode(this);
    }

    /**
     * Shows the list or grid container and, inside it, either the category view or the plain view.
     * Drag editing is set from config, defaulting to true, and only on the plain grid view.
     */
    private void showAppView() {
        if (isListMode()) {
            listViewLayout.setVisibility(View.VISIBLE);
            gridViewLayout.setVisibility(View.GONE);
            if (categoryShow) {
                categoryListView.setVisibility(View.VISIBLE);
                appListView.setVisibility(View.GONE);
            }else {
                categoryListView.setVisibility(View.GONE);
                appListView.setVisibility(View.VISIBLE);
            }
        } else {
            listViewLayout.setVisibility(View.GONE);
            gridViewLayout.setVisibility(View.VISIBLE);
            if (categoryShow) {
                categoryView.setVisibility(View.VISIBLE);
                appView.setVisibility(View.GONE);
            } else {
                categoryView.setVisibility(View.GONE);
                appView.setVisibility(View.VISIBLE);
                appView.setGridViewEditEnable(ResourceUtil.getConfBoolean(this, "mx_appcenter_drag_enable", true));
            }
        }
    }


}
