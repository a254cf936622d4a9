/*
 * Resolves a picture Uri to a file path. A file Uri gives its own path, and a content Uri gives
 * the DATA column the resolver reports. A null Uri, any other scheme, a failed query or an empty
 * result all end in a TException of type TYPE_URI_PARSE_FAIL.
 */
package com.welbefen.kit.internal.takephoto.uitl;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welbefen.kit.internal.takephoto.model.TException;
import com.welbefen.kit.internal.takephoto.model.TExceptionType;

/**
 * Turns a picture's Uri into the path of its file.
 */
public class TUriParse {

    /** file: Uris give their path; content: Uris the file path the provider reports. */
    public static String getFilePathWithUri(Uri uri, Activity activity) throws TException {
        if (uri == null) {
            throw new TException(TExceptionType.TYPE_URI_PARSE_FAIL);
        }
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Only the DATA column is asked for. A provider that does not expose it gives
                // index -1, which the next lines turn into a null path.
                cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = index < 0 ? null : cursor.getString(index);
                }
            } catch (Exception e) {
                // Query errors are dropped into a null path, so they surface below as the same
                // parse failure as an empty result.
                path = null;
            } finally {
                // The cursor is closed in finally on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(path)) {
            throw new TException(TExceptionType.TYPE_URI_PARSE_FAIL);
        }
        return path;
    }
}
