/*
 * Lets the user approve, reject or cancel a pending request. The request and message ids are fixed
 * at construction, and onCreate binds the three buttons, so they respond only once the dialog is
 * shown. Approve and reject call the matching WBNotificationService method with a WBViewCallBack
 * built from the warning title and an in-progress message. On success a toast appears, the
 * RequestConfirmedListener is told and the dialog closes. On failure the base callback handles the
 * error and the dialog closes without telling the listener; cancel only dismisses.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBNotificationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

public class RequestConfirmDialog extends Dialog {

    /**
     * Notified only after a successful approve or reject, and both outcomes call the same
     * onConfirmed.
     */
    private RequestConfirmedListener confirmListener;

    private int requestID;

    private int messageId;

    private Button approve_btn;

    private Button reject_btn;

    private Button cancel_btn;

    private Context mContext;

    /**
     * Each dialog gets its own service instance, which serves both the approve call and the reject
     * call.
     */
    private WBNotificationService mService;

    public RequestConfirmDialog(Context context,
            RequestConfirmedListener confirmListener, int reqId, int messageId,
            int theme) {
        super(context, theme);
        this.mContext = context;
        this.confirmListener = confirmListener;
        this.requestID = reqId;
        mService = new WBNotificationService();
        this.messageId = messageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_request_confirm_dialog);

        approve_btn = (Button) findViewById(R.id.approve_btn);
        reject_btn = (Button) findViewById(R.id.reject_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        approve_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mService.applyRequest(requestID, messageId,
                        new WBViewCallBack(mContext, true, mContext
                                .getResources().getString(R.string.mx_warning_dialog_title), mContext
                                .getResources().getString(
                                				R.string.mx_warning_dialog_in_progress)) {

                            @Override
                            public void success(Object returnValue) {
                                WBSysUtils
                                        .toast(
                                                mContext,
                                                mContext.getString(R.string.mx_toast_already_accept),
                                                Toast.LENGTH_SHORT);
                                confirmListener.onConfirmed();
                                RequestConfirmDialog.this.dismiss();
                            }

                            @Override
                            public void failure(MXError error) {
                                // super.failure keeps WBViewCallBack's default error handling;
                                // after it the dialog closes and onConfirmed is not called.
                                super.failure(error);
                                RequestConfirmDialog.this.dismiss();
                            }

                        });
            }

        });

        reject_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Follows the same flow as approve, but calls rejectRequest and shows the refused
                // toast on success.
                mService.rejectRequest(requestID, messageId, new WBViewCallBack(
                        mContext, true, mContext.getResources()
                                .getString(R.string.mx_warning_dialog_title), mContext
                                .getResources().getString(
                                				R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object returnValue) {
                        WBSysUtils
                                .toast(
                                        mContext,
                                        mContext.getString(R.string.mx_toast_already_refuse),
                                        Toast.LENGTH_SHORT);
                        confirmListener.onConfirmed();
                        RequestConfirmDialog.this.dismiss();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        RequestConfirmDialog.this.dismiss();
                    }

                });
            }

        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();

            }

        });

    }

    /**
     * The callback carries no result, so the owner cannot tell an approval from a rejection
     * through it.
     */
    public static interface RequestConfirmedListener {
        public void onConfirmed();

    }
}
