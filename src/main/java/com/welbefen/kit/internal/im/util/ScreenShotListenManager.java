/*
 * Watches the external and internal image tables of the media store, and on each change reads only
 * the newest row of the table that changed. startListen registers one MediaObserver per table and
 * stopListen removes both; the external observer field also serves as the flag for whether
 * listening is on. Each change runs checkNewest on the main thread. checkNewest reports a row only
 * if it was added within ten seconds of now, its path contains a keyword, and the path differs
 * from the last one reported.
 */
package com.welbefen.kit.internal.im.util;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.welbefen.kit.utils.logutils.MXLog;

import java.util.Locale;

/**
 * Tells a screen when the user takes a screenshot: it watches the media store for a new image
 * whose path looks like a screenshot and was added just now. The tag names the screen that
 * started the listening (by default the activity the manager was made for).
 */
public class ScreenShotListenManager {

    /** Words found in the paths of screenshots. */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
            "screen-cap", "screen cap", "截屏"};

    /** An image added longer ago than this (ms) is not a new screenshot. */
    private static final long MAX_AGE = 10 * 1000;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private final Context context;
    /**
     * Bound to the main looper, so the observer callbacks, and the listener calls made from them,
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnScreenShotListener listener;
    private String tagActivtiy;
    private ContentObserver externalObserver;
    private ContentObserver internalObserver;
    /**
     * Path of the last screenshot reported; a later change notification for the same image is
     * dropped by comparing against it.
     */
    private String lastPath;

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    private ScreenShotListenManager(Context context) {
        this.context = context;
        this.tagActivtiy = context instanceof Activity ? context.getClass().getSimpleName() : "";
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public String getTagActivtiy() {
        return tagActivtiy;
    }

    public void setTagActivtiy(String tagActivtiy) {
        this.tagActivtiy = tagActivtiy;
    }

    public void startListen() {
        // A second start while already listening does nothing, so observers are never registered
        // twice.
        if (externalObserver != null) {
            return;
        }
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        // The true flag also delivers changes made to descendant URIs, such as the row of a single
        // new image.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                externalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true,
                internalObserver);
    }

    public void stopListen() {
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
            context.getContentResolver().unregisterContentObserver(internalObserver);
            externalObserver = null;
            internalObserver = null;
        }
    }

    /**
     * The newest image of the store, if it was just added and its path is a screenshot's.
     */
    private void checkNewest(Uri contentUri) {
        String[] columns = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        Cursor cursor = null;
        try {
            // Sorted newest first, so the first row is the image most recently added.
            cursor = context.getContentResolver().query(contentUri, columns, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // DATE_ADDED holds seconds, and times 1000 gives milliseconds. An image added 5 s ago
            // gives a gap of 5000 ms, inside MAX_AGE; one added 12 s ago gives 12000 ms and is
            // skipped.
            long addedMillis = cursor.getLong(1) * 1000;
            if (isScreenShot(path, addedMillis, System.currentTimeMillis())) {
                lastPath = path;
                if (listener != null) {
                    listener.onShot(path);
                }
            }
        } catch (Exception e) {
            // Any failure of the query or the cursor read is logged and ends the check with no
            // callback; the finally block still closes the cursor.
            MXLog.e("mx_app_warning", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenShot(String path, long addedMillis, long now) {
        // Taking the absolute difference also accepts a row whose added time is up to ten seconds
        // ahead of the device clock.
        if (path == null || path.equals(lastPath) || Math.abs(now - addedMillis) > MAX_AGE) {
            return false;
        }
        // Locale.ROOT makes the lowercasing the same under every device locale, so the match
        // against the lowercase keywords does not depend on the user's language.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri contentUri;

        MediaObserver(Uri contentUri) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            checkNewest(contentUri);
        }
    }
}
