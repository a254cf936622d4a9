// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet: the values of one line.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {

    final List<Entry> yVals;
    final String label;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }
}
