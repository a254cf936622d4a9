/*
 * Base activity that forwards onCreate, onSaveInstanceState and onActivityResult to a lazily
 * created TakePhotoImpl before the superclass handles them, and acts as that helper's result
 * listener. Subclasses call getTakePhoto() to start a capture and override the three callbacks.
 * The defaults here only log, and takeFail also shows the message as a toast.
 */
package com.welbefen.kit.internal.takephoto.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.takephoto.model.TResult;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Base of the screens that take pictures with the camera: it hands its lifecycle to the TakePhoto
 * helper and hears the outcome in takeSuccess, takeFail and takeCancel.
 */
public class TakePhotoActivity extends BaseActivity implements TakePhoto.TakeResultListener {

    private static final String TAG = "TakePhotoActivity";

    private TakePhoto takePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This first call creates the helper, and its onCreate runs before super.onCreate.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each lifecycle forward calls this method, so the first one (in onCreate) creates the single
     * instance used for the rest of the activity's life.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = new TakePhotoImpl(this, this);
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Only the first image's path is logged. TResult.of always builds a list holding exactly
        // one image.
        MXLog.i(TAG, "takeSuccess: " + result.getImages().get(0).getOriginalPath());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        MXLog.i(TAG, "takeFail: " + msg);
        WBSysUtils.toast(this, msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void takeCancel() {
        MXLog.i(TAG, "takeCancel");
    }
}
