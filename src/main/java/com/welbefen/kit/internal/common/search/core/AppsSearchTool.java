/*
 * Searches the current identity's apps, first making sure the full app list has been loaded into
 * local storage. A three-state flag tracks that load. The constructor picks not-ready or ready
 * from the database flag, unless startSearch forces a reload. search either starts the load or
 * searches at once, and the load's callback moves to ready and runs the search whether the load
 * succeeded or failed. Each hit becomes an AppSearchResult with a highlighted title and a " |
 * "-joined category line, and the list is sent under REFRESH_SEARCH_DATA_APPS.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.search.bean.AppSearchResult;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.ArrayList;
import java.util.List;

public class AppsSearchTool extends SearchTool {

    /**
     * Load states for the full app list: not loaded, loading, and loaded; only search and the load
     * callbacks move between them.
     */
    private final static int ALL_APP_NO_READY = 100;

    private final static int ALL_APP_READYING = 101;

    private final static int ALL_APP_READY = 102;

    private String condition;// search app conditions

    /**
     * Stays ALL_APP_NO_READY when the constructor finds no current user or identity.
     */
    private int allAppReadyStatus = ALL_APP_NO_READY;//Did you download all the last apps?

    public AppsSearchTool(Context context, boolean startSearch) {
        // Passing true ignores the stored flag, so the first search always reloads the full app
        // list.
        if (startSearch) {
            allAppReadyStatus = ALL_APP_NO_READY;
        } else {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                boolean isReady = DBStoreHelper.getInstance(context).isStoreAllApps(userAccount.getCurrentIdentity().getId());
                if (!isReady) {
                    allAppReadyStatus = ALL_APP_NO_READY;
                } else {
                    allAppReadyStatus = ALL_APP_READY;
                }
            }
        }
    }

    @Override
    void search(final Context context, String condition) {
        this.condition = condition;
        // No case handles ALL_APP_READYING: a call during the load only stores the new condition,
        // and the load's callback then searches for it.
        switch (allAppReadyStatus) {
            case ALL_APP_NO_READY:
                //To download all the apps
                startReadyAllApps(context);
                break;
            case ALL_APP_READY:
                //Start searching apps
                appSearch(context);
                break;
        }

    }

    /**
     * Start downloading all apps
     *
     * @param context
     */
    private void startReadyAllApps(final Context context) {
        // Set before the request starts, so searches made while it runs do not start a second
        // load.
        allAppReadyStatus = ALL_APP_READYING;
        new AppCenterService().loadAllApps(new WBViewCallBack(context) {
            @Override
            public void success(Object data) {
                super.success(data);
                allAppReadyStatus = ALL_APP_READY;
                //Download the full app and start searching for apps
                appSearch(context);
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                // A failed load also counts as ready, so the search still runs against whatever
                // apps are stored.
                allAppReadyStatus = ALL_APP_READY;
                //Download the full app and start searching for apps
                appSearch(context);
            }
        });
    }

    /**
     * app search
     *
     * @param context
     */
    private void appSearch(final Context context) {
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // Without a user or identity nothing is sent for the apps type.
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return;
        }
        // Requests one row more than the display count, e.g. 4 with the default showResultNum of
        // 3. condition is read from the field at this moment, so a load that finishes later
        // searches the newest text.
        AppCenterController.getInstance().searchApps(userAccount.getCurrentIdentity().getId(), condition, CommonSearchEngine.getInstance().getShowResultNum() + 1, new SearchCallBack(context, condition) {
            @Override
            public void success(Object successData) {
                super.success(successData);
                // Results for a condition no longer in the engine's condition list are dropped
                // without sending anything.
                if (CommonSearchEngine.getInstance().conditionListContain(getCondition())) {
                    if (successData == null) {
                        sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_APPS);
                        return;
                    }
                    List<AppInfo> list = (List<AppInfo>) successData;
                    List<CommonSearchResult> datas = new ArrayList<CommonSearchResult>();
                    // Declared outside the loop, so it is reset after each app to keep categories
                    // from carrying over to the next one.
                    String name = "";
                    for (AppInfo app : list) {
                        AppSearchResult appSearchResult = new AppSearchResult();
                        appSearchResult.setAppInfo(app);
                        String logo_url = app.getAvatar_url();
                        appSearchResult.setAvatarUrl(logo_url);

                        //Set classification
                        List<String> categories = app.getCategories();
                        if (categories == null || categories.size() == 0) {
                            String noCategories = context.getString(R.string.mx_app_category_others);
                            appSearchResult.setContent(noCategories);
                        } else {
                            for (int i = 0; i < categories.size(); i++) {
                                String category = categories.get(i);
                                // Each category id is resolved to a category app in the database;
                                // ids with no match are skipped.
                                AppInfo cateApp = DBStoreHelper.getInstance(context).queryCateAppByOid(userAccount.getCurrentIdentity().getId(), category);
                                if (cateApp == null) {
                                    continue;
                                }
                                // Only the last index gets no separator, e.g. categories named
                                // Office and Tools give "Office | Tools".
                                if (i == (categories.size() - 1)) {
                                    name += cateApp.getName();
                                } else {
                                    name += cateApp.getName();
                                    name += " | ";
                                }
                            }
                            appSearchResult.setContent(name);
                            name = "";
                        }

                        //Set Title
                        StringBuilder appName = new StringBuilder(app.getName());
                        String resultTitle = StringUtils.buildConditionHighlight(context, appName, getCondition(), 0);
                        // An empty highlight result falls back to the plain app name.
                        if (TextUtils.isEmpty(resultTitle)) {
                            appSearchResult.setTitle(app.getName());
                        } else {
                            appSearchResult.setTitle(resultTitle);
                        }

                        datas.add(appSearchResult);
                    }
                    sendSearchResult((Activity) context, datas, CommonSearchEngine.REFRESH_SEARCH_DATA_APPS);

                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                // A failed search sends a null list, so the receiver still hears back for this
                // type.
                sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_APPS);
            }

        });
    }

}
