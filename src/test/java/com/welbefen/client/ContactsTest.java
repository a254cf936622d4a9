/*
 * Exercises the contacts tab as zhangsan, starting from a fresh login in setUp. The tests cover
 * the tab's entries, the sync of the personal contacts list into the local database, browsing the
 * directory by department, and adding and removing a person from their card. Checks go to the
 * screen and to two stores. One is the server's ContactsArea, which a test also changes directly
 * to model an edit made elsewhere. The other is the local table, read through storedContacts.
 */
package com.welbefen.client;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.Button;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The contacts tab: its entries and my contacts, the directory by department, a person's card, my contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private StandInServer server;

    private ContactsArea area;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        area = server.area(ContactsArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /**
     * Reads user 101's personal contacts from the local database, not the server, and returns
     * their person ids in query order so tests can compare them with List.of.
     */
    private List<Integer> storedContacts(Activity screen) {
        List<Integer> ids = new ArrayList<>();
        // DBStoreHelper is obtained from the screen passed in; tests pass whichever activity is
        // current.
        for (ContactPeople p : DBStoreHelper.getInstance(screen).queryPersonalPeopleConactList(101)) {
            ids.add(p.getPerson_id());
        }
        return ids;
    }

    @Test
    public void contactsTabShowsItsEntriesAndMyContactsWithoutAnError() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        // Wang Wu showing means the personal contacts section has loaded; the fixed entries are
        // checked only after that.
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        assertTrue(ContactsHost.shows(list, "All contacts"));
        assertTrue(ContactsHost.shows(list, "Service card"));
        // A null latest toast means loading the tab raised no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        // the synced contact is kept in the local contacts table (C)
        assertEquals(List.of(103), storedContacts(tab));
    }

    @Test
    public void aContactRemovedOnTheServerLeavesTheLocalListAtTheNextSync() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        // The server's list changes under the app: 103 leaves and 104 joins, so the next sync has
        // both a deletion and an addition to apply.
        area.contactsOf(101).remove(103);
        area.contactsOf(101).add(104);
        // the sync the contacts home runs: the ids held locally go up, new ones and meta.deleted_ids come back
        final boolean[] done = new boolean[1];
        // The callback sets an element of a one-slot array because a local captured by the
        // anonymous class must be effectively final; the wait below polls that flag.
        ContactsDataHelper.getInstance().syncDBPersonDataFromServer(101, List.of("103"), false,
                new WBViewCallBack(tab) {
                    @Override
                    public void success(Object result) {
                        done[0] = true;
                    }
                });
        AppHost.await(() -> done[0]);
        // After the sync, 103 has been removed from the local table and 104 added, leaving 104
        // alone.
        assertEquals(List.of(104), storedContacts(tab));
    }

    @Test
    public void directoryIsBrowsedByDepartmentAndBackGoesUpOneLevel() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "All contacts"));
        ContactsHost.tap(list, "All contacts");
        AppHost.await(() -> ContactsHost.shows(list, "Welbefen"));
        ContactsHost.tap(list, "Welbefen");
        AppHost.await(() -> ContactsHost.shows(list, "Sales"));
        assertTrue(ContactsHost.shows(list, "Office"));
        assertTrue(ContactsHost.shows(list, "Qian Qi"));
        ContactsHost.tap(list, "Sales");
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        assertTrue(ContactsHost.shows(list, "Wang Wu"));
        // Qian Qi sits directly under Welbefen, not under Sales, so opening Sales hides that row.
        assertFalse(ContactsHost.shows(list, "Qian Qi"));
        // The title's left button goes up one department level in the same list, not out of the
        // screen.
        AppHost.click(tab, R.id.title_left_button);
        // Checked without a wait, so the parent level must already be shown when the click
        // returns.
        assertTrue(ContactsHost.shows(list, "Qian Qi"));
        assertTrue(ContactsHost.shows(list, "Office"));
    }

    @Test
    public void aPersonsCardShowsTheirRowsAndAddsThemToMyContactsAndRemovesThem() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "All contacts"));
        ContactsHost.tap(list, "All contacts");
        AppHost.await(() -> ContactsHost.shows(list, "Welbefen"));
        ContactsHost.tap(list, "Welbefen");
        AppHost.await(() -> ContactsHost.shows(list, "Qian Qi"));
        ContactsHost.tap(list, "Qian Qi");
        final Activity card = AppHost.next(tab);
        assertTrue(card instanceof ContactDetailActivity);
        AppHost.await(() -> AppHost.texts(card).contains("qianqi@welbefen.example"));
        String shown = AppHost.texts(card);
        // The message argument is the card's whole text, so a failure shows what was on screen.
        assertTrue(shown, shown.contains("Director"));
        // The card shows both phone numbers joined by a semicolon in one text.
        assertTrue(shown, shown.contains("13800000005;010-61000005"));
        assertTrue(shown, shown.contains("Welbefen"));

        final Button contact = (Button) card.findViewById(R.id.contact_detail_contact);
        // The button's label gives its state: add while the person is not a contact, remove once
        // they are.
        assertEquals(AppHost.string(R.string.mx_dialog_operation_item_add_to_contacts), contact.getText().toString());
        contact.performClick();
        // The label flips only after the add has gone through, so by then both the server and the
        // local table are expected to hold 105.
        AppHost.await(() -> contact.getText().toString().equals(AppHost.string(R.string.mx_contact_detail_remove_contact)));
        assertTrue(area.contactsOf(101).contains(105));
        assertTrue(storedContacts(card).contains(105));

        // A second click toggles back, and 105 must leave both stores.
        contact.performClick();
        AppHost.await(() -> contact.getText().toString().equals(AppHost.string(R.string.mx_dialog_operation_item_add_to_contacts)));
        assertFalse(area.contactsOf(101).contains(105));
        assertFalse(storedContacts(card).contains(105));
    }
}
