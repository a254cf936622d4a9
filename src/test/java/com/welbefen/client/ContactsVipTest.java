package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welbefen.kit.internal.contact.VipContactActivity;
import com.welbefen.kit.internal.core.MXFeatureEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The VIP (close friends) list, behind the chat licence: the gate refusing, and the list as the gate opens it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsVipTest {

    private ContactsArea area;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        StandInServer server = AppHost.server();
        // The area is kept so tests can add close friends before a screen loads and can check
        // removals on the server side.
        area = server.area(ContactsArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void theUnlicensedChatModuleHidesTheVipAndGroupChatEntries() throws Exception {
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        // Waiting for a known contact first keeps the absence checks below from passing on a list
        // that has not loaded yet.
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        // This precondition shows that the hidden entries come from the chat licence being off in
        // this build.
        assertFalse(MXFeatureEngine.getInstance(tab).isIMEnable());
        assertFalse(ContactsHost.shows(list, main.getString(R.string.mx_vip_contact)));
        assertFalse(ContactsHost.shows(list, main.getString(R.string.mx_multi_chat)));
    }

    @Test
    public void theVipListShowsMyCloseFriendsAndRemovesOne() throws Exception {
        // started as the contacts tab's VIP entry starts it once the chat module is licensed
        final Activity vip = AppHost.start(new Intent(main, VipContactActivity.class));
        final ListView list = (ListView) vip.findViewById(R.id.contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu"));
        // The position just past the header views is the first contact row, which is Zhao Liu when
        // he is the only close friend; the view is null and the id is 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_ok).performClick();
        // The server must drop 104 from 101's close friends before the row leaves the list.
        AppHost.await(() -> !area.closeFriendsOf(101).contains(104));
        AppHost.await(() -> !ContactsHost.shows(list, "Zhao Liu"));
    }

    @Test
    public void aSearchShowsTheMatchingCloseFriendsAndHidesTheSpinner() throws Exception {
        // Adding 103 before the screen starts means the first load shows two close friends, so the
        // search has one to filter out.
        area.closeFriendsOf(101).add(103);
        final Activity vip = AppHost.start(new Intent(main, VipContactActivity.class));
        final ListView list = (ListView) vip.findViewById(R.id.contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Zhao Liu") && ContactsHost.shows(list, "Wang Wu"));
        AppHost.type(vip, R.id.searchName, "wang");
        AppHost.await(() -> {
            // Each poll lets 600 ms of main-looper time pass, so a search posted after typing gets
            // to run.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return !ContactsHost.shows(list, "Zhao Liu");
        });
        assertTrue(ContactsHost.shows(list, "Wang Wu"));
        assertEquals(View.GONE, vip.findViewById(R.id.firstloading).getVisibility());
    }
}
