/*
 * Activity base offering only the action bar title centring, without any touch or gesture helper.
 * Subclasses call initActionBar; the title is widened to the screen width, centred and given a 20
 * dp right margin, and any exception is logged rather than thrown.
 */
package com.welbefen.kit.mail.k9.activity;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * A common base class for K-9's {@link android.app.Activity}s.
 */
public class MailBaseActivity extends BaseActivity {

    private void centerActionBarTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int titleId = 0;
            // getIdentifier returns 0 when the platform defines no such id, which skips the
            // adjustment.
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");

            if (titleId > 0) {
                TextView title = (TextView) findViewById(titleId);

                if (title == null) {
                    return;
                }

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // The cast assumes the title sits in a LinearLayout; a ClassCastException is
                // caught in initActionBar.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();

                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.width = metrics.widthPixels;
                // The right margin is 20 dp in pixels, e.g. density 2.0 gives 40 px.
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
            // Logged and swallowed so a failed title adjustment does not stop activity setup.
            MXLog.e("mx_app_warning", e);
        }
    }

}
