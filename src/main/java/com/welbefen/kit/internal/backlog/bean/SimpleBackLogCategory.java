/*
 * A Serializable record of three int ids that link a backlog category to a gtask.
 */
package com.welbefen.kit.internal.backlog.bean;

import java.io.Serializable;

public class SimpleBackLogCategory implements Serializable {
    /**
     * The fields are package-private and start at 0 until a setter changes them.
     */
    int categoryId;
    int gtaskId;
    int id;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getGtaskId() {
        return gtaskId;
    }

    public void setGtaskId(int gtaskId) {
        this.gtaskId = gtaskId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
