package com.welbefen.kit.internal.common.bean.im;

import java.io.Serializable;

/**
 * A folder of conversations as the server lists it; its conversations count toward the unread
 * total while it notifies.
 */
public class ConversationCatalog implements Serializable {

    private int id;
    private String name;
    private String avatar_url;
    private int display_type;
    /**
     * A catalog notifies unless told otherwise. The class has no setter for this flag.
     */
    private boolean notify = true;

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

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDisplay_type(int display_type) {
        this.display_type = display_type;
    }

    public boolean isNotify() {
        return notify;
    }
}
