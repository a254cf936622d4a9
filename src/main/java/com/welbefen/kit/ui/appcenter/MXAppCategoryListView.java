/*
 * Shows the current user's apps grouped into categories: a vertical list of rows, each a titled
 * MXAppCenterListView grid. A refresh (loadData(true), reached from loadData(callback) or reLoad)
 * reads the locally stored app list and asks the server for the user's apps. On success it updates
 * the store and deletes local apps the server no longer returns; success and failure both then
 * call loadData(false). loadData(false) builds and sorts categories from HandleAppCenterData and
 * posts notifyDataSetChanged to the main looper to rebuild the rows. categoryAppViewMap holds the
 * rows from the last rebuild, and the public edit, drag and monitor methods pass their command to
 * each row's grid through it.
 */
package com.welbefen.kit.ui.appcenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppCategoryInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MXAppCategoryListView extends LinearLayout {

    private Context mContext;
    /**
     * Set only by loadData(callback); requestUserApps uses it to end editing and report
     * loadComplete once the server answers.
     */
    private MXAppCenterView.OnAppCenterViewLoadCallBack callBack;

    /**
     * Captured at construction and replaced by reLoad; while it is null, loadData(boolean) does
     * nothing.
     */
    private UserAccount currentUserInfo = null;

    /**
     * Sorted categories that notifyDataSetChanged turns into rows, in this order.
     */
    private List<AppCategoryInfo> categoryInfoList = new ArrayList<AppCategoryInfo>();

    /**
     * Row view per category app id, kept between rebuilds so a category that is still present
     * reuses its inflated row instead of inflating a new one.
     */
    private Map<String, View> categoryAppViewMap = new HashMap<String, View>();

    private OnRequestDataListener onRequestDataListener;
    /**
     * Set by a refresh and passed to onStart by the following non-refresh load. It is cleared only
     * in loadData(false)'s posted runnable, and only when a listener is set.
     */
    private boolean isRefresh = false;

    /**
     * Progress of a load: onStart fires only on the non-refresh path, onSuccess after a server
     * reply or local rebuild, onFail when the server request fails.
     */
    public interface OnRequestDataListener {
        public void onStart(boolean isRefresh);

        public void onSuccess();

        public void onFail();
    }

    public MXAppCategoryListView(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    public MXAppCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    @TargetApi(11)
    public MXAppCategoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
    }

    /**
     * Stores the completion callback, then starts a full refresh against the server.
     */
    public void loadData(MXAppCenterView.OnAppCenterViewLoadCallBack callBack) {
        this.callBack = callBack;
        loadData(true);

    }

    public void setOnRequestDataListener(OnRequestDataListener onRequestDataListener) {
        this.onRequestDataListener = onRequestDataListener;
    }

    /**
     * Builds categories from the given recommended and hidden lists instead of the default source;
     * no OnRequestDataListener method is called on this path.
     */
    public void loadData(List<AppInfo> recommendApps, List<AppInfo> hiddenApps) {
        // With no categories left, any edit mode in the engine is ended, since no grid remains to
        // edit.
        final List<AppCategoryInfo> categoryApps = HandleAppCenterData.getInstance().getCategoryApps(mContext, recommendApps, hiddenApps);
        if (categoryApps.isEmpty()) {
            if (MXUIEngine.getInstance().getAppCenterManager().getEditModeListener() != null) {
                MXUIEngine.getInstance().getAppCenterManager().getEditModeListener().onEndEditMode();
            }
        }
        // Sorts a copy so the caller's thread never touches categoryInfoList; the shared list is
        // replaced only inside the posted runnable, on the main thread.
        final List<AppCategoryInfo> sortedApps = new ArrayList<AppCategoryInfo>(categoryApps);
        // Higher display order first; ties go to the lower network id, then to the lower oid.
        // Example: orders 5 and 2 give compare = 2 - 5 = -3, so the order-5 category comes first;
        // equal orders with network ids 1 and 3 put id 1 first.
        Collections.sort(sortedApps, new Comparator<AppCategoryInfo>() {
            @Override
            public int compare(AppCategoryInfo lhs, AppCategoryInfo rhs) {
                if (rhs.getDisPlayOrder() == lhs.getDisPlayOrder()) {
                    if (rhs.getNetWorkId() == lhs.getNetWorkId()) {
                        return lhs.getOid() - rhs.getOid();
                    } else {
                        return lhs.getNetWorkId() - rhs.getNetWorkId();
                    }
                }
                return rhs.getDisPlayOrder() - lhs.getDisPlayOrder();
            }
        });
        // Rows are views, so the rebuild is posted to the main looper whatever thread loaded the
        // data.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                categoryInfoList.clear();
                categoryInfoList.addAll(sortedApps);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * With refresh true this only starts the server request and returns; the rebuild comes from
     * the request's callback, which calls this method again with false.
     */
    public void loadData(boolean refresh) {
        if (refresh) {
            // Set before the null-user check, so it stays true even when no load happens.
            isRefresh = true;
        }

        if (currentUserInfo == null) {
            return;
        }
        // Active identity's id; both the local app list and the server request are scoped to it.
        int accountId = currentUserInfo.getCurrentIdentity().getId();

        if (refresh) {
            // Local list handed to requestUserApps, which removes from it the apps the server
            // still returns, leaving those to delete.
            List<AppInfo> localList = AppCenterController.getInstance().loadAppList(mContext, accountId);
            requestUserApps(localList);
            return;
        } else {
            if (onRequestDataListener != null) {
                // After a refresh this reports true, because the server callback reaches this
                // point before isRefresh is cleared.
                onRequestDataListener.onStart(isRefresh);
            }
        }

        final List<AppCategoryInfo> categoryApps = HandleAppCenterData.getInstance().getCategoryApps(mContext);
        if (categoryApps.isEmpty()) {
            if (MXUIEngine.getInstance().getAppCenterManager().getEditModeListener() != null) {
                MXUIEngine.getInstance().getAppCenterManager().getEditModeListener().onEndEditMode();
            }
        }
        // Unlike the list overload, the shared list is replaced and sorted on the calling thread,
        // and only the view rebuild is posted.
        categoryInfoList.clear();
        categoryInfoList.addAll(categoryApps);
        // Same ordering as the list overload: display order descending, then network id and oid
        // ascending.
        Collections.sort(categoryInfoList, new Comparator<AppCategoryInfo>() {
            @Override
            public int compare(AppCategoryInfo lhs, AppCategoryInfo rhs) {
                if (rhs.getDisPlayOrder() == lhs.getDisPlayOrder()) {
                    if (rhs.getNetWorkId() == lhs.getNetWorkId()) {
                        return lhs.getOid() - rhs.getOid();
                    } else {
                        return lhs.getNetWorkId() - rhs.getNetWorkId();
                    }
                }
                return rhs.getDisPlayOrder() - lhs.getDisPlayOrder();
            }
        });
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (onRequestDataListener != null) {
                    onRequestDataListener.onSuccess();
                    // Cleared only when a listener exists; without one, isRefresh stays true.
                    isRefresh = false;
                }
            }
        });
    }

    /**
     * Rebuilds every row from categoryInfoList. Existing rows found in categoryAppViewMap by
     * category app id are detached and re-added in the new order. Rows for categories no longer
     * listed are dropped when the map is swapped at the end.
     */
    private void notifyDataSetChanged() {
        // Clears the layout first so rows are re-added purely in the current list order.
        removeAllViews();
        Map<String, View> newCategoryAppViewMap = new HashMap<String, View>();
        View appCategoryListViewItem = null;
        ViewHolder viewHolder = null;

        for (final AppCategoryInfo categoryAppInfo : categoryInfoList) {
            // A category absent from the last rebuild gets a freshly inflated row with its
            // ViewHolder stored as the view's tag.
            if (!categoryAppViewMap.containsKey(categoryAppInfo.getCategoryAppId())) {
                viewHolder = new ViewHolder();
                appCategoryListViewItem = View.inflate(mContext, R.layout.mx_app_category_listview_item, null);
                viewHolder.title = (TextView) appCategoryListViewItem.findViewById(R.id.mx_app_category_list_item_title);
                viewHolder.appCenterListView = (MXAppCenterListView) appCategoryListViewItem.findViewById(R.id.app_center_view);
                appCategoryListViewItem.setTag(viewHolder);
                newCategoryAppViewMap.put(categoryAppInfo.getCategoryAppId(), appCategoryListViewItem);
                addView(appCategoryListViewItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // Reuse the view already built for this category
                appCategoryListViewItem = categoryAppViewMap.get(categoryAppInfo.getCategoryAppId());
                if (appCategoryListViewItem != null) {
                    viewHolder = (ViewHolder) appCategoryListViewItem.getTag();
                }
                newCategoryAppViewMap.put(categoryAppInfo.getCategoryAppId(), appCategoryListViewItem);
                ViewGroup viewGroup = null;
                // A view can have only one parent; it is detached from any remaining one before
                // addView, which would otherwise throw.
                if (appCategoryListViewItem.getParent() != null) {
                    viewGroup = (ViewGroup) appCategoryListViewItem.getParent();
                    viewGroup.removeView(appCategoryListViewItem);
                }
                addView(appCategoryListViewItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            final String caAppId = categoryAppInfo.getCategoryAppId();
            // Dragging inside the grids follows the mx_appcenter_drag_enable setting, which
            // defaults to true when unset.
            if (ResourceUtil.getConfBoolean(mContext, "mx_appcenter_drag_enable", true)) {
                viewHolder.appCenterListView.setGridViewEditEnable(true);
            } else {
                viewHolder.appCenterListView.setGridViewEditEnable(false);
            }
            viewHolder.title.setText(categoryAppInfo.getCategoryName());
            viewHolder.appCenterListView.setIsCategoryPage(true);
            // Every row's grid is reloaded with its category's child apps, including reused rows,
            // so they show current data.
            viewHolder.appCenterListView.loadCategoryData(categoryAppInfo.getChildApps());
            // The grid gets the category's oid as its id, while this view keys rows by category
            // app id.
            viewHolder.appCenterListView.setCurrentCategoryId(String.valueOf(categoryAppInfo.getOid()));
            viewHolder.appCenterListView.setCategoryChangeListener(new AppCenterCategoryActivity.CategoryChangeListener() {
                @Override
                public void gridCategoryReLoadData() {
                    // A grid asking for a reload rebuilds all categories from local data, without
                    // contacting the server.
                    loadData(false);
                }

                @Override
                public void gridEditEnd(List<String> appIds) {
                    if (currentUserInfo == null) {
                        return;
                    }
                    int accountId = currentUserInfo.getCurrentIdentity().getId();
                    // Saves the dragged order for this row's category (caAppId captured per row)
                    // under the active identity, then tells the engine editing ended.
                    DBStoreHelper.getInstance(mContext).updateCategoryAppsOrder(caAppId, appIds, accountId);
                    if (MXUIEngine.getInstance().getAppCenterManager().getEditModeListener() != null) {
                        MXUIEngine.getInstance().getAppCenterManager().getEditModeListener().onEndEditMode();
                    }
                }

                @Override
                public void gridEditStart() {
                    if (MXUIEngine.getInstance().getAppCenterManager().getEditModeListener() != null) {
                        MXUIEngine.getInstance().getAppCenterManager().getEditModeListener().onStartEditMode();
                    }
                    // Starting an edit in one grid puts every grid into delete and edit mode.
                    handleEditStatus();
                }
            });
        }
        categoryAppViewMap.clear();
        categoryAppViewMap.putAll(newCategoryAppViewMap);
    }

    /**
     * Sends the server request for the user's apps and reconciles the reply with localList before
     * rebuilding from local data.
     */
    private void requestUserApps(final List<AppInfo> localList) {
        WBViewCallBack callBack = new WBViewCallBack(mContext) {

            @Override
            public void success(Object entity) {
                if (MXAppCategoryListView.this.callBack != null) {
                    // Grid editing ends and loadComplete is reported only when a completion
                    // callback was registered.
                    endEdit();
                    MXAppCategoryListView.this.callBack.loadComplete();
                }
                if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
                    MXContext.getInstance().clearAppForceRefreshMark();
                }
                // A null reply reports success and returns without touching the local store or
                // rebuilding the rows.
                if (entity == null) {
                    if (onRequestDataListener != null) {
                        onRequestDataListener.onSuccess();
                    }
                    return;
                }
                ArrayList<AppInfo> list = (ArrayList<AppInfo>) entity;

                // Apps left in localList afterwards are no longer returned by the server
                List<AppInfo> updateList = new ArrayList<AppInfo>();
                // For each server app, the first local entry with the same non-empty id is removed
                // from localList. Every server app goes into updateList. Example: local [a, b, c],
                // server [b, d] → updateList [b, d], localList left as [a, c].
                for (int j = 0; j < list.size(); j++) {
                    AppInfo appInfo = list.get(j);
                    String appId = appInfo.getApp_id();
                    if (localList != null && !localList.isEmpty()) {
                        for (int i = 0; i < localList.size(); i++) {
                            AppInfo localAppInfo = localList.get(i);
                            if (localAppInfo.getApp_id() == null || "".equals(localAppInfo.getApp_id())) {
                                continue;
                            }
                            if (localAppInfo.getApp_id().equals(appId)) {
                                localList.remove(localAppInfo);
                                break;
                            }
                        }
                    }
                    updateList.add(appInfo);
                }
                // Stores the server apps locally.
                if (!updateList.isEmpty()) {
                    AppCenterController.getInstance().updateAppList(mContext, updateList);
                }
                // Local leftovers are deleted only when the server returned at least one app, so
                // an empty reply leaves the stored list as it was.
                if (localList != null && !updateList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeAppList(localList);
                }
                // onSuccess fires here and again from the runnable that loadData(false) posts
                // below.
                if (onRequestDataListener != null) {
                    onRequestDataListener.onSuccess();
                }
                loadData(false);
            }

            @Override
            public void failure(MXError error) {
                if (MXAppCategoryListView.this.callBack != null) {
                    endEdit();
                    MXAppCategoryListView.this.callBack.loadComplete();
                }
                // On failure the rows are still rebuilt from locally stored data before onFail is
                // reported.
                loadData(false);
                if (onRequestDataListener != null) {
                    onRequestDataListener.onFail();
                }
            }
        };

        // The request is scoped to the active identity's id; the remaining arguments are passed as
        // given.
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_MINE, currentUserInfo.getCurrentIdentity().getId(), -1, callBack);
    }

    /**
     * Re-reads the current user, so an account or identity change takes effect; with no user or no
     * identity, nothing loads.
     */
    public void reLoad() {
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        loadData(true);
    }

    /**
     * Stored as each row's tag so a reused row gives back its title and grid without a lookup.
     */
    class ViewHolder {
        TextView title;
        MXAppCenterListView appCenterListView;
    }

    /**
     * Like the methods after it, acts only on the rows from the last rebuild, skipping entries
     * with no view or no tag.
     */
    public void enableAppChangeMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.enableAppChangeMonitor();
        }
    }

    public void disableAppChangeMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.disableAppChangeMonitor();
        }
    }

    /**
     * Ends edit mode in every grid; requestUserApps calls it when the server answers and a
     * completion callback is registered.
     */
    public void endEdit() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.endEdit();
        }
    }

    /**
     * Starts drag mode in each grid from the last rebuild.
     */
    public void startDrag() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.startDrag();
        }
    }

    /**
     * Stops drag mode in each grid.
     */
    public void stopDrag() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.stopDrag();
        }
    }

    /**
     * Turns off each grid's network monitor.
     */
    public void disableAppNetworkMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.disableAppNetworkMonitor();
        }
    }

    /**
     * Turns each grid's network monitor back on.
     */
    public void enableAppNetworkMonitor() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.enableAppNetworkMonitor();
        }
    }

    /**
     * Called when any grid starts editing; puts all grids into delete status, then edit mode, so
     * every category can be edited at once.
     */
    private void handleEditStatus() {
        Set<String> keys = categoryAppViewMap.keySet();

        View v = null;
        for (String key : keys) {
            v = categoryAppViewMap.get(key);
            if (v == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                continue;
            }
            holder.appCenterListView.enableDeleteStatus();
            holder.appCenterListView.startEditMode();
        }
    }

}
