/*
 * Drives an XListView with raw touch events and footer clicks, counting the listener's refresh and
 * load-more calls; setUp builds a fresh list in a started activity before each test.
 */
package com.welbefen.kit.internal.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.welbefen.kit.internal.common.view.cal.IXListViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The list jobs: pulled down past its header it asks for a refresh; its footer asks for more. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    private XListView list;
    /**
     * One-element arrays let the anonymous listener bump counters that the tests then read.
     */
    private final int[] refreshes = new int[1];
    private final int[] loads = new int[1];

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new XListView(activity);
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);
        list.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }

            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        activity.setContentView(list);
        // Running the main looper's pending work lets the list lay out, so child views such as the
        // footer exist before the tests reach for them.
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The x coordinate stays at 100 and no meta state is set; only y changes between events.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void pullDownPastTheHeaderRefreshes() {
        touch(MotionEvent.ACTION_DOWN, 10);
        // Fifteen moves in 40 px steps carry the finger 590 px below the down point, far enough
        // past the header for the release to refresh.
        for (int y = 40; y <= 600; y += 40) {
            touch(MotionEvent.ACTION_MOVE, y);
        }
        touch(MotionEvent.ACTION_UP, 600);
        assertEquals(1, refreshes[0]);
        assertEquals(0, loads[0]);
    }

    @Test
    public void tappingTheFooterLoadsMoreOnceUntilStopped() {
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(XListViewFooter.class, footer.getClass());
        footer.performClick();
        // This click comes while the first load is still running and must not call onLoadMore
        // again.
        footer.performClick();
        assertEquals(1, loads[0]);
        // stopLoadMore ends the loading state, so the next click starts a second load.
        list.stopLoadMore();
        footer.performClick();
        assertEquals(2, loads[0]);
    }
}
