/*
 * Holds what is known about a file picked or made by the web page: name, address, content type,
 * download and thumbnail addresses, and size, through plain accessors with no logic.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * A file the web page picked or made, kept under a local id until it is uploaded.
 */
public class LocalResource {

    private String name;
    private String url;
    private String contentType;
    /**
     * downloadUrl and thumbnailUrl are independent of url and stay null until set.
     */
    private String downloadUrl;
    private String thumbnailUrl;
    /**
     * A long, so files past 2 GB fit; 0 until set.
     */
    private long size;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
