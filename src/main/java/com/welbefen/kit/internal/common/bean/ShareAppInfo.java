/*
 * Describes one share target. The three-argument constructor fills type, icon and name, in that
 * argument order, and leaves key null. The empty constructor leaves every field null for the
 * setters to fill.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.Constant;

/**
 * A target of the share menu: its icon (a drawable name), name, kind and the key the page gets
 * back.
 */
public class ShareAppInfo {

    private String appName;
    private String appicon;
    private Constant.ShareAppInfo_Type appType;
    /**
     * Neither constructor sets this; it stays null until setKey runs.
     */
    private String key;

    public ShareAppInfo() {
    }

    public ShareAppInfo(Constant.ShareAppInfo_Type appType, String appicon, String appName) {
        this.appType = appType;
        this.appicon = appicon;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppicon() {
        return appicon;
    }

    public void setAppicon(String appicon) {
        this.appicon = appicon;
    }

    public Constant.ShareAppInfo_Type getAppType() {
        return appType;
    }

    public void setAppType(Constant.ShareAppInfo_Type appType) {
        this.appType = appType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
