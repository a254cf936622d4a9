// Stand-in for Glide 4's entry point (com.bumptech.glide.Glide), written from this project's calls:
// Glide.with(context) starts a request; loads run on a small pool of background threads and are handed
// back on the main thread; decoded bitmaps stay in a small memory cache, fetched remote data in a disk cache.
package com.bumptech.glide;

import android.content.Context;
import android.view.View;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {

    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "glide-load");
        t.setDaemon(true);
        return t;
    });

    /**
     * A fixed 16 MiB here, whereas Glide sizes its memory cache from the screen and the device's
     * memory.
     */
    static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The running request of each target (or of the ImageView it fills); main thread only. */
    static final Map<Object, Object> ACTIVE = new WeakHashMap<>();

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    /** Folder of the disk cache holding fetched remote data, one file per cache key. */
    public static File getPhotoCacheDir(Context context) {
        return new File(context.getCacheDir(), "image_manager_disk_cache");
    }
}
