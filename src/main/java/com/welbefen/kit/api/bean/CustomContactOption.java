package com.welbefen.kit.api.bean;

/**
 * An entry the host app adds to the contacts page; tapping it reports its unique key back.
 */
public class CustomContactOption {

    private String uniqueKey;
    private String name;
    private String avatar;
    private int order;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
