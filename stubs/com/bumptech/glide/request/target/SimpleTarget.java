// Stand-in for Glide 4's com.bumptech.glide.request.target.SimpleTarget: a Target that needs only
// onResourceReady; the start and failure calls do nothing unless overridden.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

public abstract class SimpleTarget<Z> implements Target<Z> {

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
