/*
 * Helpers that start an intent for a result from the wrapped fragment when one is present,
 * otherwise from its activity. They also check that some app can handle a capture intent before
 * launching it.
 */
package com.welbefen.kit.internal.takephoto.uitl;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.takephoto.model.TContextWrap;
import com.welbefen.kit.internal.takephoto.model.TException;
import com.welbefen.kit.internal.takephoto.model.TExceptionType;
import com.welbefen.kit.internal.takephoto.model.TIntentWap;

import java.util.List;

public class TUtils {
    /***
     * 使用TIntentWap包装的方式启动Activity
     */
    public static void startActivityForResult(TContextWrap contextWrap, TIntentWap intentWap) {

        // Starting from the fragment routes the result to that fragment's onActivityResult rather
        // than the activity's.
        if (contextWrap.getFragment() != null) {
            contextWrap.getFragment().startActivityForResult(intentWap.getIntent(), intentWap.getRequestCode());
        } else {
            contextWrap.getActivity().startActivityForResult(intentWap.getIntent(), intentWap.getRequestCode());
        }

    }

    /**
     * 检查是否有可处理拍照Intent的应用，没有则提示并抛出异常，有则启动拍照
     *
     * @throws TException
     */
    public static void captureBySafely(TContextWrap contextWrap, TIntentWap intentWap) throws TException {
        PackageManager packageManager = contextWrap.getActivity().getPackageManager();
        @SuppressLint("WrongConstant")
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intentWap.getIntent(), PackageManager.MATCH_ALL);
        // An empty list means nothing can handle the capture intent, so the user sees a toast and
        // the caller gets a TException of the no-camera type instead of a launch.
        if (list.isEmpty()) {
            WBSysUtils.toast(contextWrap.getActivity(), R.string.tip_no_camera, Toast.LENGTH_SHORT);
            throw new TException(TExceptionType.TYPE_NO_CAMERA);
        }

        TUtils.startActivityForResult(contextWrap, intentWap);
    }

}
