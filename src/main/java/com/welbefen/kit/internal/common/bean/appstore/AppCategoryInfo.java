/*
 * Holds one app-center category as a plain serializable bean: its id, name, display order, the
 * network and oid numbers, and the list of apps inside it. Values are set and read through paired
 * accessors, and nothing here checks or converts them.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the app center with the apps in it.
 */
public class AppCategoryInfo implements Serializable {

    private String categoryAppId;
    private String categoryName;
    /**
     * The setter stores the caller's list itself and the getter returns that same list, so changes
     * made through either reference show in the category. Serializing a category also writes this
     * list, so the list and its elements must be serializable.
     */
    private List<AppInfo> childApps;
    private int disPlayOrder;
    /**
     * Unset int fields read as 0.
     */
    private int netWorkId;
    private int oid;

    public String getCategoryAppId() {
        return categoryAppId;
    }

    public void setCategoryAppId(String categoryAppId) {
        this.categoryAppId = categoryAppId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<AppInfo> getChildApps() {
        return childApps;
    }

    public void setChildApps(List<AppInfo> childApps) {
        this.childApps = childApps;
    }

    public int getDisPlayOrder() {
        return disPlayOrder;
    }

    public void setDisPlayOrder(int disPlayOrder) {
        this.disPlayOrder = disPlayOrder;
    }

    public int getNetWorkId() {
        return netWorkId;
    }

    public void setNetWorkId(int netWorkId) {
        this.netWorkId = netWorkId;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }
}
