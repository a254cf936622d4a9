package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** The circle area's test helpers: the circle tab and the rows of a post list, as the user sees them. */
final class CircleScreens {

    private CircleScreens() {
    }

    /** The circle tab of the main screen, opened as the user taps it. */
    static Activity openCircleTab(Activity main) {
        // The tab is opened only after the login has stored the current user.
        AppHost.await(() -> com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance().getCurrentUser() != null);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        // The circle tab is the bar's third child; its screen runs in the group as "circle".
        tabs.getChildAt(2).performClick();
        return ((ActivityGroup) main).getLocalActivityManager().getActivity("circle");
    }

    /** Each row of a list as the list draws it (header rows included), scrolled through by the user. */
    static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes a fresh row for each position, so rows off screen count too
            // and the list's own children are left alone.
            View row = adapter.getView(i, null, list);
            if (row != null && texts(row).contains(text)) {
                return row;
            }
        }
        // No row shows the text.
        return null;
    }

    /** Taps the circle header's new-post button and picks a kind (0 post, 1 poll, 2 task, 3 event); the compose screen. */
    static Activity compose(Activity main, Activity circle, int kind) throws Exception {
        circle.findViewById(R.id.circle_header_new).performClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The menu item at index kind is the kind of post.
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(kind);
        return AppHost.next(circle);
    }

    /** Waits until a screen started for a result finishes, and hands its result back to the screen that started it. */
    static void finishInto(Activity from, Activity screen) {
        // Only after the screen is finishing are its result code and intent set.
        AppHost.await(screen::isFinishing);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        // The screen's own intent stands for the request that started it.
        org.robolectric.Shadows.shadowOf(from).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Lets the result's handling on the main thread run before the caller checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Opens a post's quick-action popup (the comment button of its row) and taps the item showing the text. */
    static void quickAction(ListView feed, String post, String item) {
        View row = row(feed, post);
        row.findViewById(R.id.comment_btn).performClick();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View button = find(popup.getContentView(), item);
        if (button == null) {
            throw new AssertionError("no " + item + " in the popup: " + texts(popup.getContentView()));
        }
        ((View) button.getParent()).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Opens a post's "More" options (from its quick-action popup) and taps the option showing the text. */
    static void moreOption(ListView feed, String post, String option) {
        View row = row(feed, post);
        row.findViewById(R.id.comment_btn).performClick();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_container).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        tapOnDialog(option);
    }

    /** Hands the result another app's or area's screen would return (a picker's) to the screen that started it. */
    static void handBack(Activity from, int resultCode, android.content.Intent data) {
        android.content.Intent[] started = new android.content.Intent[1];
        // The array lets the lambda keep the intent; getNextStartedActivity removes it once read,
        // so the first one found is kept.
        AppHost.await(() -> (started[0] = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null);
        org.robolectric.Shadows.shadowOf(from).receiveResult(started[0], resultCode, data);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Taps a view of the dialog on screen. */
    static void tapOnDialog(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getWindow().getDecorView().findViewById(id).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Taps the button or row showing the text on the dialog on screen. */
    static void tapOnDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no " + text + " on the dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        button.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the app's requests in flight end (its worker threads idle, for at most 10 s on a loaded machine) before the
     * next test resets the stand-in server: a request answered "Not logged in" after the reset would log out the next
     * test's app.
     */
    static void settle() throws InterruptedException {
        // Capped at 10 s so a stuck worker cannot hang the run; it returns as soon as no mx-pool
        // thread is RUNNABLE, and threads blocked or waiting count as idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Results posted to the main thread run here and may start more work, so idling comes
            // before each check.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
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

    /** The texts of all rows of a list. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null) {
                // The separator marks where each row ends.
                out.append(texts(row)).append("----\n");
            }
        }
        return out.toString();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view and all its children are skipped, so hidden text never counts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first list on a screen. */
    static ListView list(View root) {
        // Depth first; null when the tree holds no list.
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root showing the text. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text, unlike rows and texts, which callers search with contains.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
