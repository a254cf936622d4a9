package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;

/**
 * A picture of a public account's carousel: its image, title and the address it opens.
 */
public class OcuImgItemInfo implements Serializable {

    /**
     * The image address exactly as received. No host is added here, unlike the avatar getters.
     */
    private String pic_url;
    private String title;
    /**
     * The address opened for this picture. It is null when the answer lacks it.
     */
    private String url;

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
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
