// Stand-in for Glide 4's com.bumptech.glide.RequestManager: picks what a request delivers
// (a Drawable by default, a Bitmap, or the File holding the fetched data).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.target.Target;

import java.io.File;

public class RequestManager {

    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> asDrawable() {
        return new RequestBuilder<>(context, Drawable.class);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context, Bitmap.class);
    }

    public RequestBuilder<File> asFile() {
        return new RequestBuilder<>(context, File.class);
    }

    /** Cancels the target's load, so a late result no longer reaches it. */
    public void clear(Target<?> target) {
        // This stub only drops the pending load, so the target keeps its image; Glide also calls
        // onLoadCleared.
        Glide.ACTIVE.remove(target);
    }

    /** Cancels the load into the view, so a late result no longer reaches it. */
    public void clear(View view) {
        Glide.ACTIVE.remove(view);
    }

    public RequestBuilder<Drawable> load(Object model) {
        return asDrawable().load(model);
    }
}
