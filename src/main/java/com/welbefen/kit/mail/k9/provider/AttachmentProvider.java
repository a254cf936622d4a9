/*
 * Maps content URIs onto the attachments kept in the accounts' local stores. The static builders
 * make URIs of the form uuid/id/format. Each incoming call finds the account from the first path
 * segment with store() and the attachment id from the second with id(). It then either reads the
 * attachment's row from the attachments table (getType, query) or opens the attachment file read
 * only (openFile). Lookup failures are reported as FileNotFoundException, which getType turns into
 * null and query into an empty cursor.
 */
package com.welbefen.kit.mail.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.LockableDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the attachment files of the local stores as
 * {@code content://AUTHORITY/<account uuid>/<attachment id>/RAW} (the type as stored) or
 * {@code .../VIEW} (the type guessed from the name when the stored one is generic), read only.
 */
public class AttachmentProvider extends ContentProvider {
    /**
     * Must match the authority under which the provider is registered, or the URIs built below
     * resolve to nothing.
     */
    public static final String AUTHORITY = "com.welbefen.kit.mail.attachmentprovider";

    private static final String FORMAT_RAW = "RAW";
    private static final String FORMAT_VIEW = "VIEW";

    public static Uri getAttachmentUri(Account account, long id) {
        return uri(account, id, FORMAT_RAW);
    }

    public static Uri getAttachmentUriForViewing(Account account, long id) {
        return uri(account, id, FORMAT_VIEW);
    }

    private static Uri uri(Account account, long id, String format) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(account.getUuid())
                .appendPath(Long.toString(id)).appendPath(format).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here because every call looks up its account and store afresh.
        return true;
    }

    private LocalStore store(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A URI without exactly three segments gets no account lookup and is rejected below, as is
        // an unknown uuid.
        Account account = segments.size() == 3 ? Preferences.getPreferences(getContext()).getAccount(segments.get(0)) : null;
        if (account == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return account.getLocalStore();
        } catch (MessagingException e) {
            // Store failures are rethrown as FileNotFoundException, so callers of the provider
            // only ever see that checked type.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static long id(Uri uri) throws FileNotFoundException {
        try {
            // A non-numeric id such as "abc/x/RAW" ends in FileNotFoundException, not in a crash.
            return Long.parseLong(uri.getPathSegments().get(1));
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    /**
     * Name, MIME type and size of the attachment; null when there is no such attachment.
     */
    private String[] row(Uri uri) throws FileNotFoundException {
        final long id = id(uri);
        try {
            return store(uri).getDatabase().execute(false, new LockableDatabase.DbCallback<String[]>() {
                @Override
                public String[] doDbWork(SQLiteDatabase db) {
                    Cursor c = db.rawQuery("SELECT name, mime_type, size FROM attachments WHERE id = ?",
                            new String[] {Long.toString(id)});
                    try {
                        // Only the first row is read; null signals a missing attachment, which
                        // callers turn into a null type or an empty cursor.
                        return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
                    } finally {
                        c.close();
                    }
                }
            });
        } catch (MessagingException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            String[] row = row(uri);
            if (row == null) {
                return null;
            }
            // For VIEW URIs, MimeUtility gets both the stored type and the name; for RAW URIs the
            // stored type row[1] is returned unchanged.
            return FORMAT_VIEW.equals(uri.getLastPathSegment()) ? MimeUtility.getMimeTypeForViewing(row[1], row[0]) : row[1];
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // store() runs before id(), so a URI with the wrong segment count is rejected before its
        // id segment is read.
        File file = store(uri).getAttachmentFile(id(uri));
        if (!file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        // Read only whatever the requested mode, so callers can never write to the stored
        // attachment.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection the cursor offers the two OpenableColumns that callers usually ask
        // for.
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            String[] row = row(uri);
            if (row != null) {
                Object[] values = new Object[columns.length];
                // Requested columns other than display name and size stay null in the row, e.g.
                // projection {_data, _size} gives {null, size}.
                for (int i = 0; i < columns.length; i++) {
                    if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                        values[i] = row[0];
                    } else if (OpenableColumns.SIZE.equals(columns[i])) {
                        values[i] = row[2];
                    }
                }
                cursor.addRow(values);
            }
        } catch (FileNotFoundException e) {
            // no such attachment: an empty cursor
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: no row is inserted, updated or deleted.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
