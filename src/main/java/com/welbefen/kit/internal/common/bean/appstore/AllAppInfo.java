/*
 * Serializable holder of three lists: the string oids the user added, every app, and the
 * categories, which reuse the AppInfo type. Each list is null until its setter runs and is kept as
 * the reference passed in.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;
import java.util.List;

/**
 * All apps of the app center with their categories and the oids the user added.
 */
public class AllAppInfo implements Serializable {

    private List<String> addAppOids;
    private List<AppInfo> allAppList;
    private List<AppInfo> allCategoryList;

    public List<String> getAddAppOids() {
        return addAppOids;
    }

    public void setAddAppOids(List<String> addAppOids) {
        this.addAppOids = addAppOids;
    }

    public List<AppInfo> getAllAppList() {
        return allAppList;
    }

    public void setAllAppList(List<AppInfo> allAppList) {
        this.allAppList = allAppList;
    }

    public List<AppInfo> getAllCategoryList() {
        return allCategoryList;
    }

    public void setAllCategoryList(List<AppInfo> allCategoryList) {
        this.allCategoryList = allCategoryList;
    }
}
