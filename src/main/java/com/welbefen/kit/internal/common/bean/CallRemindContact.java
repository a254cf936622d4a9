package com.welbefen.kit.internal.common.bean;

/**
 * The contact shown while a call rings: name, department and title from the local contacts
 * database.
 */
public class CallRemindContact {

    private String name;
    /**
     * There is a setter but no getter. Only the name, department name and title are read back.
     */
    private int dept_id;
    private String dept_name;
    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
