package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The "feed" part of a message list answer's meta, kept in the cache as it came.
 */
public class FeedPO extends AbstractPO {

    /**
     * Declares no fields of its own; only this serial version is fixed here.
     */
    private static final long serialVersionUID = -3826035596154713964L;
}
