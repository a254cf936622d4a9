package com.welbefen.kit.mail.k9.mail.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.kit.mail.k9.mail.MessagingException;

import java.io.File;

/**
 * An account's SQLite database, opened on demand and brought to the schema's version. All work
 * goes through {@link #execute}, one caller at a time.
 */
public class LockableDatabase {

    /**
     * Work done with the open database.
     */
    public interface DbCallback<T> {
        /**
         * Checked exceptions other than MessagingException leave the callback wrapped in
         * WrappedException.
         */
        T doDbWork(SQLiteDatabase db) throws WrappedException, MessagingException;
    }

    /**
     * Creates the tables, or brings older ones to the current version.
     */
    public interface SchemaDefinition {
        int getVersion();

        void doDbUpgrade(SQLiteDatabase db);
    }

    /**
     * Carries a checked exception out of a {@link DbCallback}.
     */
    public static class WrappedException extends RuntimeException {
        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    private final Context mContext;
    private final String mUuid;
    private final SchemaDefinition mSchemaDefinition;
    private String mStorageProviderId;
    private SQLiteDatabase mDb;

    public LockableDatabase(Context context, String uuid, SchemaDefinition schemaDefinition) {
        mContext = context;
        mUuid = uuid;
        mSchemaDefinition = schemaDefinition;
    }

    public void setStorageProviderId(String storageProviderId) {
        mStorageProviderId = storageProviderId;
    }

    public String getStorageProviderId() {
        return mStorageProviderId;
    }

    private StorageManager getStorageManager() {
        return StorageManager.getInstance(mContext);
    }

    /**
     * Opens (creating if needed) the database file and upgrades its schema.
     */
    public synchronized void open() throws MessagingException {
        // An already open database is reused, so execute can call this every time.
        if (mDb != null && mDb.isOpen()) {
            return;
        }
        if (!getStorageManager().isReady(mStorageProviderId)) {
            throw new MessagingException("Storage not available: " + mStorageProviderId);
        }
        File file = getStorageManager().getDatabase(mUuid, mStorageProviderId);
        // The result is ignored. If the folder cannot be made, opening fails below and is reported
        // as a MessagingException.
        file.getParentFile().mkdirs();
        try {
            mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Any difference in version, higher or lower, goes to doDbUpgrade. Nothing here writes
            // the version, so unless doDbUpgrade does, it runs at every open.
            if (mDb.getVersion() != mSchemaDefinition.getVersion()) {
                mSchemaDefinition.doDbUpgrade(mDb);
            }
        } catch (RuntimeException e) {
            // mDb is left null after a failure, so the next call tries to open again.
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
            }
            mDb = null;
            throw new MessagingException("Unable to open database " + file, e);
        }
    }

    /**
     * Runs the work on the open database; with {@code transactional} all of it is committed or,
     * when it throws, none.
     */
    public synchronized <T> T execute(boolean transactional, DbCallback<T> callback) throws MessagingException {
        open();
        if (transactional) {
            mDb.beginTransaction();
        }
        try {
            T result = callback.doDbWork(mDb);
            if (transactional) {
                mDb.setTransactionSuccessful();
            }
            return result;
        } catch (WrappedException e) {
            if (e.getCause() instanceof MessagingException) {
                throw (MessagingException) e.getCause();
            }
            // The message is the cause's toString, for example "java.io.IOException: disk full".
            throw new MessagingException(String.valueOf(e.getCause()), e.getCause());
        } finally {
            if (transactional) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Closes and removes the database file and the account's attachment files.
     */
    public synchronized void delete() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        SQLiteDatabase.deleteDatabase(getStorageManager().getDatabase(mUuid, mStorageProviderId));
        deleteRecursively(getStorageManager().getAttachmentDirectory(mUuid, mStorageProviderId));
    }

    /**
     * listFiles returns null for a plain file or a missing folder, which ends the recursion.
     * Failed deletions are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
