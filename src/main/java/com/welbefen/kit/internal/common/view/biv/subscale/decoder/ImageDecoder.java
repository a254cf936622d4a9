/*
 * Contract for turning a Uri into a non-null Bitmap, with access to a Context; decode may throw
 * any exception.
 */
package com.welbefen.kit.internal.common.view.biv.subscale.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

public interface ImageDecoder {
  @NonNull Bitmap decode(Context context, @NonNull Uri uri) throws Exception;
}
