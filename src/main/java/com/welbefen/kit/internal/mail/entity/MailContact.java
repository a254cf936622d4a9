/*
 * Plain holder of a mail address record. Each field is read through a getter, and every field
 * except user_avatar also has a setter. Nothing is checked or derived, so unset fields stay 0,
 * null or false.
 */
package com.welbefen.kit.internal.mail.entity;

/**
 * A mail address as the address box and the recent-addresses table (address column) keep it, with
 * the contact it belongs to and whether it came from a search.
 */
public class MailContact {

    private int id;
    private String name;
    private String email;
    /**
     * Together with current_user_id, a plain int that is 0 when unset; nothing here links either
     * of them to id.
     */
    private int user_id;
    private String user_avatar;
    private String type;
    /**
     * Kept as a raw string; nothing here parses or checks it.
     */
    private String update_at;
    private int current_user_id;
    /**
     * A plain flag with no logic here; it stays false until setSearch is called.
     */
    private boolean search;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public int getCurrent_user_id() {
        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {
        this.current_user_id = current_user_id;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }
}
