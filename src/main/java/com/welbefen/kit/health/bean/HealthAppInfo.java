/*
 * Holds the health app's id, name, avatar address and description as the server describes them,
 * each set through its own setter.
 */
package com.welbefen.kit.health.bean;

/**
 * The health app as the server describes it.
 */
public class HealthAppInfo {

    private String app_id;
    private String name;
    private String avatar_url;
    private String description;

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
