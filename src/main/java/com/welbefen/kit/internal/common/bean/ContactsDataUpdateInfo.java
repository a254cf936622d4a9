/*
 * Holds one network's contacts-database download details as set through setters: the file address,
 * its size, version text and md5 text for checking a downloaded copy.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * Where to get the newest contacts database of a network: file address, size, version and md5.
 */
public class ContactsDataUpdateInfo {

    private int network_id;
    private String file_url;
    /**
     * A long, so files past 2 GB fit.
     */
    private long file_size;
    private String version;
    /**
     * Kept as the server's text; a computed digest must be in the same format and letter case to
     * compare equal.
     */
    private String md5;

    public void setNetwork_id(int network_id) {
        this.network_id = network_id;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
