/*
 * Bean pairing the target of a pending request with the network it belongs to. Both parts are
 * plain references, set and read without checks.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;

/**
 * A pending request of a notification: what it targets and in which network.
 */
public class WBRequestPO extends AbstractPO {

    private static final long serialVersionUID = 4960378713204735152L;

    /**
     * Null until set; callers must check before reading its type or id.
     */
    private WBTargetPO targetPO;
    private WBNetworkPO networkPO;

    public WBTargetPO getTargetPO() {
        return targetPO;
    }

    public void setTargetPO(WBTargetPO targetPO) {
        this.targetPO = targetPO;
    }

    public WBNetworkPO getNetworkPO() {
        return networkPO;
    }

    public void setNetworkPO(WBNetworkPO networkPO) {
        this.networkPO = networkPO;
    }
}
