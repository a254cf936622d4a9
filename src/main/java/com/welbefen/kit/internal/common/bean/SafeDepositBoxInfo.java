/*
 * Serializable bean for one stored file: numeric id, file name, two URL strings and a size.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class SafeDepositBoxInfo implements Serializable{

    private int boxfileid;

    private String filename;
    private String dldfile;
    private String prvUrl;
    /**
     * An int, so it cannot hold values above 2147483647; the unit is not defined here.
     */
    private int fileSize;

    public int getBoxfileid() {
        return boxfileid;
    }

    public void setBoxfileid(int boxfileid) {
        this.boxfileid = boxfileid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDldfile() {
        return dldfile;
    }

    public void setDldfile(String dldfile) {
        this.dldfile = dldfile;
    }

    public String getPrvUrl() {
        return prvUrl;
    }

    public void setPrvUrl(String prvUrl) {
        this.prvUrl = prvUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
