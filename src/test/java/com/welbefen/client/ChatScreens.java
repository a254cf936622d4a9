package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;

import android.content.Intent;

import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.im.assist.ConversationSynchronizer;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import server.ContactsArea;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** The chat area's test helpers: the chat tab, rows of its lists and the texts they show. */
final class ChatScreens {

    private ChatScreens() {
    }

    /** The chat tab's screen inside the main screen (the first tab, shown after login). */
    static Activity chatTab(Activity main) {
        // Right after login the current activity is the chat tab.
        return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
    }

    /** The chat is closed and the main screen under it comes back (its tab paused while covered): the chat list. */
    static ListView backToList(Activity main, Activity conversation) {
        ((ActivityGroup) main).getLocalActivityManager().dispatchPause(false);
        conversation.finish();
        // This brings the main screen back after the chat closes, which resumes the paused tab.
        AppHost.back(main);
        return conversationList(chatTab(main));
    }

    /** The conversation list of the chat tab. */
    static ListView conversationList(Activity chat) {
        return (ListView) chat.findViewById(R.id.lv_mx_tab_chat);
    }

    /**
     * Waits until the chat list shows the text; while it doesn't, the list is refreshed every 8 s as coming back
     * to the foreground refreshes it (a sync still running from a previous test's app may hold the login's back).
     */
    static void awaitListShows(Activity tab, String text) {
        ListView list = conversationList(tab);
        // There are 4 rounds of 8 s, up to 32 s in all. The looper is idled and the text checked
        // every 20 ms.
        for (int attempt = 0; attempt < 4; attempt++) {
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (shown(list).contains(text)) {
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // This refreshes the list as coming back to the foreground does, then waits another
            // round.
            MXKit.getInstance().refreshConversations(tab, null, true);
        }
        throw new AssertionError("the chat list does not show " + text + ":\n" + shown(list));
    }

    /** Lets a test's chat work in the background end (a running sync), so none of it reaches the next test's app. */
    static void settle() {
        // The flag is set while a history sync runs.
        AppHost.await(() -> !ConversationSynchronizer.getInstance().historyMesaageSyncing);
        // A further 500 ms lets the work that follows the sync finish.
        long end = System.currentTimeMillis() + 500;
        AppHost.await(() -> System.currentTimeMillis() > end);
    }

    /** The texts the list's rows show, the list laid out first. */
    static String shown(ListView list) {
        layout(list);
        return texts(list);
    }

    private static void layout(ListView list) {
        // At 480 by 10000 px every row up to 10000 px tall is laid out as a child. Rows below that
        // are not seen by shown() or row().
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
    }

    /** The texts a view and its children show. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone views, and everything inside them, are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Each text found ends with '\n'.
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
            // The first row whose texts contain the text matches. This is a substring match, so a
            // shorter text also matches a longer row.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row showing the text, as a finger would. */
    static void tap(ListView list, String text) {
        View row = required(row(list, text), text);
        // The position comes from the adapter, so the click gets the position and id a real tap
        // would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row showing the text. */
    static void longPress(ListView list, String text) {
        View row = required(row(list, text), text);
        int position = list.getPositionForView(row);
        // The listener is called directly. A list without one fails here.
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The contact picker a screen has started for a result answers with these people, as the picker does;
     * starter is the activity that started it (a tab screen's main screen), asking the screen that gets the result.
     */
    static void pickPeople(StandInServer server, Activity starter, Activity asking, int... userIds) {
        final Activity main = starter;
        // An array lets the wait's lambda keep the intent it found.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // screens started for a result before the picker (the chat's settings) are passed over
        AppHost.await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent() != null && started[0].intent.getComponent().getClassName().equals(MXContactsActivity.class.getName()));
        Intent startedIntent;
        // The plain started-activity queue is drained up to the picker too, so later reads see
        // only what comes after it.
        do {
            startedIntent = shadowOf(main).getNextStartedActivity();
        } while (startedIntent != null && (startedIntent.getComponent() == null || !startedIntent.getComponent().getClassName().equals(MXContactsActivity.class.getName())));
        ContactsResult result = new ContactsResult();
        List<WBPersonPO> people = new ArrayList<>();
        // The ids start with the user's own identity. With identity 101 and userIds 102 and 103,
        // they read "101,102,103".
        StringBuffer ids = new StringBuffer(String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
        for (int id : userIds) {
            WBPersonPO person = new WBPersonPO();
            person.setId(id);
            person.setName(server.area(ContactsArea.class).person(id).getString("name"));
            people.add(person);
            // the picker keeps the people picked in the person cache
            MXCacheEngine.getInstance(main).saveCachePerson(person);
            ids.append(',').append(id);
        }
        result.setPersonResult(people);
        result.setDepartmentResult(new ArrayList<ContactDepartment>());
        result.setUseridSB(ids);
        result.setDeptidSB(new StringBuffer());
        Intent data = new Intent();
        data.putExtra("result_for_choice", result);
        // the result goes to the screen that asked (a tab screen's as the activity group hands it on)
        ReflectionHelpers.callInstanceMethod(Activity.class, asking, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, started[0].requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the chat screen's "+" panel and taps its entry with this label. */
    static void panelEntry(Activity conversation, String label) {
        AppHost.click(conversation, R.id.message_plus_btn);
        android.widget.GridView panel = (android.widget.GridView) conversation.findViewById(R.id.message_app_panel);
        // The panel is laid out so that its entries exist as children.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 2000);
        for (int i = 0; i < panel.getChildCount(); i++) {
            View entry = panel.getChildAt(i);
            // Labels are compared whole after trimming, not as substrings.
            if (texts(entry).trim().equals(label.trim())) {
                // Taps are taken by the icon mask, not by the entry itself.
                entry.findViewById(R.id.app_grid_item_icon_mask).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("the panel has no entry " + label + ":\n" + texts(panel));
    }

    /** Long-presses the message row showing the text; the items of the menu it opens. */
    static List<String> messageMenu(ListView messages, String text) {
        View row = required(row(messages, text), text);
        // This finds the first long-clickable view, depth first and the row itself first.
        View pressed = longClickable(row);
        required(pressed, "a long-press on " + text).performLongClick();
        ShadowLooper.idleMainLooper();
        List<String> items = new ArrayList<>();
        // The menu is the list in the latest dialog. Its items are read as strings.
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static View longClickable(View view) {
        if (view.isLongClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = longClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the latest dialog's list with this label. */
    static void pickDialogItem(String label) {
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                pickDialogItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Picks an item of the latest dialog's list. */
    static void pickDialogItem(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = findList(dialog.getWindow().getDecorView());
        // The index serves as child index, position and id at once. It holds for a list shown from
        // its top.
        items.performItemClick(items.getChildAt(index), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View view) {
        // This returns the first ListView found depth first, or null.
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
            // A missing row fails the test with the text that was looked for.
            throw new AssertionError("no row shows " + text);
        }
        return row;
    }
}
