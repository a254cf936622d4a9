/*
 * Holds the link a conversation is about as plain fields, filled one by one through setters. The
 * title, description and image serve for display, while url and app_url are two separate addresses
 * for opening the link. id and type can be set but have no getters here.
 */
package com.welbefen.kit.internal.common.bean.im;

import java.io.Serializable;

/**
 * The link (graph) a conversation is about: title, description, image, address and the app address
 * it opens in.
 */
public class ConversationGraph implements Serializable {

    private int id;
    private String type;
    private String title;
    private String description;
    private String image;
    private String url;
    /**
     * Stored separately from url. Neither getter falls back to the other, so either address can be
     * null while the other is set.
     */
    private String app_url;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }
}
