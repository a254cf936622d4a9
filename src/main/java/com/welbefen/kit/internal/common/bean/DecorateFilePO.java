/*
 * Extends FilePO with a creator name, a FileStatus, and a checked flag for selection. hashString
 * builds a string key from the full-size image URL and the download URL.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.util.FileStatus;

public class DecorateFilePO extends FilePO {

    private String fileCreator;

    private FileStatus fileStatus;

    private boolean isChecked = false;

    public void setFileCreator(String fileCreator){
        this.fileCreator = fileCreator;
    }
    public String getFileCreator(){
        return fileCreator;
    }


    public void setFileStatus(FileStatus status){
        this.fileStatus = status;
    }
    public FileStatus getFileStatus(){
        return fileStatus;
    }

    public void setChecked(boolean checked){
        isChecked = checked;
    }

    public boolean isChecked(){
        return isChecked;
    }

    /**
     * Mixes the two URLs the way a 31-multiplier hashCode does, with null counted as 1; for a
     * non-original image the full-size URL is the thumbnail URL plus "/1280x1280", which is never
     * null, even when the thumbnail URL is null.
     */
    public String hashString() {
        String orgUrl ;
        String downloadUrl = getDownload_url();
        if (isOriginal_image()) {
            orgUrl = getDownload_url();
        } else {
            orgUrl = getThumbnail_url() + "/1280x1280";
        }

        int result = 1;
        int hashCode;
        if (orgUrl == null) {
            hashCode = 1;
        } else {
            hashCode = orgUrl.hashCode();
        }
        result = 31 * result + hashCode;

        if (downloadUrl == null) {
            hashCode = 1;
        } else {
            hashCode = downloadUrl.hashCode();
        }
        result = 31 * result + hashCode;
        return Integer.toString(result);
    }
}
