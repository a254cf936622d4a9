/*
 * Holds a circle group's member list together with two flags for the current user, filled through
 * plain setters.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.util.List;

/**
 * The members of a circle group and what the current user may do there.
 */
public class GroupMember {

    private boolean admin;
    private boolean freeLeave;
    /**
     * Stored and returned by reference, so a caller that edits the returned list edits this
     * record's list; null until set.
     */
    private List<IContact> memberData;

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isFreeLeave() {
        return freeLeave;
    }

    public void setFreeLeave(boolean freeLeave) {
        this.freeLeave = freeLeave;
    }

    public List<IContact> getMemberData() {
        return memberData;
    }

    public void setMemberData(List<IContact> memberData) {
        this.memberData = memberData;
    }
}
