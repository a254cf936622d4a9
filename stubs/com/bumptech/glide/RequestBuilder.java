// Stand-in for Glide 4's com.bumptech.glide.RequestBuilder, written from this project's calls:
// load(model).apply(options).listener(l).error(other).into(imageView or target). The model may be a
// File, a resource id, a Uri, a path, an http(s) URL or a GlideUrl; the data is fetched and decoded with
// BitmapFactory off the main thread, sized and transformed as the options ask, and handed to the target
// and listener on the main thread, with the options' placeholder and error image.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class RequestBuilder<T> {

    private final Context context;
    private final Class<T> type;
    private final RequestOptions options = new RequestOptions();
    private Object model;
    private RequestListener<T> listener;
    private RequestBuilder<T> errorBuilder;

    RequestBuilder(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }

    public RequestBuilder<T> apply(RequestOptions requestOptions) {
        options.apply(requestOptions);
        return this;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> requestListener) {
        this.listener = requestListener;
        return this;
    }

    /** Started into the same target when this request fails. */
    public RequestBuilder<T> error(RequestBuilder<T> errorRequest) {
        this.errorBuilder = errorRequest;
        return this;
    }

    /** No reduced first pass here: the full image is loaded straight away. */
    public RequestBuilder<T> thumbnail(float sizeMultiplier) {
        return this;
    }

    /**
     * The ImageView's scale type is not read here; Glide's into(ImageView) adds a crop or fit
     * transformation chosen by it when none is set.
     */
    public Target<T> into(final ImageView view) {
        Target<T> target = new SimpleTarget<T>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                view.setImageDrawable(placeholder);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                view.setImageDrawable(errorDrawable);
            }

            @Override
            public void onResourceReady(T resource, Transition<? super T> transition) {
                if (resource instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) resource);
                } else {
                    view.setImageDrawable((Drawable) resource);
                }
            }
        };
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The size is taken at once rather than after layout as in Glide; an unlaid view gives its
        // layout-param size, and MATCH_PARENT or WRAP_CONTENT, being negative, leave the image at
        // full size.
        int w = view.getWidth() > 0 ? view.getWidth() : lp != null ? lp.width : 0;
        int h = view.getHeight() > 0 ? view.getHeight() : lp != null ? lp.height : 0;
        new Request(target, view, w, h).begin();
        return target;
    }

    public <Y extends Target<T>> Y into(Y target) {
        if (target instanceof ViewTarget) {
            ((ViewTarget<?, ?>) target).getSize((w, h) ->
                    new Request(target, ((ViewTarget<?, ?>) target).getView(), w, h).begin());
        } else {
            new Request(target, target, 0, 0).begin();
        }
        return target;
    }

    /** One load, taken from the builder's state when into() is called. */
    private final class Request implements Runnable {
        final Target<T> target;
        final Object key;
        final Object model = RequestBuilder.this.model;
        final RequestOptions options = new RequestOptions().apply(RequestBuilder.this.options);
        final RequestListener<T> listener = RequestBuilder.this.listener;
        final RequestBuilder<T> errorBuilder = RequestBuilder.this.errorBuilder;
        final int viewWidth;
        final int viewHeight;
        final int width;
        final int height;
        DataSource source = DataSource.LOCAL;

        Request(Target<T> target, Object key, int viewWidth, int viewHeight) {
            this.target = target;
            this.key = key;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            boolean override = options.getOverrideWidth() > 0 && options.getOverrideHeight() > 0;
            boolean original = options.getOverrideWidth() == Integer.MIN_VALUE;
            this.width = override ? options.getOverrideWidth() : original ? 0 : viewWidth;
            this.height = override ? options.getOverrideHeight() : original ? 0 : viewHeight;
        }

        /**
         * Nothing here pauses or clears the load with the activity's lifecycle, as Glide's request
         * manager does.
         */
        void begin() {
            Glide.ACTIVE.put(key, this);
            target.onLoadStarted(drawable(options.getPlaceholderId()));
            Bitmap hit = useMemory() ? Glide.MEMORY.get(memoryKey()) : null;
            if (hit != null) {
                source = DataSource.MEMORY_CACHE;
                succeed(wrap(hit, false));
            } else {
                Glide.EXECUTOR.execute(this);
            }
        }

        @Override
        public void run() {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                final T resource = load();
                main.post(() -> succeed(resource));
            } catch (final Exception | OutOfMemoryError e) {
                main.post(() -> fail(e));
            }
        }

        private boolean current() {
            if (Glide.ACTIVE.get(key) != this) {
                return false;
            }
            Glide.ACTIVE.remove(key);
            return true;
        }

        private void succeed(T resource) {
            if (current() && (listener == null
                    || !listener.onResourceReady(resource, model, target, source, true))) {
                // A null transition is passed here, where Glide passes a no-op one when none is
                // set.
                target.onResourceReady(resource, null);
            }
        }

        private void fail(Throwable e) {
            if (!current()) {
                return;
            }
            GlideException ge = e instanceof GlideException ? (GlideException) e
                    : new GlideException("Failed to load " + model, e);
            boolean handled = listener != null && listener.onLoadFailed(ge, model, target, true);
            if (errorBuilder != null) {
                errorBuilder.new Request(target, key, viewWidth, viewHeight).begin();
            } else if (!handled) {
                Integer error = options.getErrorId();
                target.onLoadFailed(drawable(error != null ? error : options.getPlaceholderId()));
            }
        }

        private Drawable drawable(Integer resId) {
            return resId == null ? null : context.getDrawable(resId);
        }

        private boolean useMemory() {
            return type != File.class && !options.isSkipMemoryCache();
        }

        private String cacheKey() {
            return model instanceof GlideUrl ? ((GlideUrl) model).getCacheKey() : String.valueOf(model);
        }

        private String memoryKey() {
            return cacheKey() + "|" + width + "x" + height + "|" + options.getFormat() + "|"
                    + options.getTransformation();
        }

        @SuppressWarnings("unchecked")
        private T load() throws Exception {
            if (model == null) {
                throw new GlideException("Received null model", null);
            }
            if (type == File.class) {
                return (T) loadFile();
            }
            byte[] data = fetch(false);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            o.inSampleSize = 1;
            if (width > 0 && height > 0) {
                while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) {
                    o.inSampleSize *= 2;
                }
            }
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = options.getFormat() == DecodeFormat.PREFER_RGB_565
                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            if (bitmap == null) {
                if (model instanceof Integer && type == Drawable.class) {
                    // not a bitmap resource (a shape, a vector...): the platform inflates it
                    return (T) context.getDrawable((Integer) model);
                }
                throw new GlideException("Cannot decode the data of " + model, null);
            }
            if (width > 0 && height > 0) {
                float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                if (scale < 1f) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }
            }
            if (options.getTransformation() != null) {
                bitmap = options.getTransformation().transform(bitmap);
            }
            // Only the first frame of a GIF is decoded here, by BitmapFactory; Glide decodes every
            // frame of an animated GIF.
            boolean gif = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
            if (useMemory() && !gif) {
                Glide.MEMORY.put(memoryKey(), bitmap);
            }
            return wrap(bitmap, gif);
        }

        @SuppressWarnings("unchecked")
        private T wrap(Bitmap bitmap, boolean gif) {
            if (type == Bitmap.class) {
                return (T) bitmap;
            }
            return (T) (gif ? new GifDrawable(context.getResources(), bitmap)
                    : new BitmapDrawable(context.getResources(), bitmap));
        }

        /** A local file as it is; any other data is fetched into the disk cache and that file given. */
        private File loadFile() throws Exception {
            File local = localFile();
            if (local != null) {
                return local;
            }
            File cached = cacheFile();
            if (!cached.exists()) {
                write(cached, fetch(true));
            }
            return cached;
        }

        private String url() {
            if (model instanceof GlideUrl) {
                return ((GlideUrl) model).toStringUrl();
            }
            return model instanceof String || model instanceof Uri ? model.toString() : null;
        }

        private boolean remote(String url) {
            return url != null && (url.startsWith("http://") || url.startsWith("https://"));
        }

        private File localFile() {
            if (model instanceof File) {
                return (File) model;
            }
            String url = url();
            if (url == null || remote(url)) {
                return null;
            }
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                return new File(url);
            }
            return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        }

        /**
         * Files here are never evicted; Glide's disk cache drops least-recently-used entries past
         * its size limit.
         */
        private File cacheFile() throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cacheKey().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(Glide.getPhotoCacheDir(context), name.toString());
        }

        private byte[] fetch(boolean keep) throws Exception {
            String url = url();
            if (remote(url)) {
                File cached = cacheFile();
                // Every strategy but NONE keeps the fetched remote data here, and decoded results
                // are never written to disk; Glide's RESOURCE strategy keeps only the transformed
                // result.
                boolean useDisk = keep || options.getDiskCacheStrategy() != DiskCacheStrategy.NONE;
                if (useDisk && cached.exists()) {
                    source = DataSource.DATA_DISK_CACHE;
                    return readAll(new FileInputStream(cached));
                }
                source = DataSource.REMOTE;
                byte[] data = download(url);
                if (useDisk) {
                    write(cached, data);
                }
                return data;
            }
            source = DataSource.LOCAL;
            File local = localFile();
            if (local != null) {
                return readAll(new FileInputStream(local));
            }
            if (model instanceof Integer) {
                return readAll(context.getResources().openRawResource((Integer) model));
            }
            if (model instanceof byte[]) {
                return (byte[]) model;
            }
            if (url != null) {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
                if (in != null) {
                    return readAll(in);
                }
            }
            throw new GlideException("No way to load " + model, null);
        }

        private byte[] download(String url) throws Exception {
            // Redirects are left to HttpURLConnection, which does not follow one between http and
            // https; Glide follows redirects itself, up to five.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Glide's default timeout is 2500 ms for both connect and read.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (model instanceof com.bumptech.glide.load.model.GlideUrl) {
                for (java.util.Map.Entry<String, String> h
                        : ((com.bumptech.glide.load.model.GlideUrl) model).getHeaders().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            try {
                int code = c.getResponseCode();
                if (code / 100 != 2) {
                    throw new GlideException("Failed to load " + url + ": HTTP " + code, null);
                }
                return readAll(c.getInputStream());
            } finally {
                c.disconnect();
            }
        }

        private void write(File file, byte[] data) throws Exception {
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(data);
            }
            part.renameTo(file);
        }

        private byte[] readAll(InputStream in) throws Exception {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = input.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
