/*
 * Serializable bean for a task item being composed: a numeric ID, the item text, the assigned
 * person, the due date as text, and a done flag.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.io.Serializable;

/**
 * An item of a task being written or edited: its text, who does it, by when and whether it is
 * done.
 */
public class WBNewTaskItemPO implements Serializable {

    private int ID;
    private String taskItemContent;
    /**
     * Serializing an item also serializes this person object, so WBPersonPO must be serializable
     * too.
     */
    private WBPersonPO person;
    /**
     * Kept as text, with no date parsing or format check done here.
     */
    private String completeDate;
    /**
     * Defaults to false for a new item.
     */
    private boolean checked;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getTaskItemContent() {
        return taskItemContent;
    }

    public void setTaskItemContent(String taskItemContent) {
        this.taskItemContent = taskItemContent;
    }

    public WBPersonPO getPerson() {
        return person;
    }

    public void setPerson(WBPersonPO person) {
        this.person = person;
    }

    public String getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(String completeDate) {
        this.completeDate = completeDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
