/*
 * Plain holder for one chat message, with getters and setters only. As with the other web models,
 * the getter names likely become the JSON keys the page reads, so renaming one would change the
 * payload.
 */
package com.welbefen.kit.plugin.web.model;

/**
 * A chat message as handed to a web page (as JSON).
 */
public class MXMessage {

    private int message_id;
    private int sender_id;
    /**
     * The creation time stays an unparsed string, in whatever format its source gives.
     */
    private String created_at;
    private String content_type;
    private String body_text;
    /**
     * Kept as an int, so it cannot hold a value above 2,147,483,647.
     */
    private int size;
    /**
     * Both URLs are stored as given; nothing here checks or resolves them.
     */
    private String download_url;
    private String thumbnail_url;

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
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

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getBody_text() {
        return body_text;
    }

    public void setBody_text(String body_text) {
        this.body_text = body_text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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
}
