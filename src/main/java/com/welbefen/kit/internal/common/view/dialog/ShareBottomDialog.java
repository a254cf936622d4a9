/*
 * Shows a bottom sheet with two share rows, each sending its tap to a settable ShareDataListener
 * and then dismissing, followed by the row that addCancelTextView adds.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.R;

public class ShareBottomDialog extends ContentVerticalBaseBottomDialog {

    /**
     * Callback pair for the two rows; one method fires per tap.
     */
    public interface ShareDataListener {

        void shareToChat();

        void shareToCircle();
    }

    /**
     * May stay null; taps then only dismiss the sheet.
     */
    private ShareDataListener mListener;

    public ShareBottomDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows appear in call order: chat share, circle share, then addCancelTextView's row.
        addShareToWorkMate();
        addShareToCircle();
        addCancelTextView();
    }

    private void addShareToWorkMate(){
        TextView textView = makeTextView();
        textView.setText(R.string.mx_readerapp_alert_share_to_conversation);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                if(null != mListener){
                    mListener.shareToChat();
                }
                dismiss();
            }
        });
        addView(textView);
    }

    private void addShareToCircle(){
        TextView textView = makeTextView();
        textView.setText(R.string.mx_readerapp_alert_share_to_timeline);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mListener){
                    mListener.shareToCircle();
                }
                dismiss();
            }
        });
        addView(textView);
    }

    /**
     * Can be set before or after showing, because the listener is read at tap time.
     */
    public void setShareDataListener(ShareDataListener listener){
        this.mListener = listener;
    }
}
