// Stand-in for Glide 4's com.bumptech.glide.load.model.GlideUrl: an http(s) address to load, with the
// key its data is cached under (the address itself unless a subclass says otherwise) and the request
// headers sent with it.
package com.bumptech.glide.load.model;

public class GlideUrl {

    private final String url;

    public GlideUrl(String url) {
        // Unlike Glide, a null or empty url is accepted here.
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    /** The headers the request for the address carries (none unless a subclass says otherwise). */
    public java.util.Map<String, String> getHeaders() {
        return java.util.Collections.emptyMap();
    }

    public String getCacheKey() {
        return url;
    }

    @Override
    public String toString() {
        return getCacheKey();
    }
}
