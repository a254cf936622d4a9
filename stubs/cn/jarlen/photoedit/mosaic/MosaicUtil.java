// Stand-in for photoedit's cn.jarlen.photoedit.mosaic.MosaicUtil: makes the pixelated copy of an image that
// the mosaic brush paints with.
package cn.jarlen.photoedit.mosaic;

import android.graphics.Bitmap;

public final class MosaicUtil {

    private MosaicUtil() {
    }

    /** The image in square blocks of one colour, about a fortieth of its longer side across. */
    public static Bitmap getMosaic(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int block = Math.max(8, Math.max(w, h) / 40);
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, w / block), Math.max(1, h / block), false);
        return Bitmap.createScaledBitmap(small, w, h, false);
    }
}
