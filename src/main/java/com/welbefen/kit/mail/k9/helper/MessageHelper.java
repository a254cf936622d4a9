package com.welbefen.kit.mail.k9.helper;

import android.content.Context;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Address;

/**
 * How message lists name the people of a message.
 */
public class MessageHelper {
    private static MessageHelper sInstance;

    private final Context mContext;

    /**
     * The application context is kept because the instance is a static singleton; holding an
     * activity would keep it alive.
     */
    private MessageHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized MessageHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageHelper(context);
        }
        return sInstance;
    }

    /**
     * True when one of the addresses is the account's own (case ignored).
     */
    public boolean toMe(Account account, Address[] addresses) {
        if (account == null || addresses == null || account.getEmail() == null) {
            return false;
        }
        for (Address address : addresses) {
            if (account.getEmail().equalsIgnoreCase(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sender's name (or address); for a message the account sent, "To: " and the first
     * recipient. Never null.
     */
    public CharSequence getDisplayName(Account account, Address[] fromAddrs, Address[] toAddrs) {
        // For a message the account itself sent, the recipient says more than the user's own name.
        // With no recipients it falls back to the sender.
        if (toMe(account, fromAddrs) && toAddrs != null && toAddrs.length > 0) {
            return mContext.getString(R.string.mx_mail_message_to_label, name(toAddrs[0]));
        }
        return fromAddrs != null && fromAddrs.length > 0 ? name(fromAddrs[0]) : "";
    }

    /**
     * Display name when present, else the bare address.
     */
    private static String name(Address address) {
        return address.getPersonal() != null ? address.getPersonal() : address.getAddress();
    }
}
