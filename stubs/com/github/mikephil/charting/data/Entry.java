// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry: one value of a chart.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;

    /**
     * MPAndroidChart's Entry also takes an x index; this one has none.
     */
    public Entry(float val) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
