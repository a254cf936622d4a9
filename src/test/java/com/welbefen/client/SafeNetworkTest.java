/*
 * Logs in as zhangsan, then works the network safety checks by changing the device's active
 * connection and looking for the warning screen the app starts. connect announces a new connection
 * and runs the main looper so the app's receiver reacts. warning drains the application's started
 * screens and returns the first SafeDialogActivity intent, discarding any others. Tests marked
 * mcc904 run with the safety options on; the others run with them off, which lets a circle post be
 * copied. A circle post's menu is built on a real context menu object to see what it offers.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import com.welbefen.kit.R;
import com.welbefen.kit.SafeConfig.SafeDialogActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.plugin.web.MXWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network safety (SafeConfig, set up by AppApplication): with mx_is_wifi_exit_app on (values-mcc904), the app
 * warns when the device comes on Wi-Fi or an APN not in apn_name, and its exit button logs out to the login
 * screen; with it off nothing happens. There too mx_is_allow_circle_and_web_copy_message is off: a circle post's
 * menu offers no Copy and a web page's long press (text selection) is taken away.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeNetworkTest {

    private Application app;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    // The device's connection changes, as the system announces it.
    private void connect(int type, String apn) {
        // A connected, available network of the given type with subtype 0; its extra info carries
        // the APN name, null for Wi-Fi.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo(apn);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper, so idling it makes the app's check run
        // before connect returns.
        ShadowLooper.idleMainLooper();
    }

    // The warning the app started since the last call, or null.
    private Intent warning() {
        Intent intent;
        // Every started screen up to and including the warning is consumed, so a later call sees
        // only screens started afterwards.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && SafeDialogActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void onWifiTheAppWarnsAndExitsToLogin() throws Exception {
        // Drains the screens started during login, so the next warning found comes from the
        // connection change.
        warning();
        connect(ConnectivityManager.TYPE_WIFI, null);
        Intent shown = warning();
        assertNotNull(shown);
        Activity dialog = AppHost.start(shown);
        // The negative button leaves the dialog open and keeps the user's token.
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isFinishing());
        assertNotNull(MXPreferenceEngine.getInstance(app).getUserToken());

        // The positive button finishes main and the dialog, opens the login screen and removes the
        // token.
        dialog.findViewById(R.id.positiveButton).performClick();
        AppHost.await(main::isFinishing);
        assertTrue(dialog.isFinishing());
        assertTrue(AppHost.next(main) instanceof LoginActivity);
        assertNull(MXPreferenceEngine.getInstance(app).getUserToken());
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void onMobileOnlyTheListedApnPasses() throws Exception {
        warning();
        // "internet" is the listed APN, so no warning follows; "cmwap" is not, so one does.
        connect(ConnectivityManager.TYPE_MOBILE, "internet");
        assertNull(warning());
        connect(ConnectivityManager.TYPE_MOBILE, "cmwap");
        assertNotNull(warning());
    }

    // A long press on the circle post's text: the context menu it offers.
    private ContextMenu pressPost(Activity circle, String text) throws Exception {
        ListView feed = (ListView) circle.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(feed).contains(text));
        View content = CircleScreens.row(feed, text).findViewById(R.id.content);
        // ContextMenuBuilder is an internal Android class, so it is built by reflection with the
        // activity as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(circle);
        // The post's content view fills the menu as a long press would.
        content.createContextMenu(menu);
        return menu;
    }

    @Test
    public void aCirclePostIsCopiedFromItsMenu() throws Exception {
        Activity circle = CircleScreens.openCircleTab(main);
        ContextMenu menu = pressPost(circle, "Welcome to the company circle");
        assertEquals("Copy", menu.getItem(0).getTitle().toString());
        // Selecting Copy goes through the activity's menu handler, which places the post's text in
        // the clipboard.
        circle.onContextItemSelected(menu.getItem(0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Welcome to the company circle", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void withCopyingOffACirclePostOffersNoCopy() throws Exception {
        Activity circle = CircleScreens.openCircleTab(main);
        // With copying off, the post's menu gets no items at all.
        assertEquals(0, pressPost(circle, "Welcome to the company circle").size());
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void withCopyingOffAWebPageTakesNoLongPress() throws Exception {
        Intent intent = new Intent(main, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/pages/notice.html");
        WebPage page = new WebPage(AppHost.start(intent));
        // The long press that would start the web view's text selection is taken (Robolectric's web view keeps it).
        View.OnLongClickListener press = shadowOf(page.view).getOnLongClickListener();
        // The web view has a long-click listener, and it reports the press consumed.
        assertTrue(press != null && press.onLongClick(page.view));
    }

    @Test
    public void offNothingWarnsOnWifi() throws Exception {
        warning();
        connect(ConnectivityManager.TYPE_WIFI, null);
        // With the options off, Wi-Fi starts no warning and main stays open.
        assertNull(warning());
        assertFalse(main.isFinishing());
    }
}
