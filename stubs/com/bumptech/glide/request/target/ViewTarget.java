// Stand-in for Glide 4's com.bumptech.glide.request.target.ViewTarget: a target bound to a view, so
// a new load into the same view cancels the earlier one; it is sized as the view is.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class ViewTarget<T extends View, Z> implements Target<Z> {

    protected final T view;

    public ViewTarget(T view) {
        this.view = view;
    }

    public T getView() {
        return view;
    }

    /**
     * This stub answers at once, even with 0 before layout; Glide waits until the view is laid
     * out.
     */
    public void getSize(SizeReadyCallback cb) {
        cb.onSizeReady(view.getWidth(), view.getHeight());
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
