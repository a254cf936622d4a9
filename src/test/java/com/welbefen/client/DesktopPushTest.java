package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityGroup;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Job 43: a desktop that logs in while the phone runs is told through push, and the chat list shows its banner. */
public class DesktopPushTest extends ChatPushHost {

    @Test
    public void aDesktopLoginPushedWhileTheAppRunsShowsTheBanner() throws Exception {
        Activity chat = ((ActivityGroup) main).getLocalActivityManager().getActivity("chat");
        // Checked before the push, so a banner shown later comes from the push, not from the
        // login.
        assertFalse(chat.findViewById(R.id.rl_mx_tab_chat_pc_login).isShown());
        // The push is sent only after connected() returns, while the app runs.
        connected();
        push.desktopLogin(server.account("zhangsan"), true);
        String pc = AppHost.string(R.string.mx_pc_login_status_other_login_side_pc);
        await(() -> chat.findViewById(R.id.rl_mx_tab_chat_pc_login).isShown() && AppHost.texts(main).contains(pc));
    }
}
