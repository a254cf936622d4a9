package com.welbefen.kit.internal.common.bean.contact;

import java.io.Serializable;

/**
 * An entry at the top of the contacts page (service, company, recent, groups, custom entries of
 * the host app...). Entries sort by their order.
 */
public class ContactOption implements IContact, Comparable<ContactOption>, Serializable {

    private String name;
    private String avatarUrl;
    /**
     * customKey is stored as given; nothing here checks that it is unique.
     */
    private String customKey;
    private int order;

    /**
     * Set only at construction.
     */
    private final ContactType contactType;

    public ContactOption(ContactType contactType) {
        this.contactType = contactType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCustomKey() {
        return customKey;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ContactType getContactType() {
        return contactType;
    }

    /**
     * Options stand outside the department tree.
     */
    @Override
    public int getParentDeptID() {
        return -999;
    }

    @Override
    public int compareTo(ContactOption option) {
        // Ascending by order: order 1 sorts before order 5. Equal orders compare as 0, so a stable
        // sort such as Collections.sort keeps their list order.
        return this.getOrder() - option.getOrder();
    }
}
