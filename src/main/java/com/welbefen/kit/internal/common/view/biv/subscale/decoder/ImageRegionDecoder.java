/*
 * Contract for region-based image decoding: init takes a Context and Uri and returns a Point, and
 * decodeRegion returns a Bitmap for a Rect at a given sample size, while isReady and recycle
 * report and release the decoder's state.
 */
package com.welbefen.kit.internal.common.view.biv.subscale.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;

public interface ImageRegionDecoder {

  @NonNull Point init(Context context, @NonNull Uri uri) throws Exception;

  @NonNull Bitmap decodeRegion(@NonNull Rect sRect, int sampleSize);

  boolean isReady();

  void recycle();
}
