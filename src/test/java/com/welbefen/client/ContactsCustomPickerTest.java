/*
 * Covers the client's own contact picker in its two forms. The search screen is started with a
 * single-choice CustomContactParam and a callback index. Picking a result must finish it with a
 * ContactsResult and the same index in the result intent. CustomContactView is embedded in a plain
 * Robolectric activity, and a pick from its person list must reach the Handler set on it as a
 * CHOICE_RESULT message.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.welbefen.client.contact.CustomContactSearchActivity;
import com.welbefen.client.contact.bean.CustomContactParam;
import com.welbefen.client.contact.view.CustomContactView;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client's own contact picker search (CustomContactSearchActivity, started with its "params" as its picker starts it). */
@RunWith(RobolectricTestRunner.class)
public class ContactsCustomPickerTest {

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void singleModeSearchReturnsThePickedPerson() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        CustomContactParam params = new CustomContactParam();
        params.setMode(CustomContactParam.CONTACT_SINGLE_CHOICE_MODE);
        // The test checks that this index comes back unchanged in the result intent.
        params.setCallbackIndex("pick-7");
        Intent intent = new Intent(main, CustomContactSearchActivity.class);
        intent.putExtra("params", params);
        Activity search = AppHost.start(intent);
        final AdapterView<?> list = (AdapterView<?>) search.findViewById(R.id.search_list);
        AppHost.type(search, R.id.search_input, "zhao");
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        ContactsHost.tap(list, "Zhao Liu");
        // In single-choice mode one tap on a result ends the search, with no confirm step.
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        ContactsResult chosen = (ContactsResult) result.getSerializableExtra("result_for_choice");
        assertEquals("Zhao Liu", chosen.getPersonResult().get(0).getName());
        assertEquals("pick-7", result.getStringExtra("callbackIndex"));
    }

    @Test
    public void thePickerViewListsADepartmentsPeopleAndHandsThePickedOneToItsHost() throws Exception {
        AppHost.server();
        AppHost.login("zhangsan", "zs123456");
        // the client holds no screen of its own for the view: a host embeds it in its screen and hears its handler
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array so the handler can hand the message back to the test.
        final android.os.Message[] heard = new android.os.Message[1];
        CustomContactParam params = new CustomContactParam();
        params.setMode(CustomContactParam.CONTACT_SINGLE_CHOICE_MODE);
        CustomContactView picker = new CustomContactView(host);
        picker.setParam(params);
        picker.init();
        picker.setViewHandle(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message message) {
                // A copy is kept because the looper recycles a message once handleMessage returns,
                // clearing its what and obj.
                heard[0] = android.os.Message.obtain(message);
            }
        });
        host.setContentView(picker);
        // loadData comes only after params, init, the handler and the content view are set; the
        // department list is then awaited, and Sales is tapped to list its people.
        picker.loadData();
        final AdapterView<?> depts = (AdapterView<?>) picker.findViewById(R.id.contact_dept_list);
        final AdapterView<?> people = (AdapterView<?>) picker.findViewById(R.id.contact_person_list);
        AppHost.await(() -> ContactsHost.shows(depts, "Sales"));
        ContactsHost.tap(depts, "Sales");
        AppHost.await(() -> ContactsHost.shows(people, "Zhao Liu"));
        ContactsHost.tap(people, "Zhao Liu");
        AppHost.await(() -> heard[0] != null);
        assertEquals(CustomContactView.CHOICE_RESULT, heard[0].what);
        // The handler's obj carries the same ContactsResult type that the search screen puts in
        // its result intent.
        assertEquals("Zhao Liu", ((ContactsResult) heard[0].obj).getPersonResult().get(0).getName());
    }
}
