package com.welbefen.kit.internal.takephoto.uitl;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Intents of the picture sources.
 */
public class IntentUtils {

    /** Asks a camera app to write the picture to outPutUri. */
    public static Intent getCaptureIntent(Uri outPutUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        // The grant flags let the camera app write through outPutUri when it is a content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
