/*
 * Launches a camera capture into a given file URI and turns the returned activity result into a
 * TResult for the listener. onPickFromCapture records the target URI and source type, then starts
 * the capture intent. For the capture request code, onActivityResult resolves the URI to a file
 * path and reports success, or reports cancel when the result is not OK. Options, the compress
 * flag and both URIs are saved to and restored from the Bundle so they survive activity
 * recreation.
 */
package com.welbefen.kit.internal.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welbefen.kit.internal.takephoto.model.TContextWrap;
import com.welbefen.kit.internal.takephoto.model.TException;
import com.welbefen.kit.internal.takephoto.model.TImage;
import com.welbefen.kit.internal.takephoto.model.TIntentWap;
import com.welbefen.kit.internal.takephoto.model.TResult;
import com.welbefen.kit.internal.takephoto.model.TakePhotoOptions;
import com.welbefen.kit.internal.takephoto.uitl.IntentUtils;
import com.welbefen.kit.internal.takephoto.uitl.TConstant;
import com.welbefen.kit.internal.takephoto.uitl.TUriParse;
import com.welbefen.kit.internal.takephoto.uitl.TUtils;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * 异常捕获记得打印异常堆栈以供排查
 */
public class TakePhotoImpl implements TakePhoto {

    private TakePhotoOptions takePhotoOptions;
    private TakeResultListener listener;
    private Uri outPutUri;
    /**
     * Not written to the Bundle, so after recreation it is null until onPickFromCapture runs
     * again.
     */
    private TImage.FromType fromType;
    private Uri tempUri;
    private boolean showCompressDialog;
    private TContextWrap contextWrap;


    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        contextWrap = TContextWrap.of(activity);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null Bundle means a fresh start, so the fields keep their defaults.
        if (savedInstanceState != null) {
            takePhotoOptions = (TakePhotoOptions) savedInstanceState.getSerializable("takePhotoOptions");
            showCompressDialog = savedInstanceState.getBoolean("showCompressDialog");
            outPutUri = savedInstanceState.getParcelable("outPutUri");
            tempUri = savedInstanceState.getParcelable("tempUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("takePhotoOptions", takePhotoOptions);
        outState.putBoolean("showCompressDialog", showCompressDialog);
        outState.putParcelable("outPutUri", outPutUri);
        outState.putParcelable("tempUri", tempUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored here.
        if (requestCode == TConstant.RC_PICK_PICTURE_FROM_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    takeResult(TResult.of(TImage.of(TUriParse.getFilePathWithUri(outPutUri,contextWrap.getActivity()), fromType)));
                } catch (TException e) {
                    // When the path cannot be resolved, the raw URI is reported instead, through
                    // takeFail with the exception's detail message.
                    takeResult(TResult.of(TImage.of(outPutUri, fromType)), e.getDetailMessage());
                	MXLog.e("mx_app_warning",e);
                }
            } else {
                listener.takeCancel();
            }
        }
    }

    @Override
    public void onPickFromCapture(Uri outFileUri) {
        fromType = TImage.FromType.CAMERA;
        outPutUri = outFileUri;

        try {
            TUtils.captureBySafely(contextWrap, new TIntentWap(IntentUtils.getCaptureIntent(outPutUri), TConstant.RC_PICK_PICTURE_FROM_CAPTURE));
        } catch (TException e) {
            // With no camera handler, failure is reported at once with an empty path, and no
            // activity result will follow for this attempt.
            takeResult(TResult.of(TImage.of("", fromType)), e.getDetailMessage());
        	MXLog.e("mx_app_warning",e);
        }
    }


    private void takeResult(TResult result, String... msg) {
        handleTakeCallBack(result, msg);

    }


    /**
     * Passing any message selects takeFail, and only the first one is used; passing none selects
     * takeSuccess. In both cases the options are cleared afterwards.
     */
    private void handleTakeCallBack(TResult result, String... msg) {
        if (msg.length > 0) {
            listener.takeFail(result, msg[0]);
        } else {
            listener.takeSuccess(result);
        }
        clearParams();
    }


    private void clearParams() {
        takePhotoOptions = null;
    }

}
