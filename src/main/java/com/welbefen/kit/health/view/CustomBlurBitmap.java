package com.welbefen.kit.health.view;

import android.graphics.Bitmap;

/**
 * Blurs a picture (the rankings cover behind the page).
 */
public final class CustomBlurBitmap {

    private CustomBlurBitmap() {
    }

    /**
     * A blurred copy of the bitmap: three box-blur passes of the given radius (px) along rows and
     * columns, which comes close to a Gaussian blur. The source is left as it is.
     */
    public static Bitmap toBlur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The picture is held as a w*h int array, and a second one (temp) is made while blurring.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less returns an unblurred ARGB_8888 copy.
        if (radius > 0) {
            int[] temp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                // Rows go from pixels into temp, then columns go back into pixels, so every pass
                // ends in pixels.
                boxBlur(pixels, temp, w, h, radius, true);
                boxBlur(temp, pixels, w, h, radius, false);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // Averages each pixel with its neighbours within radius along a row (or a column), edges
    // clamped, keeping a running sum per channel.
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean rows) {
        int lines = rows ? h : w;
        int length = rows ? w : h;
        int step = rows ? 1 : w;
        // Radius 2 averages 5 pixels: 2*2+1.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = rows ? line * w : line;
            long a = 0, r = 0, g = 0, b = 0;
            // Primes the sum with the window around index 0. Indices off the edge repeat the edge
            // pixel.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // An unsigned shift for alpha, since >> would carry the sign bit of an opaque
                // pixel and give -1.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates: a sum of 1274 over 5 gives 254.
                out[start + i * step] = (int) ((a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window));
                // Slides the window by one pixel, dropping i - radius and adding i + radius + 1,
                // ready for i + 1.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
