package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.assist.ConversationPopupMessageHelper;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.web.internal.WebService;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WifiDebugActivity;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WebSocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import server.StandInServer;
import server.WebDebugSocket;
import server.WebArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web container's host side: the pop-up web message, the URL-scheme bridge and Wi-Fi debugging of H5 pages. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {

    private StandInServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    private String host() {
        return AppHost.string(R.string.client_conf_http_host);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void popupMessageOpensItsPageOnce() throws Exception {
        // A pop-up message arrives (as the chat push hands it on): its article's page is kept for the pop-up.
        ConversationMessage message = new ConversationMessage();
        message.setConversation_id(5);
        // Two hours ahead, so the message has not expired when the helper handles it.
        message.setInvalid_time(OffsetDateTime.now().plusHours(2).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        message.setArticles_json("[{\"title\":\"Welcome\",\"url\":\"" + host() + "/web/pages/popup.html?id=7\"}]");
        message.convertArticleList();
        // The device's task list names the app's main screen on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ConversationPopupMessageHelper.getInstance().handleReceivedMessaage(main, message, 1);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(MXPopUpWebActivity.class.getName(), popup.getComponent().getClassName());
        WebPage page = new WebPage(AppHost.start(popup));
        assertTrue(page.shadow().getLastLoadedUrl().startsWith(host() + "/web/pages/popup.html?id=7"));
        // The container adds its own URL-encoded parameter (popupStyle=true) after the page's
        // query, hence the leading "&".
        assertTrue(page.shadow().getLastLoadedUrl().endsWith("&ext_params=popupStyle%3Dtrue"));
        assertTrue(page.load().contains("Welcome to the new office portal"));
        // The server records the path without the query; this was the first request the page made.
        assertEquals("/web/pages/popup.html", server.area(WebArea.class).visits().get(0).getString("path"));
        AppHost.click(page.activity, R.id.mx_web_close);
        assertTrue(page.activity.isFinishing());
        // Shown once: the stored pop-up is gone, so the main screen's later check opens nothing.
        WebService.getInstance().showPopView(main);
        // Three seconds of main-looper time, so a delayed launch from showPopView would already
        // have been recorded before the null check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private WebPage blankPage() throws Exception {
        Intent intent = new Intent(main, MXWebActivity.class);
        // The extra the web container loads as its start page.
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", host() + "/web/pages/notice.html");
        return new WebPage(AppHost.start(intent));
    }

    @Test
    public void telAndGeoLinksGoToTheSystemApps() throws Exception {
        WebPage page = blankPage();
        // handleUrl returns true when the host has handled the link itself; the URI is passed to
        // the system unchanged.
        assertTrue(MXUIEngine.getInstance().getWebManager().handleUrl(page.view, "tel:10086"));
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(MXUIEngine.getInstance().getWebManager().handleUrl(page.view, "geo:39.9042,116.4074"));
        assertEquals("geo:39.9042,116.4074", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mailtoGoesToTheMailAppWhileMailIsUnlicensed() throws Exception {
        WebPage page = blankPage();
        assertTrue(MXUIEngine.getInstance().getWebManager().handleUrl(page.view, "mailto:lisi@welbefen.example"));
        // No activity answers mailto yet, so nothing is started and only a toast asks for a mail
        // app.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertEquals(AppHost.string(R.string.mx_toast_please_install_mail_app), AppHost.lastToast());

        // A mail app that the package manager can resolve for the second attempt.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        // Implicit activity starts only resolve to filters that carry CATEGORY_DEFAULT; without it
        // the app stays invisible.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        assertTrue(MXUIEngine.getInstance().getWebManager().handleUrl(page.view, "mailto:lisi@welbefen.example"));
        Intent mail = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:lisi@welbefen.example", mail.getDataString());
        // The kit's own mail composer is licensed by the server's modules: none here, so the system's app is used.
        assertNull(mail.getComponent());
    }

    @Test
    public void wifiDebugConnectsToTheDebugToolAndOpensThePageItSends() throws Exception {
        // The debug tool's address comes from its QR link (native://mxDevApp?ip=&port=): this machine, never the fixed host.
        WebDebugSocket tool = WebDebugSocket.open();
        // Stays null until the service is built, so the finally block destroys it only if it
        // exists.
        ServiceController<WebSocketService> service = null;
        try {
            WebPage page = blankPage();
            // The QR link's ip and port point at the local debug socket.
            MXUIEngine.getInstance().getWebManager().handleUrl(page.view, "native://mxDevApp?ip=127.0.0.1&port=" + tool.port());
            final Activity debug = AppHost.next(page.activity);
            assertEquals(WifiDebugActivity.class, debug.getClass());
            Intent started;
            // Drains the started-services queue until the debug socket's service turns up,
            // skipping earlier ones.
            do {
                // the app's other services (its push task) may have been started before
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (started != null && !WebSocketService.class.getName().equals(started.getComponent().getClassName()));
            assertEquals(WebSocketService.class.getName(), started.getComponent().getClassName());
            // The start command (which puts the service's connection listener in place) is delivered before the
            // socket thread of onCreate can open: on a device both come back to back, far ahead of a handshake.
            service = Robolectric.buildService(WebSocketService.class, started).startCommand(0, 1).create();
            AppHost.await(() -> tool.connected() && AppHost.texts(debug).contains(AppHost.string(R.string.mx_wifi_debug_connected)));
            // The heartbeat every 10 s.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            AppHost.await(() -> tool.received().contains("{\"command\":4}"));
            // The tool sends a page to debug: it opens in the web container in debug mode.
            tool.send("{\"command\":9,\"url\":\"" + host() + "/web/pages/notice.html\"}");
            final Intent[] opened = new Intent[1];
            // The lambda cannot assign a local, so the started intent is kept in a one-element
            // array.
            AppHost.await(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals(MXWebActivity.class.getName(), opened[0].getComponent().getClassName());
            // Pages opened by the debug tool carry debug=true.
            assertTrue(opened[0].getBooleanExtra("debug", false));
            WebPage debugged = new WebPage(AppHost.start(opened[0]));
            assertTrue(debugged.load().contains("Office notice"));
        } finally {
            if (service != null) {
                service.destroy();
            }
            // Stopped even when an assertion fails, so its port and thread don't outlive the test.
            tool.stop();
        }
    }

    @Test
    public void wifiDebugRefusesABadAddress() throws Exception {
        Intent intent = new Intent(main, WifiDebugActivity.class);
        intent.putExtra("ip", "127.0.0.1");
        // A port that is not a number: the screen must reject it without starting the socket
        // service.
        intent.putExtra("port", "port");
        Activity debug = AppHost.start(intent);
        assertTrue(AppHost.texts(debug).contains(AppHost.string(R.string.mx_wifi_debug_bad_address)));
        // the app's own services (its push connection) may start meanwhile; the debug socket's doesn't
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertTrue(started.toString(), !WebSocketService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
