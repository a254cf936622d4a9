package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.im.ConversationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ChatArea;
import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Contacts jobs that lead into chat, behind the chat licence: the group chats kept in contacts and a chat from a
 * person's card, each started as its entry starts it once the licence allows, and the card's gate refusing.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsChatTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void groupChatsKeptInContactsAreListedAndOneIsRemoved() throws Exception {
        // started as the contacts home's group chats entry starts it
        Activity groups = AppHost.start(new Intent(main, GroupContactActivity.class));
        final ListView list = (ListView) groups.findViewById(R.id.list);
        AppHost.await(() -> ContactsHost.shows(list, "Project team"));
        // Row 0 is long-clicked and the removal confirmed on the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        CircleScreens.tapOnDialog("OK");
        AppHost.await(() -> !ContactsHost.shows(list, "Project team"));
        // The row going away on screen does not prove the server removal, so that is awaited
        // separately.
        AppHost.await(() -> savedGroupChats().isEmpty());
    }

    private java.util.Set<Integer> savedGroupChats() {
        return server.area(ContactsArea.class).savedGroupChatsOf(101);
    }

    @Test
    public void theCardOffersNoChatWithoutTheChatLicence() throws Exception {
        Activity card = AppHost.start(new Intent(main, ContactDetailActivity.class).putExtra("person_id", 103));
        AppHost.await(() -> AppHost.texts(card).contains("wangwu@welbefen.example"));
        // With the chat licence off, the chat button is GONE and not just disabled.
        assertFalse(MXFeatureEngine.getInstance(card).isIMEnable());
        assertEquals(View.GONE, card.findViewById(R.id.contact_detail_chat).getVisibility());
    }

    @Test
    public void aChatOpenedFromTheCardIsMadeByItsFirstMessage() throws Exception {
        // the draft chat the card's chat button opens with a person one has no chat with yet
        Conversation draft = new Conversation();
        draft.setMulti_user("false");
        draft.setInterlocutor_user_ids("103");
        draft.setCreator_id(101);
        draft.setUpdate_at(String.valueOf(System.currentTimeMillis()));
        draft.setDraft("true");
        draft.setTop_at("");
        draft.setCurrent_user_id(101);
        // The draft takes its hash as a local conversation id. On the server the chat shows up
        // once the first message is sent.
        draft.setConversation_id(draft.hashCode());
        Activity chat = AppHost.start(new Intent(main, ConversationActivity.class).putExtra("conversation_object", draft));
        AppHost.type(chat, R.id.message_edit, "Hello Wang Wu");
        AppHost.click(chat, R.id.message_send_btn);
        ChatArea area = server.area(ChatArea.class);
        AppHost.await(() -> area.conversationOf(101, 103) != null);
        java.util.List<JSONObject> sent = area.messages(area.conversationOf(101, 103).getIntValue("id"));
        // The last message of the chat is the one just sent.
        assertEquals("Hello Wang Wu", sent.get(sent.size() - 1).getString("body"));
    }

    @Test
    public void aOneTapCallWithoutAVideoAppMakesTheChatAndAsksForTheApp() throws Exception {
        // as the host calls it for a person: the chat is made first, then the call goes to the app-center video app
        com.welbefen.kit.MXUIEngine.getInstance().getContactManager().startConferenceQuickly(main, 103, 101, 1);
        ChatArea area = server.area(ChatArea.class);
        AppHost.await(() -> area.conversationOf(101, 103) != null);
        // Without the video app installed, the install alert toast is shown.
        AppHost.await(() -> AppHost.string(R.string.mx_app_store_app_install_alert).equals(AppHost.lastToast()));
    }
}
