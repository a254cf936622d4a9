/*
 * Exercises ContactManager's callback API, logged in as zhangsan. answer turns each callback into
 * a return value by waiting until onSuccess or mxError stores something. One test lists a
 * department's people, all departments and a search in turn, and another gets an MXError for an
 * unknown department. A last test sends a friend request from ContactVerificationActivity and
 * reads it back from ContactsArea.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.contact.ContactVerificationActivity;
import com.welbefen.kit.ui.contacts.ContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contacts caller API (ContactManager, as the host and the web plug-ins call it) and the friend request screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsApiTest {

    /**
     * The contacts part of the server, read to check the friend requests the app sent.
     */
    private ContactsArea area;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        StandInServer server = AppHost.server();
        area = server.area(ContactsArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Calls the API and waits for its answer (or error). */
    private Object answer(java.util.function.Consumer<com.welbefen.kit.api.callback.MXCommonCallBack> call) {
        // A one-element array lets the anonymous callback store into a local; success data and
        // error share the slot, so the caller tells them apart by type.
        final Object[] got = new Object[1];
        call.accept(new com.welbefen.kit.api.callback.MXCommonCallBack() {
            @Override
            public void onSuccess(Object data) {
                got[0] = data;
            }

            @Override
            public void mxError(Object error) {
                got[0] = error;
            }
        });
        // Waits until either callback fills the slot; a success that hands back null would never
        // end this wait.
        AppHost.await(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void theApiListsADepartmentsPeopleAllDepartmentsAndSearches() throws Exception {
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        List<String> names = new ArrayList<>();
        for (Object p : (List<?>) answer(cb -> manager.getPersonInfoByDeptID(main, 1, true, false, false, cb))) {
            names.add(((ContactPeople) p).getPerson_name());
        }
        assertEquals(List.of("Zhang San", "Li Si", "Wang Wu", "Zhao Liu", "Qian Qi"), names);

        // getContactAllDept answers with a JSON string, not a list; it must hold three
        // departments, the third being Sales under its full path.
        JSONArray depts = JSON.parseArray((String) answer(cb -> manager.getContactAllDept(main, cb)));
        assertEquals(3, depts.size());
        assertEquals("Welbefen/Sales", depts.getJSONObject(2).getString("full_name"));

        List<?> found = (List<?>) answer(cb -> manager.searchContact(main, "li", -1, false, false, cb));
        List<String> hits = new ArrayList<>();
        for (Object c : found) {
            // Any hit that is not a person is recorded as "?", so a department match would make
            // the list comparison fail.
            hits.add(((IContact) c) instanceof ContactPeople ? ((ContactPeople) c).getPerson_name() : "?");
        }
        assertEquals(List.of("Li Si", "Zhao Liu"), hits);
    }

    @Test
    public void anUnknownDepartmentIsAnErrorForTheCaller() throws Exception {
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        Object error = answer(cb -> manager.getPersonInfoByDeptID(main, 99, false, false, false, cb));
        assertTrue(error instanceof MXError);
        assertEquals("No such department", ((MXError) error).getMessage());
    }

    @Test
    public void aFriendRequestIsSentWithItsMessage() throws Exception {
        // started as a "#verification/..." link in a message starts it
        Intent intent = new Intent(main, ContactVerificationActivity.class);
        intent.putExtra(ContactVerificationActivity.PERSONAL_ID, 105);
        final Activity verify = AppHost.start(intent);
        // The padding around the message is trimmed before sending, as the stored request shows.
        AppHost.type(verify, R.id.mx_add_new_friend_verification_edit, "  Hello, I am Zhang San  ");
        AppHost.click(verify, R.id.title_right_cancel_button);
        AppHost.await(verify::isFinishing);
        assertEquals(main.getString(R.string.mx_search_add_friend_verification_send_success), AppHost.lastToast());
        // Requests are kept per sender, 101 being the logged-in zhangsan, and map the target's id
        // 105 to the message.
        assertEquals("Hello, I am Zhang San", area.friendRequestsOf(101).get(105));
    }
}
