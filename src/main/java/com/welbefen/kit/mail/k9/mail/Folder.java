package com.welbefen.kit.mail.k9.mail;

import com.welbefen.kit.mail.k9.Account;

/**
 * A mail folder of an account, local or on the server.
 */
public abstract class Folder {
    public static final int OPEN_MODE_RW = 0;
    public static final int OPEN_MODE_RO = 1;

    protected final Account mAccount;

    protected Folder(Account account) {
        mAccount = account;
    }

    public Account getAccount() {
        return mAccount;
    }

    public abstract String getName();

    /**
     * Makes the folder ready for reading (and, with {@link #OPEN_MODE_RW}, for changes).
     */
    public abstract void open(int mode) throws MessagingException;

    public abstract void close();

    /**
     * The message with this UID, or null when the folder has none.
     */
    public abstract Message getMessage(String uid) throws MessagingException;

    @Override
    public String toString() {
        return getName();
    }
}
