// Stand-in for Glide 4's com.bumptech.glide.request.target.Target: what a load is delivered to,
// always on the main thread.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

/**
 * Glide's Target also has getSize, onLoadCleared and the request accessors.
 */
public interface Target<R> {

    /** A size that asks for the image as it is, not scaled to the view. */
    int SIZE_ORIGINAL = Integer.MIN_VALUE;

    void onLoadStarted(Drawable placeholder);

    void onLoadFailed(Drawable errorDrawable);

    void onResourceReady(R resource, Transition<? super R> transition);
}
