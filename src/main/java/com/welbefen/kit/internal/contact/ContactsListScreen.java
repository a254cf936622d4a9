/*
 * Declares ContactsListScreen, a class with no members.
 */
package com.welbefen.kit.internal.contact;

public class ContactsListScreen {
}
