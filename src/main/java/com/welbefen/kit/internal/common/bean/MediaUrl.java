/*
 * Describes one media item: thumbnail, preview and source URLs, file name, message, file and
 * conversation ids, an upload flag and a content length. hashString builds a key from the preview
 * and source URLs only.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class MediaUrl implements Serializable {
    private static final long serialVersionUID = 5839486274937821776L;
    private String thumbnailUrl;
    private String previewUrl;
    private String sourceUrl;
    private String fileName;
    /**
     * The three ids start at -1 rather than 0 when never set.
     */
    private int messageId = -1;
    private int fileId = -1;
    private int conversationId = -1;
    private boolean isMyUpload = false;
    /**
     * No initializer, so it starts at 0.
     */
    private long contentLength ;


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public int getMessageId() {
        return messageId;
    }


    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public boolean isMyUpload() {
        return isMyUpload;
    }

    /**
     * The parameter repeats the field name, so the assignment must go through this.
     */
    public void setMyUpload(boolean isMyUpload) {
        this.isMyUpload = isMyUpload;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setConversationId( int conversationId ){
        this.conversationId = conversationId ;
    }
    public int getConversationId(){
        return conversationId ;
    }

    public void setContentLength(long contentLength){
       this.contentLength = contentLength ;
    }
    public long getContentLength(){
        return contentLength ;
    }


    /**
     * Mixes preview and source URLs with multiplier 31, null counting as 1. Both null gives
     * 31*(31+1)+1 = 993, so "993"; the other fields do not change the key.
     */
    public String hashString() {
        int result = 1;
        result = 31 * result + (previewUrl == null ? 1 : previewUrl.hashCode());
        result = 31 * result + (sourceUrl == null ? 1 : sourceUrl.hashCode());
        return Integer.toString(result);
    }
}
