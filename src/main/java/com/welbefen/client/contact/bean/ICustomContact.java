package com.welbefen.client.contact.bean;

/**
 * A person or a department of the custom contact picker.
 */
public interface ICustomContact {

    enum ContactType {
        PEOPLE, DEPARTMENT
    }

    /**
     * Lets the picker tell people from departments without checking their classes.
     */
    ContactType getContactType();
}
