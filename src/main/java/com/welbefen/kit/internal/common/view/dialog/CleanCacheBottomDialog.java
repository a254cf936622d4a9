/*
 * Shows a full-width bottom sheet for clearing a cache and hands all of its behavior to a listener
 * the caller supplies. The constructor sets window gravity and width before any content exists.
 * onCreate then inflates the layout, passes the name TextView to the listener to fill, and routes
 * the clean and cancel buttons to the listener's callbacks. The dialog never dismisses itself, so
 * the listener decides when to close it.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welbefen.kit.R;

public class CleanCacheBottomDialog extends Dialog {

    /**
     * Must be set before the dialog is first shown, because onCreate calls it without a null
     * check.
     */
    private OnClickListener onClickListener;
    private TextView tvName;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public CleanCacheBottomDialog(@NonNull Context context, boolean cancel, boolean canceledOnTouchOutside) {
        super(context, R.style.ActionSheetDialogStyle);
        setCancelable(cancel);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        if (window != null) {
            // Clearing the decor padding lets the content reach the screen edges, and with gravity
            // BOTTOM and y 0 the sheet sits flush on the bottom.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.y = 0;
            window.setAttributes(layoutParams);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_clean_cache_dialog);

        tvName = (TextView) findViewById(R.id.tv_name);
        onClickListener.setName(tvName);
        findViewById(R.id.tv_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onConfirmClick();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onCancelClick();
            }
        });
    }

    public interface OnClickListener {
        void setName(TextView tvName);

        void onConfirmClick();

        void onCancelClick();
    }
}
