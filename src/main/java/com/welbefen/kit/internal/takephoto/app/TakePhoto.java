/*
 * Contract for a camera capture flow driven by activity lifecycle calls, with outcomes reported to
 * TakeResultListener as success, failure with a message, or cancel.
 */
package com.welbefen.kit.internal.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welbefen.kit.internal.takephoto.model.TResult;

public interface TakePhoto {

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPickFromCapture(Uri outFileUri);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }


}
