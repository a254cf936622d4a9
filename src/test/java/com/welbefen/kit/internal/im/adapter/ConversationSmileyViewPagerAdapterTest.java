package com.welbefen.kit.internal.im.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The smiley panel job: the panel's pager shows the prebuilt pages and a swipe flips to the next. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSmileyViewPagerAdapterTest {

    @Test
    public void swipeFlipsToNextSmileyPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pages.add(new View(activity));
        }
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new ConversationSmileyViewPagerAdapter(pages));
        final List<Integer> selected = new ArrayList<>();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        layOut(pager);

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 150, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 150, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 150, 0));
        layOut(pager);

        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of(1), selected);
        assertSame(pager, pages.get(2).getParent());
        assertEquals(0, pages.get(1).getLeft());
        pager.setCurrentItem(3);
        assertNull(pages.get(1).getParent());
    }

    private static void layOut(View pager) {
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 300);
    }
}
