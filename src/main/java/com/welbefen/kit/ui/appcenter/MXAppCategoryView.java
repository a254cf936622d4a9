/*
 * Shows the current user's apps as a vertical stack of category sections, each with its own
 * MXAppCenterView grid. A remote load fetches the user's app list from the server and merges it
 * with the locally stored apps. A local load then reads categories back from HandleAppCenterData,
 * sorts them and rebuilds the sections on the main thread. Section views are cached by category
 * app id in categoryAppViewMap, and the bulk monitor and edit methods walk that cache. Each
 * rebuild ends by asking the server which apps can be installed or upgraded automatically within
 * the configured size limit.
 */
package com.welbefen.kit.ui.appcenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppCategoryInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.news.common.NewsManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MXAppCategoryView extends LinearLayout {

    /**
     * Cache of inflated section views keyed by category app id. Each rebuild replaces it whole, so
     * only categories from the last list stay cached, and it is the only collection the bulk
     * methods iterate.
     */
    private Map<String, View> categoryAppViewMap;
    /**
     * Categories in display order. In home mode this is narrowed to a view of its first entry
     * only.
     */
    private List<AppCategoryInfo> categoryInfoList;
    private Context mContext;
    /**
     * Set only by loadData(callback). When it is null, remote load results neither end edit mode
     * nor report completion.
     */
    private MXAppCenterView.OnAppCenterViewLoadCallBack callBack;
    /**
     * Snapshot of the cached user, taken at construction and refreshed only by reLoad. While it is
     * null, loading does nothing.
     */
    private UserAccount currentUserInfo = null;
    /**
     * Home mode shows just the first category with at most eight apps and a more link instead of
     * the dot. It also disables drag editing.
     */
    private boolean isHome = false;

    /**
     * All three constructors do the same setup, so a change here must be repeated in the other
     * two.
     */
    public MXAppCategoryView(Context context) {
        super(context);
        this.mContext = context;
        categoryInfoList = new ArrayList<>();
        categoryAppViewMap = new HashMap<String, View>();
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    public MXAppCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        categoryInfoList = new ArrayList<>();
        categoryAppViewMap = new HashMap<String, View>();
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    @TargetApi(11)
    public MXAppCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        categoryInfoList = new ArrayList<>();
        categoryAppViewMap = new HashMap<String, View>();
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    /**
     * Stores the completion callback and always starts with a server request.
     */
    public void loadData(MXAppCenterView.OnAppCenterViewLoadCallBack callBack) {
        this.callBack = callBack;
        loadData(true);
    }

    /**
     * With fromRemote the server is queried first and the local path runs from its callbacks.
     * Otherwise categories are read from local data and rendered. Returns silently when no user
     * was cached.
     */
    public void loadData(boolean fromRemote) {
        if (currentUserInfo == null) {
            return;
        }
        // The current identity's id scopes both the local app list and the server request.
        int currentUserId = currentUserInfo.getCurrentIdentity().getId();
        if (fromRemote) {
            // The local app list is captured before the request so the success handler can work
            // out which stored apps the server no longer returns.
            requestUserApps(AppCenterController.getInstance().loadAppList(
                    mContext, currentUserId));
        } else {
            List<AppCategoryInfo> appCategoryList = null;
            appCategoryList = HandleAppCenterData
                    .getInstance().getCategoryApps(mContext);

            // A null result is treated the same as no categories.
            if (appCategoryList == null) {
                appCategoryList = new ArrayList<>();
            }

            // With no categories there is no grid left to edit, so any edit mode listener is told
            // editing has ended.
            if (appCategoryList.isEmpty()) {
                if (MXUIEngine.getInstance().getAppCenterManager()
                        .getEditModeListener() != null) {
                    MXUIEngine.getInstance().getAppCenterManager()
                            .getEditModeListener().onEndEditMode();
                }
            }

            categoryInfoList.clear();
            categoryInfoList.addAll(appCategoryList);

            // sort by display order
            Collections.sort(categoryInfoList, new Comparator<AppCategoryInfo>() {

                @Override
                public int compare(AppCategoryInfo l, AppCategoryInfo r) {
                    // Orders by display order descending, then network id ascending, then oid
                    // ascending. For example, with l at display order 5 and r at 3, 3 - 5 = -2, so
                    // the category with 5 comes first.
                    int ret = 0;
                    int rDisplayOrder = r.getDisPlayOrder();
                    int lDisplayOrder = l.getDisPlayOrder();
                    if (rDisplayOrder == lDisplayOrder) {
                        int rNetWorkId = r.getNetWorkId();
                        int lNetWorkId = l.getNetWorkId();
                        if (rNetWorkId == lNetWorkId) {
                            int rOid = r.getOid();
                            int lid = l.getOid();
                            ret = (lid - rOid);
                        } else {
                            ret = (lNetWorkId - rNetWorkId);
                        }
                    } else {
                        ret = (rDisplayOrder - lDisplayOrder);
                    }
                    return ret;
                }
            });

            // subList keeps a view of the first category, and its child list is then cut to the
            // first eight apps: twelve apps become eight, five stay five.
            if (isHome && categoryInfoList.size() > 0) {
                categoryInfoList = categoryInfoList.subList(0, 1);

                for (int catIndex = 0; catIndex < categoryInfoList.size(); catIndex++) {
                    AppCategoryInfo appCategory = categoryInfoList
                            .get(catIndex);
                    List<AppInfo> childApps = appCategory.getChildApps();
                    childApps = childApps.subList(0, childApps.size() > 8 ? 8
                            : childApps.size());
                    appCategory.setChildApps(childApps);
                }

            }

            // Rebuilding touches views, so it is posted to the main looper, because this path is
            // also reached from the request callbacks and the grid listeners.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Removes every child, then lets each category reuse its cached section view or inflate a new
     * one. The cache is then replaced by the views used in this pass, which drops sections for
     * removed categories. Ends by starting the automatic install check.
     */
    private void notifyDataSetChanged() {

        removeAllViews();

        Map<String, View> categoryAppViewTempMap = new HashMap<String, View>();
        for (final AppCategoryInfo catInfo : categoryInfoList) {
            View contentView = null;
            ViewHolder holder = null;
            // A new category gets an inflated section with its holder wired up. Dot and more
            // visibility are fixed from home mode at inflation time, so changing isHome later does
            // not affect cached sections.
            if (!categoryAppViewMap.containsKey(catInfo.getCategoryAppId())) {
                holder = new ViewHolder();
                contentView = View.inflate(mContext, R.layout.mx_app_category_list_item, null);
                holder.title = (TextView) contentView.findViewById(R.id.mx_app_category_list_item_title);
                holder.dot = (RelativeLayout) contentView.findViewById(R.id.mx_app_category_list_item_dot);
                holder.more = (TextView) contentView.findViewById(R.id.mx_app_category_list_item_more);

                // The more link asks the news manager to switch to tab index 1, if a tab switcher
                // is registered.
                holder.more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewsManager.ChangeCurrentTab changeCurrentTab = MXUIEngine.getInstance()
                                .getNewsManager().getChangeCurrentTab();
                        if (changeCurrentTab != null) {
                            changeCurrentTab.change(1);
                        }
                    }
                });

                if (isHome) {
                    holder.dot.setVisibility(View.GONE);
                    holder.more.setVisibility(View.VISIBLE);
                } else {
                    holder.dot.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                }

                holder.appCenterView = (MXAppCenterView) contentView.findViewById(R.id.app_center_view);
                // The holder is stored as the tag so later rebuilds and the bulk methods can reach
                // this section's grid.
                contentView.setTag(holder);
                categoryAppViewTempMap.put(catInfo.getCategoryAppId(), contentView);
                addView(contentView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // A cached category reuses its section and the holder kept in the tag.
                contentView = categoryAppViewMap.get(catInfo.getCategoryAppId());
                if (contentView != null) {
                    holder = (ViewHolder) contentView.getTag();
                }
                categoryAppViewTempMap.put(catInfo.getCategoryAppId(), contentView);
                // addView throws if the child still has a parent, so the view is detached first.
                // After removeAllViews this matters only if the view sits in another parent.
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                addView(contentView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }


            // Captured per category so the edit-end listener saves the order under the right
            // category.
            final String caAppId = catInfo.getCategoryAppId();

            /**
             * 是否允许移动
             */

            if (ResourceUtil.getConfBoolean(mContext, "mx_appcenter_drag_enable", true)) {
                // Drag editing follows the mx_appcenter_drag_enable setting, which defaults to
                // true. Home mode then always turns it off.
                holder.appCenterView.setGridViewEditEnable(true);
            } else {
                holder.appCenterView.setGridViewEditEnable(false);
            }

            if (isHome) {
                holder.appCenterView.setGridViewEditEnable(false);
            }

            String catInfoName = catInfo.getCategoryName();

            // A category name equal to one of the tab titles is replaced by a category-specific
            // display name. Other names are shown unchanged.
            if (!TextUtils.isEmpty(catInfoName)) {
                if (catInfoName.equals(getResources().getString(R.string.tab_employment))) {
                    catInfoName = getResources().getString(R.string.mx_app_category_default_name_for_employment);
                } else if (catInfoName.equals(getResources().getString(R.string.tab_non_public_title))) {
                    catInfoName = getResources().getString(R.string.mx_app_category_default_name_for_non_public_title);
                } else if (catInfoName.equals(getResources().getString(R.string.tab_appcenter))) {
                    catInfoName = getResources().getString(R.string.mx_app_category_default_name_for_my_app);
                }
            }

            holder.title.setText(catInfoName);
            holder.appCenterView.setIsCategoryPage(true);
            // The grid is refilled on every rebuild, including for reused sections.
            holder.appCenterView.loadCategoryData(catInfo.getChildApps(), true);
            holder.appCenterView
                    .setCurrentCategoryId(String.valueOf(catInfo.getOid()));

            // The listener is replaced on each rebuild and links grid events back to this view.
            // Reload re-reads local data, edit start spreads edit mode to all sections, and edit
            // end saves the new app order.
            holder.appCenterView
                    .setCategoryChangeListener(new AppCenterCategoryActivity.CategoryChangeListener() {

                        @Override
                        public void gridCategoryReLoadData() {
                            // Local-only reload, so no server request is made.
                            loadData(false);
                        }

                        @Override
                        public void gridEditStart() {
                            if (MXUIEngine.getInstance().getAppCenterManager()
                                    .getEditModeListener() != null) {
                                MXUIEngine.getInstance().getAppCenterManager()
                                        .getEditModeListener().onStartEditMode();
                            }
                            // Puts every cached section into delete and edit mode, not only the
                            // one where editing started.
                            handleEditStatus();
                        }

                        @Override
                        public void gridEditEnd(List<String> appids) {
                            if (currentUserInfo == null) {
                                return;
                            }
                            int currentUserId = currentUserInfo.getCurrentIdentity().getId();
                            // Saves the reordered app ids for this category under the current
                            // identity before notifying the listener.
                            DBStoreHelper.getInstance(mContext)
                                    .updateCategoryAppsOrder(caAppId, appids, currentUserId);
                            if (MXUIEngine.getInstance().getAppCenterManager()
                                    .getEditModeListener() != null) {
                                MXUIEngine.getInstance().getAppCenterManager()
                                        .getEditModeListener().onEndEditMode();
                            }
                        }
                    });
        }

        categoryAppViewMap.clear();
        categoryAppViewMap.putAll(categoryAppViewTempMap);
        autoInstallOrUpgrade();
    }

    /**
     * 网络请求该用户下应用列表
     */
    private void requestUserApps(final List<AppInfo> localApps) {
        // Merges the server's list into local storage and deletes local apps the server no longer
        // lists, then renders from local data. On failure it renders whatever is already stored.
        WBViewCallBack callBack = new WBViewCallBack(mContext) {
            @Override
            public void success(Object obj) {
                // Edit mode is ended and completion reported only when a load callback was
                // supplied.
                if (MXAppCategoryView.this.callBack != null) {
                    endEdit();
                    MXAppCategoryView.this.callBack.loadComplete();
                }
                // With force refresh enabled, the mark is cleared as soon as a response arrives,
                // even an empty one.
                if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                    // 在应用列表加载完成后需要清空强制刷新标识位
                    MXContext.getInstance().clearAppForceRefreshMark();
                }
                if (obj == null) {
                    return;
                }
                List<AppInfo> updateApps = new ArrayList<AppInfo>();
                AppInfo appInfo = null;
                // The result is used as an ArrayList of AppInfo.
                ArrayList<AppInfo> appInfoList = (ArrayList<AppInfo>) obj;
                for (int i = 0; i < appInfoList.size(); i++) {
                    appInfo = appInfoList.get(i);
                    String appId = appInfo.getApp_id();

                    /**
                     *如果网络返回的结果集中包含了本地已存的应用，则从本地存储结果集中删除此应用
                     */
                    if (localApps != null && !localApps.isEmpty()) {
                        // Removes the first local app with the same non-empty id, so after the
                        // outer loop localApps holds only apps missing from the server result. For
                        // example, local A, B and C with server A and C leaves B.
                        for (int j = 0; j < localApps.size(); j++) {
                            AppInfo tempApp = localApps.get(j);
                            if (tempApp.getApp_id() != null
                                    && !"".equals(tempApp.getApp_id())
                                    && tempApp.getApp_id().equals(appId)) {
                                localApps.remove(tempApp);
                                break;
                            }
                        }
                    }

                    // Every server app is queued for update, whether or not it was stored locally.
                    updateApps.add(appInfo);
                }
                if (!updateApps.isEmpty()) {
                    AppCenterController.getInstance().updateAppList(mContext,
                            updateApps);
                }

                // Stale local apps are deleted only when the server returned at least one app, so
                // an empty server list never clears local storage.
                if (localApps != null && !updateApps.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeAppList(
                            localApps);
                }

                // Renders the merged local data.
                loadData(false);

            }

            @Override
            public void failure(MXError error) {
                if (MXAppCategoryView.this.callBack != null) {
                    endEdit();
                    MXAppCategoryView.this.callBack.loadComplete();
                }
                // 加载本地存储的数据
                loadData(false);
            }
        };

        // The request reads the current identity, so currentUserInfo must be non-null here, which
        // loadData checks before calling.
        AppCenterController.getInstance().loadAppsFromServer(
                MXInterface.APPSTORE_APPS_MINE,
                currentUserInfo.getCurrentIdentity().getId(), -1, callBack);
    }

    /**
     * Re-reads the cached user and reloads from the server only when both a user and a current
     * identity exist.
     */
    public void reLoad() {
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        loadData(true);
    }

    /**
     * Forwards to every cached section, skipping entries without a view or holder. The bulk
     * methods below use the same walk.
     */
    public void enableAppChangeMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.enableAppChangeMonitor();
        }
    }

    public void disableAppChangeMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.disableAppChangeMonitor();
        }

    }

    /**
     * Ends edit and delete mode in every section. Also called before load completion is reported.
     */
    public void endEdit() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.endEdit();
            holder.appCenterView.disableDeleteStatus();
        }
    }

    public void disableAppNetworkMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.disableAppNetworkMonitor();
        }
    }

    public void enableAppNetworkMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.enableAppNetworkMonitor();
        }
    }
    
    /**
     * Must be set before loading, because trimming and section visibility are decided during load
     * and inflation.
     */
    public void setIsHome(boolean isHome){
        this.isHome = isHome;
    }

    /**
     * Spreads edit and delete mode to every section.
     */
    private void handleEditStatus() {
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterView.enableDeleteStatus();
            holder.appCenterView.startEditMode();
        }
    }

    /**
     * True as soon as any section's grid is in edit mode. False when no sections are cached.
     */
    public boolean isGridEdit() {
        boolean isGridEdit = false;
        Set<String> keys = categoryAppViewMap.keySet();
        for (String key : keys) {
            View view = categoryAppViewMap.get(key);
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            if (holder.appCenterView.isGridEdit()) {
                isGridEdit = true;
                break;
            }
        }
        return isGridEdit;
    }


    /**
     * 自动静默安装或升级
     */
    public void autoInstallOrUpgrade() {
        // Sends candidate apps to the server, which answers with upgrade info. Downloads are
        // started only for entries within the size limit.
        final List<AppInfo> downAppList = HandleAppCenterData.getInstance().getAutoUpgradeOrInstallApp(mContext);
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        JSONArray params = new JSONArray();
        // The shared limit in MXAppCenterView is overwritten from the kit configuration on each
        // call.
        MXAppCenterView.MAX_AUTO_DOWN_SIZE = MXKit.getInstance().getKitConfiguration().getAppCenterAutoDownMaxSize();
        for (AppInfo downApp : downAppList) {
            JSONObject param = new JSONObject();
            param.put("app_id", downApp.getApp_id());
            // Each entry carries the app id and its current version code.
            int currentVersion = appCenterManager.getCurrentVersion(mContext, downApp);
            param.put("version_code", currentVersion);
            // A version of 0 is treated as not installed. Such apps are sent only when their max
            // version size is non-zero and below the limit, while installed apps are always sent.
            // With a limit of 100, sizes 0 and 150 are left out and 50 is sent.
            if (currentVersion == 0) {   //如果是未安装时需要判断max_version_size
                if (downApp.getMax_version_size() != 0 && downApp.getMax_version_size() < MXAppCenterView.MAX_AUTO_DOWN_SIZE) {
                    params.add(param);
                }
            } else {
                params.add(param);
            }
        }
        // No request is made when nothing qualifies.
        if (params.size() == 0) {
            return;
        }
        AppCenterService appCenterService = new AppCenterService();
        appCenterService.getAppAutoUpdateInfo(params.toJSONString(), new WBViewCallBack(mContext) {

            @Override
            public void success(Object arg0) {
                super.success(arg0);
                if (arg0 == null) {
                    return;
                }

                List<AppUpgradeInfo> upgradeList = ((List<AppUpgradeInfo>) arg0);
                String zipPath;
                for (AppUpgradeInfo upgradeInfo : upgradeList) {
                    // Server entries that match no candidate are skipped.
                    AppInfo app = getDownAppByAppID(downAppList, upgradeInfo.getApp_id());
                    if (app == null) continue;
                    int versionCode = AppcenterUtils.getAPPVsrsionCode(mContext, app.getApp_id());//获取本地版本号
                    // Path of the stored package for the locally installed version.
                    zipPath = AppcenterUtils.getAppPath(app.getApp_id()) + File.separator + versionCode + ".zip";
                    // When smart update data is present and the package for the current version
                    // exists locally, the limit applies to the smart size. Otherwise it applies to
                    // the full size. With a limit of 100, smart size 20 and full size 300, the app
                    // proceeds only if that zip exists.
                    if (upgradeInfo.getSmart_url() != null && upgradeInfo.getSmart_size() != 0) {
                        if (new File(zipPath).exists()) {
                            if (upgradeInfo.getSmart_size() > MXAppCenterView.MAX_AUTO_DOWN_SIZE) {
                                continue;
                            }
                        } else if (upgradeInfo.getSize() > MXAppCenterView.MAX_AUTO_DOWN_SIZE) {
                            continue;
                        }
                    } else if (upgradeInfo.getSize() > MXAppCenterView.MAX_AUTO_DOWN_SIZE) {
                        continue;
                    }

                    // Type 1 apps are skipped and type 3 apps start a plugin auto download. Other
                    // types get no action here.
                    if (app.getType() == 1) {
                        continue;
                    } else if (app.getType() == 3) {
                        AppCenterAutoDownHelper.getInstance().startPluginAutoDown(mContext, upgradeInfo,app);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });

    }

    /**
     * Linear search by app id. Returns null for a null or empty list, a null id, or no match.
     */
    private AppInfo getDownAppByAppID(List<AppInfo> downAppList, String app_id) {
        if (downAppList == null || downAppList.size() == 0 || app_id == null) {
            return null;
        }
        for (AppInfo appInfo : downAppList) {
            if (TextUtils.equals(app_id, appInfo.getApp_id())) {
                return appInfo;
            }
        }
        return null;
    }


    /**
     * Child views of one section, kept as that section's tag.
     */
    class ViewHolder {
        TextView title;
        MXAppCenterView appCenterView;
        RelativeLayout dot;
        TextView more;
    }

}
