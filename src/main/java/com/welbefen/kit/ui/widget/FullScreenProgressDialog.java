/*
 * A progress dialog that swaps the stock ProgressDialog content for a custom layout holding a
 * progress bar, a text indicator and a cancel button. The layout is inflated once in the
 * constructor but only attached in show(), after super.show() has created the stock content.
 * setProgress and setIndicator write straight into the custom views, and the cancel button
 * forwards to an optional listener.
 */
package com.welbefen.kit.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.utils.ThemeUtils;

public class FullScreenProgressDialog extends ProgressDialog {

    private ProgressBar progressBar;
    private TextView progressIndicator;
    private View dialogRoot;
    private Context context;
    private OnUploadCancelListener onUploadCancelListener;

    public interface OnUploadCancelListener {
        void onCancel();
    }

    public FullScreenProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initDialog();
    }

    public FullScreenProgressDialog(Context context) {
        super(context);
        this.context = context;
        initDialog();
    }

    private void initDialog() {
        // The cast requires an Activity; any other Context makes construction throw
        // ClassCastException.
        dialogRoot = ((Activity) context).getLayoutInflater().inflate(R.layout.mx_progressdialog, null);
        progressBar = (ProgressBar) dialogRoot.findViewById(R.id.progressBar);
        progressIndicator = (TextView) dialogRoot.findViewById(R.id.progressIndicator);
        Button cancelBtn = (Button) dialogRoot.findViewById(R.id.cancelBtn);
        cancelBtn.setTextColor(ThemeUtils.currentColor(context));
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set the button does nothing, and it never dismisses the dialog
                // itself.
                if (onUploadCancelListener != null) {
                    onUploadCancelListener.onCancel();
                }

            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Setting the content after super.show() replaces what the first show installed; setting
        // it earlier would be overwritten.
        this.setContentView(dialogRoot);
    }

    @Override
    public void setProgress(int value) {
        // Writes to the custom bar instead of calling super, so the stock progress view is
        // bypassed.
        progressBar.setProgress(value);
    }

    public void setIndicator(String indicator) {
        progressIndicator.setText(indicator);
    }

    public void setOnUploadCancelListener(OnUploadCancelListener listener) {
        this.onUploadCancelListener = listener;
    }

}
