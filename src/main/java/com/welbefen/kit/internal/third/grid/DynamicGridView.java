package com.welbefen.kit.internal.third.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose cells can be rearranged by dragging. In edit mode a drag started on a cell (or
 * the cell passed to startEditMode(position), typically from a long press) lifts it and follows
 * the finger; passing over another cell moves the lifted item there through the adapter's
 * DynamicGridAdapterInterface.reorderItems. stopEditMode ends edit mode.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener dragListener;
    private boolean editModeEnabled = true;
    private boolean editMode;
    // The lifted item's current position, or INVALID_POSITION when nothing is dragged.
    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private Bitmap hoverBitmap;
    private float hoverLeft;
    private float hoverTop;
    private float touchX;
    private float touchY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setEditModeEnabled(boolean enabled) {
        this.editModeEnabled = enabled;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    /** Enters edit mode (if enabled) and, for a valid position, lifts that cell to drag. */
    public void startEditMode(int position) {
        if (!editModeEnabled) {
            return;
        }
        editMode = true;
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        endDrag();
    }

    private void startDrag(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null || cell.getWidth() == 0 || cell.getHeight() == 0) {
            return;
        }
        dragPosition = position;
        hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(hoverBitmap));
        hoverLeft = cell.getLeft();
        hoverTop = cell.getTop();
        dragView = cell;
        cell.setVisibility(View.INVISIBLE);
        requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
        invalidate();
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setVisibility(View.VISIBLE);
        }
        dragView = null;
        dragPosition = INVALID_POSITION;
        hoverBitmap = null;
        invalidate();
    }

    private void moveDrag(float dx, float dy) {
        hoverLeft += dx;
        hoverTop += dy;
        int target = pointToPosition((int) touchX, (int) touchY);
        ListAdapter adapter = getAdapter();
        if (target != INVALID_POSITION && target != dragPosition && adapter instanceof DynamicGridAdapterInterface) {
            ((DynamicGridAdapterInterface) adapter).reorderItems(dragPosition, target);
            if (dragListener != null) {
                dragListener.onDragPositionsChanged(dragPosition, target);
            }
            dragPosition = target;
            if (dragView != null) {
                dragView.setVisibility(View.VISIBLE);
            }
            // The adapter is told to redraw; the lifted item's new cell stays hidden.
            if (adapter instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
            }
            layoutChildren();
            dragView = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragView != null) {
                dragView.setVisibility(View.INVISIBLE);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = x;
                touchY = y;
                if (editMode && dragPosition == INVALID_POSITION) {
                    int position = pointToPosition((int) x, (int) y);
                    if (position != INVALID_POSITION) {
                        startDrag(position);
                        if (dragPosition != INVALID_POSITION) {
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    float dx = x - touchX;
                    float dy = y - touchY;
                    touchX = x;
                    touchY = y;
                    moveDrag(dx, dy);
                    return true;
                }
                touchX = x;
                touchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    endDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) {
            canvas.drawBitmap(hoverBitmap, hoverLeft, hoverTop, null);
        }
    }
}
