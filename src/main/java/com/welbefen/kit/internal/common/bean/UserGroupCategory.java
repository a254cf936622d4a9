/*
 * Serializable record of one group category. The id and name have getters and setters; the
 * category type, order number, limit size and type have setters only. UserIdentity keeps a list of
 * these as its display group categories.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A category of circle groups in the user info, with the ids of its groups.
 */
public class UserGroupCategory implements Serializable {

    private int id;
    private String name;
    private int category_type;
    private int order_number;
    private int limit_size;
    private String type;
    /**
     * Group ids as strings, like UserIdentity's joined_groups; null until setGroups runs.
     */
    private List<String> groups;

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

    public void setCategory_type(int category_type) {
        this.category_type = category_type;
    }

    public void setOrder_number(int order_number) {
        this.order_number = order_number;
    }

    public void setLimit_size(int limit_size) {
        this.limit_size = limit_size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
