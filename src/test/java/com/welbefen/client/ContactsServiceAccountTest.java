/*
 * Tests the service account screens reached from the contacts tab's Service card entry, logged in
 * as zhangsan. setUp waits for the tab's list to load, taps Service card and keeps the grid, a
 * ContactPublicGridActivity. The tests cover the subscribed accounts in the grid, subscribing from
 * the card of an account in the "new account" list, unsubscribing in the grid's edit mode, and a
 * subscribed account's card with its history link and mute switch. Server-side effects are checked
 * in ContactsArea, where ocusOf(101) lists user 101's subscriptions, and in ChatArea for the mute.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.ContactQueryByStarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ChatArea;
import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Service accounts from the contacts tab: the subscribed ones, subscribing to another, unsubscribing. */
@RunWith(RobolectricTestRunner.class)
public class ContactsServiceAccountTest {

    /**
     * Server-side contacts state; ocusOf(101) is read to see which accounts user 101 is subscribed
     * to.
     */
    private ContactsArea area;

    private Activity grid;

    /**
     * Kept so tests can reach other areas, such as ChatArea for the mute check.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        area = server.area(ContactsArea.class);
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        // The contacts list loads asynchronously, so tapping before Service card shows would find
        // no row.
        AppHost.await(() -> ContactsHost.shows(list, "Service card"));
        ContactsHost.tap(list, "Service card");
        grid = AppHost.next(tab);
        assertTrue(grid instanceof ContactPublicGridActivity);
    }

    @Test
    public void theSubscribedAccountsAreListedAndAnotherIsSubscribedFromItsCard() throws Exception {
        final GridView cells = (GridView) grid.findViewById(R.id.mx_gridview);
        AppHost.await(() -> ContactsHost.shows(cells, "Company News"));
        // HR Helper is not subscribed yet, so the grid must not show it; it appears in the list
        // opened by the new account button instead.
        assertFalse(ContactsHost.shows(cells, "HR Helper"));

        AppHost.click(grid, R.id.right_btn_new_public_account);
        Activity more = AppHost.next(grid);
        assertTrue(more instanceof ContactQueryByStarActivity);
        final AdapterView<?> list = (AdapterView<?>) more.findViewById(R.id.contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "HR Helper"));
        // That list holds only accounts not yet subscribed, so Company News, already in the grid,
        // is absent there.
        assertFalse(ContactsHost.shows(list, "Company News"));
        ContactsHost.tap(list, "HR Helper");
        final Activity card = AppHost.next(more);
        assertTrue(card instanceof ContactDetailPublicActivity);
        AppHost.await(() -> AppHost.texts(card).contains("Leave, pay and forms"));
        AppHost.click(card, R.id.operation_btn);
        // The operation button on an unsubscribed account's card subscribes; success is read on
        // the server, where account 202 joins user 101's list.
        AppHost.await(() -> area.ocusOf(101).contains(202));
    }

    @Test
    public void anAccountIsUnsubscribedFromTheGridsEditMode() throws Exception {
        final GridView cells = (GridView) grid.findViewById(R.id.mx_gridview);
        AppHost.await(() -> ContactsHost.shows(cells, "Company News"));
        // A long click on the first cell puts the grid into edit mode; the looper is idled so the
        // change is applied before getView builds a cell with its delete button.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
        ShadowLooper.idleMainLooper();
        // A fresh view of position 0 is built from the adapter, and in edit mode it carries
        // del_btn.
        View cell = cells.getAdapter().getView(0, null, cells);
        cell.findViewById(R.id.del_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the confirmation the delete button opened; its question is checked
        // through the grid's visible texts.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(grid).contains(grid.getString(R.string.mx_ask_delete_star)));
        confirm.findViewById(R.id.dialog_ok).performClick();
        // The server drops account 201 first and the grid loses Company News after that; the final
        // size check shows it was user 101's only subscription.
        AppHost.await(() -> !area.ocusOf(101).contains(201));
        AppHost.await(() -> !ContactsHost.shows(cells, "Company News"));
        assertEquals(0, area.ocusOf(101).size());
    }

    @Test
    public void aSubscribedAccountsCardOpensItsMessageHistory() throws Exception {
        // Opens account 201's card directly through WBSysUtils instead of tapping a grid cell.
        WBSysUtils.viewPublicInfo(grid, 201);
        final Activity card = AppHost.next(grid);
        AppHost.await(() -> AppHost.texts(card).contains("News of the company"));
        // The card of an account already subscribed hides the subscribe button.
        assertEquals(View.GONE, card.findViewById(R.id.operation_btn).getVisibility());
        card.findViewById(R.id.history_layout).performClick();
        // The history row starts the web screen; the test reads the started intent instead of
        // loading the page.
        Intent history = shadowOf(card).getNextStartedActivity();
        assertEquals(MXWebActivity.class.getName(), history.getComponent().getClassName());
        // The launch URL is the configured http host plus the account's messages path, with
        // mxLayout=1 as its query.
        assertEquals(AppHost.string(R.string.client_conf_http_host) + "/ocus/company_news/messages?mxLayout=1",
                history.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
    }

    @Test
    public void aSubscribedAccountsMessagesAreMutedFromItsCard() throws Exception {
        WBSysUtils.viewPublicInfo(grid, 201);
        final Activity card = AppHost.next(grid);
        AppHost.await(() -> AppHost.texts(card).contains("News of the company"));
        android.widget.Switch notify = (android.widget.Switch) card.findViewById(R.id.conversatin_notify_check);
        assertTrue(notify.isChecked());
        // Unchecking the switch mutes the account; the server keeps this on conversation 3 under
        // remind, keyed by the user id as the string "101".
        notify.setChecked(false);
        ChatArea chat = server.area(ChatArea.class);
        AppHost.await(() -> !chat.conversation(3).getJSONObject("remind").getBooleanValue("101"));
    }
}
