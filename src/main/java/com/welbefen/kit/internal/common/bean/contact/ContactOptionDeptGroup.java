/*
 * Represents one department-group entry in a contact option list, adding a secondary sort key
 * (inOrder) and first/last flags to ContactOption. It keeps its own copy of the contact type,
 * returns it from getContactType, and reports a fixed parent department ID rather than a stored
 * one.
 */
package com.welbefen.kit.internal.common.bean.contact;

public class ContactOptionDeptGroup extends ContactOption {

    public ContactOptionDeptGroup(IContact.ContactType contactType) {
        super(contactType);
        mContactType = contactType;
    }

    private int              inOrder;
    private boolean          isFirst;
    private boolean          isLast;
    private ContactType mContactType;

    public int getInOrder() {
        return inOrder;
    }

    public void setInOrder(int inOrder) {
        this.inOrder = inOrder;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    @Override
    public ContactType getContactType() {
        return mContactType;
    }

    @Override
    public int compareTo(ContactOption option) {
        // Ties on getOrder between two department groups are broken by inOrder. For example, if
        // both have order 5 and inOrder values of 1 and 3, the result is -2, so this one sorts
        // first. Against any other kind of option, only getOrder is compared.
        if(this.getOrder() == option.getOrder() && option instanceof ContactOptionDeptGroup)
        {
            return this.getInOrder() - ((ContactOptionDeptGroup)option).getInOrder();
        }
        return this.getOrder() - option.getOrder();
    }

    @Override
    public int getParentDeptID() {
        return -999;
    }
}
