/*
 * Shows a chart highlight marker whose text is the highlighted entry's value cut to an integer.
 * The marker is pinned near the top of the chart and centered horizontally on the touch point by
 * measuring that text.
 */
package com.welbefen.kit.health.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.welbefen.kit.R;

/**
 * Custom implementation of the MarkerView.
 */
public class CustomMarkerView extends MarkerView {

    private Context mContext;
    private TextView mTvMarkerValue;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContext = context;
        mTvMarkerValue = (TextView) findViewById(R.id.tv_custom_main_page_marker_view_content);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The cast drops the fraction toward zero, so 7.9 shows as 7 and -2.5 shows as -2.
        mTvMarkerValue.setText("" + (int) e.getVal());  // set the entry-value as the display text
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // always draw at a fixed vertical position
        super.draw(canvas, posX, 10);
    }


    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        String tvMarkerContent = mTvMarkerValue.getText().toString();
        Paint paint = mTvMarkerValue.getPaint();
        float wordWidth = paint.measureText(tvMarkerContent);
        float bianjiaoPadding = 18;
        // For text 60 px wide, the offset is -(60 + 18) / 2 = -39, which shifts the marker left by
        // half its padded width.
        return -(int) ((wordWidth + bianjiaoPadding) / 2f);
    }

    @Override
    public int getYOffset(float ypos) {
        return 0;
    }

}
