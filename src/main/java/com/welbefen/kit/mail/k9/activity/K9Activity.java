/*
 * Activity base that hands each touch event to a shared helper before normal dispatch, and can
 * centre the platform action bar title. The helper is created in onCreate before the superclass
 * call, and gesture setup is passed straight to it. Subclasses call initActionBar to centre the
 * title; any exception there is logged rather than thrown.
 */
package com.welbefen.kit.mail.k9.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.mail.k9.activity.misc.SwipeGestureDetector;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * A common base class for K-9's {@link android.app.Activity}s.
 */
public class K9Activity extends BaseActivity implements K9ActivityCommon.K9ActivityMagic {
    private K9ActivityCommon mBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so mBase is already set for any later touch dispatch or
        // gesture setup.
        mBase = K9ActivityCommon.newInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper sees each event first, but the return value comes only from the normal
        // dispatch.
        mBase.preDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener) {
        mBase.setupGestureDetector(listener);
    }

    private void centerActionBarTitle() {
        // Below Honeycomb the method leaves the title unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int titleId = 0;
            // getIdentifier returns 0 when the platform has no such id, and the check below then
            // skips the whole adjustment.
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");

            if (titleId > 0) {
                TextView title = (TextView) findViewById(titleId);

                if (title == null) {
                    return;
                }

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // The cast assumes the title's parent is a LinearLayout; a ClassCastException here
                // is caught in initActionBar.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();

                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.width = metrics.widthPixels;
                // The right margin is 28 dp in pixels, e.g. density 3.0 gives 84 px.
                params.setMargins(0, 0, (int) (WindowUtils.getDisplayMetrics(getApplicationContext()).density * 28.0f), 0);
                title.setLayoutParams(params);
                title.setGravity(Gravity.CENTER);
            }
        } else {
            return;
        }

    }

    protected void initActionBar() {
        try {
            centerActionBarTitle();
        } catch (Exception e) {
            // Logged and swallowed so a failed title adjustment does not stop activity setup.
            MXLog.e("mx_app_warning", e);
        }
    }
}
