package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * What a notification is about: a group, a user or a network, by type and id.
 */
public class WBTargetPO extends AbstractPO {

    private static final long serialVersionUID = -8617338054150902441L;

    /**
     * type is free text; nothing here limits it to group, user or network.
     */
    private String type;
    private int id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
