/*
 * Starts the kit's people picker with different ContactsParams and checks the result it finishes
 * with. Most tests drill down through All contacts, the company and the Sales department, tap
 * people, and read the ContactsResult from the picker's result intent without delivering it to a
 * caller. One test swaps the engine-wide launcher listener to name a view class and checks that
 * the built-in picker screen is still started. The last test goes through the public API and hands
 * the picker's result to the relay screen by hand, so the caller's callback receives the user.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.welbefen.client.contact.view.CustomContactView;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people picker as chat, circle and the web plug-ins start it: single and multiple modes, limits, preselection. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPickerTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Starts the picker for a result as a caller does, and opens the Sales department in it. */
    private Activity pickerAtSales(ContactsParams params) throws Exception {
        // Request code 7 is only used to start for a result; the tests read the result straight
        // from the picker's shadow, so the code is never matched.
        MXContactsActivity.startContactActivityForResult(main, params, 7);
        Activity picker = AppHost.next(main);
        final AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.mx_contact_list);
        // Each tap opens one level deeper, and each wait makes sure that level's rows have loaded
        // before the next tap; Zhao Liu showing means the Sales members are in.
        AppHost.await(() -> ContactsHost.shows(list, "All contacts"));
        ContactsHost.tap(list, "All contacts");
        AppHost.await(() -> ContactsHost.shows(list, "Welbefen"));
        ContactsHost.tap(list, "Welbefen");
        AppHost.await(() -> ContactsHost.shows(list, "Sales"));
        ContactsHost.tap(list, "Sales");
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        return picker;
    }

    /**
     * Reads the ContactsResult stored under RESULT_FOR_CHOICE and lists the names in the order
     * getPersonResult returns them, which the multiple-mode test expects to match the order of the
     * taps.
     */
    private static List<String> names(Activity picker) {
        Intent result = shadowOf(picker).getResultIntent();
        ContactsResult chosen = (ContactsResult) result.getSerializableExtra(MXContactsActivity.RESULT_FOR_CHOICE);
        List<String> names = new ArrayList<>();
        for (WBPersonPO p : chosen.getPersonResult()) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void singleModeReturnsTheTappedPersonWithTheCallbackIndex() throws Exception {
        // These tests use mode 102 for single picking and 101 for multiple; the callback index set
        // here comes back in the result.
        Activity picker = pickerAtSales(new ContactsParams.Builder().setMode(102).setCallbackIndex("cb-1")
                .setHeadTitle("Pick one").build(main));
        // In single mode one tap is enough: the picker finishes right away with no confirm button.
        ContactsHost.tap((AdapterView<?>) picker.findViewById(R.id.mx_contact_list), "Wang Wu");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(List.of("Wang Wu"), names(picker));
        assertEquals("cb-1", shadowOf(picker).getResultIntent().getStringExtra("callbackIndex"));
    }

    @Test
    public void multipleModeReturnsThePicksOnConfirm() throws Exception {
        Activity picker = pickerAtSales(new ContactsParams.Builder().setMode(101).build(main));
        AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.mx_contact_list);
        ContactsHost.tap(list, "Wang Wu");
        // Tapped in this order so the result list can be compared as [Wang Wu, Zhao Liu].
        ContactsHost.tap(list, "Zhao Liu");
        AppHost.click(picker, R.id.select_finish_btn);
        assertTrue(picker.isFinishing());
        assertEquals(List.of("Wang Wu", "Zhao Liu"), names(picker));
    }

    @Test
    public void multipleModeRefusesAPickPastItsLimit() throws Exception {
        // With at most one pick, the second tap is refused with a toast formatted with that limit
        // (1), and the confirmed result keeps only Wang Wu.
        Activity picker = pickerAtSales(new ContactsParams.Builder().setMode(101).setAtMost(1).build(main));
        AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.mx_contact_list);
        ContactsHost.tap(list, "Wang Wu");
        ContactsHost.tap(list, "Zhao Liu");
        assertEquals(main.getString(R.string.mx_contact_dept_at_most_limit_tip, 1), AppHost.lastToast());
        AppHost.click(picker, R.id.select_finish_btn);
        assertEquals(List.of("Wang Wu"), names(picker));
    }

    @Test
    public void aHostLauncherNamingNoScreenLeavesTheBuiltInPicker() throws Exception {
        // ContactManager is shared engine-wide, so the listener set here is cleared in the finally
        // block, even when an assert fails, and later tests see the default again.
        ContactManager contacts = MXUIEngine.getInstance().getContactManager();
        // the host names its embeddable picker view, which is no screen of its own
        contacts.setContactAdapterListener(() -> new ContactManager.ConfigurationContactListener() {
            @Override
            public String getDefaultContactLauncher(ContactsParams params) {
                return CustomContactView.class.getName();
            }

            @Override
            public String getSingleContactLauncher(ContactsParams params) {
                return CustomContactView.class.getName();
            }

            @Override
            public String getMultiContactLauncher(ContactsParams params) {
                return CustomContactView.class.getName();
            }
        });
        try {
            // ContactIntentAdapter is the start path that asks the listener; the intent it starts
            // still names MXContactsActivity and carries the params under "mxkit_contact_params"
            // with mode 102 unchanged.
            ContactIntentAdapter.getInstance().startContactActivityForResult(main,
                    new ContactsParams.Builder().setMode(102).build(main), 7);
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(MXContactsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(102, ((ContactsParams) started.getSerializableExtra("mxkit_contact_params")).getMode());
        } finally {
            contacts.setContactAdapterListener(null);
        }
    }

    @Test
    public void theApiPickerHandsThePickedUserToTheCallersCallback() throws Exception {
        final List<MXUser> picked = new ArrayList<>();
        // Both onResult forms add to the same list, so the size check below holds whichever one
        // the kit calls.
        MXAPI.getInstance(main).selectUser(main, "Pick one", false, false, new UserCallback() {
            @Override
            public void onResult(MXUser user) {
                picked.add(user);
            }

            @Override
            public void onResult(List<MXUser> users) {
                picked.addAll(users);
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(MXError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        // As in the phone-book picker, the API first opens a relay screen, and the relay then
        // opens the picker.
        Activity relay = AppHost.next(main);
        Activity picker = AppHost.next(relay);
        assertTrue(picker instanceof MXContactsActivity);
        final AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.mx_contact_list);
        // No drill-down here: Wang Wu's row appears on the picker's first level.
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        ContactsHost.tap(list, "Wang Wu");
        // The picker's result is fed into the relay's pending request by hand; the callback then
        // fires with the user, including the mobile number checked below.
        shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1, picked.size());
        assertEquals("Wang Wu", picked.get(0).getName());
        assertEquals("13800000003", picked.get(0).getMobile());
    }
}
