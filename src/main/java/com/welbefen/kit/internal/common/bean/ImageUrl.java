/*
 * Holds the thumbnail, normal and original URLs of one image, with its message id, file id and
 * upload flag. ImageUrlLoadedListener has one callback for each URL size, and the instance stores
 * one listener. hashString builds a string key from the normal and original URLs only.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class ImageUrl implements Serializable{

    private static final long serialVersionUID = -4698135291020300379L;

    private String thumbnailUrl;
    private String normalUrl;
    private String orignalUrl;
    /**
     * The interface does not extend Serializable, so serializing an instance needs this listener
     * to be null or itself serializable.
     */
    private ImageUrlLoadedListener listener;
    private boolean original_image;
    /**
     * Starts at -1 rather than 0 when never set.
     */
    private int message_id = -1;
    private int mxFileId;
    /**
     * Starts false until setUpload is called.
     */
    private boolean isUpload= false ;


    public interface ImageUrlLoadedListener {
        public void onThumbnailUrlLoaded(String url);

        public void onNormalUrlLoaded(String url);

        public void onOrgnalUrlLoaded(String url);
    }


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public void setNormalUrl(String normalUrl) {
        this.normalUrl = normalUrl;
    }

    public String getOrignalUrl() {
        return orignalUrl;
    }

    public void setOrignalUrl(String orignalUrl) {
        this.orignalUrl = orignalUrl;
    }

    public ImageUrlLoadedListener getListener() {
        return listener;
    }

    public void setListener(ImageUrlLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getMxFileId() {
        return mxFileId;
    }

    public void setMxFileId(int mxFileId) {
        this.mxFileId = mxFileId;
    }
    public boolean isUpload(){
        return isUpload ;
    }

    public void setUpload(boolean isUpload){
        this.isUpload = isUpload ;
    }


    /**
     * Mixes the normal and original URLs with multiplier 31, counting null as 1. With both null:
     * 31*1+1 = 32, then 31*32+1 = 993, giving "993". The thumbnail URL, ids and flags do not
     * affect the result.
     */
    public String hashString() {
        int result = 1;
        result = 31 * result + (normalUrl == null ? 1 :normalUrl.hashCode());
        result = 31 * result + (orignalUrl == null ? 1 :orignalUrl.hashCode());
        return Integer.toString(result);
    }
}
