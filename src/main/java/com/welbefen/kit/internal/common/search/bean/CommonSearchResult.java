package com.welbefen.kit.internal.common.search.bean;

/**
 * One hit of the common search: avatar, title and a line of content.
 */
public class CommonSearchResult {

    /**
     * Protected so the subclasses can fill them. Every row shows these three, and the subclasses
     * add the object behind the hit.
     */
    protected String avatarUrl;
    protected String title;
    protected String content;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
