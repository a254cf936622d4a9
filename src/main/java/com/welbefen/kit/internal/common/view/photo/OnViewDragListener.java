package com.welbefen.kit.internal.common.view.photo;

/**
 * Reports movement since the last touch event, not since the gesture began.
 */
public interface OnViewDragListener {

    /**
     * Callback for when the suggested drag between the coordinates of the touch event and
     * what was last reported. Typically, unless edge scrolling, event coordinate is always same
     * until it have been moved
     * 
     * @param dx - The change of the coordinates in the x-direction
     * @param dy - The change of the coordinates in the y-direction
     */
    public void onDrag(float dx, float dy);
}
