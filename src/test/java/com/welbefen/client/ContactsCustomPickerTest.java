package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.welbefen.client.contact.CustomContactSearchActivity;
import com.welbefen.client.contact.bean.CustomContactParam;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client's own contact picker search (CustomContactSearchActivity, started with its "params" as its picker starts it). */
@RunWith(RobolectricTestRunner.class)
public class ContactsCustomPickerTest {

    @Test
    public void singleModeSearchReturnsThePickedPerson() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        CustomContactParam params = new CustomContactParam();
        params.setMode(CustomContactParam.CONTACT_SINGLE_CHOICE_MODE);
        params.setCallbackIndex("pick-7");
        Intent intent = new Intent(main, CustomContactSearchActivity.class);
        intent.putExtra("params", params);
        Activity search = AppHost.start(intent);
        final AdapterView<?> list = (AdapterView<?>) search.findViewById(R.id.search_list);
        AppHost.type(search, R.id.search_input, "zhao");
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        ContactsHost.tap(list, "Zhao Liu");
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        ContactsResult chosen = (ContactsResult) result.getSerializableExtra("result_for_choice");
        assertEquals("Zhao Liu", chosen.getPersonResult().get(0).getName());
        assertEquals("pick-7", result.getStringExtra("callbackIndex"));
    }
}
