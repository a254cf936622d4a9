/*
 * Bean for a thread's two counters, replies as updates and shares, both ints that default to 0.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Counts of a thread: replies (updates) and shares.
 */
public class WBThreadStatusPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = -1259542874637411640L;

    private int updates;
    private int shares;

    public int getUpdates() {
        return updates;
    }

    public void setUpdates(int updates) {
        this.updates = updates;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }
}
