// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData: the x labels and the line of a
// LineChart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<Entry> getYVals() {
        return dataSet.yVals;
    }
}
