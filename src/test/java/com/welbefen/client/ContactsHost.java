package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The contacts area's test helpers: the contacts tab of the main screen, and the rows a list shows. */
class ContactsHost {

    /** Opens the main screen's contacts tab; its screen once the list is there. */
    static Activity contactsTab(Activity main) {
        // Assumes the tab bar's children are in the same order as client_tab_items.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        String[] names = main.getResources().getStringArray(R.array.client_tab_items);
        for (int i = 0; i < names.length; i++) {
            if ("contacts".equals(names[i])) {
                tabs.getChildAt(i).performClick();
            }
        }
        // Let the click's posted work run, so the tab's activity exists before it is looked up.
        ShadowLooper.idleMainLooper();
        // "contacts" is the id the tab is started under in the local activity manager; null if it
        // never started.
        return ((ActivityGroup) main).getLocalActivityManager().getActivity("contacts");
    }

    /** The texts of each row of a list, as its adapter draws them (header and footer rows left out). */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // No adapter yet gives no rows, so shows() answers false and await keeps polling instead
        // of failing.
        if (adapter == null) {
            return rows;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder text = new StringBuilder();
            // A null convertView makes the adapter build a fresh row, leaving the list's own views
            // untouched.
            collect(adapter.getView(i, null, (ViewGroup) list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    /** Taps the first row whose texts contain the text. */
    static void tap(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                ListAdapter adapter = (ListAdapter) list.getAdapter();
                // Goes through the list's item click listener with the same position and id a real
                // tap would give.
                list.performItemClick(adapter.getView(i, null, (ViewGroup) list), i, adapter.getItemId(i));
                // Runs what the click posted before the caller looks for its effects.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + rows);
    }

    /**
     * True if any row's text contains the text, so "Wang" matches "Wang Wu|". Never throws, so it
     * can be polled.
     */
    static boolean shows(AdapterView<?> list, String text) {
        for (String row : rows(list)) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the first shown text view under root whose text starts with the text. */
    static void tapText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("nothing shows " + text);
        }
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // Hidden or gone views are skipped with all their children, so an invisible view is never
        // tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first in child order; the first view whose text begins with the text wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The '|' keeps neighbouring texts apart: "Sales" then "Clerk" give "Sales|Clerk|",
            // not "SalesClerk". Empty texts add nothing.
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
