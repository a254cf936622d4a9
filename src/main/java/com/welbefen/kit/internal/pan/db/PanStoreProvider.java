/*
 * Exposes the pan_store table through a ContentProvider with a single route: the provider's
 * authority plus "pan_store". Each operation matches the URI through a lazily built UriMatcher and
 * hands the work to the PanStoreService singleton, which runs it on the shared encrypted database.
 */
package com.welbefen.kit.internal.pan.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.welbefen.kit.utils.logutils.MXLog;

public class PanStoreProvider extends ContentProvider {

    /**
     * Filled in by initMatcher from the registered entry for this class.
     */
    public static String AUTHORITY;
    public static Uri CONTENT_URI;
    private UriMatcher matcher = null;

    private static final int PAN = 100;

    /**
     * onCreate does no setup, so the matcher is built on the first operation. The method is
     * synchronized so that concurrent first calls build it only once.
     */
    private synchronized UriMatcher buildUriMatcher() {
        if (matcher == null) {
            initMatcher();
        }
        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        final int match = buildUriMatcher().match(uri);
        switch (match) {
            case PAN: {
                String columns = "";
                // Projection entries are joined with commas, e.g. {"name","size"} gives "SELECT
                // name,size FROM pan_store"; a null or empty projection selects every column.
                if (projection == null || projection.length == 0) {
                    columns = "*";
                } else {
                    for (int i = 0; i < projection.length; i++) {
                        if (i == projection.length - 1) {
                            columns += projection[i];
                        } else {
                            columns += projection[i] + ",";
                        }
                    }
                }
                String sql = "SELECT " + columns + " FROM " + PanStoreContract.PanEntry.TABLE_NAME;
                // Selection and sort order are pasted into the SQL as text; only selectionArgs are
                // bound as parameters.
                if (!TextUtils.isEmpty(selection)) {
                    sql += " WHERE " + selection;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    sql += " ORDER BY " + sortOrder;
                }
                cursor = PanStoreService.getInstance(getContext()).query(sql, selectionArgs);

                break;
            }
        }
        // An unmatched URI returns a null cursor rather than throwing.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = null;
        switch (buildUriMatcher().match(uri)) {
            case PAN:
                long _id = PanStoreService.getInstance(getContext()).insert(PanStoreContract.PanEntry.TABLE_NAME, null, values);
                // The insert returns the new row id, or -1 on failure, so any id that is not
                // positive is reported as an exception.
                if (_id > 0) {
                    returnUri = PanStoreContract.PanEntry.buildUri(getContext(), _id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new SQLException("Unknown uri: " + uri);
        }
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        // Returns false without setting anything up; the matcher and the database are opened
        // later, on demand.
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 when the URI does not match, which keeps that case apart from zero rows
        // deleted.
        int count = -1;
        switch (buildUriMatcher().match(uri)) {
            case PAN:
                count = PanStoreService.getInstance(getContext()).delete(PanStoreContract.PanEntry.TABLE_NAME, selection, selectionArgs);
                break;
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in delete, -1 marks an unmatched URI.
        int count = -1;
        switch (buildUriMatcher().match(uri)) {
            case PAN:
                count = PanStoreService.getInstance(getContext()).update(PanStoreContract.PanEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
        }
        return count;
    }

    private void initMatcher() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        ProviderInfo[] infos = null;
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            infos = packageInfo.providers;
        } catch (PackageManager.NameNotFoundException e) {
            MXLog.e("mx_app_warning", e);
        }
        // If this class is not among the app's registered providers, no route is added and every
        // URI fails to match.
        if (infos != null && infos.length > 0) {
            for (int i = 0; i < infos.length; i++) {
                if (PanStoreProvider.class.getName().equals(infos[i].name)) {
                    AUTHORITY = infos[i].authority;
                    matcher.addURI(AUTHORITY, PanStoreContract.PanEntry.TABLE_NAME, PAN);
                    break;
                }
            }
        }
    }
}
