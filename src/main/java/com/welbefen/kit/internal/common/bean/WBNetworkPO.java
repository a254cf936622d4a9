/*
 * Serializable summary of one joined network, filled through setters. Only id, name and
 * with_user_id can be read back here; the unique name, the external flag and the four counts have
 * setters alone. The counts are plain ints with no bounds check, so any value the setter gets,
 * negatives included, is stored.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * A network the user has joined, with the identity (with_user_id) the user has in it and its
 * unread counts.
 */
public class WBNetworkPO implements Serializable {

    private int id;
    private String name;
    private String network_unique_name;
    private boolean is_external;
    private int with_user_id;
    private int unseen_notification_count;
    private int unseen_private_messages_count;
    private int pending_requests_count;
    /**
     * The counts mirror those in WBUnreadNetworkNotfiPO, but this class calls the feed count
     * following_feed_count, not following_feed_unseen_count.
     */
    private int following_feed_count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetwork_unique_name(String network_unique_name) {
        this.network_unique_name = network_unique_name;
    }

    public void setIs_external(boolean is_external) {
        this.is_external = is_external;
    }

    public int getWith_user_id() {
        return with_user_id;
    }

    public void setWith_user_id(int with_user_id) {
        this.with_user_id = with_user_id;
    }

    public void setUnseen_notification_count(int unseen_notification_count) {
        this.unseen_notification_count = unseen_notification_count;
    }

    public void setUnseen_private_messages_count(int unseen_private_messages_count) {
        this.unseen_private_messages_count = unseen_private_messages_count;
    }

    public void setPending_requests_count(int pending_requests_count) {
        this.pending_requests_count = pending_requests_count;
    }

    public void setFollowing_feed_count(int following_feed_count) {
        this.following_feed_count = following_feed_count;
    }
}
