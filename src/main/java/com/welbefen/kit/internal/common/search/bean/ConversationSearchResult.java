/*
 * Holds one conversation or message search hit on top of the common title, content and avatar
 * fields. ConversationMsgSearchTool fills the message fields from the matched message and attaches
 * a cloned conversation whose last-message fields point at that message. ConversationSearchTool
 * sets only notify (always true), a null update_at and the conversation itself, so the message
 * fields keep their defaults there.
 */
package com.welbefen.kit.internal.common.search.bean;

import com.welbefen.kit.internal.common.bean.im.Conversation;

public class ConversationSearchResult extends CommonSearchResult {

    protected boolean notify;

    protected int message_id;

    /**
     * Holds the matched message's getId() value, kept apart from message_id.
     */
    protected int row_id;

    protected String msg_type;

    protected int msg_send_state;

    protected String update_at;

    protected Conversation conversation;

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getRow_id() {
        return row_id;
    }

    public void setRow_id(int row_id) {
        this.row_id = row_id;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public int getMsg_send_state() {
        return msg_send_state;
    }

    public void setMsg_send_state(int msg_send_state) {
        this.msg_send_state = msg_send_state;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

}
