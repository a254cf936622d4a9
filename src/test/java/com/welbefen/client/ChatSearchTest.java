/*
 * Logs in, waits for the "Project team" row so conversations are loaded, and opens the common
 * search from the chat tab. Typing "contract" must bring up Li Si, found through a message's text,
 * and typing "Project" must bring up the group by name. The final settle keeps this test's sync
 * away from the next one.
 */
package com.welbefen.client;

import android.app.Activity;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Searching chats from the chat tab: conversations by name, messages by their text (local). */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {

    @Test
    public void searchFindsTheConversationAndTheMessage() throws Exception {
        AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Project team");
        AppHost.click(tab, R.id.search_btn);
        final Activity search = AppHost.next(main);
        assertTrue(search instanceof CommonSearchActivity);
        AppHost.type(search, R.id.search_input, "contract");
        AppHost.await(() -> AppHost.texts(search).contains("Li Si"));
        AppHost.type(search, R.id.search_input, "Project");
        AppHost.await(() -> AppHost.texts(search).contains("Project team"));
        ChatScreens.settle();
    }
}
