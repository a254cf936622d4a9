/*
 * Keeps an activity's content view sized to the window area left visible by the soft keyboard.
 * addAssistant takes the first child of the android.R.id.content frame and registers a global
 * layout listener. On its first pass the listener records the child's height. On each pass it
 * compares the visible display frame with the root view height, then either shrinks the child or
 * restores that recorded height. One shared instance holds the view, listener and layout params,
 * so assisting a new activity first detaches from the previous one.
 */
package com.welbefen.kit.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class AdjustLayoutByKeyBoard {

    /**
     * The only instance comes from Singleton.get(), which builds it through create(); the private
     * constructor allows no other way to get one.
     */
    private static final Singleton<AdjustLayoutByKeyBoard> SINGLETON = new Singleton<AdjustLayoutByKeyBoard>() {

        @Override
        protected AdjustLayoutByKeyBoard create() {
            return new AdjustLayoutByKeyBoard();
        }
    };

    /**
     * Visible height at the last resize; it starts at 0, so the first layout pass with a nonzero
     * visible height always applies a height.
     */
    private int usableHeightPrevious;
    private int contentHeight;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ViewTreeObserver.OnGlobalLayoutListener mInternalAssistantListener;
    private View mChildOfContent;
    private boolean isFirst = true;

    private AdjustLayoutByKeyBoard(){

    }

    public static AdjustLayoutByKeyBoard getInstance() {
        return SINGLETON.get();
    }

    /**
     * Does nothing when no view is attached; otherwise it unregisters through the method that
     * matches the platform level and drops both references.
     */
    public void removeAssistant(){
        if(mChildOfContent != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The listener field is set when the listener is registered in assistActivity.
                mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mInternalAssistantListener);
            } else {
                mChildOfContent.getViewTreeObserver().removeGlobalOnLayoutListener(mInternalAssistantListener);
            }
            mChildOfContent = null;
            mInternalAssistantListener = null;
        }
    }
    public void addAssistant(Activity activity){
        assistActivity(activity);
    }

    /**
     * Detaches any earlier registration and resets isFirst so the height is captured again for
     * this activity; the casts need a first child whose layout params are
     * FrameLayout.LayoutParams.
     */
    private void assistActivity (Activity activity) {
        removeAssistant();
        isFirst = true;

        mChildOfContent = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
        mInternalAssistantListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                mInternalAssistantListener = this;
                // getHeight only has a value after layout, so the height is captured inside the
                // callback rather than at registration.
                if(isFirst){
                    contentHeight = mChildOfContent.getHeight();
                    isFirst = false;
                }
                Log.i(AdjustLayoutByKeyBoard.class.getSimpleName(),"onGlobalLayout is called");
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mInternalAssistantListener);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            int heightDifference = rootViewHeight - usableHeightNow;
            // More than a quarter of the root hidden counts as keyboard open: root 1920, visible
            // 1100 gives 820 > 480, so the height becomes 1100; visible 1850 gives 70 and restores
            // contentHeight.
            if (heightDifference > (rootViewHeight/4)) {
                frameLayoutParams.height = rootViewHeight - heightDifference;
            } else {
                frameLayoutParams.height = contentHeight;
            }
            mChildOfContent.requestLayout();
            // Recording the height only after a change means the layout pass triggered by
            // requestLayout sees equal heights and does not resize again.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
