/*
 * Bean for one poll option: its index, its name and the number of users who chose it.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * An option of a poll and how many users chose it.
 */
public class WBVoteOptionPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = 5381213937125563035L;

    private int index;
    private String name;
    /**
     * Defaults to 0 when the server sent no count.
     */
    private int users_count;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUsers_count() {
        return users_count;
    }

    public void setUsers_count(int users_count) {
        this.users_count = users_count;
    }
}
