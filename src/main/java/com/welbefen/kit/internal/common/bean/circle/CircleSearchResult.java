/*
 * Plain bean for one circle search hit. It names the message by id, its thread, its group and its
 * sender, and also holds its app_type, its body text and its creation time.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * One message found by the circle search, as the search answer lists it under "items".
 */
public class CircleSearchResult extends AbstractPO {

    private static final long serialVersionUID = 3391962570236547013L;

    /**
     * The id of the matching message. message_thread_id names the thread that holds it, so the two
     * values can differ.
     */
    private int id;
    private String app_type;
    private String body;
    /**
     * Kept as the text the server sent. Nothing here parses it, so sorting by this field compares
     * strings.
     */
    private String created_at;
    /**
     * Number fields read as 0 when the answer lacked them.
     */
    private int group_id;
    private int message_thread_id;
    private int sender_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApp_type() {
        return app_type;
    }

    public void setApp_type(String app_type) {
        this.app_type = app_type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getMessage_thread_id() {
        return message_thread_id;
    }

    public void setMessage_thread_id(int message_thread_id) {
        this.message_thread_id = message_thread_id;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }
}
