// Stand-in for Umeng's UMImage: an image to share, from a URL or a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, Bitmap bitmap) {
        // The bitmap is dropped; Umeng keeps it.
        this.url = null;
    }

    /** The image's address, or null for a bitmap. */
    public String getUrl() {
        return url;
    }
}
