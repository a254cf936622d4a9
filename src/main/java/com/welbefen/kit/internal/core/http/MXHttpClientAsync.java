/*
 * Turns a blocking request into a callback. execute picks the context, may post a progress dialog
 * to the main thread, runs the request on the global pool, then posts the outcome back to the main
 * thread. There the dialog is closed and the callback is called. Both posts go to one main-looper
 * handler, which runs them in posting order, so the dialog is always shown before the runnable
 * that dismisses it.
 */
package com.welbefen.kit.internal.core.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.api.ErrorHandler;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.core.BaseCallBack;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Runs one request through MXHttpClient (MXGzipHttpClient for gzip-enabled GETs) on the global
 * thread pool and hands the outcome to the callback on the main thread: an MXError goes to
 * failure, anything else to success. A thrown exception becomes an MXError through ErrorHandler.
 * When the callback asks for it, a progress dialog is shown over its activity while the request
 * runs.
 */
public class MXHttpClientAsync {

    /**
     * One handler on the main looper, shared by all instances; runnables posted to it run in the
     * order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final BaseCallBack mCallBack;

    public MXHttpClientAsync(BaseCallBack callBack) {
        mCallBack = callBack;
    }

    public void execute(final RequestParams params) {
        // Falls back to the process-wide context when there is no callback or it has no context;
        // only an Activity context can show the dialog.
        final Context context = mCallBack != null && mCallBack.getContext() != null
                ? mCallBack.getContext() : ContextProvider.getContext();
        // One-element array so the anonymous runnables can set and read the dialog; it is written
        // and read only on the main thread.
        final ProgressDialog[] dialog = new ProgressDialog[1];
        if (mCallBack != null && mCallBack.isShowProgressDialog() && context instanceof Activity) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) context;
                    // A finishing activity can't host a new dialog, so the request then runs
                    // without one and dialog[0] stays null.
                    if (!activity.isFinishing()) {
                        dialog[0] = ProgressDialog.show(activity, mCallBack.getDialogTitle(),
                                mCallBack.getDialogContent(), true, false);
                    }
                }
            });
        }
        ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // The gzip client is used only for GET; a gzip-enabled POST or PUT still goes
                    // through the plain client.
                    MXHttpClient client = params.isGzipEnable() && params.getRequestType() == MXMethod.GET
                            ? new MXGzipHttpClient() : new MXHttpClient();
                    result = client.request(context, params);
                } catch (Exception e) {
                    MXLog.e("MXHttpClientAsync", e);
                    MXError error = ErrorHandler.handleException(context, e);
                    // The error keeps the request's silent flag, so the callback can decide
                    // whether to show it.
                    error.setSilent(params.isSilent());
                    result = error;
                }
                final Object outcome = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss can throw if the activity's window is already gone, so the error
                        // is caught and only logged, and the callback still runs.
                        if (dialog[0] != null && dialog[0].isShowing()) {
                            try {
                                dialog[0].dismiss();
                            } catch (Exception e) {
                                MXLog.e("MXHttpClientAsync", e);
                            }
                        }
                        // The dialog is closed even when there is no callback to notify.
                        if (mCallBack == null) {
                            return;
                        }
                        // The branch is chosen by type, so a request that returns an MXError as
                        // its normal result also goes to failure.
                        if (outcome instanceof MXError) {
                            mCallBack.failure((MXError) outcome);
                        } else {
                            mCallBack.success(outcome);
                        }
                    }
                });
            }
        });
    }
}
