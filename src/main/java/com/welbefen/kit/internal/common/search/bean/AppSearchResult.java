package com.welbefen.kit.internal.common.search.bean;

import com.welbefen.kit.internal.common.bean.appstore.AppInfo;

/**
 * Search hit for an app of the app center.
 */
public class AppSearchResult extends CommonSearchResult {

    /**
     * The app behind the hit; the inherited fields hold what its row shows.
     */
    private AppInfo appInfo;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
