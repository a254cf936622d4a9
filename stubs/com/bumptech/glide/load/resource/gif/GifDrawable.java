// Stand-in for Glide 4's com.bumptech.glide.load.resource.gif.GifDrawable: what a GIF loads as. This
// stand-in does not animate; it shows the first frame.
package com.bumptech.glide.load.resource.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }

    public Bitmap getFirstFrame() {
        return getBitmap();
    }
}
