/*
 * A plain data holder for one badge cell, with no logic of its own. badge starts at 0 and
 * placeHolder at false, so a new bean stands for a real app with no count until the setters change
 * it.
 */
package com.welbefen.kit.internal.backlog.bean;

/**
 * An app with its to-do badge count on the to-do panel; a placeholder fills an empty cell.
 */
public class BackLogBadgeBean {

    private String appId;
    private String name;
    private String sign;
    /**
     * The to-do count shown on the badge.
     */
    private int badge;
    private boolean placeHolder;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(boolean placeHolder) {
        this.placeHolder = placeHolder;
    }
}
