/*
 * Opens the add-contacts menu through ContactManager.addContacts as the host would, then the
 * search-by-name screen. It checks that typed names filter the colleague list and that digits only
 * raise a toast.
 */
package com.welbefen.client;

import android.app.Activity;
import android.widget.AdapterView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.contact.AddPersonalContactActivity;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactQueryByNameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adding contacts: finding a colleague by name (ContactManager.addContacts, as the host calls it). */
@RunWith(RobolectricTestRunner.class)
public class ContactsAddTest {

    /**
     * The by-name search screen reached in setUp, shared by both tests.
     */
    private Activity byName;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        MXUIEngine.getInstance().getContactManager().addContacts(main);
        Activity menu = AppHost.next(main);
        assertTrue(menu instanceof AddPersonalContactActivity);
        AppHost.click(menu, R.id.search_by_name);
        byName = AppHost.next(menu);
        assertTrue(byName instanceof ContactQueryByNameActivity);
    }

    @Test
    public void aColleagueFoundByNameOpensTheirCard() throws Exception {
        final AdapterView<?> list = (AdapterView<?>) byName.findViewById(R.id.contact_list);
        AppHost.type(byName, R.id.searchName, "zhao");
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        // Filtering by "zhao" must drop colleagues that don't match, not just add the match.
        assertFalse(ContactsHost.shows(list, "Wang Wu"));
        ContactsHost.tap(list, "Zhao Liu");
        final Activity card = AppHost.next(byName);
        assertTrue(card instanceof ContactDetailActivity);
        // The card loads its details after it opens, so the test waits for the email text instead
        // of checking at once.
        AppHost.await(() -> AppHost.texts(card).contains("zhaoliu@welbefen.example"));
    }

    @Test
    public void digitsAreRefusedOnTheByNameSearch() throws Exception {
        AppHost.type(byName, R.id.searchName, "13800");
        // Digits are refused with a toast; the test waits until the last toast equals that
        // resource string.
        AppHost.await(() -> byName.getString(R.string.mx_toast_please_input_name_to_search).equals(AppHost.lastToast()));
    }
}
