package com.welbefen.kit.internal.core.imageloader.listener;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Logs how a Glide load ended under a tag and leaves the target to Glide. With handleFailure,
 * a failed load also calls maybeSomethingElse, where a subclass can start a fallback.
 */
public class LoggerRequestListener<T> implements RequestListener<T> {

    private final String tag;
    private final boolean handleFailure;

    public LoggerRequestListener(String tag) {
        this(tag, false);
    }

    public LoggerRequestListener(String tag, boolean handleFailure) {
        this.tag = tag;
        this.handleFailure = handleFailure;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        MXLog.log("glide", "[" + tag + "] load failed: {} {}", model, e == null ? "" : e.getMessage());
        if (handleFailure) {
            // This runs after logging. The return stays false, so Glide still shows its error
            // drawable.
            maybeSomethingElse(e, model, target, isFirstResource);
        }
        return false;
    }

    @Override
    public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        MXLog.log("glide", "[" + tag + "] loaded {} from {}", model, dataSource);
        // Returning false lets Glide put the resource on the target as usual.
        return false;
    }

    /**
     * This does nothing here and is called only when handleFailure is true.
     */
    protected void maybeSomethingElse(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
    }
}
