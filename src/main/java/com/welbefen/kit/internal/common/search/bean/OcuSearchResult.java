/*
 * Adds to a common search hit the public account it points to and whether the user subscribes to
 * it. The avatar, title and content come from CommonSearchResult.
 */
package com.welbefen.kit.internal.common.search.bean;

import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;

/**
 * Search hit for a public account, subscribed or not.
 */
public class OcuSearchResult extends CommonSearchResult {

    private ConversationOCUOwner ocuOwner;
    /**
     * Stays false until set, so a hit that was never marked reads as not subscribed.
     */
    private boolean subscribed;

    public ConversationOCUOwner getOcuOwner() {
        return ocuOwner;
    }

    public void setOcuOwner(ConversationOCUOwner ocuOwner) {
        this.ocuOwner = ocuOwner;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
