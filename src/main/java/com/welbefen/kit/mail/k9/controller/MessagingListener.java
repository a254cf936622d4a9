package com.welbefen.kit.mail.k9.controller;

import android.content.Context;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.Part;

/**
 * Hears what the {@link MessagingController} does. Every method does nothing here; listeners
 * override the ones they need. Calls may come from background threads.
 */
public class MessagingListener {

    /**
     * An override that updates views must pass that work to the main thread, since these calls may
     * come from background threads.
     */
    public void listFoldersFinished(Account account) {
    }

    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
            int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }

    /**
     * A check of the account (of all accounts, for null) is over.
     */
    public void checkMailFinished(Account account) {
    }

    public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
    }

    public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
    }

    public void messageSent(Account account) {
    }

    /**
     * Unlike the other failure callbacks, this one gets the exception itself rather than a message
     * string.
     */
    public void sendMessageFailed(Account account, Exception e) {
    }

    /**
     * The account's settings or contents changed in a way its entry in other lists should show.
     */
    public void accountChanged(Context context, Account account) {
    }
}
