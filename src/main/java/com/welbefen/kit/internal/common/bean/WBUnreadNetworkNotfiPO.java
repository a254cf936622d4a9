/*
 * Carries one network's unread counters under an id. Each count has a getter and a setter and
 * starts at 0. Nothing here derives or bounds the counts, so any int a setter receives, negative
 * included, is returned unchanged. Its feed counter is named following_feed_unseen_count, the same
 * name UserIdentity uses, while WBNetworkPO calls its own following_feed_count.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * The unread counts of one network, as the unread-count answer lists them.
 */
public class WBUnreadNetworkNotfiPO extends AbstractPO {

    private static final long serialVersionUID = 7155640291513372185L;

    private int id;
    private int unseen_notification_count;
    private int unseen_private_messages_count;
    private int pending_requests_count;
    private int following_feed_unseen_count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUnseen_notification_count() {
        return unseen_notification_count;
    }

    public void setUnseen_notification_count(int unseen_notification_count) {
        this.unseen_notification_count = unseen_notification_count;
    }

    public int getUnseen_private_messages_count() {
        return unseen_private_messages_count;
    }

    public void setUnseen_private_messages_count(int unseen_private_messages_count) {
        this.unseen_private_messages_count = unseen_private_messages_count;
    }

    public int getPending_requests_count() {
        return pending_requests_count;
    }

    public void setPending_requests_count(int pending_requests_count) {
        this.pending_requests_count = pending_requests_count;
    }

    public int getFollowing_feed_unseen_count() {
        return following_feed_unseen_count;
    }

    public void setFollowing_feed_unseen_count(int following_feed_unseen_count) {
        this.following_feed_unseen_count = following_feed_unseen_count;
    }
}
