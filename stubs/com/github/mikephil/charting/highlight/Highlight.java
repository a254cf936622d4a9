// Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.Highlight: the selected point of a
// chart, handed to MarkerView.refreshContent; this project's marker reads nothing from it.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
