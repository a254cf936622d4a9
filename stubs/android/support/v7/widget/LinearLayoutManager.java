// Stand-in for the Android support library's LinearLayoutManager: lays a RecyclerView's items out
// one after another, top to bottom (VERTICAL) or left to right (HORIZONTAL), each taking the full
// cross width; GridLayoutManager reuses it with several items per line.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int spanCount;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** The callers only lay out in adapter order, so reverseLayout is always false here. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this(orientation, 1);
    }

    LinearLayoutManager(int orientation, int spanCount) {
        this.orientation = orientation;
        this.spanCount = spanCount;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    boolean isVertical() {
        return orientation == VERTICAL;
    }

    /**
     * Puts spanCount items side by side on each line; a line is as long as its longest item plus
     * decoration offsets and margins.
     */
    @Override
    int measureItems(RecyclerView parent, int width, int height) {
        boolean vertical = isVertical();
        int crossStart = vertical ? parent.getPaddingLeft() : parent.getPaddingTop();
        int cross = vertical ? width - crossStart - parent.getPaddingRight()
                : height - crossStart - parent.getPaddingBottom();
        int cellSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, cross / spanCount), View.MeasureSpec.EXACTLY);
        int freeSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int line = vertical ? parent.getPaddingTop() : parent.getPaddingLeft();
        int lineLength = 0;
        Rect offsets = new Rect();
        for (int i = 0; i < parent.holders.size(); i++) {
            RecyclerView.ViewHolder holder = parent.holders.get(i);
            View view = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            parent.itemOffsets(view, offsets);
            int extraX = offsets.left + offsets.right + lp.leftMargin + lp.rightMargin;
            int extraY = offsets.top + offsets.bottom + lp.topMargin + lp.bottomMargin;
            view.measure(ViewGroup.getChildMeasureSpec(vertical ? cellSpec : freeSpec, extraX, lp.width),
                    ViewGroup.getChildMeasureSpec(vertical ? freeSpec : cellSpec, extraY, lp.height));
            int column = i % spanCount;
            if (column == 0 && i > 0) {
                line += lineLength;
                lineLength = 0;
            }
            int across = crossStart + column * (cross / spanCount);
            holder.left = (vertical ? across : line) + offsets.left + lp.leftMargin;
            holder.top = (vertical ? line : across) + offsets.top + lp.topMargin;
            lineLength = Math.max(lineLength, vertical ? view.getMeasuredHeight() + extraY
                    : view.getMeasuredWidth() + extraX);
        }
        return line + lineLength + (vertical ? parent.getPaddingBottom() : parent.getPaddingRight());
    }
}
