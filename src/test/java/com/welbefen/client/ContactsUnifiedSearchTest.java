/*
 * Opens the unified search the way the host's contacts header button does, through the contact
 * manager's search click listener, after logging in and waiting for the contacts tab to load. The
 * single test types a person's name and then a service account word, and reads the screen's text
 * for each kind of result.
 */
package com.welbefen.client;

import android.app.Activity;
import android.widget.AdapterView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The unified search the contacts tab's search button opens (people, chats, messages, apps, service accounts). */
@RunWith(RobolectricTestRunner.class)
public class ContactsUnifiedSearchTest {

    private Activity search;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        // the search button of the host's contacts header
        MXUIEngine.getInstance().getContactManager().getSearchClickListener().onSearchClick();
        search = AppHost.next(tab);
        assertTrue(search instanceof CommonSearchActivity);
    }

    @Test
    public void peopleAndServiceAccountsAreFound() throws Exception {
        AppHost.type(search, R.id.search_input, "wang");
        AppHost.await(() -> AppHost.texts(search).contains("Wang Wu"));
        // Only names matching wang are expected, so Zhao Liu must be absent once Wang Wu has
        // shown.
        assertFalse(AppHost.texts(search).contains("Zhao Liu"));
        AppHost.type(search, R.id.search_input, "helper");
        // HR Helper is a service account, so the same search box also returns service accounts.
        AppHost.await(() -> AppHost.texts(search).contains("HR Helper"));
    }
}
