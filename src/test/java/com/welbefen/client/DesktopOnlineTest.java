/*
 * Checks the chat list's banner for a desktop session against the server's account state. One test
 * marks zhangsan's desktop as logged in through PushArea before logging in. It then follows the
 * banner to PCLoginStatusActivity, turns mute on and logs the desktop out, checking each change in
 * the account's online_status. The other test logs in with no desktop session and expects no
 * banner. The settle step runs after each test.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.CheckBox;

import com.welbefen.kit.ui.PCLoginStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PushArea;
import server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The desktop session seen from the phone: the chat list's banner, mute while it is on, and logging it out. */
@RunWith(RobolectricTestRunner.class)
public class DesktopOnlineTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() {
        ChatScreens.settle();
    }

    @Test
    public void bannerOpensTheDesktopScreenWhichMutesAndLogsTheDesktopOut() throws Exception {
        // Set before login so the first status the app loads already has a desktop session.
        server.area(PushArea.class).desktopLogin(server.account("zhangsan"), true);
        Activity main = AppHost.login("zhangsan", "zs123456");
        String pc = AppHost.string(R.string.mx_pc_login_status_other_login_side_pc);
        AppHost.await(() -> AppHost.texts(main).contains(pc));
        // The main screen is an ActivityGroup; the chat list is its local activity registered
        // under "chat".
        Activity chat = ((ActivityGroup) main).getLocalActivityManager().getActivity("chat");
        chat.findViewById(R.id.rl_mx_tab_chat_pc_login).performClick();
        Activity desktop = AppHost.next(chat);
        assertTrue(desktop instanceof PCLoginStatusActivity);
        ((CheckBox) desktop.findViewById(R.id.pc_login_mute)).setChecked(true);
        // Checking mute is sent to the server and lands in online_status as mute_if_desktop_login.
        AppHost.await(() -> server.account("zhangsan").getJSONObject("online_status").getBooleanValue("mute_if_desktop_login"));
        AppHost.click(desktop, R.id.pc_login_logout);
        // The desktop screen finishes after the logout, and only then is pc_online expected to be
        // false.
        AppHost.await(desktop::isFinishing);
        assertFalse(server.account("zhangsan").getJSONObject("online_status").getBooleanValue("pc_online"));
    }

    @Test
    public void withoutADesktopSessionThereIsNoBanner() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity chat = ((ActivityGroup) main).getLocalActivityManager().getActivity("chat");
        // isShown is false if the banner or any of its parents is not visible.
        assertFalse(chat.findViewById(R.id.rl_mx_tab_chat_pc_login).isShown());
    }
}
