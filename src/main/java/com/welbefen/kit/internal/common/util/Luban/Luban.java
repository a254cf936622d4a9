/*
 * Builds a compression job: a static factory and chained setters set the limits, and launch queues
 * the work on the global thread pool. The compression decodes, scales and re-encodes the picture
 * into a new cache file, leaving the source file as it was. The listener's onSuccess or onError
 * comes back through a main-looper handler.
 */
package com.welbefen.kit.internal.common.util.Luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.welbefen.kit.core.concurrent.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses a picture into the app's cache folder off the main thread: it is scaled to fit the
 * maximum width and height, then written at falling quality until it is within the maximum size
 * (in KB) or the quality floor is reached. Limits that are 0 do not apply. The gear is kept for
 * the callers' sake; the limits set here always decide.
 */
public class Luban {

    /**
     * Callbacks are posted through this handler, so the listener runs on the main thread even
     * though the compression does not.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final File file;
    private int maxSizeKb;
    private int maxWidth;
    private int maxHeight;
    private int gear;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private Luban(Context context, File file) {
        // The application context is kept so that a queued job does not hold on to an Activity; it
        // is only used to reach the cache folder.
        this.context = context.getApplicationContext();
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, file);
    }

    public Luban setMaxSize(int maxSizeKb) {
        this.maxSizeKb = maxSizeKb;
        return this;
    }

    public Luban setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Luban setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public Luban setCompressFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    public void launch(final OnCompressListener listener) {
        // onStart runs at once on the caller's thread, before the work is queued.
        listener.onStart();
        ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, including the IOExceptions thrown for unreadable pictures,
                    // reaches onError instead of onSuccess.
                    final File result = compress();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private File compress() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without loading pixels; a file that is not a
        // picture leaves them at 0 or below.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + file);
        }
        // The scale starts at 1 and only shrinks, so pictures are never enlarged. For 4000x3000
        // with both limits 1000, it is min(0.25, 0.333) = 0.25.
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / bounds.outWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / bounds.outHeight);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Subsampling gives a cheap first reduction (here 1/0.25 = 4); the exact size is set
        // below.
        decode.inSampleSize = Math.max(1, (int) (1 / scale));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        // Continuing the example, the target is 1000x750, and createScaledBitmap runs only when
        // the decoded size differs from it.
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(format, quality, out);
        // Quality drops 90, 80, … down to 10 and stops there, even when the result is still above
        // maxSizeKb × 1024 bytes (204800 for 200).
        while (maxSizeKb > 0 && out.size() > maxSizeKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(format, quality, out);
        }
        File target = new File(context.getCacheDir(), "luban_" + System.currentTimeMillis() + "_" + file.getName());
        OutputStream stream = new FileOutputStream(target);
        try {
            out.writeTo(stream);
        } finally {
            stream.close();
        }
        return target;
    }
}
