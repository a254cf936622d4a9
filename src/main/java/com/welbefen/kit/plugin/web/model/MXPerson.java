/*
 * Plain holder for one chat member, used both for MXConversation's persons and for its
 * administrator. Its getter names likely become the JSON keys a page sees.
 */
package com.welbefen.kit.plugin.web.model;

/**
 * A person of a chat as handed to a web page (as JSON).
 */
public class MXPerson {

    /**
     * An int id, like the int ids in MXConversation and MXMessage.
     */
    private int id;
    private String name;
    private String login_name;
    private String avatar_url;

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

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }
}
