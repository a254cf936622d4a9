package com.welbefen.kit.internal.im.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps one activity's content above the soft keyboard (for full-screen windows, where
 * adjustResize does not work): each assisted activity gets its own watcher, which lives as long
 * as the activity's views. See also com.welbefen.kit.helper.AdjustLayoutByKeyBoard, the shared
 * variant screens add and remove themselves.
 */
public final class AdjustLayoutByKeyBoard {

    private final View childOfContent;
    private final FrameLayout.LayoutParams layoutParams;
    private int usableHeightPrevious;
    private int contentHeight = -1;

    public static void assistActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            new AdjustLayoutByKeyBoard(content.getChildAt(0));
        }
    }

    private AdjustLayoutByKeyBoard(View child) {
        childOfContent = child;
        layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentHeight < 0) {
                    contentHeight = childOfContent.getHeight();
                }
                resize();
            }
        });
    }

    /**
     * A visible frame more than a quarter shorter than the window means a keyboard: the content
     * takes the visible height; otherwise its own height comes back.
     */
    private void resize() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        int rootHeight = childOfContent.getRootView().getHeight();
        layoutParams.height = rootHeight - usableHeight > rootHeight / 4 ? usableHeight : contentHeight;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeight;
    }
}
