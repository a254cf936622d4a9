/*
 * Decodes the account's store URI into server settings and picks the pop3 or imap protocol, then
 * reaches the server through JavaMail. Every remote operation starts with connect(), which opens a
 * new session and store connection, so nothing is shared between calls or folders. Settings checks
 * and folder listing connect, do their work and close at once. A RemoteFolder keeps its connection
 * from open(int) until close(), and its message and UID lookups need it open. RemoteMessage copies
 * a server message, as parsed by LocalStore.parse, into the app's Message fields.
 */
package com.welbefen.kit.mail.k9.mail.store;

import com.sun.mail.pop3.POP3Folder;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Session;
import javax.mail.UIDFolder;

/**
 * An IMAP or POP3 server, reached through JavaMail. Each open folder holds its own connection.
 */
public class RemoteStore extends Store {
    private final Account mAccount;
    private final ServerSettings mSettings;
    private final String mProtocol;

    public RemoteStore(Account account) throws MessagingException {
        mAccount = account;
        try {
            mSettings = Store.decodeStoreUri(account.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }
        // Only a type of exactly "POP3" selects pop3. Any other type gives imap, and so does a
        // null type, since equals is called on the literal.
        mProtocol = "POP3".equals(mSettings.type) ? "pop3" : "imap";
    }

    private javax.mail.Store connect() throws MessagingException {
        try {
            // A new session and store are built on every call, so each caller holds its own
            // connection and must close it.
            Session session = Session.getInstance(Store.sessionProperties(mAccount, mProtocol, mSettings));
            javax.mail.Store store = session.getStore(mProtocol);
            store.connect(mSettings.host, Store.getPort(mSettings), mSettings.username, mSettings.password);
            return store;
        } catch (javax.mail.MessagingException e) {
            // JavaMail's checked exception is turned into the app's MessagingException, so callers
            // see one exception type.
            throw Store.translate(e);
        }
    }

    @Override
    public void checkSettings() throws MessagingException {
        // A bad login or unreachable host surfaces here as the exception thrown by connect().
        javax.mail.Store store = connect();
        try {
            store.close();
        } catch (javax.mail.MessagingException e) {
            // logged in already, which is all the check asks
        }
    }

    @Override
    public RemoteFolder getFolder(String name) {
        return new RemoteFolder(name);
    }

    /**
     * IMAP: every folder that can hold messages; POP3 has only the inbox.
     */
    @Override
    public List<RemoteFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        List<RemoteFolder> folders = new ArrayList<RemoteFolder>();
        // POP3 has no folder hierarchy, so the inbox is returned without connecting to the server.
        if ("pop3".equals(mProtocol)) {
            folders.add(new RemoteFolder(Account.INBOX));
            return folders;
        }
        javax.mail.Store store = connect();
        try {
            // The "*" pattern lists the whole hierarchy below the default folder, not just the top
            // level.
            for (javax.mail.Folder f : store.getDefaultFolder().list("*")) {
                // Folders that can only contain other folders lack the HOLDS_MESSAGES bit and are
                // skipped.
                if ((f.getType() & javax.mail.Folder.HOLDS_MESSAGES) != 0) {
                    folders.add(new RemoteFolder(f.getFullName()));
                }
            }
            return folders;
        } catch (javax.mail.MessagingException e) {
            throw Store.translate(e);
        } finally {
            // A failure to close is swallowed, so it cannot replace the list being returned or an
            // exception already thrown.
            try {
                store.close();
            } catch (javax.mail.MessagingException e) {
                // the list is read already
            }
        }
    }

    /**
     * This store fetches mail when asked; it keeps no connection open to be told of new mail.
     */
    @Override
    public boolean isPushCapable() {
        return false;
    }

    /**
     * A folder on the server. While open it holds a connection; {@link #close()} ends it.
     */
    public class RemoteFolder extends Folder {
        private final String mName;
        private javax.mail.Store mStore;
        private javax.mail.Folder mFolder;

        RemoteFolder(String name) {
            super(RemoteStore.this.mAccount);
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public void open(int mode) throws MessagingException {
            // A second open on an open folder returns at once instead of making another
            // connection.
            if (mFolder != null && mFolder.isOpen()) {
                return;
            }
            mStore = connect();
            try {
                mFolder = mStore.getFolder(mName);
                // OPEN_MODE_RW maps to READ_WRITE; any other mode opens the folder read-only.
                mFolder.open(mode == OPEN_MODE_RW ? javax.mail.Folder.READ_WRITE : javax.mail.Folder.READ_ONLY);
            } catch (javax.mail.MessagingException e) {
                // Closing before rethrowing drops the connection just made, so a failed open
                // leaves both fields null.
                close();
                throw Store.translate(e);
            }
        }

        @Override
        public void close() {
            try {
                if (mFolder != null && mFolder.isOpen()) {
                    // Passing false closes the folder without expunging messages marked deleted.
                    mFolder.close(false);
                }
                if (mStore != null) {
                    mStore.close();
                }
            } catch (javax.mail.MessagingException e) {
                // the connection is dropped either way
            }
            // The fields are cleared even when closing threw, so the next open() starts a fresh
            // connection.
            mFolder = null;
            mStore = null;
        }

        /**
         * The open JavaMail folder; {@link #open(int)} first.
         */
        public javax.mail.Folder getMailFolder() {
            return mFolder;
        }

        /**
         * The server's messages, oldest first, with their UIDs (and flags) fetched.
         */
        public javax.mail.Message[] getMessages() throws MessagingException {
            try {
                javax.mail.Message[] messages = mFolder.getMessages();
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                fp.add(FetchProfile.Item.FLAGS);
                // UIDs and flags for all messages are fetched in one batch rather than one message
                // at a time later.
                mFolder.fetch(messages, fp);
                return messages;
            } catch (javax.mail.MessagingException e) {
                throw Store.translate(e);
            }
        }

        public String getUid(javax.mail.Message message) throws MessagingException {
            try {
                // A UIDFolder gives numeric UIDs, returned as decimal text, e.g. 42 becomes "42".
                // Any other folder is cast to POP3Folder, whose UIDs are already strings.
                if (mFolder instanceof UIDFolder) {
                    return Long.toString(((UIDFolder) mFolder).getUID(message));
                }
                return ((POP3Folder) mFolder).getUID(message);
            } catch (javax.mail.MessagingException e) {
                throw Store.translate(e);
            }
        }

        /**
         * The server message with this UID, or null; the folder must be open.
         */
        public javax.mail.Message getMailMessage(String uid) throws MessagingException {
            try {
                if (mFolder instanceof UIDFolder) {
                    // The uid is parsed back to a long, e.g. "42" to 42. Text that is not a number
                    // throws NumberFormatException, which is not caught here.
                    return ((UIDFolder) mFolder).getMessageByUID(Long.parseLong(uid));
                }
                // Without UIDFolder there is no lookup by UID, so every message is fetched and
                // compared; the cost grows with the mailbox.
                for (javax.mail.Message m : getMessages()) {
                    if (uid.equals(getUid(m))) {
                        return m;
                    }
                }
                return null;
            } catch (javax.mail.MessagingException e) {
                throw Store.translate(e);
            }
        }

        /**
         * The message's headers and text as read from the server; null when there is no such UID.
         */
        @Override
        public Message getMessage(String uid) throws MessagingException {
            javax.mail.Message message = getMailMessage(uid);
            // A missing UID gives null instead of a message wrapper.
            return message == null ? null : new RemoteMessage(uid, this, message);
        }
    }

    /**
     * A server message read into memory; its attachments are described but not stored (id -1).
     */
    static class RemoteMessage extends Message {
        RemoteMessage(String uid, Folder folder, javax.mail.Message source) throws MessagingException {
            // LocalStore.parse reads the headers, bodies, flags and attachment parts; this
            // constructor only copies its results.
            LocalStore.Parsed p = LocalStore.parse(source);
            mUid = uid;
            mFolder = folder;
            mSubject = p.subject;
            // p.date is taken as milliseconds since the epoch.
            mSentDate = new Date(p.date);
            mFrom = p.from;
            mTo = p.to;
            mCc = p.cc;
            mBcc = p.bcc;
            mReplyTo = p.replyTo;
            mMessageId = p.messageId;
            mTextContent = p.text;
            mHtmlContent = p.html;
            mPreview = LocalStore.preview(p.text, p.html);
            mRead = p.read;
            mFlagged = p.flagged;
            mAnswered = p.answered;
            try {
                for (javax.mail.Part part : p.attachments) {
                    // Each attachment keeps its content type and disposition; the id is -1 and the
                    // last argument null, since nothing is stored.
                    mAttachments.add(new LocalStore.LocalAttachmentBodyPart(-1, part.getContentType(),
                            part.getDisposition(), null));
                }
            } catch (javax.mail.MessagingException e) {
                // A failure to read a part's type or disposition becomes the app's
                // MessagingException, with the JavaMail error as its cause.
                throw new MessagingException("Unable to read message", e);
            }
        }
    }
}
