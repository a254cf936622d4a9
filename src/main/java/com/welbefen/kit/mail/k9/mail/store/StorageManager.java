package com.welbefen.kit.mail.k9.mail.store;

import android.content.Context;

import java.io.File;

/**
 * Where accounts keep their message database and attachment files. There is one storage, the
 * app's internal storage ("InternalStorage"), which is always there.
 */
public class StorageManager {
    public static final String INTERNAL_STORAGE = "InternalStorage";

    private static StorageManager sInstance;

    private final Context mContext;

    private StorageManager(Context context) {
        // The application context is kept when there is one, so the shared instance does not hold
        // on to a shorter-lived context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StorageManager getInstance(Context context) {
        // A caller with a different application context replaces the shared instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new StorageManager(context);
        }
        return sInstance;
    }

    public String getDefaultProviderId() {
        return INTERNAL_STORAGE;
    }

    /**
     * The database file of an account, e.g. databases/UUID.db.
     */
    public File getDatabase(String uuid, String providerId) {
        // providerId is not used; every account's database is in the app's database directory.
        return mContext.getDatabasePath(uuid + ".db");
    }

    /**
     * The directory of an account's attachment files, next to its database: databases/UUID.db_att.
     */
    public File getAttachmentDirectory(String uuid, String providerId) {
        return mContext.getDatabasePath(uuid + ".db_att");
    }

    /**
     * Whether the storage can be used now; internal storage always can, an unknown one never.
     */
    public boolean isReady(String providerId) {
        // Accounts with no provider id set are treated as on internal storage.
        return providerId == null || INTERNAL_STORAGE.equals(providerId);
    }
}
