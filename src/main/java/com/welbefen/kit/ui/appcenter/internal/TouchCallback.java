package com.welbefen.kit.ui.appcenter.internal;

/**
 * What an item gesture of AppCenterTouchHelper may do (drag, swipe) and whom it tells.
 */
public class TouchCallback {

    private final OnItemTouchCallbackListener listener;

    /**
     * Drag and swipe both start enabled and stay so until switched off.
     */
    private boolean enableDrag = true;

    private boolean enableSwipe = true;

    public TouchCallback(OnItemTouchCallbackListener listener) {
        this.listener = listener;
    }

    void setEnableDrag(boolean enableDrag) {
        this.enableDrag = enableDrag;
    }

    boolean isEnableDrag() {
        return enableDrag;
    }

    void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    boolean isEnableSwipe() {
        return enableSwipe;
    }

    /** Whether the item at srcPosition was moved to targetPosition. */
    boolean onMove(int srcPosition, int targetPosition) {
        // With no listener, a move always reports false, as if the item had not moved.
        return listener != null && listener.onMove(srcPosition, targetPosition);
    }

    void onSwiped(int position) {
        // With no listener, a swipe is dropped.
        if (listener != null) {
            listener.onSwiped(position);
        }
    }
}
