package com.welbefen.kit.internal.core.imageloader.listener;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Told how an ImageLoader load into a view ended, after the view shows the image.
 */
public interface ImageLoadingListener {

    /**
     * This is called after ImageLoader has put the drawable on the view.
     */
    void onLoadCompleted(ImageView view, Drawable drawable);

    /**
     * When this listener is given, Glide's error drawable is not shown, and the view keeps its
     * placeholder.
     */
    void onLoadFailed(ImageView view);

    /** Does nothing on either outcome; override what is needed. */
    abstract class Impl implements ImageLoadingListener {

        @Override
        public void onLoadCompleted(ImageView view, Drawable drawable) {
        }

        @Override
        public void onLoadFailed(ImageView view) {
        }
    }
}
