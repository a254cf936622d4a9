/*
 * Carries one favourites entry from the collections answer to whatever reads it, through plain
 * getters and setters with no checks. A field the answer leaves out keeps its Java default of
 * null, 0 or false. Being Serializable, an entry can be handed on whole.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * One item of the user's favourites (and of the safe deposit box), as read from the collections
 * answer.
 */
public class CollectionObject implements Serializable {

    /**
     * id is the entry's own key. message_id and file_id are separate ints for the message and the
     * file it refers to, and each reads 0 when it is not set.
     */
    private int id;
    private int message_id;
    private String message_type;
    private String title;
    /**
     * url and app_url are two separate addresses kept side by side; neither is derived from the
     * other here.
     */
    private String url;
    private String app_url;
    /**
     * Sender id as an int; 0 when not set.
     */
    private int sender_id;
    /**
     * Creation time stays the server's text, with no parsing or time zone applied here.
     */
    private String created_at;
    private int file_id;
    /**
     * download_url, thumbnail_url and owa_url are independent addresses, and any of them may be
     * null.
     */
    private String download_url;
    private String thumbnail_url;
    private String owa_url;
    private String file_name;
    private int duration;
    /**
     * An int, so the largest size it holds is 2,147,483,647.
     */
    private int file_size;
    private String app_type;
    private String content_type;
    /**
     * conversation_id is text while the other ids are ints, so compare it with equals, not ==.
     */
    private String conversation_id;
    /**
     * Marks an entry of the safe deposit box, as opposed to the plain favourites list; false by
     * default.
     */
    private boolean safe_deposit_box;
    /**
     * showAtList and waterlineId have plain accessors and read false and 0 until they are set.
     */
    private boolean showAtList;
    private int waterlineId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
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

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getFile_id() {
        return file_id;
    }

    public void setFile_id(int file_id) {
        this.file_id = file_id;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOwa_url() {
        return owa_url;
    }

    public void setOwa_url(String owa_url) {
        this.owa_url = owa_url;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getFile_size() {
        return file_size;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public String getApp_type() {
        return app_type;
    }

    public void setApp_type(String app_type) {
        this.app_type = app_type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public boolean isSafe_deposit_box() {
        return safe_deposit_box;
    }

    public void setSafe_deposit_box(boolean safe_deposit_box) {
        this.safe_deposit_box = safe_deposit_box;
    }

    public boolean isShowAtList() {
        return showAtList;
    }

    public void setShowAtList(boolean showAtList) {
        this.showAtList = showAtList;
    }

    public int getWaterlineId() {
        return waterlineId;
    }

    public void setWaterlineId(int waterlineId) {
        this.waterlineId = waterlineId;
    }
}
