/*
 * Two Robolectric tests run against an in-memory contacts provider seeded with two people. In the
 * first, the kit API asks for phone-book contacts: a relay screen starts the list screen, a row is
 * tapped and confirmed, and the list screen's result is handed back to the relay so the caller's
 * callback gets the pick. In the second, a colleague's card is opened from the contacts tab and
 * their number is saved into the same provider, which the test then reads back.
 */
package com.welbefen.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.LocalContactListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone book (the host's contacts provider): picking its contacts, and saving a colleague's number to it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPhoneBookTest {

    private HostPhoneBook phoneBook;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Registered under the authority of the platform contacts provider, so the app's reads and
        // writes through "com.android.contacts" reach this in-memory book rather than a real one.
        phoneBook = Robolectric.buildContentProvider(HostPhoneBook.class).create("com.android.contacts").get();
        phoneBook.add("Amy Chen", "13900000001");
        phoneBook.add("Bob Liu", "13900000002");
        // Granted up front so the app's permission checks on the phone book pass without any
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Its returned server is not kept: these tests check the phone book and the screens, not
        // server state.
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void phoneBookContactsArePickedForTheCaller() throws Exception {
        final List<AddressContact> picked = new ArrayList<>();
        // The callback only records what it is given; onFail turns any reported error into an
        // AssertionError with its message.
        MXAPI.getInstance(main).selectAddressContacts(main, "Invite", new AddressContactsCallback() {
            @Override
            public void onResult(List<AddressContact> contacts) {
                picked.addAll(contacts);
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(com.welbefen.kit.api.bean.MXError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        // The API call opens a relay screen first, and the relay then opens the phone-book list,
        // so the two are fetched in that order.
        Activity relay = AppHost.next(main);
        Activity book = AppHost.next(relay);
        assertTrue(book instanceof LocalContactListActivity);
        final AdapterView<?> list = (AdapterView<?>) book.findViewById(R.id.contact_list);
        // The list can fill after the screen opens, so the test waits for the row before tapping
        // it.
        AppHost.await(() -> ContactsHost.shows(list, "Bob Liu"));
        ContactsHost.tap(list, "Bob Liu");
        AppHost.click(book, R.id.title_right_button);
        assertTrue(book.isFinishing());
        // Robolectric does not pass results between screens by itself: the relay's pending request
        // is taken and fed the list screen's result code and intent, and that is the point at
        // which onResult runs.
        Intent request = shadowOf(relay).getNextStartedActivityForResult().intent;
        shadowOf(relay).receiveResult(request, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        // Only Bob Liu was tapped, so exactly one contact comes back, with the number seeded for
        // him in setUp.
        assertEquals(1, picked.size());
        assertEquals("Bob Liu", picked.get(0).getName());
        assertEquals("13900000002", picked.get(0).getPhoneNumber());
    }

    @Test
    public void aColleaguesNumberIsSavedToThePhoneBookFromTheirCard() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        ContactsHost.tap(list, "Wang Wu");
        final Activity card = AppHost.next(tab);
        assertTrue(card instanceof ContactDetailActivity);
        AppHost.await(() -> AppHost.texts(card).contains("13800000003"));
        // Tapping the number opens a dialog of actions; the next step taps its add-to-phone-book
        // entry by its string resource.
        ContactsHost.tapText(card.getWindow().getDecorView(), "13800000003");
        ContactsHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                card.getString(R.string.mx_contact_detail_add_to_mobile));
        // The save can complete after the tap, so the test polls the provider until Wang Wu's
        // number is there.
        AppHost.await(() -> "13800000003".equals(phoneBook.phoneOf("Wang Wu")));
        assertEquals(card.getString(R.string.mx_toast_have_been_added), AppHost.lastToast());
    }
}
