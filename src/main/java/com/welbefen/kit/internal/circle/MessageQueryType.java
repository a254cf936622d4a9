package com.welbefen.kit.internal.circle;

import android.content.Context;

import com.welbefen.kit.R;

/**
 * Which work-circle message list to fetch; WBMessageService maps each one to its route. The four
 * first ones are the choices of the "me" menu and carry a label.
 */
public enum MessageQueryType {
    MESSAGE_QUERY_TYPE_MY_ATTENTION(R.string.mx_circle_query_my_attention),
    MESSAGE_QUERY_TYPE_ALL(R.string.mx_circle_query_all),
    MESSAGE_QUERY_TYPE_MYSELF(R.string.mx_circle_query_myself),
    MESSAGE_QUERY_TYPE_MY_STORE(R.string.mx_circle_query_my_store),
    /**
     * 0 marks a type with no menu label; getDesc turns it into an empty string.
     */
    MESSAGE_QUERY_TYPE_REPLYLIST(0),
    MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST(0),
    MESSAGE_QUERY_TYPE_PRIVATE_MESSAGE_LIST(0),
    MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST(0),
    MESSAGE_QUERY_TYPE_ABOUT_TOPIC(0),
    MESSAGE_QUERY_OWNER_BY_ME_TASK(0),
    MESSAGE_QUERY_CREATE_BY_ME_TASK(0),
    MESSAGE_QUERY_ALL_TASK(0);

    private final int resId;

    MessageQueryType(int resId) {
        this.resId = resId;
    }

    /**
     * The label of a menu choice, in the context's locale; empty for the types no menu shows.
     */
    public String getDesc(Context context) {
        // Checked first because 0 is no resource id, and getString would throw
        // Resources.NotFoundException on it.
        return resId == 0 ? "" : context.getString(resId);
    }
}
