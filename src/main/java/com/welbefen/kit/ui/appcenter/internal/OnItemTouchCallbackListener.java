/*
 * Callbacks for an item swiped away or moved between two positions.
 */
package com.welbefen.kit.ui.appcenter.internal;

public interface OnItemTouchCallbackListener {
    void onSwiped(int position);

    boolean onMove(int startPosition, int endPosition);
}
