package com.welbefen.client.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The kit's file helpers under the client's name, with the two ways of turning a shared content Uri
 * into a file path.
 */
public class FileUtils extends com.welbefen.kit.internal.common.util.FileUtils {

    /**
     * Copies what the Uri holds into the app's cache (as providers since Android 7 give no path) and
     * returns the copy's path, or null when it can't be read.
     */
    public static String getFilePathForUri(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is the display name asked for above.
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        }
        if (name == null) {
            // Providers that give no display name fall back to the Uri's last segment.
            name = uri.getLastPathSegment();
        }
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        // Only the last name part is kept so the copy stays in the share folder, e.g. "a/b.pdf"
        // becomes "b.pdf"; an earlier copy of the same name is overwritten.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The path the media store keeps for the Uri, or null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Whatever the column holds comes back, null included.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
