/*
 * Request codes for the capture flow, and a FileProvider authority built from the package name,
 * e.g. com.example.app becomes com.example.app.fileprovider.
 */
package com.welbefen.kit.internal.takephoto.uitl;

import android.content.Context;

public class TConstant {
    public final static int RC_PICK_PICTURE_FROM_CAPTURE = 1003;
    public final static int PERMISSION_REQUEST_TAKE_PHOTO = 2000;

    public static final String getFileProviderName(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
