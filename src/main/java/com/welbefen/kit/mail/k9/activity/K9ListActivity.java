/*
 * List activity base that shares the touch and gesture helper wiring of the plain activity base
 * and adds volume key navigation of the list. When the MXMail setting is on, volume down and up
 * move the selection by one row and both key down and key up are consumed, so the keys do not
 * reach the default handling. Other keys, or any key while the setting is off, go to the
 * superclass. initActionBar centres the action bar title with a 20 dp right margin and logs any
 * failure.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.misc.SwipeGestureDetector;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * A common base class for K-9's {@link android.app.ListActivity}s.
 */
public class K9ListActivity extends ListActivity implements K9ActivityCommon.K9ActivityMagic {
    private K9ActivityCommon mBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so mBase is set before any touch dispatch or gesture
        // setup.
        mBase = K9ActivityCommon.newInstance(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mBase.preDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener) {
        mBase.setupGestureDetector(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * Use the volume keys to move the list selection and swallow the
         * events
         */
        if (MXMail.useVolumeKeysForListNavigationEnabled()) {
            // Only the two volume keys are handled here; all other keys fall through to the
            // superclass.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                ListView lv = getListView();
                int currentPosition = lv.getSelectedItemPosition();

                // With no selection, or in touch mode where selection is not shown, counting
                // starts from the first visible row, e.g. row 7 at the top and volume down selects
                // row 8.
                if (currentPosition == ListView.INVALID_POSITION || lv.isInTouchMode()) {
                    currentPosition = lv.getFirstVisiblePosition();
                }

                // At row 0 volume up moves nothing, yet the event is still consumed below.
                if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && currentPosition > 0) {
                    lv.setSelection(currentPosition - 1);
                } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && currentPosition < lv.getCount()) {
                    lv.setSelection(currentPosition + 1);
                }

                // Returns true even when the selection did not move, so the key press never
                // reaches default handling.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        /*
         * Swallow these events too while the volume keys navigate the list
         */
        if (MXMail.useVolumeKeysForListNavigationEnabled()) {
            // Mirrors onKeyDown so the release of a handled volume key is consumed as well.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void centerActionBarTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int titleId = 0;
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");

            if (titleId > 0) {
                TextView title = (TextView) findViewById(titleId);

                if (title == null) {
                    return;
                }

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // The cast assumes a LinearLayout parent; a ClassCastException is caught in
                // initActionBar.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();

                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.width = metrics.widthPixels;
                // The right margin is 20 dp in pixels, e.g. density 1.5 gives 30 px.
                params.setMargins(0, 0, (int) (WindowUtils.getDisplayMetrics(getApplicationContext()).density * 20.0f), 0);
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
            // Logged and swallowed so list setup continues.
            MXLog.e("mx_app_warning", e);
        }
    }
}
