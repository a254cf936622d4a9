/*
 * Pairs a department id with the entries listed under it, plus that department's full name and an
 * all-selected flag for the level. The id and the list are fixed at construction, while the name
 * and the flag change through setters.
 */
package com.welbefen.kit.internal.common.bean.contact;

import java.util.List;

/**
 * One level of the contacts being browsed: the department and the entries shown for it.
 */
public class ContactsPO {

    private String deptFullName;
    private boolean allSelected;

    private final int departID;
    /**
     * Holds the list the caller passed in, so any later change the caller makes to that list shows
     * up here.
     */
    private final List<IContact> list;

    public ContactsPO(int departID, List<IContact> list) {
        this.departID = departID;
        this.list = list;
    }

    public int getDepartID() {
        return departID;
    }

    public List<IContact> getList() {
        return list;
    }

    public String getDeptFullName() {
        return deptFullName;
    }

    public void setDeptFullName(String deptFullName) {
        this.deptFullName = deptFullName;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }
}
