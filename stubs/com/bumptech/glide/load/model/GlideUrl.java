// Stand-in for Glide 4's com.bumptech.glide.load.model.GlideUrl: an http(s) address to load, with the
// key its data is cached under (the address itself unless a subclass says otherwise).
package com.bumptech.glide.load.model;

public class GlideUrl {

    private final String url;

    public GlideUrl(String url) {
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    public String getCacheKey() {
        return url;
    }

    @Override
    public String toString() {
        return getCacheKey();
    }
}
