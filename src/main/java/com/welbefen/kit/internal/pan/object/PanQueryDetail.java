/*
 * Mutable parameter object describing one query: the parent id to list, a group flag, one of four
 * query modes, the current user id, a title and a condition string. Only the query mode has a
 * non-default starting value.
 */
package com.welbefen.kit.internal.pan.object;

public class PanQueryDetail {
    private long parent_id;
    private boolean isGroup;
    /**
     * The four mode values are consecutive ints from 20001 to 20004.
     */
    public static final int QUERY_MODEL_BACK = 20001;
    public static final int QUERY_MODEL_FORWARD = 20002;
    public static final int QUERY_MODEL_SEARCH = 20003;
    public static final int QUERY_MODEL_PATH = 20004;
    /**
     * Starts as QUERY_MODEL_FORWARD, so a detail built without setQueryModel is a forward query.
     */
    private int queryModel = QUERY_MODEL_FORWARD;
    private int currentUserId;
    private String title;
    private String condition;

    /**
     * Stores any int as given; nothing checks it against the four constants.
     */
    public void setQueryModel(int queryModel) {
        this.queryModel = queryModel;
    }

    public int getQueryModel() {
        return queryModel;
    }

    public void setParent_id(long parent_id) {
        this.parent_id = parent_id;
    }

    public long getParent_id() {
        return parent_id;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }
}
