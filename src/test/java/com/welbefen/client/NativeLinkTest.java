package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;

import com.welbefen.kit.MXKit;

import com.welbefen.kit.internal.circle.MessageDetailActivity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kit's native:// links read from a QR code with the scanner (the code's picture picked from the album): each opens its screen or does its operation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
public class NativeLinkTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    /** The user opens the scanner and picks the picture of a code holding the link; the scanner's screen. */
    private Activity scan(String link) throws Exception {
        // The scanner is started from main and taken as main's next started screen; the album
        // button then asks for a picture for a result.
        MXKit.getInstance().startScan(main);
        Activity scan = AppHost.next(main);
        AppHost.click(scan, R.id.mx_qr_capture_album);
        ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
        // the album's picker was the scanner's first start
        Intent picker = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The result is delivered against the request's own intent, so the scanner treats it as
        // the album's answer and decodes the picture. qrPicture writes code.png in the scanner's
        // cache directory each time, so every scan overwrites the previous picture.
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(QrTest.qrPicture(scan, link))));
        return scan;
    }

    @Test
    public void userAndThreadLinksOpenTheirScreens() throws Exception {
        // The number after showUser? is the person: a scan of showUser?102 starts the contact card
        // with person_id 102.
        Intent card = AppCenterHost.started(scan("native://showUser?102"));
        assertEquals("com.welbefen.kit.internal.contact.ContactDetailActivity", card.getComponent().getClassName());
        assertEquals(102, card.getIntExtra("person_id", 0));

        Activity scan = scan("native://showThread?5&notification=true");
        // A one-slot array lets the polling lambda keep the request it found. The thread screen is
        // started for a result, possibly later than the scan returns, so the test polls rather
        // than reading it once.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        AppHost.await(() -> (asked[0] = shadowOf(scan).getNextStartedActivityForResult()) != null);
        Intent thread = asked[0].intent;
        assertEquals(MessageDetailActivity.class.getName(), thread.getComponent().getClassName());
        // The thread id in the message handed to the detail screen comes from the link:
        // showThread?5 gives 5.
        assertEquals(5, ((MessagePO) thread.getSerializableExtra("message")).getMessageItemPO().getThread_id());
        // The detail screen is started by hand and polled until the post loaded for thread 5 shows
        // its text.
        Activity post = AppHost.start(thread);
        AppHost.await(() -> AppHost.texts(post).contains("Team lunch"));
    }

    @Test
    public void aUserLinkTappedInAWebPageOpensTheCard() throws Exception {
        Intent intent = new Intent(main, com.welbefen.kit.plugin.web.MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/pages/notice.html");
        WebPage page = new WebPage(AppHost.start(intent));
        page.load();
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.view, "native://showUser?105"));
        Intent card = AppCenterHost.started(page.activity);
        assertEquals("com.welbefen.kit.internal.contact.ContactDetailActivity", card.getComponent().getClassName());
        assertEquals(105, card.getIntExtra("person_id", 0));
    }

    @Test
    public void groupLinkSwitchesToThatCircleAndAnUnknownGroupIsToldDeleted() throws Exception {
        scan("native://showGroup?2");
        // showGroup?2 is a known circle: main, an ActivityGroup, switches its current local
        // activity to the one with id "circle".
        AppHost.await(() -> "circle".equals(((ActivityGroup) main).getLocalActivityManager().getCurrentId()));
        scan("native://showGroup?99");
        // Group 99 is unknown, so the app shows the group-deleted toast instead of switching.
        AppHost.await(() -> AppHost.string(R.string.mx_message_group_delete).equals(AppHost.lastToast()));
    }

    @Test
    public void pendingRequestLinkAcceptsOrDeclinesTheRequestOnce() throws Exception {
        scan("native://pendingRequest?31");
        // Each pendingRequest link opens a dialog; Agree on request 31 makes the server record
        // "approved", after which the app toasts that it was accepted.
        AppCenterHost.tapOnDialog(AppHost.string(R.string.mx_agree));
        AppHost.await(() -> "approved".equals(server.area(AppCenterArea.class).pendingAnswer(31)));
        AppHost.await(() -> AppHost.string(R.string.mx_toast_already_accept).equals(AppHost.lastToast()));

        scan("native://pendingRequest?32");
        // Refuse on request 32 makes the server record "rejected".
        AppCenterHost.tapOnDialog(AppHost.string(R.string.mx_refuse));
        AppHost.await(() -> "rejected".equals(server.area(AppCenterArea.class).pendingAnswer(32)));

        // a request already answered is refused by the server, which the app shows
        scan("native://pendingRequest?31");
        AppCenterHost.tapOnDialog(AppHost.string(R.string.mx_refuse));
        // The toast carries the server's own refusal text, and request 31's stored answer stays
        // "approved".
        AppHost.await(() -> "This request was already approved".equals(AppHost.lastToast()));
        assertEquals("approved", server.area(AppCenterArea.class).pendingAnswer(31));
    }
}
