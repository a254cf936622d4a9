package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The chat area's test helpers: the chat tab, rows of its lists and the texts they show. */
final class ChatScreens {

    private ChatScreens() {
    }

    /** The chat tab's screen inside the main screen (the first tab, shown after login). */
    static Activity chatTab(Activity main) {
        return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
    }

    /** The conversation list of the chat tab. */
    static ListView conversationList(Activity chat) {
        return (ListView) chat.findViewById(R.id.lv_mx_tab_chat);
    }

    /** The texts the list's rows show, the list laid out first. */
    static String shown(ListView list) {
        layout(list);
        return texts(list);
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** The texts a view and its children show. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // message rows show spaces as no-break spaces
            out.append(((TextView) view).getText().toString().replace('\u00a0', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The list's row that shows the text (laid out first), or null. */
    static View row(ListView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row showing the text, as a finger would. */
    static void tap(ListView list, String text) {
        View row = required(row(list, text), text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row showing the text. */
    static void longPress(ListView list, String text) {
        View row = required(row(list, text), text);
        int position = list.getPositionForView(row);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the latest dialog's list. */
    static void pickDialogItem(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = findList(dialog.getWindow().getDecorView());
        items.performItemClick(items.getChildAt(index), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View required(View row, String text) {
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        return row;
    }
}
