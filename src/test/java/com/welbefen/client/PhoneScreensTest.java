/*
 * Walks the app by touch on a Robolectric phone screen, beginning with launch and sign-in through
 * AppHost. It waits for the chat list to load, then visits every tab, checks its controls, and
 * touches each one. When a touch starts an activity, that activity is started and checked too.
 * touch() scrolls the control into view and picks a spot that no inner clickable view covers. It
 * sends a down and an up event and counts the control as reached only if a click is observed.
 * collectFaults, scrolls and name build the per-screen list of faults, and settle() must run
 * before each touch so the clock has passed the start guard.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a phone of 360 x 740 dp, walked by touch from the first screen: sign-in, each tab, and each screen a
 * tab's controls and the first row of its lists open. On every screen each control has a size and lies on the
 * screen (or in a scrolling view), and a touch on the control touched reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {

    @Test
    public void theSignInTheTabsAndTheScreensTheyOpenAreReachedByTouch() throws Exception {
        AppHost.server();
        Activity landing = AppHost.next(AppHost.launch());
        assertControlsOnScreen(landing);
        touch(landing, landing.findViewById(R.id.btn_login_normal));
        Activity login = AppHost.next(landing);
        assertControlsOnScreen(login);
        AppHost.type(login, R.id.et_username, "zhangsan");
        AppHost.type(login, R.id.et_password, "zs123456");
        touch(login, login.findViewById(R.id.btn_login));
        Activity main = AppHost.next(login);
        ListView chats = ChatScreens.conversationList(ChatScreens.chatTab(main));
        // The tabs are walked only once the conversation list holds a row beyond its headers and
        // footers. For example, with one header and no footer the count must reach 2.
        AppHost.await(() -> chats.getCount() > chats.getHeaderViewsCount() + chats.getFooterViewsCount());
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            settle();
            touch(main, tabs.getChildAt(i));
            settle();
            assertControlsOnScreen(main);
            // Controls are held as suppliers so each view is looked up at touch time. A list row
            // may have been rebound after earlier touches, and the supplier re-reads the list's
            // children when called.
            List<Supplier<View>> controls = new ArrayList<>();
            controls(main.findViewById(R.id.tab_content), controls);
            for (Supplier<View> control : controls) {
                // The group's current activity is read again for each control. Both its record and
                // main's are cleared so that an intent left over from an earlier touch is not
                // taken for this one.
                Activity tab = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
                shadowOf(tab).clearNextStartedActivities();
                shadowOf(main).clearNextStartedActivities();
                settle();
                touch(main, control.get());
                // The start may be issued by the tab's activity or by the group, so the tab's
                // activity is checked first.
                Intent started = shadowOf(tab).getNextStartedActivity();
                if (started == null) {
                    started = shadowOf(main).getNextStartedActivity();
                }
                // Intents without a component are not started.
                if (started != null && started.getComponent() != null) {
                    Activity screen = AppHost.start(started);
                    assertControlsOnScreen(screen);
                    // Finishing the screen returns focus to main before the next control.
                    screen.finish();
                }
                ShadowDialog.reset();
            }
        }
    }

    /** The controls of a tab: each shown view with a click listener, and the first row of each list whose rows open. */
    private static void controls(View view, List<Supplier<View>> out) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
            if (list.getOnItemClickListener() != null && list.getAdapter().getCount() > headers) {
                // The first data row is at adapter position headers, and its child index is that
                // position minus the first visible position. For example, with 1 header and first
                // visible 0 the child is 1; when scrolled to first visible 1 the child is 0.
                out.add(() -> list.getChildAt(headers - list.getFirstVisiblePosition()));
            }
            // A list's children are never descended into, so each list contributes at most its
            // first row.
            return;
        }
        // A clickable view is added and its children are still searched, so nested clickable views
        // are collected as well.
        if (view.hasOnClickListeners()) {
            out.add(() -> view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The app's requests in flight end, and the clock moves past the kit's 1 s guard against a second start. */
    private static void settle() throws InterruptedException {
        CircleScreens.settle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Every shown control (a view with a click listener) has a size and lies on the screen or in a scrolling view. */
    private static void assertControlsOnScreen(Activity screen) {
        // Pending layout is run first so that sizes and positions are current.
        ShadowLooper.idleMainLooper();
        List<String> faults = new ArrayList<>();
        collectFaults(screen.getWindow().getDecorView(), faults);
        // Comparing against an empty list puts every fault for the screen into the failure
        // message.
        assertEquals(screen.getClass().getSimpleName() + ": controls 0 px or off the screen", new ArrayList<String>(), faults);
    }

    private static void collectFaults(View view, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.hasOnClickListeners()) {
            Rect place = new Rect();
            boolean shows = view.getGlobalVisibleRect(place);
            // A fault is a zero width or height, or a rect that is not visible with no scrolling
            // ancestor. A 0x48 button is reported as "name 0x48".
            if (view.getWidth() == 0 || view.getHeight() == 0 || (!shows && !scrolls(view))) {
                faults.add(name(view) + " " + view.getWidth() + "x" + view.getHeight() + (shows ? "" : " off the screen"));
            }
        }
        // Rows inside adapter views are not checked here.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFaults(((ViewGroup) view).getChildAt(i), faults);
            }
        }
    }

    private static boolean scrolls(View view) {
        // The walk ends at the first parent that is not a View, such as the window's root.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        // A view without an id is named by its class.
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
    }

    /** Where a finger on the control meets none of the controls inside it (a row's own buttons): its middle if it can. */
    private static float[] freeSpot(View root, View control, Rect place) {
        // The candidates are the centre, then above, below, left and right of it, as fractions of
        // the rect. On a rect with left 0 and width 360, the 0.5 fraction gives x 180 and 0.2
        // gives x 72.
        for (float[] at : new float[][] {{.5f, .5f}, {.5f, .2f}, {.5f, .8f}, {.2f, .5f}, {.8f, .5f}}) {
            float x = place.left + place.width() * at[0];
            float y = place.top + place.height() * at[1];
            boolean inside = false;
            boolean free = true;
            View hit = root;
            descend:
            while (hit instanceof ViewGroup) {
                // Children are scanned from last to first because later children are drawn on top
                // and receive touches first.
                for (int i = ((ViewGroup) hit).getChildCount() - 1; i >= 0; i--) {
                    View child = ((ViewGroup) hit).getChildAt(i);
                    Rect shown = new Rect();
                    if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(shown) && shown.contains((int) x, (int) y)) {
                        // The spot stops being free only when a clickable view lies below the
                        // control. inside is set after this test, so the control itself does not
                        // count against the spot.
                        free &= !(inside && child.isClickable());
                        inside |= child == control;
                        hit = child;
                        continue descend;
                    }
                }
                break;
            }
            if (inside && free) {
                return new float[] {x, y};
            }
        }
        // If no candidate is free, the exact centre is used.
        return new float[] {place.exactCenterX(), place.exactCenterY()};
    }

    /** A finger put down and lifted on the control, scrolled into view as the user would; the control must be clicked. */
    private static void touch(Activity screen, View control) {
        // Passing true scrolls at once, with no animation, so the position is final after the
        // looper idles.
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect place = new Rect();
        // The control must have a non-empty visible rect after scrolling, or the test fails here.
        assertTrue(name(control) + " is not on the screen", control.getGlobalVisibleRect(place) && !place.isEmpty());
        float[] spot = freeSpot(screen.getWindow().getDecorView(), control, place);
        boolean[] clicked = new boolean[1];
        // The old delegate is kept so it can be put back after the touch.
        View.AccessibilityDelegate before = control.getAccessibilityDelegate();
        control.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                // View.performClick sends TYPE_VIEW_CLICKED, so a click reaching any click
                // listener sets the flag.
                clicked[0] |= eventType == AccessibilityEvent.TYPE_VIEW_CLICKED;
                super.sendAccessibilityEvent(host, eventType);
            }
        });
        // a list's row is clicked through the list, which may hand the click to the row's view as bound anew
        AdapterView<?> list = control.getParent() instanceof AdapterView ? (AdapterView<?>) control.getParent() : null;
        AdapterView.OnItemClickListener rows = list == null ? null : list.getOnItemClickListener();
        if (rows != null) {
            list.setOnItemClickListener((parent, row, position, id) -> {
                clicked[0] = true;
                rows.onItemClick(parent, row, position, id);
            });
        }
        // Both events carry the same time, so the press has no duration.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, spot[0], spot[1], 0);
            screen.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling 300 ms lets the click that View posts on release run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The delegate and listener are restored before the assertion, so a failed touch leaves
        // the control as it was.
        control.setAccessibilityDelegate(before);
        if (rows != null) {
            list.setOnItemClickListener(rows);
        }
        assertTrue(name(control) + " was not reached by a touch", clicked[0]);
    }
}
