/*
 * Declares the contact kinds and the two accessors every contact item provides: its ContactType
 * and its parent department ID.
 */
package com.welbefen.kit.internal.common.bean.contact;

public interface IContact {

    String CONTACT_TYPE_STRING_DEPARTMENT = "department";
    String CONTACT_TYPE_STRING_PEOPLE     = "user";

    enum ContactType {
        PEOPLE, DEPARTMENT, OPTION_SERVICE, OPTION_COMPANY, OPTION_RECENT, OPTION_MULTICHAT, OPTION_AT, OPTION_VIP, OPTION_CUSTOM, OPTION_MINE_DEPT,OPTION_DEPT_GROUP
    }

    ContactType getContactType();
    int getParentDeptID();
}
