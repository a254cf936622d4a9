// Stand-in for the Android support library's GridLayoutManager: a LinearLayoutManager that puts
// spanCount items on each line (columns of a vertical grid, rows of a horizontal one).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    /** The callers only lay out in adapter order, so reverseLayout is always false here. */
    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(orientation, spanCount);
    }
}
