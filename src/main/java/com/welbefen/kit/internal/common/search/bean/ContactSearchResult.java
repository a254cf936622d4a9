/*
 * Search hit for a contact: adds the matched contact and its person id to the common result.
 * ContactSearchTool sets person_id only for people, not for departments.
 */
package com.welbefen.kit.internal.common.search.bean;

import com.welbefen.kit.internal.common.bean.contact.IContact;

public class ContactSearchResult extends CommonSearchResult {

    protected int person_id;

    protected IContact contact;

    public IContact getContact() {
        return contact;
    }

    public void setContact(IContact contact) {
        this.contact = contact;
    }

    public int getPerson_id() {
        return person_id;
    }

    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }

}
