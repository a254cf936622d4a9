package com.welbefen.kit.internal.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.imageloader.cache.ImageCacheUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps and avatars: EXIF rotation, compression to files, drawing views, and avatar loads with
 * the person or group placeholder.
 */
public class ImageUtil {

    /**
     * DATA caches the fetched bytes, not resized results. The same image is used as placeholder
     * and on error, so a failed load shows the default avatar.
     */
    private static final RequestOptions PERSON_AVATAR = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .placeholder(R.drawable.mx_default_icon_avatar)
            .error(R.drawable.mx_default_icon_avatar);

    private static final RequestOptions GROUP_AVATAR = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .placeholder(R.drawable.mx_icon_group_chat)
            .error(R.drawable.mx_icon_group_chat);

    /** A server path made into a full address on the server host (see MXUrlUtils). */
    public static String inspectUrl(String url) {
        return MXUrlUtils.inspectUrl(url);
    }

    /** Drops the cached image of an address, so it is fetched again next time. */
    public static void clearImageLoaderCache(String url, int identityId) {
        ImageCacheUtils.clearDiskCache(url);
    }

    public static void showAvatarByUidAndIsMultiUser(ImageView view, String url, int identityId, boolean isMultiUser) {
        // Server paths are made full addresses before loading.
        loadAvatarByUrlAndIsMultiUser(view, inspectUrl(url), isMultiUser);
    }

    public static void loadAvatarByUrlAndIsMultiUser(ImageView view, String url, boolean isMultiUser) {
        // One options instance per kind serves every call; changing it changes every avatar.
        ImageLoader.getInstance().displayImage(url, view, isMultiUser ? GROUP_AVATAR : PERSON_AVATAR);
    }

    /** The rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int getBitmapDegree(String path) {
        try {
            // A missing tag reads as NORMAL. Flipped and transposed orientations also fall to 0;
            // only pure rotations turn.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as upright, so callers leave it alone.
            return 0;
        }
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            // No rotation returns the very same bitmap, not a copy.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // 90 and 270 swap width and height; filtering smooths the turned pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Turns a photo upright on disk when its EXIF orientation says it is rotated. */
    public static void rotateBitmapIfNeed(String path) {
        int degree = getBitmapDegree(path);
        if (degree != 0) {
            // Overwrites the original as JPEG 90 with no EXIF, so a second call reads 0 and does
            // not turn it again. A failed decode gives null and writes nothing.
            compressBmpToFile(rotateBitmapByDegree(BitmapFactory.decodeFile(path), degree), path);
        }
    }

    /** Writes the bitmap to the path as a JPEG of quality 90. */
    public static void compressBmpToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                // The file is truncated on open, so an error while compressing leaves it short;
                // the error is only logged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /** Decodes the image scaled down to about the given percent of its size. */
    public static Bitmap compressImageFromFile(String path, float percent) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds the sample down to a power of two and applies it to each side: 30
        // gives round(3.33) = 3, used as 2, so half width and height. Percent of 0 or less, or 100
        // and up, decodes full size.
        options.inSampleSize = percent > 0 && percent < 100 ? Math.max(1, Math.round(100f / percent)) : 1;
        return BitmapFactory.decodeFile(path, options);
    }

    /** What the view shows as a bitmap, drawn over the given background colour. */
    public static Bitmap getBitmapFromImageView(View view, int backgroundColor) {
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                // The drawable's own bitmap comes back as it is, without the background colour.
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // At least 1 pixel each way, since createBitmap rejects a size of 0, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        view.draw(canvas);
        return bitmap;
    }
}
