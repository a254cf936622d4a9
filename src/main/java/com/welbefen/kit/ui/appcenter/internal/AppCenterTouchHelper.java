/*
 * The helper keeps only the list it is attached to and passes its drag and swipe flags and results
 * through TouchCallback. startDrag puts a listener on one row that measures the finger's travel in
 * raw screen coordinates, asks the callback to move or swipe the row, and removes itself when the
 * gesture ends. attachToRecyclerView must come before startDrag, or startDrag does nothing.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder (and optional swipe) for the app center's vertical list: once startDrag is
 * called for the long-pressed row, the finger's travel moves that row one place each time it
 * passes half a row's height.
 */
public class AppCenterTouchHelper {

    private final TouchCallback callback;

    private RecyclerView recyclerView;

    public AppCenterTouchHelper(TouchCallback callback) {
        this.callback = callback;
    }

    public void setEnableDrag(boolean enableDrag) {
        callback.setEnableDrag(enableDrag);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        callback.setEnableSwipe(enableSwipe);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** Takes over the rest of the row's current gesture. */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Nothing is installed when no list is attached or when both drag and swipe are off.
        if (recyclerView == null || (!callback.isEnableDrag() && !callback.isEnableSwipe())) {
            return;
        }
        // The list must not take the gesture over for scrolling.
        recyclerView.requestDisallowInterceptTouchEvent(true);
        // The row's adapter position is captured now, and any earlier listener on the row is
        // replaced.
        viewHolder.itemView.setOnTouchListener(new ItemGesture(viewHolder.getLayoutPosition()));
    }

    private class ItemGesture implements View.OnTouchListener {

        private int position;

        private float startX = Float.NaN;

        private float startY = Float.NaN;

        ItemGesture(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The start point is taken from the first move event this listener sees. Raw
                    // coordinates keep the reference steady while the row itself changes place.
                    if (Float.isNaN(startY)) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                    }
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    // A swipe takes precedence over a drag once sideways travel passes half the
                    // row width. With a width of 600, dx 301 swipes. The listener is then removed,
                    // so later moves are ignored.
                    if (callback.isEnableSwipe() && v.getWidth() > 0 && Math.abs(dx) > v.getWidth() / 2f) {
                        v.setOnTouchListener(null);
                        callback.onSwiped(position);
                    } else if (callback.isEnableDrag() && v.getHeight() > 0) {
                        int step = v.getHeight();
                        // Shifting startY by one row keeps the threshold half a row past the new
                        // slot. With a height of 100, dy 60 moves the row down and leaves dy at
                        // -40, so the next move needs 151 pixels of travel in all. A refused move
                        // changes nothing.
                        if (dy > step / 2f && callback.onMove(position, position + 1)) {
                            position++;
                            startY += step;
                        } else if (dy < -step / 2f && callback.onMove(position, position - 1)) {
                            position--;
                            startY -= step;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up or cancel removes the listener, so the row's normal touch handling
                    // returns and the gesture state is dropped.
                    v.setOnTouchListener(null);
                    return true;
                default:
                    return true;
            }
        }
    }
}
