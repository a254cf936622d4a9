/*
 * Wraps Glide behind a single shared instance. Each display overload funnels into the
 * four-argument displayImage, which turns Strings and Uris into a Glide model through checkModel,
 * applies the options and an optional listener, and loads into the view. loadImageAsync follows
 * the same model path, but emits through an Observable and picks Bitmap, File or Drawable decoding
 * from the requested class. The RequestOptions constants are presets that callers pass in. The
 * kit's server host and TunnelUrlFetcher.requestHeaders are read again on each call, so changed
 * headers apply from the next load on.
 */
package com.welbefen.kit.internal.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.imageloader.cache.ImageCacheUtils;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Loads images (URLs, file:// paths, Uris, drawable ids) into views through Glide, which keeps
 * them in its memory and disk caches. Images on the kit's server are requested with the headers
 * in TunnelUrlFetcher.requestHeaders.
 */
public class ImageLoader {

    /**
     * Skips both memory and disk caching, so each load with these options fetches and decodes
     * again.
     */
    public static final RequestOptions CACHE_NONE = new RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE);

    /**
     * RESOURCE keeps the decoded image on disk, not the original downloaded data.
     */
    public static final RequestOptions DEFAULT_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.mx_image_placeholder)
            .error(R.drawable.mx_image_placeholder);

    public static final RequestOptions AVATAR_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.mx_default_icon_avatar)
            .error(R.drawable.mx_default_icon_avatar);

    /**
     * Big article images skip the memory cache and have no placeholder, so large bitmaps aren't
     * kept in memory between loads.
     */
    public static final RequestOptions ARTICLE_BIG_OPTIONS = new RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    public static final RequestOptions ARTICLE_SMALL_OPTIONS = new RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.mx_image_placeholder)
            .error(R.drawable.mx_image_placeholder);

    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * What Glide is given for an address: an address on the server host carries the request
     * headers; anything else is passed as it is.
     */
    public static Object checkModel(String url) {
        // Read once into a local, because the volatile field can be replaced on another thread
        // while the checks below run.
        Map<String, String> headers = TunnelUrlFetcher.requestHeaders;
        // Non-http addresses, such as file paths, and an unset or empty header map are returned
        // unchanged.
        if (url != null && url.startsWith("http") && headers != null && !headers.isEmpty()) {
            String host = MXKit.getInstance().getKitConfiguration() == null ? null
                    : MXKit.getInstance().getKitConfiguration().getServerHost();
            if (host != null && url.startsWith(host) && (url.length() == host.length() || host.endsWith("/")
                    || "/:?#".indexOf(url.charAt(host.length())) >= 0)) {
                return new ServerImageUrl(url, headers);
            }
        }
        return url;
    }

    public void displayImage(Object uri, ImageView view) {
        displayImage(uri, view, (RequestOptions) null, null);
    }

    public void displayImage(Object uri, ImageView view, RequestOptions options) {
        displayImage(uri, view, options, null);
    }

    public void displayImage(Object uri, ImageView view, ImageLoadingListener listener) {
        displayImage(uri, view, null, listener);
    }

    /**
     * With fromNetwork false, only an image already in the disk cache is shown (nothing is
     * fetched); with true this is displayImage(uri, view, options).
     */
    public void displayImage(Object uri, ImageView view, RequestOptions options, boolean fromNetwork) {
        if (fromNetwork) {
            // With fromNetwork the call is the same as displayImage(uri, view, options), with no
            // listener.
            displayImage(uri, view, options, null);
        } else if (uri != null && ImageCacheUtils.imageExist(uri.toString())) {
            // The cache file is passed as a File model, so Glide reads it locally. If the file is
            // missing, nothing is loaded and the view keeps its current image.
            displayImage(ImageCacheUtils.getImage(uri.toString()), view, options, null);
        }
    }

    public void displayImage(Object uri, final ImageView view, RequestOptions options, final ImageLoadingListener listener) {
        // Without a view there is nothing to load into, so the call returns without telling the
        // listener.
        if (view == null) {
            return;
        }
        // Glide.with(view.getContext()) ties the load to that context's lifecycle.
        RequestBuilder<Drawable> request = Glide.with(view.getContext()).load(model(uri));
        if (options != null) {
            request.apply(options);
        }
        if (listener != null) {
            request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    MXLog.log("glide", "[ImageLoader] load failed: {}", model);
                    listener.onLoadFailed(view);
                    // Returning true tells Glide the failure is handled, so the options' error
                    // drawable is not set on the view.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning true stops Glide from setting the resource, so the view is set
                    // here first. This also skips any transition.
                    view.setImageDrawable(resource);
                    listener.onLoadCompleted(view, resource);
                    return true;
                }
            });
        }
        request.into(view);
    }

    public <T> Observable<T> loadImageAsync(Context context, String url, Class<T> type) {
        return loadImageAsync(context, url, null, type);
    }

    /**
     * Emits the loaded image as the type asked for (Bitmap, a Drawable type or File) on the main
     * thread, then completes; a failed load completes without emitting.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Observable<T> loadImageAsync(final Context context, final String url, final RequestOptions options,
                                            final Class<T> type) {
        // subscribeOn the main thread because Glide's into(Target) must be called there; the
        // target's callbacks also arrive on the main thread.
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) {
                // Only Bitmap and File types pick their own decoder; any other type falls back to
                // Drawable.
                RequestBuilder request = Bitmap.class.isAssignableFrom(type) ? Glide.with(context).asBitmap()
                        : File.class.isAssignableFrom(type) ? Glide.with(context).asFile()
                        : Glide.with(context).asDrawable();
                request.load(checkModel(url));
                if (options != null) {
                    request.apply(options);
                }
                request.into(new SimpleTarget<Object>() {
                    @Override
                    public void onResourceReady(Object resource, Transition<? super Object> transition) {
                        // A result that isn't an instance of the asked type is not emitted, so
                        // asking for BitmapDrawable when Glide gives another Drawable subclass
                        // just completes.
                        if (type.isInstance(resource)) {
                            emitter.onNext((T) resource);
                        }
                        emitter.onComplete();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        MXLog.log("glide", "[ImageLoader] async load failed: {}", url);
                        emitter.onComplete();
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only Strings and Uris pass through checkModel; Files, resource ids and other models reach
     * Glide unchanged.
     */
    private static Object model(Object uri) {
        if (uri instanceof String) {
            return checkModel((String) uri);
        }
        if (uri instanceof Uri) {
            return checkModel(uri.toString());
        }
        return uri;
    }

    /**
     * A server image address with the headers to send when fetching it; cached under the address
     * alone, as Glide caches a GlideUrl.
     */
    static final class ServerImageUrl extends GlideUrl {
        private final Map<String, String> headers;

        ServerImageUrl(String url, Map<String, String> headers) {
            super(url);
            // An unmodifiable copy, so later changes to TunnelUrlFetcher.requestHeaders don't
            // alter this request's headers.
            this.headers = Collections.unmodifiableMap(new HashMap<String, String>(headers));
        }

        /**
         * Overrides GlideUrl.getHeaders, which Glide's HTTP fetcher reads when it makes the
         * request.
         */
        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
