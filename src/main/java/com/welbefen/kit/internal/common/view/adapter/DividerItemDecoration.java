/*
 * Paints a white divider of fixed pixel thickness after each visible RecyclerView child, below it
 * in vertical mode or to its right in horizontal mode. getItemOffsets reserves exactly that many
 * pixels beyond each item, and onDraw fills that reserved gap with rectangles. Both methods
 * therefore rely on the same orientation and size fields set in the constructor.
 */
package com.welbefen.kit.internal.common.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private int mOrientation;
    private Paint mPaint;
    private int mItemSize;

    public DividerItemDecoration(Context context, int orientation, int dividerSize) {
        mOrientation = orientation;
        // Only LinearLayoutManager's two orientation constants are accepted; any other value
        // throws here, before the paint is created.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请传入正确的参数");
        }
        mItemSize = dividerSize;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each rectangle spans the parent's width inside its horizontal padding and starts just past
     * the child's bottom margin. For example, a child ending at 200 px with a 4 px bottom margin
     * and a size of 2 gets a divider from 204 to 206.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mItemSize;
            c.drawRect(left, top, right, bottom, mPaint);
        }
    }

    /**
     * Mirrors drawVertical: each rectangle spans the height inside the vertical padding and starts
     * past the child's right margin. A child ending at 300 px with a 0 margin and a size of 2 gets
     * 300 to 302.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mItemSize;
            c.drawRect(left, top, right, bottom, mPaint);
        }
    }

    /**
     * Every item, the last one included, gets the extra space, and only on its bottom or right
     * edge.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mItemSize);
        } else {
            outRect.set(0, 0, mItemSize, 0);
        }
    }
}
