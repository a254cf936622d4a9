/*
 * A singleton factory maps a ContactsParams mode to a contact view: normal, multi-choice or
 * single-choice. getContactView builds a plain view, while getSearchContactView builds the same
 * type wired to a search EditText. Both return null for any other mode. The instance is created
 * lazily through a holder class.
 */
package com.welbefen.kit.internal.contact;

import android.content.Context;
import android.widget.EditText;

import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.contact.view.NormalContactView;
import com.welbefen.kit.internal.contact.view.SingleChoiceContactView;

public class ContactViewProvider {

    private ContactsParams params;

    private ContactViewProvider() {
    }

    /**
     * The JVM initialises this holder only when getInstance first touches it, giving lazy,
     * thread-safe creation without explicit locking.
     */
    private static class ContactViewProviderInstance {

        static final ContactViewProvider instance = new ContactViewProvider();
    }


    public static ContactViewProvider getInstance() {
        return ContactViewProviderInstance.instance;
    }

    /**
     * params must be non-null, and callers must handle a null result for an unrecognised mode.
     */
    public BaseContactView getContactView(Context context, ContactsParams params) {
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE) {
            // 正常模式
            return new NormalContactView(context);
        } else if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            // Multi模式
            return new MultiChoiceContactView(context);
        } else if (params.getMode() == ContactsParams.CONTACT_SINGLE_CHOICE_MODE) {
            // Single模式
            return new SingleChoiceContactView(context);
        }
        return null;
    }

    /**
     * Same mapping as getContactView; ContactSearchActivity relies on the multi-choice branch when
     * it casts the view in onResume.
     */
    public BaseContactView getSearchContactView(Context context, ContactsParams params, EditText contactSearchEditText) {
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE) {
            // 正常模式
            return new NormalContactView(context, contactSearchEditText);
        } else if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            // Multi模式
            return new MultiChoiceContactView(context, contactSearchEditText);
        } else if (params.getMode() == ContactsParams.CONTACT_SINGLE_CHOICE_MODE) {
            // Single模式
            return new SingleChoiceContactView(context, contactSearchEditText);
        }

        return null;
    }
}
