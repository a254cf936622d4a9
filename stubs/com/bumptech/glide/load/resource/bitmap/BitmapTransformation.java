// Stand-in for Glide 4's com.bumptech.glide.load.resource.bitmap.BitmapTransformation: turns a decoded
// bitmap into the one shown. Subclasses name their settings in toString(), which keys the memory cache.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public abstract class BitmapTransformation {

    /**
     * Glide's transform also takes a bitmap pool and the target size.
     */
    public abstract Bitmap transform(Bitmap toTransform);

    /** The bitmap with its corners rounded to radius, drawn margin pixels in from each edge. */
    protected static Bitmap roundCorners(Bitmap source, float radius, int margin) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
                source.getHeight() - margin), radius, radius, paint);
        return out;
    }
}
