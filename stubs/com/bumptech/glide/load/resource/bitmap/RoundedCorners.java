// Stand-in for Glide 4's com.bumptech.glide.load.resource.bitmap.RoundedCorners: rounds the corners of
// the decoded bitmap by a radius in pixels.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

public final class RoundedCorners extends BitmapTransformation {

    private final int roundingRadius;

    public RoundedCorners(int roundingRadius) {
        // Unlike Glide, a radius of 0 or less passes.
        this.roundingRadius = roundingRadius;
    }

    @Override
    public Bitmap transform(Bitmap toTransform) {
        return roundCorners(toTransform, roundingRadius, 0);
    }

    @Override
    public String toString() {
        return "RoundedCorners(" + roundingRadius + ")";
    }
}
