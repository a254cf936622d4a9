/*
 * Switches on the host's quick call and SMS buttons, opens the contacts tab, and taps those
 * buttons on a person's row. The tests check the dial and SMS intents the tab starts, and the
 * choice menu shown for a person who has two numbers.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ui.contacts.ContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The quick call and SMS buttons of a person's row in the contacts tab (switched on by the host). */
@RunWith(RobolectricTestRunner.class)
public class ContactsQuickActionTest {

    private Activity tab;

    private AdapterView<?> list;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        // The quick buttons are switched on in the engine-wide ContactManager before the tab is
        // opened.
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        manager.setQuickBtnCallEnable(true);
        manager.setQuickBtnSmsEnable(true);
        tab = ContactsHost.contactsTab(main);
        list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
    }

    /** Taps a button of the row showing the text. */
    private void tapRowButton(String text, int button) {
        // For each position, a fresh row view is drawn from the adapter and matched by the text
        // ContactsHost.rows reads at the same index; the button is clicked on that fresh view.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) list);
            if (ContactsHost.rows(list).get(i).contains(text)) {
                row.findViewById(button).performClick();
                // Runs the queued work so the dial or SMS start, or the menu dialog, is there
                // before the test reads it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aRowsButtonsCallAndTextItsNumber() throws Exception {
        tapRowButton("Wang Wu", R.id.call_icon);
        Intent dial = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI holds Wang Wu's seeded number without separators.
        assertEquals(Uri.parse("tel:13800000003"), dial.getData());
        tapRowButton("Wang Wu", R.id.sms_icon);
        Intent sms = shadowOf(tab).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:13800000003"), sms.getData());
    }

    @Test
    public void aPersonWithTwoNumbersIsAskedWhichToCall() throws Exception {
        // Qian Qi is listed under the company level, so the test drills down to it before tapping.
        ContactsHost.tap(list, "All contacts");
        AppHost.await(() -> ContactsHost.shows(list, "Welbefen"));
        ContactsHost.tap(list, "Welbefen");
        AppHost.await(() -> ContactsHost.shows(list, "Qian Qi"));
        tapRowButton("Qian Qi", R.id.call_icon);
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The call button opens a menu with one entry per number; tapText matches the start of
        // each entry's text, and the dial intent then carries the chosen number as written.
        ContactsHost.tapText(menu, "Call 010-61000005");
        Intent dial = shadowOf(tab).getNextStartedActivity();
        assertEquals(Uri.parse("tel:010-61000005"), dial.getData());
    }
}
