package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that reports what its scrolling does: reaching the top or the bottom, or moving
 * up or down in between, with the distance moved.
 */
public class ActionScrollView extends ScrollView {

    /** The content moved back towards its top. */
    public static final int ACTION_SCROLL_UP = -1;
    /** The content moved on towards its end. */
    public static final int ACTION_SCROLL_DOWN = 1;
    /** The view is at the top of its content. */
    public static final int ACTION_TOP = 10;
    /** The view is at the bottom of its content. */
    public static final int ACTION_BOTTOM = 12;

    public interface OnScrollActionListener {
        /** distance is the change of the scroll position in px (positive when moving down). */
        void onScroll(int action, int distance);
    }

    private OnScrollActionListener listener;

    public ActionScrollView(Context context) {
        super(context);
    }

    public ActionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollActionListener(OnScrollActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        // Positive when moving down: a move from 120 to 150 gives 30, and back gives -30.
        int distance = t - oldt;
        // With no child only top, up and down are reported. The bottom case example: view 800
        // high, child 2000, no padding, bottom from t = 1200.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Top is checked first, so reaching or passing 0 always reports ACTION_TOP, even with a
        // zero distance.
        if (t <= 0) {
            listener.onScroll(ACTION_TOP, distance);
        } else if (child != null && t + getHeight() >= child.getHeight() + getPaddingTop() + getPaddingBottom()) {
            listener.onScroll(ACTION_BOTTOM, distance);
        } else if (distance > 0) {
            listener.onScroll(ACTION_SCROLL_DOWN, distance);
        } else if (distance < 0) {
            listener.onScroll(ACTION_SCROLL_UP, distance);
        }
    }
}
