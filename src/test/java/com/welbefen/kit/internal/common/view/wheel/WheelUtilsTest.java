package com.welbefen.kit.internal.common.view.wheel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The wheel job: scrolled two items on, the picker hands OK the item then in the middle. */
@RunWith(RobolectricTestRunner.class)
public class WheelUtilsTest {

    @Test
    public void scrolledWheelReportsTheChosenItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] chosen = new String[1];
        WheelUtils.showCustomWheel(activity, "type", Arrays.asList("ID card", "Passport", "Officer", "Other"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker puts the chosen item in the OK view's tag.
                        chosen[0] = (String) v.getTag();
                    }
                }, null);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) dialog.findViewById(R.id.mx_wv_left);
        // The wheel shows five items; dragging up by two item heights brings the third to the middle.
        int itemHeight = wheel.getHeight() / 5;
        long now = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of half an item each add up to two items, taking the middle item from "ID
        // card" to "Officer".
        for (int step = 1; step <= 4; step++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 100, MotionEvent.ACTION_MOVE, x, y - step * itemHeight / 2f, 0));
        }
        // Held still before lifting, so the wheel settles where it is instead of flinging on.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, y - 2 * itemHeight, 0));
        // The lift happens at the same time and place as the last move, so its speed is zero.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y - 2 * itemHeight, 0));

        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("Officer", chosen[0]);
    }
}
