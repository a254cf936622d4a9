/*
 * Bean for one check item of a task. It holds an id and a display number, the text, a status text,
 * a due date, the assignee, the completer and the completion time. Ids of people and times stay as
 * text, while the item's own id and number are ints.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * A check item of a task: its number, text, who does it, by when, and who completed it when.
 */
public class WBTaskItemPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = -3370052215640873302L;

    private int id;
    private int number;
    private String content;
    /**
     * A free text value. Nothing here ties it to checked or to completed_at.
     */
    private String status;
    private String due_date;
    /**
     * The assignee and completer ids are strings, so comparing them with int ids needs a
     * conversion first.
     */
    private String assignee_id;
    private String completer_id;
    private String completed_at;
    /**
     * Set independently of status. Nothing here keeps the two in step.
     */
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public String getAssignee_id() {
        return assignee_id;
    }

    public void setAssignee_id(String assignee_id) {
        this.assignee_id = assignee_id;
    }

    public String getCompleter_id() {
        return completer_id;
    }

    public void setCompleter_id(String completer_id) {
        this.completer_id = completer_id;
    }

    public String getCompleted_at() {
        return completed_at;
    }

    public void setCompleted_at(String completed_at) {
        this.completed_at = completed_at;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
