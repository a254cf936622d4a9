/*
 * Builds the panel in code: a white row holding a 13 sp "A", a slider and a 22 sp "A", shown full
 * width as a focusable popup that closes on an outside touch. The slider has one step per entry of
 * ZOOM_LEVELS and starts at the entry nearest the saved zoom. Each user move posts the chosen
 * percentage to the handler given through setHandler.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;

/**
 * The web page's text size panel at the bottom of the screen: a slider between a small and a
 * large "A" over the zoom levels. Moving it sends the handler message 5 with the new text zoom
 * (percent, as a String), starting from the zoom saved for the current account.
 */
public class WebviewBottomPopMenu extends PopupWindow {

    private static final int MSG_TEXT_ZOOM = 5;
    /**
     * Slider positions 0 to 4 map to these percentages in order.
     */
    private static final int[] ZOOM_LEVELS = {75, 100, 125, 150, 175};

    private Handler handler;

    public WebviewBottomPopMenu(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp in pixels, truncated; twice that pads the top and bottom.
        int padding = (int) (16 * density);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(padding, padding * 2, padding, padding * 2);
        content.addView(label(context, 13));
        SeekBar seekBar = new SeekBar(context);
        // The maximum is the last index, so every progress value is a valid index into
        // ZOOM_LEVELS.
        seekBar.setMax(ZOOM_LEVELS.length - 1);
        seekBar.setProgress(indexOf(currentZoom(context)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only moves by the user are sent; with no handler set, a move is dropped.
                if (fromUser && handler != null) {
                    Message msg = handler.obtainMessage(MSG_TEXT_ZOOM, String.valueOf(ZOOM_LEVELS[progress]));
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        content.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(label(context, 22));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background is what lets older platforms dismiss the popup on an outside
        // touch.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private static TextView label(Context context, int sizeSp) {
        TextView label = new TextView(context);
        label.setText("A");
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return label;
    }

    private static int currentZoom(Context context) {
        String level = MXPreferenceEngine.getInstance(context).getWebZoomLevel(MXCacheManager.getInstance().getCurrentUser());
        try {
            // A saved value that is not a whole number, null included, falls back to 100 percent.
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    // The level nearest the given zoom.
    private static int indexOf(int zoom) {
        // A saved 90 picks 100 (10 away against 15), and 200 picks 175; only a strictly closer
        // level replaces the current best.
        int best = 0;
        for (int i = 1; i < ZOOM_LEVELS.length; i++) {
            if (Math.abs(ZOOM_LEVELS[i] - zoom) < Math.abs(ZOOM_LEVELS[best] - zoom)) {
                best = i;
            }
        }
        return best;
    }
}
