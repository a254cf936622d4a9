// Stand-in for Glide 4's com.bumptech.glide.request.RequestOptions: the settings this project sets on
// its loads (placeholder and error image, caches, decode format, size, transformation). Setters change
// this object and return it; apply() copies in only what the other options set.
package com.bumptech.glide.request;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RequestOptions {

    private Integer placeholderId;
    private Integer errorId;
    private Boolean skipMemoryCache;
    private DiskCacheStrategy diskCacheStrategy;
    private DecodeFormat format;
    private BitmapTransformation transformation;
    private Integer overrideWidth;
    private Integer overrideHeight;

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestOptions skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    public RequestOptions format(DecodeFormat decodeFormat) {
        format = decodeFormat;
        return this;
    }

    public RequestOptions transform(BitmapTransformation bitmapTransformation) {
        transformation = bitmapTransformation;
        return this;
    }

    /** Decode size; a size that is not positive leaves the target's own size in use. */
    public RequestOptions override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    /** The same decode size both ways; Integer.MIN_VALUE asks for the image's original size. */
    public RequestOptions override(int size) {
        return override(size, size);
    }

    public RequestOptions apply(RequestOptions other) {
        if (other.placeholderId != null) placeholderId = other.placeholderId;
        if (other.errorId != null) errorId = other.errorId;
        if (other.skipMemoryCache != null) skipMemoryCache = other.skipMemoryCache;
        if (other.diskCacheStrategy != null) diskCacheStrategy = other.diskCacheStrategy;
        if (other.format != null) format = other.format;
        if (other.transformation != null) transformation = other.transformation;
        if (other.overrideWidth != null) {
            overrideWidth = other.overrideWidth;
            overrideHeight = other.overrideHeight;
        }
        return this;
    }

    public Integer getPlaceholderId() {
        return placeholderId;
    }

    public Integer getErrorId() {
        return errorId;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache != null && skipMemoryCache;
    }

    public DiskCacheStrategy getDiskCacheStrategy() {
        return diskCacheStrategy != null ? diskCacheStrategy : DiskCacheStrategy.AUTOMATIC;
    }

    public DecodeFormat getFormat() {
        return format != null ? format : DecodeFormat.PREFER_ARGB_8888;
    }

    public BitmapTransformation getTransformation() {
        return transformation;
    }

    public int getOverrideWidth() {
        // Glide reports -1 for an unset size; this stub gives 0.
        return overrideWidth != null ? overrideWidth : 0;
    }

    public int getOverrideHeight() {
        return overrideHeight != null ? overrideHeight : 0;
    }
}
