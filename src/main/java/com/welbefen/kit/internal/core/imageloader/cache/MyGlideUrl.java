/*
 * Wraps an image URL for Glide, keeping the raw string and logging each cache key Glide computes
 * before returning it unchanged.
 */
package com.welbefen.kit.internal.core.imageloader.cache;

import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;

public final class MyGlideUrl extends GlideUrl {
    /**
     * Raw URL as given to the constructor, read by the token search below.
     */
    private final String mUrl;

    public MyGlideUrl(String url) {
        super(url);
        this.mUrl = url;
    }

    @Override // com.bumptech.glide.load.model.GlideUrl
    public String getCacheKey() {
        // The key is the superclass value unchanged, so the override only adds a debug log.
        String url = super.getCacheKey();
        Log.d("MyGlideUrl", url);
        return url;
    }

    // Returns the token parameter segment of the url, or an empty string if there is none.
    private String findTokenParam() {
        int tokenKeyIndex;
        String tokenParam = "";
        // The '?token=' form is checked first, so it wins over any later '&token='.
        if (this.mUrl.contains("?token=")) {
            tokenKeyIndex = this.mUrl.indexOf("?token=");
        } else {
            tokenKeyIndex = this.mUrl.indexOf("&token=");
        }
        if (tokenKeyIndex != -1) {
            // The search starts past the separator, so the '&' at tokenKeyIndex itself is not
            // matched.
            int nextAndIndex = this.mUrl.indexOf("&", tokenKeyIndex + 1);
            if (nextAndIndex != -1) {
                tokenParam = this.mUrl.substring(tokenKeyIndex + 1, nextAndIndex + 1);
            } else {
                tokenParam = this.mUrl.substring(tokenKeyIndex);
            }
        }
        return tokenParam;
    }
}
