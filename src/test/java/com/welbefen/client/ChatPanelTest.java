/*
 * Robolectric tests for chat features beyond plain messages: approving a request from its
 * notification row, sending a phone-book contact card, opening received cards, starting a topic,
 * opening a server app from the panel, close friends in a group's VIP setting, and a host's custom
 * row in the conversation list. setUp logs in and waits until the chat tab lists a known row, so
 * every test begins with conversations loaded. When a screen started for a result finishes, the
 * test passes its result code and intent to the starter itself with receiveResult. Outcomes are
 * checked on the server's chat area and on the visible lists.
 */
package com.welbefen.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.view.View;
import android.widget.ListView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CustomConversationCreater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.circle.NewMessageTopicActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.im.ConversationAtPersonActivity;
import com.welbefen.kit.internal.im.ConversationVipMessageListActivity;
import com.welbefen.kit.internal.im.ConversationVipSettingActivity;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.contact.LocalContactListActivity;

import java.util.Collections;
import java.util.List;

import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXConversationTopicsActivity;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Further jobs of the chat screen: requests approved from their notification, cards, topics, the apps panel. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest {

    /**
     * Server, its chat area, the main activity after login, and the chat tab; the tests share them
     * and every open starts from the tab.
     */
    private StandInServer server;
    private ChatArea chat;
    private Activity main;
    private Activity tab;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        main = AppHost.login("zhangsan", "zs123456");
        tab = ChatScreens.chatTab(main);
        // Seeing this row shows that the list has loaded before any test taps into it.
        ChatScreens.awaitListShows(tab, "Company News");
    }

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so work left pending does not reach the next
        // one.
        ChatScreens.settle();
    }

    @Test
    public void requestShownAsANotificationIsApprovedInTheChat() throws Exception {
        // addRequest returns the request as JSON; its request_id is kept so the server's state can
        // be read later.
        int request = chat.addRequest(1, server.account("lisi"), "Leave request", "Friday off, please")
                .getIntValue("request_id");
        // The request's title shows up in the conversation list before the chat is opened.
        ChatScreens.awaitListShows(tab, "Leave request");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, "Leave request") != null);
        View row = ChatScreens.row(messages, "Leave request");
        // The row shows an action button, but the tap goes to the surrounding layout; idling the
        // main looper then runs what the click posted.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification_action_btn).getVisibility());
        row.findViewById(R.id.notification_action_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The server must record the approval and the deciding user's id, 101; then the row must
        // show the agreed string.
        AppHost.await(() -> "approved".equals(chat.request(request).getString("state")));
        assertEquals(101, chat.request(request).getIntValue("decided_by"));
        AppHost.await(() -> ChatScreens.texts(ChatScreens.row(messages, "Leave request"))
                .contains(AppHost.string(R.string.mx_conversation_notification_has_agree)));
    }

    @Test
    public void contactCardFromThePhoneBookIsSentFromThePanel() throws Exception {
        // A content provider built under the com.android.contacts authority answers the phone-book
        // queries. READ_CONTACTS is granted before the chat opens, so the list can be read.
        HostPhoneBook phoneBook = Robolectric.buildContentProvider(HostPhoneBook.class).create("com.android.contacts").get();
        phoneBook.add("Bob Liu", "13900000002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity conversation = open("Li Si");
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_contact_card));
        // The panel entry starts an intermediate activity, which in turn starts the phone book;
        // both are taken in order.
        Activity relay = AppHost.next(conversation);
        Activity book = AppHost.next(relay);
        assertTrue(book instanceof LocalContactListActivity);
        AdapterView<?> list = (AdapterView<?>) book.findViewById(R.id.contact_list);
        AppHost.await(() -> ContactsHost.shows(list, "Bob Liu"));
        ContactsHost.tap(list, "Bob Liu");
        // The title's right button confirms the choice, and the book's result is handed to the
        // relay activity that started it.
        AppHost.click(book, R.id.title_right_button);
        shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent,
                shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        // The card goes out as a plugin_message. Its body is JSON with the key contact_card and a
        // data string that holds JSON again, where mobile is the chosen number.
        AppHost.await(() -> "plugin_message".equals(last(chat.messages(1)).getString("message_type")));
        JSONObject sent = JSON.parseObject(last(chat.messages(1)).getString("body"));
        assertEquals("contact_card", sent.getString("key"));
        assertEquals("13900000002", JSON.parseObject(sent.getString("data")).getString("mobile"));
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.shown(messages).contains("13900000002"));
    }

    @Test
    public void receivedCardsOpenThePersonsProfileAndTheServiceAccountsPage() throws Exception {
        // A user card for personID 103 with an empty avatar, sent as a contact_card plug-in.
        JSONObject card = new JSONObject();
        card.put("businessCardType", "user");
        card.put("personID", "103");
        card.put("name", "Wang Wu");
        card.put("avatar", "");
        chat.addMessage(1, server.account("lisi"), "plugin_message", plugin("contact_card", card), null);
        // A service-account card for id 201, sent as an ocu_card plug-in.
        JSONObject ocu = new JSONObject();
        ocu.put("id", "201");
        ocu.put("name", "Company News");
        ocu.put("avatar_url", "");
        chat.addMessage(1, server.account("lisi"), "plugin_message", plugin("ocu_card", ocu), null);
        // The list's preview for plug-in messages shows the plug-in string once the messages have
        // arrived.
        ChatScreens.awaitListShows(tab, AppHost.string(R.string.mx_conversation_list_plugin));
        Activity conversation = open("Li Si");
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, "Wang Wu") != null);
        View row = ChatScreens.row(messages, "Wang Wu");
        assertTrue(ChatScreens.texts(row).contains(AppHost.string(R.string.mx_chat_card_business)));
        // tapOn passes the tap to the nearest view that handles clicks, the way a finger's tap
        // would reach it.
        tapOn(row.findViewById(R.id.name));
        Activity profile = AppHost.next(conversation);
        assertTrue(profile instanceof ContactDetailActivity);
        // Waits for the profile's loaded details, which must include that number.
        AppHost.await(() -> AppHost.texts(profile).contains("13800000003"));

        AppHost.await(() -> ChatScreens.row(messages, AppHost.string(R.string.mx_service_contact)) != null);
        // The service card's row is found by its service-contact label; it opens the public page,
        // which must show the account's name.
        tapOn(ChatScreens.row(messages, AppHost.string(R.string.mx_service_contact)).findViewById(R.id.name));
        Activity page = AppHost.next(conversation);
        assertTrue(page instanceof ContactDetailPublicActivity);
        AppHost.await(() -> AppHost.texts(page).contains("Company News"));
    }

    @Test
    public void topicStartedFromThePanelIsSentAndListedAmongTheChatsTopics() throws Exception {
        Activity conversation = open("Project team");
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_topic));
        Activity composer = AppHost.next(conversation);
        assertTrue(composer instanceof NewMessageTopicActivity);
        AppHost.type(composer, R.id.text, "Where do we hold the launch party?");
        AppHost.click(composer, R.id.title_right_button);
        // The composer finishes after sending; its result is then handed to the chat, which
        // started it for a result.
        AppHost.await(composer::isFinishing);
        shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivityForResult().intent,
                shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        // The topic goes to chat 2 as an interact_message, and the server's first topic for that
        // chat holds the typed text.
        AppHost.await(() -> "interact_message".equals(last(chat.messages(2)).getString("message_type")));
        assertEquals("Where do we hold the launch party?", chat.topics(2).get(0).getString("body"));
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.shown(messages).contains("Where do we hold the launch party?"));

        // Chat details, then the topic entry in settings, must lead to a list that shows the new
        // topic.
        AppHost.click(conversation, R.id.person_multi_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversation_chat_topic_layout);
        Activity list = AppHost.next(settings);
        assertTrue(list instanceof MXConversationTopicsActivity);
        AppHost.await(() -> AppHost.texts(list).contains("Where do we hold the launch party?"));
    }

    @Test
    public void serverAppShownInTheMorePanelIsOpenedFromTheChat() throws Exception {
        // the app center's list, as its tab loads it
        AppCenterHost.freeStorage();
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") != null);
        AppCenterHost.openTab(main, "chat");
        Activity conversation = open("Li Si");
        ChatScreens.panelEntry(conversation, "Drive");
        // Drive is started plainly, not for a result, so it is taken with getNextStartedActivity.
        Intent drive = shadowOf(conversation).getNextStartedActivity();
        assertEquals(PanMainActivity.class.getName(), drive.getComponent().getClassName());
        // opened for this chat (Li Si's, 1): a file picked there is sent to it (DriveTest#sendADriveFileToAChat)
        assertEquals(1, drive.getIntExtra("conversation_id_to_start_pan", -1));
    }

    /** The close-friend setting of the group "Project team", opened from its chat settings. */
    private Activity vipSetting() throws Exception {
        // Opens the group chat, its details, then the VIP setting entry, and returns the screen
        // that entry started.
        Activity conversation = open("Project team");
        AppHost.click(conversation, R.id.person_multi_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversating_vip_setting_layout);
        return AppHost.next(settings);
    }

    @Test
    public void closeFriendIsAddedAndRemovedInTheGroupsVipSetting() throws Exception {
        Activity vip = vipSetting();
        assertTrue(vip instanceof ConversationVipSettingActivity);
        // the user has let the app write to storage, which adding people asks for
        shadowOf(vip.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Adding people asks for the storage permission, so it is granted before the add button is
        // tapped.
        GridView grid = (GridView) vip.findViewById(R.id.vip_grid);
        // cell returns a view from a cell the adapter builds anew, not from the grid's on-screen
        // children; clicking it runs that view's listener.
        cell(grid, R.id.person_add_btn).performClick();
        ShadowLooper.idleMainLooper();
        Activity picker = AppHost.next(vip);
        assertTrue(picker instanceof ConversationAtPersonActivity);
        ListView people = (ListView) picker.findViewById(R.id.contact_list);
        AppHost.await(() -> ChatScreens.row(people, "Li Si") != null);
        ChatScreens.tap(people, "Li Si");
        AppHost.click(picker, R.id.btn_ok);
        // The picker's result goes back to the VIP screen, and the server must then list 102 among
        // 101's close friends in chat 2.
        shadowOf(vip).receiveResult(shadowOf(vip).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.await(() -> chat.closeFriendsOf(2, 101).contains(102));
        assertTrue(AppHost.texts(vip).contains("Li Si"));

        // The delete button first, then the cell's person_del; the main looper runs each click's
        // posted work before the next step, and the server's list must end up empty.
        cell(grid, R.id.person_delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        cell(grid, R.id.person_del).performClick();
        ShadowLooper.idleMainLooper();
        AppHost.await(() -> chat.closeFriendsOf(2, 101).isEmpty());
    }

    @Test
    public void closeFriendCheckedBeforeASearchIsTheOneAdded() throws Exception {
        Activity vip = vipSetting();
        shadowOf(vip.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cell((GridView) vip.findViewById(R.id.vip_grid), R.id.person_add_btn).performClick();
        ShadowLooper.idleMainLooper();
        Activity picker = AppHost.next(vip);
        ListView people = (ListView) picker.findViewById(R.id.contact_list);
        AppHost.await(() -> ChatScreens.row(people, "Li Si") != null);
        ChatScreens.tap(people, "Li Si");
        // the search leaves Wang Wu alone in the list, where Li Si was
        AppHost.type(picker, R.id.searchName, "Wang");
        AppHost.await(() -> ChatScreens.row(people, "Li Si") == null && ChatScreens.row(people, "Wang Wu") != null);
        AppHost.click(picker, R.id.btn_ok);
        shadowOf(vip).receiveResult(shadowOf(vip).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.await(() -> !chat.closeFriendsOf(2, 101).isEmpty());
        assertEquals(Collections.singletonList(102), chat.closeFriendsOf(2, 101));
    }

    @Test
    public void unreadMessageOfAVipIsListedAndThePickedOneShown() throws Exception {
        // The close-friend link and a message from that friend are seeded into chat 2.
        chat.addCloseFriend(2, 101, 102);
        chat.addMessage(2, server.account("lisi"), "text_message", "The budget is approved.", null);
        ChatScreens.awaitListShows(tab, "The budget is approved.");
        Activity conversation = open("Project team");
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        // The VIP-messages entry appears once the chat holds an unread message from a close
        // friend.
        AppHost.await(() -> conversation.findViewById(R.id.conversation_vip_messages).getVisibility() == View.VISIBLE);
        // the user has scrolled up to the oldest message
        messages.setSelection(0);
        AppHost.click(conversation, R.id.conversation_vip_messages);
        Activity vips = AppHost.next(conversation);
        assertTrue(vips instanceof ConversationVipMessageListActivity);
        ListView list = (ListView) vips.findViewById(R.id.list);
        AppHost.await(() -> ChatScreens.shown(list).contains("The budget is approved."));
        // Only close friends' messages are listed; the group's welcome text from someone else
        // stays out.
        assertTrue(!ChatScreens.shown(list).contains("Welcome to the project team."));
        ChatScreens.tap(list, "The budget is approved.");
        AppHost.await(vips::isFinishing);
        shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivityForResult().intent,
                shadowOf(vips).getResultCode(), shadowOf(vips).getResultIntent());
        // After the result, the selected item must be the picked message.
        assertEquals("The budget is approved.",
                ((ConversationMessage) messages.getItemAtPosition(messages.getSelectedItemPosition())).getBody_text());
    }

    @Test
    public void hostsCustomRowIsShownUpdatedOpenedAndRemoved() throws Exception {
        ChatManager chats = MXUIEngine.getInstance().getChatManager();
        // A one-element array lets the lambda record the key that the click passed.
        final String[] opened = new String[1];
        chats.setCustomConversationClickListener((context, key) -> opened[0] = key);
        CustomConversationCreater row = new CustomConversationCreater();
        row.setUniqueKey("expense://approvals");
        row.setName("Expense approvals");
        row.setLastMessage("2 claims are waiting");
        row.setLastMessageTime(System.currentTimeMillis());
        row.setUnreadCount(2);
        row.setNotify(true);
        // The row is listed under its name, with its last message after a newline in the shown
        // text.
        chats.createOrUpdateCustomConversation(tab, row);
        ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> ChatScreens.shown(list).contains("Expense approvals\n2 claims are waiting"));

        // The unread count is set by unique key; the row must show 5, and a tap must reach the
        // host's listener with the key.
        chats.updateCustomConversationUnreadCount(tab, 0, "expense://approvals", 5);
        AppHost.await(() -> ChatScreens.texts(ChatScreens.row(list, "Expense approvals")).contains("5"));
        ChatScreens.tap(list, "Expense approvals");
        assertEquals("expense://approvals", opened[0]);

        // Removing by key drops only that row; the group chat stays listed.
        chats.removeCustomConversation(tab, 0, "expense://approvals");
        AppHost.await(() -> !ChatScreens.shown(list).contains("Expense approvals"));
        assertTrue(ChatScreens.shown(list).contains("Project team"));

        // An empty unique key is refused, and the error toast is the last one shown.
        row.setUniqueKey("");
        chats.createOrUpdateCustomConversation(tab, row);
        assertEquals(AppHost.string(R.string.mx_conversation_custom_creater_error), AppHost.lastToast());
    }

    /** The view of that id, shown and taking taps, in the first of the grid's cells (as the grid makes them) holding one. */
    private static View cell(GridView grid, int id) {
        // Waits until the adapter has cells, then builds each one with getView and no convertView.
        // It returns the first view with that id that is visible and has a click listener, and
        // throws an AssertionError if none does.
        AppHost.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View found = grid.getAdapter().getView(i, null, grid).findViewById(id);
            if (found != null && found.getVisibility() == View.VISIBLE && found.hasOnClickListeners()) {
                return found;
            }
        }
        throw new AssertionError("no cell takes taps on the view " + id);
    }

    /** A finger's tap on a view: it reaches the nearest view that handles taps, itself or one holding it. */
    static void tapOn(View view) {
        View at = view;
        // Climbs through the parents until one has a click listener, then idles the main looper so
        // the work the click posted runs.
        while (!at.hasOnClickListeners()) {
            at = (View) at.getParent();
        }
        at.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Activity open(String chatName) throws Exception {
        // The chat opened from the tab is started by main, so it is taken from main.
        ChatScreens.tap(ChatScreens.conversationList(tab), chatName);
        return AppHost.next(main);
    }

    /** A plug-in message's body as the app sends one: the plug-in's key and its data. */
    private static String plugin(String key, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("key", key);
        // data is stored as a JSON string inside the body, not as a nested object, matching how a
        // sent card is read back in contactCardFromThePhoneBookIsSentFromThePanel.
        body.put("data", data.toJSONString());
        return body.toJSONString();
    }

    private static JSONObject last(List<JSONObject> messages) {
        // Returns the newest message; an empty list makes get throw.
        return messages.get(messages.size() - 1);
    }
}
