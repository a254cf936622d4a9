/*
 * A serializable data holder for one category, filled field by field through setters. Being
 * Serializable, it can travel in Intent extras or Bundles.
 */
package com.welbefen.kit.internal.backlog.bean;

import java.io.Serializable;

/**
 * A category of to-dos as the server lists it.
 */
public class BackLogCategory implements Serializable {

    private long id;
    private String name;
    private String code;
    private int belongCategoryId;
    private long createAt;
    private long updateAt;
    /**
     * Boxed, so null (not sent) can be told apart from an explicit false.
     */
    private Boolean isDefault;
    private int deleted;
    /**
     * Holds the order value as given; nothing in this class sorts by it.
     */
    private int displayOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setBelongCategoryId(int belongCategoryId) {
        this.belongCategoryId = belongCategoryId;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
