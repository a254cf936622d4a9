/*
 * A serializable data holder for one to-do, filled through setters. Only isCompleted adds logic:
 * it folds a null flag into false. The lists are stored as given, so the caller and this task
 * share the same list objects.
 */
package com.welbefen.kit.internal.backlog.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One to-do item.
 */
public class BackLogTask implements Serializable {

    private int id;
    private String title;
    private String remark;
    private String source;
    private String url;
    private int type;
    private long startAt;
    private long endAt;
    private long createAt;
    private long updateAt;
    private int createUserId;
    private int userId;
    /**
     * Boxed, so null means not sent. isCompleted treats that as not completed.
     */
    private Boolean completed;
    private Boolean isPublic;
    /**
     * Stored and returned as the same list reference, so changes made through getRemindTimes
     * affect this task.
     */
    private List<Long> remindTimes;
    private List<SimpleBackLogCategory> categories;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public void setEndAt(long endAt) {
        this.endAt = endAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public int getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(int createUserId) {
        this.createUserId = createUserId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isCompleted() {
        // Null-safe: a missing flag reads as false instead of throwing on unboxing.
        return completed != null && completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public List<Long> getRemindTimes() {
        return remindTimes;
    }

    public void setRemindTimes(List<Long> remindTimes) {
        this.remindTimes = remindTimes;
    }

    public void setCategories(List<SimpleBackLogCategory> categories) {
        this.categories = categories;
    }
}
