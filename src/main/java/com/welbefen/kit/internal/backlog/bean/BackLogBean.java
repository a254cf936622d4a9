/*
 * A Serializable holder for one backlog result: its categories, its tasks and the permission that
 * goes with them. Every field stays null until its setter is called. The getters hand back the
 * stored references as they are.
 */
package com.welbefen.kit.internal.backlog.bean;

import java.io.Serializable;
import java.util.List;

public class BackLogBean implements Serializable {
    /**
     * A fixed page size of 20; nothing in this class reads it.
     */
    public static final int PAGE_LIMIT = 20;
    private List<BackLogCategory> categories;
    private List<BackLogTask> tasks;
    private BackLogPermission permission;

    public BackLogBean() {
    }

    public List<BackLogCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<BackLogCategory> categories) {
        this.categories = categories;
    }

    public List<BackLogTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<BackLogTask> tasks) {
        this.tasks = tasks;
    }

    public BackLogPermission getPermission() {
        return permission;
    }

    public void setPermission(BackLogPermission permission) {
        this.permission = permission;
    }
}
