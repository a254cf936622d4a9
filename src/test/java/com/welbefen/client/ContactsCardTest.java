/*
 * Opens Wang Wu's card from the contacts tab as zhangsan and taps its rows. Call and SMS go out as
 * dial and sendto intents for the host's apps, and the mail row toasts until a mail app resolves
 * mailto. Dial-back, once switched on in preferences, goes through WaitForCallActivity to a server
 * record, or to none when cancelled there. phoneMenu is the shared first step for the number rows.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.AdapterView;

import com.welbefen.kit.internal.common.WaitForCallActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.contact.ContactDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A person's card: call, SMS, dial-back and mail from its rows (the dialer, SMS and mail apps are the host's). */
@RunWith(RobolectricTestRunner.class)
public class ContactsCardTest {

    private ContactsArea area;

    private Activity card;

    @Before
    public void setUp() throws Exception {
        StandInServer server = AppHost.server();
        area = server.area(ContactsArea.class);
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ContactsHost.contactsTab(main);
        final AdapterView<?> list = (AdapterView<?>) tab.findViewById(R.id.mx_contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        ContactsHost.tap(list, "Wang Wu");
        card = AppHost.next(tab);
        assertTrue(card instanceof ContactDetailActivity);
        AppHost.await(() -> AppHost.texts(card).contains("wangwu@welbefen.example"));
    }

    /**
     * Tapping a number opens a menu dialog; the assertion makes sure it is up before a test taps
     * one of its entries.
     */
    private void phoneMenu(String number) {
        ContactsHost.tapText(card.getWindow().getDecorView(), number);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMobileRowCallsAndTextsThroughTheHostsApps() throws Exception {
        phoneMenu("13800000003");
        ContactsHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Call 13800000003");
        // Robolectric records started intents instead of running other apps, so the dial intent is
        // read from the card's started queue.
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000003"), dial.getData());

        // The same menu also opens for the landline number, and here its SMS entry is checked.
        phoneMenu("010-61000003");
        ContactsHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.mx_contact_detail_sms));
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:010-61000003"), sms.getData());
    }

    @Test
    public void dialBackAsksTheServerToCallTheNumber() throws Exception {
        // switched on as the settings plug-in does
        MXPreferenceEngine.getInstance(card).saveDialWaitCallEnable(true);
        phoneMenu("13800000003");
        ContactsHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                String.format(card.getString(R.string.mx_menu_call_with_free), card.getString(R.string.mx_app_name)));
        final Activity waiting = AppHost.next(card);
        assertTrue(waiting instanceof WaitForCallActivity);
        // The main looper's clock moves four seconds ahead so delayed work on the waiting screen
        // runs before the test waits for it to finish.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        AppHost.await(waiting::isFinishing);
        assertEquals("The call is on its way", AppHost.lastToast());
        // Dial-backs are recorded as caller id and number joined by a colon, 101 being the
        // logged-in zhangsan.
        assertTrue(area.dialBacks().contains("101:13800000003"));
    }

    @Test
    public void theMailRowWritesThroughTheMailAppOrSaysNoneIsThere() throws Exception {
        ContactsHost.tapText(card.getWindow().getDecorView(), "wangwu@welbefen.example");
        // With no activity for mailto, the first tap only shows this toast.
        assertEquals(card.getString(R.string.mx_toast_please_install_mail_app), AppHost.lastToast());

        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:wangwu@welbefen.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        // A resolver entry for this exact mailto intent lets the second tap find a mail app.
        shadowOf(card.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        ContactsHost.tapText(card.getWindow().getDecorView(), "wangwu@welbefen.example");
        Intent sent = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(Uri.parse("mailto:wangwu@welbefen.example"), sent.getData());
        // No component is set, so the card sends an implicit intent and leaves the choice of app
        // to the platform.
        assertEquals(null, sent.getComponent());
    }

    @Test
    public void dialBackCancelledOnTheWaitingScreenAsksTheServerForNoCall() throws Exception {
        MXPreferenceEngine.getInstance(card).saveDialWaitCallEnable(true);
        phoneMenu("13800000003");
        ContactsHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                String.format(card.getString(R.string.mx_menu_call_with_free), card.getString(R.string.mx_app_name)));
        final Activity waiting = AppHost.next(card);
        waiting.findViewById(R.id.iv_cancel_call).performClick();
        // Cancelling finishes the waiting screen at once, before any clock advance.
        assertTrue(waiting.isFinishing());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        CircleScreens.settle();
        // Even after the same four seconds and settle, the server holds no dial-back.
        assertTrue(area.dialBacks().isEmpty());
    }
}
