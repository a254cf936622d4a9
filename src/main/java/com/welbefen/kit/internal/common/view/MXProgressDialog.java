/*
 * Shows a dialog, sized to its content, that displays either a spinner with a working message or a
 * done icon with a finished message. It starts non-cancellable, and the two-argument setCancelable
 * can change that. The views are looked up in onCreate, so progressBarShow works only after the
 * dialog has been shown.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;

public class MXProgressDialog extends Dialog {
    private ImageView ivDown;
    private ProgressBar progressBar;
    private TextView tvContent;
    Context mContext;
    TextView content_tv;

    /**
     * The back key and outside taps cannot close the dialog until setCancelable is called with
     * other values.
     */
    public MXProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_progress_dialog);

        // Wrap-content window attributes make the dialog as large as its layout instead of the
        // theme's default width.
        WindowManager.LayoutParams lp = this.getWindow()
                .getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ivDown = (ImageView) findViewById(R.id.iv_down);
        tvContent = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * true shows the spinner, hides the icon and uses content or the default working string; false
     * does the opposite, using doneContent or the default done string when the text is empty.
     */
    public void progressBarShow(boolean isShow, String content, String doneContent) {
        if (isShow) {
            progressBar.setVisibility(View.VISIBLE);
            ivDown.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(content)) {
                tvContent.setText(content);
            } else {
                tvContent.setText(getContext().getString(R.string.mx_cleaning));
            }
        } else {
            progressBar.setVisibility(View.GONE);
            ivDown.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(doneContent)) {
                tvContent.setText(doneContent);
            } else {
                tvContent.setText(getContext().getString(R.string.mx_clean_done));
            }
        }
    }

    /**
     * Sets both the back-key rule and the outside-tap rule in one call.
     */
    public void setCancelable(boolean cancelable, boolean canceledOnTouchOutside) {
        this.setCancelable(cancelable);
        this.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }
}
