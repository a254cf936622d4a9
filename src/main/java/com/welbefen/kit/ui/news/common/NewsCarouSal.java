package com.welbefen.kit.ui.news.common;

import java.io.Serializable;

/**
 * A picture of the news carousel: its image, title and the address it opens.
 */
public class NewsCarouSal implements Serializable {

    /**
     * Each field is null when the answer leaves it out. Serializable, so the carousel can be
     * cached inside NewsData.
     */
    private String picUrl;
    private String title;
    private String url;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
