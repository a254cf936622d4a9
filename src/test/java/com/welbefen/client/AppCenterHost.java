package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The app center tests' steps: opening a tab of the main screen, finding and tapping an entry of a list or grid. */
public class AppCenterHost {

    /** The device's free storage as the host reports it (the downloader checks it before each download). */
    public static void freeStorage() {
        // Registers 100000 blocks for external storage, with 50000 free and 50000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** Opens the main screen's tab of that name (client_tab_items) and returns its screen. */
    public static Activity openTab(Activity main, String name) {
        String[] names = main.getResources().getStringArray(R.array.client_tab_items);
        // The name must be one of client_tab_items, and the tab bar's children must follow that
        // array's order.
        int index = Arrays.asList(names).indexOf(name);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        tabs.getChildAt(index).performClick();
        // The tab's screen is kept under its name in the local activity manager and appears only
        // after the click's work runs.
        AppHost.await(() -> ((ActivityGroup) main).getLocalActivityManager().getActivity(name) != null);
        return ((ActivityGroup) main).getLocalActivityManager().getActivity(name);
    }

    /** The shown row or cell of an adapter view under root holding that text, or null. */
    public static View item(View root, String text) {
        // A hidden view hides its whole subtree, so nothing under it is returned.
        if (!root.isShown()) {
            return null;
        }
        // A match is returned as a direct child of its adapter view, so callers can take
        // getParent() as the list; otherwise the search goes on into nested groups.
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (holds(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = item(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the entry with that text on the screen and taps it as a user would: the entry's part
     * that listens for clicks, else the entry of its list.
     */
    public static void tap(Activity screen, String text) {
        AppHost.await(() -> item(laidOut(screen), text) != null);
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the entry with that text on the dialog on screen (a row of its list). */
    public static void tapOnDialog(String text) {
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.await(() -> item(laidOut(decor), text) != null);
        tap(decor, text);
    }

    private static void tap(View root, String text) {
        View cell = item(root, text);
        // Walks up from the shown text to the cell itself; the first view with a click listener
        // takes the tap, and this loop never reaches the list.
        for (View v = shown(cell, text); v != cell.getParent(); v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // With no listener on the way, the tap goes to the list as an item click on that row.
        AdapterView<?> list = (AdapterView<?>) cell.getParent();
        int position = list.getPositionForView(cell);
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the entry with that text. */
    public static void longPress(Activity screen, String text) {
        AppHost.await(() -> item(laidOut(screen), text) != null);
        View cell = item(screen.getWindow().getDecorView(), text);
        AdapterView<?> list = (AdapterView<?>) cell.getParent();
        int position = list.getPositionForView(cell);
        // Calls the list's long-click listener directly, so the list must have one.
        list.getOnItemLongClickListener().onItemLongClick(list, cell, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the screen (or, for a tab, its main screen) to start an activity; the intent it sent. */
    public static Intent started(Activity from) {
        final Intent[] started = new Intent[1];
        AppHost.await(() -> {
            // getNextStartedActivity consumes the intent, so each call returns a later start.
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    /** Lets the app run its pending work for a little over a second (its grids take one tap a second). */
    public static void settle() {
        // Waits 1100 ms, just over the one second a grid takes per tap.
        long end = System.currentTimeMillis() + 1100;
        AppHost.await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Lets the app's requests in flight end (its worker threads idle, for at most 3 s) before the next test resets
     * the stand-in server, so that a late request cannot reach the next test's app.
     */
    public static void quiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only running pool threads count as busy; waiting or blocked ones count as idle.
                // After 3 s the method returns even when busy, without failing.
                if (t.getName().startsWith("mx-pool") && t.getState() == Thread.State.RUNNABLE) {
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** A finger put on the view's top, drawn down a third of the screen in steps and lifted. */
    public static void pullDown(View view) {
        // Puts the finger down at y 50, makes 20 moves of 40 px to y 850, and lifts at 50 + 800 =
        // 850.
        float x = view.getWidth() / 2f;
        float y = 50;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x, y + i * 40);
        }
        touch(view, MotionEvent.ACTION_UP, x, y + 800);
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses down and event times of 0 and no meta state, so the view sees only the action and
        // position.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Taps OK on the open dialog. */
    public static void confirm() {
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen's window with its views laid out on the data their adapters hold now, as the next frame would. */
    private static View laidOut(Activity screen) {
        return laidOut(screen.getWindow().getDecorView());
    }

    private static View laidOut(View decor) {
        // Measures and lays out the window at its current size, so the children match what the
        // adapters hold now without waiting for a frame.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
        return decor;
    }

    private static View shown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // Only the first matching text is judged: its visibility decides, and later matches are
        // not looked at.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
