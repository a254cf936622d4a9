/*
 * Declares a class whose only constructor takes a Context and contact parameters and has an empty
 * body.
 */
package com.welbefen.kit.internal.contact.adapter.vh;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.contact.ContactsParams;

public class ViewHolderPeople
{
	public ViewHolderPeople(Context context, ContactsParams params)
	{
	}
}
