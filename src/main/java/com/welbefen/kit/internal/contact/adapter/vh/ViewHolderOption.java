/*
 * Declares a class with no fields, no methods and only the default constructor.
 */
package com.welbefen.kit.internal.contact.adapter.vh;

public class ViewHolderOption
{
}
