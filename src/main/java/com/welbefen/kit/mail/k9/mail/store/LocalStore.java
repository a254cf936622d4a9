package com.welbefen.kit.mail.k9.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Address;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.Part;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.search.SqlQueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;

/**
 * The messages of one account kept on the device: an SQLite database (tables folders, messages,
 * threads and attachments) and a directory of attachment files named by attachment id.
 */
public class LocalStore {
    public static final int DB_VERSION = 1;

    private static final int PREVIEW_LENGTH = 512;

    private static final String MESSAGE_COLUMNS = "messages.id, uid, subject, date, sender_list, to_list, cc_list, "
            + "bcc_list, reply_to_list, message_id, text_content, html_content, preview, read, flagged, answered, "
            + "forwarded, attachment_count, folder_id";

    private static final Map<String, LocalStore> sStores = new HashMap<String, LocalStore>();

    private final Account mAccount;
    private final Context mContext;
    private final LockableDatabase mDatabase;

    public LocalStore(Account account, Context context) throws MessagingException {
        mAccount = account;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDatabase = new LockableDatabase(mContext, account.getUuid(), new StoreSchemaDefinition());
        mDatabase.setStorageProviderId(account.getLocalStorageProviderId());
        mDatabase.open();
    }

    /**
     * The store of this account, made once and then shared.
     */
    public static LocalStore getInstance(Account account, Context context) throws MessagingException {
        synchronized (sStores) {
            LocalStore store = sStores.get(account.getUuid());
            if (store == null) {
                store = new LocalStore(account, context);
                sStores.put(account.getUuid(), store);
            }
            return store;
        }
    }

    public LockableDatabase getDatabase() {
        return mDatabase;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Removes the database and every attachment file of the account.
     */
    public void delete() {
        synchronized (sStores) {
            sStores.remove(mAccount.getUuid());
        }
        mDatabase.delete();
    }

    public File getAttachmentFile(long attachmentId) {
        return new File(StorageManager.getInstance(mContext).getAttachmentDirectory(mAccount.getUuid(),
                mDatabase.getStorageProviderId()), Long.toString(attachmentId));
    }

    /**
     * Creates the tables; a database of another version is emptied and made anew.
     */
    public class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {
        @Override
        public int getVersion() {
            return DB_VERSION;
        }

        @Override
        public void doDbUpgrade(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS folders");
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS threads");
                db.execSQL("DROP TABLE IF EXISTS attachments");
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, last_updated INTEGER, "
                        + "unread_count INTEGER DEFAULT 0, flagged_count INTEGER DEFAULT 0, visible_limit INTEGER, "
                        + "status TEXT, push_state TEXT)");
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, "
                        + "folder_id INTEGER, uid TEXT, subject TEXT, date INTEGER, flags TEXT, sender_list TEXT, "
                        + "to_list TEXT, cc_list TEXT, bcc_list TEXT, reply_to_list TEXT, html_content TEXT, "
                        + "text_content TEXT, attachment_count INTEGER DEFAULT 0, internal_date INTEGER, "
                        + "message_id TEXT, preview TEXT, mime_type TEXT, empty INTEGER DEFAULT 0, "
                        + "read INTEGER DEFAULT 0, flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, "
                        + "forwarded INTEGER DEFAULT 0)");
                db.execSQL("CREATE INDEX msg_uid ON messages (uid, folder_id)");
                db.execSQL("CREATE TABLE threads (id INTEGER PRIMARY KEY, message_id INTEGER, root INTEGER, "
                        + "parent INTEGER)");
                db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY, message_id INTEGER, store_data TEXT, "
                        + "content_uri TEXT, size INTEGER, name TEXT, mime_type TEXT, content_id TEXT, "
                        + "content_disposition TEXT)");
                db.setVersion(DB_VERSION);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public LocalFolder getFolder(String name) {
        return new LocalFolder(name);
    }

    /**
     * The folder with this database id, opened; throws when there is none.
     */
    public LocalFolder getFolderById(long folderId) throws MessagingException {
        LocalFolder folder = new LocalFolder(folderId);
        folder.open(Folder.OPEN_MODE_RO);
        return folder;
    }

    /**
     * Every local folder, by name.
     */
    public List<LocalFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        return mDatabase.execute(false, new LockableDatabase.DbCallback<List<LocalFolder>>() {
            @Override
            public List<LocalFolder> doDbWork(SQLiteDatabase db) {
                List<LocalFolder> folders = new ArrayList<LocalFolder>();
                Cursor c = db.rawQuery("SELECT id, name FROM folders ORDER BY name", null);
                try {
                    while (c.moveToNext()) {
                        LocalFolder folder = new LocalFolder(c.getString(1));
                        folder.mFolderId = c.getLong(0);
                        folders.add(folder);
                    }
                } finally {
                    c.close();
                }
                return folders;
            }
        });
    }

    /**
     * The messages of this account that match the search, newest first.
     */
    public List<LocalMessage> searchForMessages(LocalSearch search) throws MessagingException {
        if (!search.searchAllAccounts() && !search.getAccountUuids().contains(mAccount.getUuid())) {
            return new ArrayList<LocalMessage>();
        }
        StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<String>();
        SqlQueryBuilder.buildWhereClause(mAccount, search.getConditions(), where, args);
        String selection = SqlQueryBuilder.addPrefixToSelection(new String[] {"id"}, "messages.", where.toString());
        final String sql = "SELECT " + MESSAGE_COLUMNS + " FROM messages "
                + "WHERE (empty IS NULL OR empty != 1) AND deleted = 0"
                + (selection.length() > 0 ? " AND (" + selection + ")" : "") + " ORDER BY date DESC";
        return mDatabase.execute(false, new LockableDatabase.DbCallback<List<LocalMessage>>() {
            @Override
            public List<LocalMessage> doDbWork(SQLiteDatabase db) {
                List<LocalMessage> messages = new ArrayList<LocalMessage>();
                Map<Long, LocalFolder> folders = new HashMap<Long, LocalFolder>();
                Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
                try {
                    while (c.moveToNext()) {
                        long folderId = c.getLong(18);
                        LocalFolder folder = folders.get(folderId);
                        if (folder == null) {
                            folder = new LocalFolder(folderId);
                            folders.put(folderId, folder);
                        }
                        messages.add(folder.readMessage(c));
                    }
                } finally {
                    c.close();
                }
                for (LocalFolder folder : folders.values()) {
                    folder.loadRow(db);
                }
                return messages;
            }
        });
    }

    /**
     * A stored folder. It is found by name or by database id; {@link #open(int)} reads (or, for a
     * name not stored yet, creates) its row.
     */
    public class LocalFolder extends Folder {
        private String mName;
        private long mFolderId = -1;
        private long mLastUpdated;

        public LocalFolder(String name) {
            super(LocalStore.this.mAccount);
            mName = name;
        }

        public LocalFolder(long id) {
            super(LocalStore.this.mAccount);
            mFolderId = id;
        }

        @Override
        public String getName() {
            return mName;
        }

        public long getId() {
            return mFolderId;
        }

        public long getLastUpdate() {
            return mLastUpdated;
        }

        @Override
        public void open(int mode) throws MessagingException {
            mDatabase.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws MessagingException {
                    if (!loadRow(db)) {
                        if (mName == null) {
                            throw new MessagingException("No folder with id " + mFolderId);
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("name", mName);
                        cv.put("visible_limit", 25);
                        mFolderId = db.insert("folders", null, cv);
                    }
                    return null;
                }
            });
        }

        boolean loadRow(SQLiteDatabase db) {
            Cursor c = mFolderId != -1
                    ? db.rawQuery("SELECT id, name, last_updated FROM folders WHERE id = ?", new String[] {Long.toString(mFolderId)})
                    : db.rawQuery("SELECT id, name, last_updated FROM folders WHERE name = ?", new String[] {mName});
            try {
                if (!c.moveToFirst()) {
                    return false;
                }
                mFolderId = c.getLong(0);
                mName = c.getString(1);
                mLastUpdated = c.getLong(2);
                return true;
            } finally {
                c.close();
            }
        }

        @Override
        public void close() {
        }

        /**
         * Removes the folder and its messages.
         */
        public void delete() throws MessagingException {
            open(OPEN_MODE_RW);
            for (String uid : getUids()) {
                destroyMessage(uid);
            }
            mDatabase.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    db.delete("folders", "id = ?", new String[] {Long.toString(mFolderId)});
                    return null;
                }
            });
        }

        public void setLastChecked(final long time) throws MessagingException {
            open(OPEN_MODE_RW);
            mDatabase.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    ContentValues cv = new ContentValues();
                    cv.put("last_updated", time);
                    db.update("folders", cv, "id = ?", new String[] {Long.toString(mFolderId)});
                    mLastUpdated = time;
                    return null;
                }
            });
        }

        public int getUnreadMessageCount() throws MessagingException {
            return count("read = 0");
        }

        public int getMessageCount() throws MessagingException {
            return count(null);
        }

        private int count(final String extra) throws MessagingException {
            open(OPEN_MODE_RO);
            return mDatabase.execute(false, new LockableDatabase.DbCallback<Integer>() {
                @Override
                public Integer doDbWork(SQLiteDatabase db) {
                    Cursor c = db.rawQuery("SELECT COUNT(*) FROM messages WHERE folder_id = ? AND deleted = 0"
                            + (extra != null ? " AND " + extra : ""), new String[] {Long.toString(mFolderId)});
                    try {
                        return c.moveToFirst() ? c.getInt(0) : 0;
                    } finally {
                        c.close();
                    }
                }
            });
        }

        /**
         * The UIDs of the folder's stored messages.
         */
        public Set<String> getUids() throws MessagingException {
            open(OPEN_MODE_RO);
            return mDatabase.execute(false, new LockableDatabase.DbCallback<Set<String>>() {
                @Override
                public Set<String> doDbWork(SQLiteDatabase db) {
                    Set<String> uids = new HashSet<String>();
                    Cursor c = db.rawQuery("SELECT uid FROM messages WHERE folder_id = ? AND deleted = 0",
                            new String[] {Long.toString(mFolderId)});
                    try {
                        while (c.moveToNext()) {
                            uids.add(c.getString(0));
                        }
                    } finally {
                        c.close();
                    }
                    return uids;
                }
            });
        }

        /**
         * The folder's messages, newest first, without their attachment parts.
         */
        public List<LocalMessage> getMessages() throws MessagingException {
            open(OPEN_MODE_RO);
            return mDatabase.execute(false, new LockableDatabase.DbCallback<List<LocalMessage>>() {
                @Override
                public List<LocalMessage> doDbWork(SQLiteDatabase db) {
                    List<LocalMessage> messages = new ArrayList<LocalMessage>();
                    Cursor c = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE folder_id = ? "
                            + "AND deleted = 0 ORDER BY date DESC", new String[] {Long.toString(mFolderId)});
                    try {
                        while (c.moveToNext()) {
                            messages.add(readMessage(c));
                        }
                    } finally {
                        c.close();
                    }
                    return messages;
                }
            });
        }

        /**
         * The stored message with this UID, its attachment parts included; null when there is none.
         */
        @Override
        public LocalMessage getMessage(final String uid) throws MessagingException {
            open(OPEN_MODE_RO);
            return mDatabase.execute(false, new LockableDatabase.DbCallback<LocalMessage>() {
                @Override
                public LocalMessage doDbWork(SQLiteDatabase db) {
                    Cursor c = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE folder_id = ? "
                            + "AND uid = ? AND deleted = 0", new String[] {Long.toString(mFolderId), uid});
                    LocalMessage message;
                    try {
                        if (!c.moveToFirst()) {
                            return null;
                        }
                        message = readMessage(c);
                    } finally {
                        c.close();
                    }
                    c = db.rawQuery("SELECT id, mime_type, name, size, content_id, content_disposition "
                            + "FROM attachments WHERE message_id = ? ORDER BY id", new String[] {Long.toString(message.mId)});
                    try {
                        while (c.moveToNext()) {
                            String type = c.getString(1);
                            String name = c.getString(2);
                            message.getAttachments().add(new LocalAttachmentBodyPart(c.getLong(0),
                                    type + (name != null ? "; name=\"" + name + "\"" : ""),
                                    c.getString(5), c.getString(4)));
                        }
                    } finally {
                        c.close();
                    }
                    return message;
                }
            });
        }

        LocalMessage readMessage(Cursor c) {
            return new LocalMessage(this, c);
        }

        /**
         * Stores a message read from the server (or composed here) under this UID, with its text
         * and its attachment files; an older copy with the same UID is replaced.
         */
        public LocalMessage storeMessage(final String uid, final javax.mail.Message source) throws MessagingException {
            open(OPEN_MODE_RW);
            destroyMessage(uid);
            final Parsed parsed = parse(source);
            final long messageId = mDatabase.execute(true, new LockableDatabase.DbCallback<Long>() {
                @Override
                public Long doDbWork(SQLiteDatabase db) throws MessagingException {
                    ContentValues cv = new ContentValues();
                    cv.put("folder_id", mFolderId);
                    cv.put("uid", uid);
                    cv.put("subject", parsed.subject);
                    cv.put("date", parsed.date);
                    cv.put("internal_date", parsed.internalDate);
                    cv.put("sender_list", Address.pack(parsed.from));
                    cv.put("to_list", Address.pack(parsed.to));
                    cv.put("cc_list", Address.pack(parsed.cc));
                    cv.put("bcc_list", Address.pack(parsed.bcc));
                    cv.put("reply_to_list", Address.pack(parsed.replyTo));
                    cv.put("message_id", parsed.messageId);
                    cv.put("text_content", parsed.text);
                    cv.put("html_content", parsed.html);
                    cv.put("preview", preview(parsed.text, parsed.html));
                    cv.put("mime_type", parsed.mimeType);
                    cv.put("read", parsed.read ? 1 : 0);
                    cv.put("flagged", parsed.flagged ? 1 : 0);
                    cv.put("answered", parsed.answered ? 1 : 0);
                    cv.put("attachment_count", parsed.attachments.size());
                    long id = db.insert("messages", null, cv);
                    for (javax.mail.Part part : parsed.attachments) {
                        storeAttachment(db, id, part);
                    }
                    return id;
                }
            });
            return getMessageById(messageId, uid);
        }

        private LocalMessage getMessageById(long id, String uid) throws MessagingException {
            LocalMessage message = getMessage(uid);
            if (message == null || message.mId != id) {
                throw new MessagingException("Message " + uid + " was not stored");
            }
            return message;
        }

        private void storeAttachment(SQLiteDatabase db, long messageId, javax.mail.Part part) throws MessagingException {
            try {
                String name = part.getFileName();
                if (name != null) {
                    name = MimeUtility.unfoldAndDecode(name);
                }
                String mimeType = MimeUtility.getHeaderParameter(part.getContentType(), null).toLowerCase();
                String[] contentIds = part.getHeader("Content-ID");
                String contentId = contentIds != null && contentIds.length > 0
                        ? contentIds[0].replaceAll("^\\s*<|>\\s*$", "") : null;
                String disposition = part.getDisposition() != null ? part.getDisposition().toLowerCase()
                        : (contentId != null ? javax.mail.Part.INLINE : javax.mail.Part.ATTACHMENT);
                ContentValues cv = new ContentValues();
                cv.put("message_id", messageId);
                cv.put("name", name);
                cv.put("mime_type", mimeType);
                cv.put("content_id", contentId);
                long id = db.insert("attachments", null, cv);
                File file = getAttachmentFile(id);
                file.getParentFile().mkdirs();
                long size;
                InputStream in = part.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    size = MimeUtility.copyCounting(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                cv.clear();
                cv.put("size", size);
                cv.put("content_uri", file.getAbsolutePath());
                cv.put("content_disposition", disposition
                        + (name != null ? "; filename=\"" + name.replace("\"", "") + "\"" : "") + "; size=" + size);
                db.update("attachments", cv, "id = ?", new String[] {Long.toString(id)});
            } catch (javax.mail.MessagingException | IOException e) {
                throw new MessagingException("Unable to store attachment", e);
            }
        }

        /**
         * Writes the attachment files of a stored message again from the server's copy; the
         * attachments keep their ids.
         */
        public void refillAttachments(String uid, javax.mail.Message source) throws MessagingException {
            LocalMessage message = getMessage(uid);
            if (message == null) {
                throw new MessagingException("No message " + uid);
            }
            List<javax.mail.Part> parts = parse(source).attachments;
            List<Part> stored = message.getAttachments();
            try {
                for (int i = 0; i < parts.size() && i < stored.size(); i++) {
                    File file = getAttachmentFile(((LocalAttachmentBodyPart) stored.get(i)).getAttachmentId());
                    file.getParentFile().mkdirs();
                    InputStream in = parts.get(i).getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        MimeUtility.copyCounting(in, out);
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } catch (javax.mail.MessagingException | IOException e) {
                throw new MessagingException("Unable to store attachment", e);
            }
        }

        /**
         * Sets the flags of a stored message.
         */
        public void setFlags(final String uid, final boolean read, final boolean flagged, final boolean answered)
                throws MessagingException {
            open(OPEN_MODE_RW);
            mDatabase.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    ContentValues cv = new ContentValues();
                    cv.put("read", read ? 1 : 0);
                    cv.put("flagged", flagged ? 1 : 0);
                    cv.put("answered", answered ? 1 : 0);
                    db.update("messages", cv, "folder_id = ? AND uid = ?", new String[] {Long.toString(mFolderId), uid});
                    return null;
                }
            });
        }

        /**
         * Removes a stored message with its attachment rows and files.
         */
        public void destroyMessage(final String uid) throws MessagingException {
            open(OPEN_MODE_RW);
            mDatabase.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    String[] args = {Long.toString(mFolderId), uid};
                    Cursor c = db.rawQuery("SELECT attachments.id FROM attachments JOIN messages ON "
                            + "(attachments.message_id = messages.id) WHERE messages.folder_id = ? AND messages.uid = ?", args);
                    try {
                        while (c.moveToNext()) {
                            getAttachmentFile(c.getLong(0)).delete();
                        }
                    } finally {
                        c.close();
                    }
                    db.delete("attachments", "message_id IN (SELECT id FROM messages WHERE folder_id = ? AND uid = ?)", args);
                    db.delete("messages", "folder_id = ? AND uid = ?", args);
                    return null;
                }
            });
        }
    }

    /**
     * A message as stored, with its database id.
     */
    public class LocalMessage extends Message {
        private final long mId;
        private final int mAttachmentCount;

        LocalMessage(LocalFolder folder, Cursor c) {
            mFolder = folder;
            mId = c.getLong(0);
            mUid = c.getString(1);
            mSubject = c.getString(2);
            mSentDate = new Date(c.getLong(3));
            mFrom = Address.unpack(c.getString(4));
            mTo = Address.unpack(c.getString(5));
            mCc = Address.unpack(c.getString(6));
            mBcc = Address.unpack(c.getString(7));
            mReplyTo = Address.unpack(c.getString(8));
            mMessageId = c.getString(9);
            mTextContent = c.getString(10);
            mHtmlContent = c.getString(11);
            mPreview = c.getString(12);
            mRead = c.getInt(13) == 1;
            mFlagged = c.getInt(14) == 1;
            mAnswered = c.getInt(15) == 1;
            mForwarded = c.getInt(16) == 1;
            mAttachmentCount = c.getInt(17);
        }

        public long getId() {
            return mId;
        }

        public int getAttachmentCount() {
            return mAttachmentCount;
        }

        /**
         * Marks the message read or unread, here and in the stored copy.
         */
        public void setRead(boolean read) throws MessagingException {
            mRead = read;
            ((LocalFolder) mFolder).setFlags(mUid, mRead, mFlagged, mAnswered);
        }
    }

    /**
     * An attachment of a stored message. The id is that of its file in the store, or -1 for a part
     * not stored (yet).
     */
    public static class LocalAttachmentBodyPart implements Part {
        private final long mAttachmentId;
        private final String mContentType;
        private final String mDisposition;
        private final String mContentId;

        public LocalAttachmentBodyPart(long attachmentId, String contentType, String disposition, String contentId) {
            mAttachmentId = attachmentId;
            mContentType = contentType;
            mDisposition = disposition;
            mContentId = contentId;
        }

        public long getAttachmentId() {
            return mAttachmentId;
        }

        @Override
        public String getContentType() throws MessagingException {
            return mContentType;
        }

        @Override
        public String getDisposition() throws MessagingException {
            return mDisposition;
        }

        @Override
        public String getMimeType() throws MessagingException {
            String type = MimeUtility.getHeaderParameter(mContentType, null);
            return type == null ? null : type.toLowerCase();
        }

        @Override
        public String getContentId() throws MessagingException {
            return mContentId;
        }
    }

    /**
     * What the store keeps of a MIME message.
     */
    static class Parsed {
        String subject;
        long date;
        long internalDate;
        Address[] from;
        Address[] to;
        Address[] cc;
        Address[] bcc;
        Address[] replyTo;
        String messageId;
        String mimeType;
        String text;
        String html;
        boolean read;
        boolean flagged;
        boolean answered;
        final List<javax.mail.Part> attachments = new ArrayList<javax.mail.Part>();
    }

    static Parsed parse(javax.mail.Message source) throws MessagingException {
        Parsed p = new Parsed();
        try {
            p.subject = source.getSubject();
            Date sent = source.getSentDate();
            Date received = source.getReceivedDate();
            p.internalDate = received != null ? received.getTime() : System.currentTimeMillis();
            p.date = sent != null ? sent.getTime() : p.internalDate;
            p.from = addresses(source.getFrom());
            p.to = addresses(source.getRecipients(javax.mail.Message.RecipientType.TO));
            p.cc = addresses(source.getRecipients(javax.mail.Message.RecipientType.CC));
            p.bcc = addresses(source.getRecipients(javax.mail.Message.RecipientType.BCC));
            p.replyTo = addresses(source.getReplyTo());
            String[] ids = source.getHeader("Message-ID");
            p.messageId = ids != null && ids.length > 0 ? ids[0] : null;
            p.mimeType = MimeUtility.getHeaderParameter(source.getContentType(), null);
            Flags flags = source.getFlags();
            p.read = flags.contains(Flags.Flag.SEEN);
            p.flagged = flags.contains(Flags.Flag.FLAGGED);
            p.answered = flags.contains(Flags.Flag.ANSWERED);
            collect(source, p);
            return p;
        } catch (javax.mail.MessagingException | IOException e) {
            throw new MessagingException("Unable to read message", e);
        }
    }

    private static void collect(javax.mail.Part part, Parsed p) throws javax.mail.MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collect(multipart.getBodyPart(i), p);
            }
            return;
        }
        boolean attachment = javax.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                || part.getFileName() != null;
        if (!attachment && part.isMimeType("text/plain") && p.text == null) {
            p.text = readText(part);
        } else if (!attachment && part.isMimeType("text/html") && p.html == null) {
            p.html = readText(part);
        } else if (!part.isMimeType("text/*") || attachment) {
            p.attachments.add(part);
        }
    }

    private static String readText(javax.mail.Part part) throws javax.mail.MessagingException, IOException {
        try {
            Object content = part.getContent();
            if (content instanceof String) {
                return (String) content;
            }
        } catch (IOException e) {
            // an unknown charset: read the bytes as UTF-8 below
        }
        InputStream in = part.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static Address[] addresses(javax.mail.Address[] list) {
        List<Address> result = new ArrayList<Address>();
        if (list != null) {
            for (javax.mail.Address a : list) {
                if (a instanceof InternetAddress) {
                    result.add(new Address(((InternetAddress) a).getAddress(), ((InternetAddress) a).getPersonal()));
                }
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    /**
     * The start of the message's text for lists: plain text, else the HTML without tags, with
     * runs of white space made one space.
     */
    static String preview(String text, String html) {
        String source = text;
        if (source == null && html != null) {
            source = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                    .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
        }
        if (source == null) {
            return "";
        }
        source = source.replaceAll("\\s+", " ").trim();
        return source.length() > PREVIEW_LENGTH ? source.substring(0, PREVIEW_LENGTH) : source;
    }
}
