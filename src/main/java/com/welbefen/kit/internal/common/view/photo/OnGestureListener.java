/*
 * Package-private callback for drag deltas, fling start and velocity, and scaling about a focus
 * point.
 */
package com.welbefen.kit.internal.common.view.photo;

interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
            float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
