/*
 * Holds one external network's id, name, avatar address, permission and joined text through plain
 * accessors, with no logic of its own.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * An external network the user may see or join; joined is the server's "true"/"false" text.
 */
public class ExternalNetworkPO extends AbstractPO {

    /**
     * Fixed serialVersionUID for Java serialization; changing it stops older serialized forms of
     * this class from loading.
     */
    private static final long serialVersionUID = -1822304953172790011L;

    private int id;
    private String name;
    private String avatar_url;
    /**
     * Plain int; this class gives its values no meaning and applies no range.
     */
    private int permission;
    /**
     * Text, not a boolean, so test it with "true".equals(joined); a null value then reads as not
     * joined.
     */
    private String joined;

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

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public String getJoined() {
        return joined;
    }

    public void setJoined(String joined) {
        this.joined = joined;
    }
}
