/*
 * Holds one department of the contacts: its names, codes, parent links and head count, filled by
 * setters and read back by getters. Through IContact it sits in the same lists as people and
 * options: getId gives the department id and getParentDeptID gives the parent's id, so a list can
 * place the department under its parent. The contact type is fixed when the object is built, and
 * every other field stays zero or null until its setter runs.
 */
package com.welbefen.kit.internal.common.bean.contact;

import java.io.Serializable;

/**
 * A department in the contacts, as the server lists it; its id is the department id.
 */
public class ContactDepartment implements IContact, Serializable {

    private int dept_id;
    private String short_name;
    private String full_name;
    private String dept_code;
    private String parent_dept_code;
    private int parent_dept_id;
    private int users_count;

    /**
     * Fixed for the object's life, since there is no setter.
     */
    private final ContactType contactType;

    public ContactDepartment(ContactType contactType) {
        this.contactType = contactType;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getDept_code() {
        return dept_code;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public String getParent_dept_code() {
        return parent_dept_code;
    }

    public void setParent_dept_code(String parent_dept_code) {
        this.parent_dept_code = parent_dept_code;
    }

    /**
     * The only reader of this value is getParentDeptID.
     */
    public void setParent_dept_id(int parent_dept_id) {
        this.parent_dept_id = parent_dept_id;
    }

    public int getUsers_count() {
        return users_count;
    }

    public void setUsers_count(int users_count) {
        this.users_count = users_count;
    }

    /**
     * Returns the same field as getDept_id, so the IContact id of a department is its department
     * id.
     */
    public int getId() {
        return dept_id;
    }

    @Override
    public ContactType getContactType() {
        return contactType;
    }

    @Override
    public int getParentDeptID() {
        return parent_dept_id;
    }
}
