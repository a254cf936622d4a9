/*
 * Carries the contact picker's output: the lists of picked people and departments, and a
 * StringBuffer of ids for each. All four fields are plain holders that start as null and are
 * filled only by setters, so a reader must allow for a side that was never set.
 */
package com.welbefen.kit.internal.common.bean.contact;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.io.Serializable;
import java.util.List;

/**
 * What the contact picker returns: the people and departments picked, and their ids as comma-
 * separated text.
 */
public class ContactsResult implements Serializable {

    private List<WBPersonPO> personResult;
    private List<ContactDepartment> departmentResult;
    /**
     * The getter hands out this same buffer, so appending to what it returns changes the text held
     * in this result.
     */
    private StringBuffer useridSB;
    private StringBuffer deptidSB;

    public List<WBPersonPO> getPersonResult() {
        return personResult;
    }

    public void setPersonResult(List<WBPersonPO> personResult) {
        this.personResult = personResult;
    }

    public List<ContactDepartment> getDepartmentResult() {
        return departmentResult;
    }

    public void setDepartmentResult(List<ContactDepartment> departmentResult) {
        this.departmentResult = departmentResult;
    }

    public StringBuffer getUseridSB() {
        return useridSB;
    }

    public void setUseridSB(StringBuffer useridSB) {
        this.useridSB = useridSB;
    }

    public StringBuffer getDeptidSB() {
        return deptidSB;
    }

    public void setDeptidSB(StringBuffer deptidSB) {
        this.deptidSB = deptidSB;
    }
}
