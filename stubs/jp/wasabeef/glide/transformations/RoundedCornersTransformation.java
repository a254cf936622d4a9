// Stand-in for glide-transformations' jp.wasabeef.glide.transformations.RoundedCornersTransformation:
// rounds all four corners of the loaded bitmap by radius pixels, margin pixels in from the edges.
package jp.wasabeef.glide.transformations;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {

    private final int radius;
    private final int margin;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap toTransform) {
        return roundCorners(toTransform, radius, margin);
    }

    @Override
    public String toString() {
        return "RoundedCornersTransformation(" + radius + ", " + margin + ")";
    }
}
