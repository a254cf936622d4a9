/*
 * Drives the contacts tab's search screen as zhangsan. setUp logs in, opens the contacts tab and
 * taps its search bar, then keeps the screen that opened, which must be a ContactSearchActivity.
 * Each test types into search_input and waits on the result list instead of asserting at once,
 * because results come after the typing. One test follows a pinyin match to the person's card. The
 * other checks matches by phone number and by department, and the empty state when nothing
 * matches.
 */
package com.welbefen.client;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Searching the directory from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSearchTest {

    private Activity search;

    @Before
    public void setUp() throws Exception {
        // The server is set up before login, because login talks to it.
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ContactsHost.contactsTab(main);
        AppHost.click(tab, R.id.mx_search_layout);
        // AppHost.next returns the activity the tab started; the assertion below fails early if
        // the search bar opened some other screen.
        search = AppHost.next(tab);
        assertTrue(search instanceof ContactSearchActivity);
    }

    @Test
    public void searchByPinyinFindsThePersonAndOpensTheirCard() throws Exception {
        final AdapterView<?> list = (AdapterView<?>) search.findViewById(R.id.mx_contact_list);
        AppHost.type(search, R.id.search_input, "wangw");
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        // Zhao Liu's absence is checked only after the wait has seen Wang Wu, so it cannot pass on
        // a list that is still empty.
        assertFalse(ContactsHost.shows(list, "Zhao Liu"));
        ContactsHost.tap(list, "Wang Wu");
        final Activity card = AppHost.next(search);
        assertTrue(card instanceof ContactDetailActivity);
        AppHost.await(() -> AppHost.texts(card).contains("wangwu@welbefen.example"));
    }

    @Test
    public void searchFindsDepartmentsAndPhoneNumbersAndShowsNothingFoundForNoMatch() throws Exception {
        final AdapterView<?> list = (AdapterView<?>) search.findViewById(R.id.mx_contact_list);
        // A phone number prefix is expected to match more than one person, both Qian Qi and Zhang
        // San.
        AppHost.type(search, R.id.search_input, "1380000000");
        AppHost.await(() -> ContactsHost.shows(list, "Qian Qi"));
        assertTrue(ContactsHost.shows(list, "Zhang San"));
        AppHost.type(search, R.id.search_input, "sales");
        // The condition includes Qian Qi's absence, so the wait covers the list replacing the
        // earlier phone results, not only the department row appearing.
        AppHost.await(() -> ContactsHost.shows(list, "Sales") && !ContactsHost.shows(list, "Qian Qi"));
        AppHost.type(search, R.id.search_input, "nobody");
        // With no match the list is set to GONE and the nodata view is shown; the wait is on that
        // view becoming visible.
        AppHost.await(() -> search.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
