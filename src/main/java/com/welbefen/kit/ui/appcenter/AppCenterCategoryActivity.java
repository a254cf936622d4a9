/*
 * Shows the apps of one app-center category, either as a grid (MXAppCenterView) or as a list
 * (MXAppCenterListView), depending on the app center manager's list-mode setting. onCreate reads
 * the category AppInfo and the all-apps flag from the intent, then binds the views and starts
 * app-change monitoring on both views. onResume sets the title and loads the category's apps
 * through HandleAppCenterData into the active view. It also installs edit listeners that save a
 * reordered app list for the current identity. onPause ends any edit in progress, and onDestroy
 * stops the monitoring that onCreate started.
 */
package com.welbefen.kit.ui.appcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.CustomPullLayout;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.List;

/**
 * 应用中心列表页
 *
 */
public class AppCenterCategoryActivity extends BaseActivity {

    /**
     * Intent extra key for the serialized category AppInfo. The extra is required, because
     * onResume and the refresh listener call methods on appInfo without a null check.
     */
    public static final String INTER_CATEGORY_PAGE = "INTER_CATEGORY_PAGE";

    /**
     * Intent extra key for a boolean that defaults to false. When true, pull-to-refresh is turned
     * off and the grid's loadCategoryData receives false as its second argument.
     */
    public static final String IS_ALL_APPS_PAGE = "is_all_apps_page";

    private MXAppCenterView appView = null;

    private UserAccount currentUserInfo;

    private TextView title;

    private ImageButton title_left_button;

    private Button finish_edit_btn;

    private LinearLayout appCenterHeaderLayout;

    private CustomPullLayout customPullLayout;

    private MXAppCenterListView appListView;

    private RelativeLayout gridViewLayout;

    private RelativeLayout listViewLayout;

    private RelativeLayout headerContainer;

    private boolean isAllAppsPage;

    private int currentNetId = 0;

    private AppCenterManager appCenterManager;

    /**
     * Lock object used only around stopRefresh in the two load-complete callbacks.
     */
    private Object uniqueInstance = new Object();

    private AppInfo appInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_tab_app_center);
        appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Requires a cached current user that has a current identity, since both are dereferenced
        // here.
        currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        // Intent data must be read before initView, because initView reads isAllAppsPage to decide
        // whether pull-to-refresh is allowed.
        handleIntentData();
        initView();

        // Monitoring is started on both views whatever the display mode, matching the two disable
        // calls in onDestroy.
        appView.enableAppChangeMonitor();
        appListView.enableAppChangeMonitor();
    }


    private void handleIntentData() {
        appInfo = (AppInfo) getIntent().getSerializableExtra(INTER_CATEGORY_PAGE);
        isAllAppsPage = getIntent().getBooleanExtra(IS_ALL_APPS_PAGE,false);
    }

    private void initView() {
        appView = (MXAppCenterView) findViewById(R.id.app_center_view);
        appListView = (MXAppCenterListView) findViewById(R.id.app_center_list_view);
        gridViewLayout = (RelativeLayout) findViewById(R.id.app_center_grid_layout);
        listViewLayout = (RelativeLayout) findViewById(R.id.app_center_list_layout);
        headerContainer = (RelativeLayout) findViewById(R.id.view_header);
        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        finish_edit_btn = (Button) findViewById(R.id.finish_edit_btn);
        customPullLayout = (CustomPullLayout) findViewById(R.id.mx_app_center_content);
        appCenterHeaderLayout = (LinearLayout) findViewById(R.id.app_center_header_layout);
        // Exactly one of the two layouts is made visible, depending on the list-mode setting at
        // the time the views are created.
        if (isListMode()) {
            gridViewLayout.setVisibility(View.GONE);
            listViewLayout.setVisibility(View.VISIBLE);
            appListView.setVisibility(View.VISIBLE);
        } else {
            gridViewLayout.setVisibility(View.VISIBLE);
            listViewLayout.setVisibility(View.GONE);
            appView.setVisibility(View.VISIBLE);
        }
        title = (TextView) findViewById(R.id.title);
        title_left_button.setVisibility(View.VISIBLE);

        // Drag editing of the grid can be switched off with the boolean config resource
        // mx_appcenter_drag_enable, which defaults to true.
        appView.setGridViewEditEnable(ResourceUtil.getConfBoolean(this, "mx_appcenter_drag_enable", true));

        title_left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        finish_edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends editing on both views, whichever one is currently visible.
                if (appView != null) {
                    appView.endEdit();
                }
                if (appListView != null) {
                    appListView.endEdit();
                }
            }
        });
        appCenterHeaderLayout.setVisibility(View.GONE);

        // Pull-to-refresh is offered only on a single category's page, not on the all-apps page.
        customPullLayout.setPullRefreshAble(!isAllAppsPage);
        customPullLayout.setOnRefreshListener(new CustomPullLayout.onRefreshListener() {
            @Override
            public void refresh() {
                // A refresh reloads appInfo.getApps() into the current view, and the pull
                // indicator is stopped only once that view reports loadComplete.
                if (isListMode()) {
                    appListView.loadData(appInfo.getApps(), new MXAppCenterListView.OnAppCenterViewLoadCallBack() {
                        @Override
                        public void loadComplete() {
                            synchronized (uniqueInstance) {
                                customPullLayout.stopRefresh();
                            }
                        }
                    });
                } else {
                    appView.loadData(appInfo.getApps(), new MXAppCenterView.OnAppCenterViewLoadCallBack() {
                        @Override
                        public void loadComplete() {
                            synchronized (uniqueInstance) {
                                customPullLayout.stopRefresh();
                            }
                        }
                    });
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        title.setText(appInfo.getName());

        appView.setIsCategoryPage(true);
        appListView.setIsCategoryPage(true);

        // Category data is looked up again on every resume, so the screen reflects the latest
        // stored data each time it returns to the foreground.
        List<AppInfo> data = HandleAppCenterData.getInstance().getAppInfoByCategoryId(this,appInfo.getApps());

        if (isListMode()) {
            appListView.loadCategoryData(data);
        } else {
            appView.loadCategoryData(data,!isAllAppsPage);
        }

        // New listener instances replace the old ones on every resume.
        appView.setCategoryChangeListener(new CategoryChangeListener() {
            @Override
            public void gridEditStart() {
                finish_edit_btn.setVisibility(View.VISIBLE);
            }

            @Override
            public void gridEditEnd(List<String> valueList) {
                // save
                if (currentUserInfo == null) {
                    return;
                }
                // The saved order is keyed by the category's app id and the current identity id,
                // so each identity keeps its own order per category. When no user is cached, the
                // early return above also leaves the done button visible.
                int identityId = currentUserInfo.getCurrentIdentity().getId();
                DBStoreHelper.getInstance(AppCenterCategoryActivity.this).updateCategoryAppsOrder(appInfo.getApp_id(),valueList, identityId);
                finish_edit_btn.setVisibility(View.GONE);
            }

            @Override
            public void gridCategoryReLoadData() {
                // Reload repeats the same lookup as onResume and passes the same !isAllAppsPage
                // flag.
                List<AppInfo> data = HandleAppCenterData.getInstance().getAppInfoByCategoryId(AppCenterCategoryActivity.this,appInfo.getApps());
                appView.loadCategoryData(data,!isAllAppsPage);
            }
        });

        appListView.setCategoryChangeListener(new CategoryChangeListener() {
            @Override
            public void gridEditStart() {
                // Unlike the grid, the list view is told to start dragging here when editing
                // begins.
                appListView.startDrag();
                finish_edit_btn.setVisibility(View.VISIBLE);
            }

            @Override
            public void gridEditEnd(List<String> valueList) {
                // save
                if (currentUserInfo == null) {
                    return;
                }
                int identityId = currentUserInfo.getCurrentIdentity().getId();
                DBStoreHelper.getInstance(AppCenterCategoryActivity.this).updateCategoryAppsOrder(appInfo.getApp_id(),valueList, identityId);
                finish_edit_btn.setVisibility(View.GONE);
            }

            @Override
            public void gridCategoryReLoadData() {
                List<AppInfo> data = HandleAppCenterData.getInstance().getAppInfoByCategoryId(AppCenterCategoryActivity.this,appInfo.getApps());
                appListView.loadCategoryData(data);

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any edit in progress on both views.
        if (appView != null) {
            appView.endEdit();
        }
        if (appListView != null) {
            appListView.endEdit();
        }
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.disableAppChangeMonitor();
        }
        if (appListView != null) {
            appListView.disableAppChangeMonitor();
        }
        super.onDestroy();

    }

    /**
     * The mode is queried from the engine's manager on every call rather than cached or taken from
     * the appCenterManager field.
     */
    private boolean isListMode() {
        return MXUIEngine.getInstance().getAppCenterManager().isListMode(this);
    }

    /**
     * Callbacks from the grid and list views: editing started, editing ended with the reordered
     * values to save, and a request to reload the category data.
     */
    public interface CategoryChangeListener {

        void gridEditStart();

        void gridEditEnd(List<String> valueList);

        void gridCategoryReLoadData();

    }
}
