/*
 * Base for bottom action sheets that stack full-width, single-line text rows in a vertical
 * container. The constructor makes the dialog cancelable by back press and by an outside touch,
 * and pins a full-width window to the screen bottom. onCreate inflates the container layout and
 * keeps its ViewGroup. Subclasses call super.onCreate first and then add rows built by
 * makeTextView or addTextView, which appear in the order they are added.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class ContentVerticalBaseBottomDialog extends Dialog {

    /**
     * Null until onCreate runs, so addView and getRootView are usable only from super.onCreate
     * onward.
     */
    private ViewGroup mRootView;

    public ContentVerticalBaseBottomDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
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
        setContentView(R.layout.mx_popup_window_container);
        // The layout must contain a ViewGroup with id ll_container; otherwise the cast or a later
        // addView fails.
        mRootView = (ViewGroup) findViewById(R.id.ll_container);
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public void addView(View child) {
        mRootView.addView(child);
    }

    /**
     * Returns a detached row styled like every other row: full width, centered, one line ending in
     * an ellipsis, selector background, black text and equal padding on all sides. The caller must
     * add it with addView.
     */
    public TextView makeTextView() {
        MXVariableTextView textView = new MXVariableTextView(getContext(), 0, getContext().getResources().getDimension(R.dimen.mx_main_font_size));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setBackgroundResource(R.drawable.mx_list_item_selector);
        textView.setTextColor(Color.BLACK);
        // getDimension returns pixels as a float and the cast truncates, so 12.75 becomes 12.
        int padding = (int) getContext().getResources().getDimension(R.dimen.mx_bottom_popup_window_item_padding);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * textColor is a color value, not a resource id. A value of 0 falls back to black, so fully
     * transparent black can't be chosen.
     */
    protected void addTextView(String text, @ColorInt int textColor, View.OnClickListener onClickListener) {
        TextView textView = makeTextView();
        textView.setText(text);
        textView.setTextColor(textColor == 0 ? Color.BLACK : textColor);
        textView.setOnClickListener(onClickListener);
        addView(textView);
    }

    /**
     * Resolves the string resource once and delegates, so the same color rule applies.
     */
    protected void addTextView(@StringRes int textResId, @ColorInt int textColor, View.OnClickListener onClickListener) {
        String cancelText = getContext().getResources().getString(textResId);
        addTextView(cancelText, textColor, onClickListener);
    }

    /**
     * Appends a Cancel row in the default black whose only action is closing the sheet.
     */
    protected void addCancelTextView() {
        addTextView(getContext().getResources().getString(R.string.cancel), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
