package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.chat.LocationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import server.ChatArea;
import server.UploadArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab: the conversation list as the login sync fills it, opening a conversation, sending. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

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
        // The list is filled by the login sync, so each test waits until the sync's rows are
        // shown.
        ChatScreens.awaitListShows(tab, "Company News");
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void loginSyncFillsTheListWithNamesLastMessagesAndUnreadCounts() {
        String shown = ChatScreens.shown(ChatScreens.conversationList(tab));
        // A row reads as the name, a newline, then the last message.
        assertTrue(shown, shown.contains("Li Si\nCome by for the contract."));
        assertTrue(shown, shown.contains("Project team\nThanks, glad to be here."));
        assertTrue(shown, shown.contains("The new canteen opens on Friday."));
        // Li Si's row carries 2 unread messages; the count may show later than the row does.
        AppHost.await(() -> ChatScreens.texts(ChatScreens.row(ChatScreens.conversationList(tab), "Li Si")).contains("2"));
    }

    @Test
    public void refreshBringsAMessageSentMeanwhile() {
        // The message is added on the server only; the client learns of it through the refresh.
        chat.addMessage(1, server.account("lisi"), "text_message", "The contract is signed.", null);
        MXKit.getInstance().refreshConversations(tab, null, false);
        final ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> ChatScreens.shown(list).contains("The contract is signed."));
    }

    @Test
    public void openingAConversationShowsItsMessagesAndMarksThemRead() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        assertTrue(conversation instanceof ConversationActivity);
        final ListView messageList = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.shown(messageList).contains("Hello Li Si, are you in the office today?"));
        String shown = ChatScreens.shown(messageList);
        assertTrue(shown, shown.contains("Come by for the contract."));
        List<JSONObject> messages = chat.messages(1);
        int last = messages.get(messages.size() - 1).getIntValue("id");
        // Opening the chat moves 101's read mark for conversation 1 to its newest message id.
        AppHost.await(() -> chat.readMark(101, 1) == last);
    }

    @Test
    public void sentTextReachesTheServerAndShows() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        AppHost.type(conversation, R.id.message_edit, "See you at three.");
        AppHost.click(conversation, R.id.message_send_btn);
        AppHost.await(() -> "See you at three.".equals(last(chat.messages(1)).getString("body")));
        assertEquals(101, last(chat.messages(1)).getIntValue("sender_id"));
        assertTrue(ChatScreens.shown((ListView) conversation.findViewById(R.id.conversation_message_list))
                .contains("See you at three."));
    }

    @Test
    public void removedConversationLeavesTheListOnly() {
        ChatScreens.longPress(ChatScreens.conversationList(tab), "Li Si");
        // The first item of the long-press dialog removes the conversation from the list.
        ChatScreens.pickDialogItem(0);
        final ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> !ChatScreens.shown(list).contains("Li Si"));
        assertTrue(ChatScreens.shown(list).contains("Project team"));
        // The removal is local to the list: on the server, 101 is still a member.
        assertTrue(chat.conversation(1).getJSONArray("members").contains(101));
    }

    @Test
    public void newOneToOneChatIsMadeByItsFirstMessage() throws Exception {
        AppHost.click(tab, R.id.title_right_new_chat);
        // 103 is Wang Wu.
        ChatScreens.pickPeople(server, main, tab, 103);
        final Activity conversation = AppHost.next(main);
        assertTrue(AppHost.texts(conversation), AppHost.texts(conversation).contains("Wang Wu"));
        AppHost.type(conversation, R.id.message_edit, "Hi Wang Wu");
        AppHost.click(conversation, R.id.message_send_btn);
        // The conversation exists on the server only once the first message is sent; until then
        // this is null.
        AppHost.await(() -> chat.conversationOf(101, 103) != null);
        JSONObject made = chat.conversationOf(101, 103);
        assertEquals("Hi Wang Wu", last(chat.messages(made.getIntValue("id"))).getString("body"));
        final ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> ChatScreens.shown(list).contains("Hi Wang Wu"));
    }

    @Test
    public void groupOfSeveralPeopleIsCreatedAndOpened() throws Exception {
        AppHost.click(tab, R.id.title_right_new_chat);
        // Zhao Liu (104): a person of the directory without a login account
        ChatScreens.pickPeople(server, main, tab, 102, 104);
        final Activity conversation = AppHost.next(main);
        assertTrue(conversation instanceof ConversationActivity);
        JSONObject group = chat.newestMadeBy(101);
        assertTrue(group.getBooleanValue("multi"));
        // 101 and the two people picked make 3 members.
        assertEquals(3, group.getJSONArray("members").size());
        // The group title shows the member count in parentheses.
        assertTrue(AppHost.texts(conversation), AppHost.texts(conversation).contains("(3)"));
    }

    @Test
    public void ownMessageIsRevokedWithinItsTimeAndRefusedAfter() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        final ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.type(conversation, R.id.message_edit, "Wrong number");
        AppHost.click(conversation, R.id.message_send_btn);
        AppHost.await(() -> "Wrong number".equals(last(chat.messages(1)).getString("body")));
        // The revoke item appears only once the sent message is known to the server, so the test
        // waits for the menu to offer it.
        AppHost.await(() -> ChatScreens.messageMenu(messages, "Wrong number")
                .contains(AppHost.string(R.string.mx_ask_cancel_conversation_message)));
        ChatScreens.pickDialogItem(AppHost.string(R.string.mx_ask_cancel_conversation_message));
        // Revoking replaces the last message with one of type revoked_message.
        AppHost.await(() -> "revoked_message".equals(last(chat.messages(1)).getString("message_type")));
        AppHost.await(() -> !ChatScreens.shown(messages).contains("Wrong number"));

        // The oldest message is past its revoke time. The request is refused with a toast, and the
        // server keeps it as text.
        ChatScreens.messageMenu(messages, "Hello Li Si");
        ChatScreens.pickDialogItem(AppHost.string(R.string.mx_ask_cancel_conversation_message));
        AppHost.await(() -> AppHost.lastToast() != null && AppHost.lastToast().contains("can't be revoked"));
        assertEquals("text_message", chat.messages(1).get(0).getString("message_type"));
        // back to the list: the row no longer shows the recalled text
        assertTrue(ChatScreens.shown(ChatScreens.backToList(main, conversation)).contains("Li Si\nYou recalled"));
    }

    @Test
    public void locationFromThePanelIsSentAsALocationMessage() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_map_location));
        ShadowActivity.IntentForResult picker = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(LocationActivity.class.getName(), picker.intent.getComponent().getClassName());
        // the location screen's answer: the place picked on the host's map and its screenshot
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent place = new Intent();
        place.putExtra(Constant.LOCATION_TITLE, "Head office");
        place.putExtra(Constant.LOCATION_SMALL_TITLE, "1 Main Street");
        // NO_WRAP keeps the Base64 text free of line breaks.
        place.putExtra(Constant.LOCATION_IMAGE, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        place.putExtra(Constant.LOCATION_LATITUDE, 39.9);
        place.putExtra(Constant.LOCATION_LONGITUDE, 116.4);
        // Delivers the result to the conversation as if the location screen had returned it.
        shadowOf(conversation).receiveResult(picker.intent, Activity.RESULT_OK, place);
        AppHost.await(() -> "plugin_message".equals(last(chat.messages(1)).getString("message_type")));
        // A plugin message's body is JSON that holds a key naming the plugin and its data.
        JSONObject sent = com.alibaba.fastjson.JSON.parseObject(last(chat.messages(1)).getString("body"));
        assertEquals("mx_location", sent.getString("key"));
        assertTrue(sent.getString("data").contains("Head office"));
    }

    @Test
    public void filePickedIsUploadedAndSentAsAFileMessage() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_toast_file));
        ShadowActivity.IntentForResult picker = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        File file = new File(conversation.getFilesDir(), "minutes.txt");
        Files.write(file.toPath(), "Minutes of the Monday meeting".getBytes(StandardCharsets.UTF_8));
        // the file picker's answer, as it gives it
        Intent picked = new Intent();
        // The extra is keyed by the class's canonical name. Each list holds the one file, and the
        // count is 1.
        picked.putExtra(FilePickerParcelObject.class.getCanonicalName(), new FilePickerParcelObject(
                Arrays.asList(file.getPath()), Arrays.asList(file.getName()), Arrays.asList("txt"),
                Arrays.asList(""), new boolean[]{false}, new boolean[]{false}, 1, null, 0));
        shadowOf(conversation).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        AppHost.await(() -> "minutes.txt".equals(last(chat.messages(1)).getString("name")));
        assertEquals("file", last(chat.messages(1)).getString("message_type"));
        // The message refers to the upload by id; its stored bytes must equal the file's contents.
        int fileId = last(chat.messages(1)).getIntValue("file_id");
        assertEquals("Minutes of the Monday meeting",
                new String(server.area(UploadArea.class).bytes(fileId), StandardCharsets.UTF_8));
    }

    @Test
    public void serviceAccountChatOpensFromTheKitApiAndTakesAReply() throws Exception {
        MXAPI.getInstance(tab).showConversationByOcuOwnerId(tab, 201, 201);
        final Activity conversation = AppHost.next(main);
        // The shown text uses non-breaking spaces, which are turned into plain spaces before
        // matching.
        assertTrue(AppHost.texts(conversation).replace('\u00a0', ' ').contains("The new canteen opens on Friday."));
        AppHost.type(conversation, R.id.message_edit, "Which floor?");
        AppHost.click(conversation, R.id.message_send_btn);
        // The service account's chat is conversation 3 on the server.
        AppHost.await(() -> "Which floor?".equals(last(chat.messages(3)).getString("body")));
    }

    @Test
    public void olderMessagesShowWhenAskedFor() throws Exception {
        // 24 new lines plus the 2 already unread make the 26 unread messages.
        for (int i = 1; i <= 24; i++) {
            chat.addMessage(1, server.account("lisi"), "text_message", "Line " + i + " of the minutes", null);
        }
        // The test waits for the synced newest line before opening the chat, so the chat opens
        // with all 24 lines.
        ChatScreens.awaitListShows(tab, "Line 24 of the minutes");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        ListView list = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.shown(list).contains("Line 24 of the minutes"));
        // the chat opens with all its unread messages (26): the oldest, one's own, waits
        assertTrue(!ChatScreens.shown(list).contains("Hello Li Si, are you in the office today?"));
        AppHost.click(conversation, R.id.conversation_load_earlier);
        assertTrue(ChatScreens.shown(list).contains("Hello Li Si, are you in the office today?"));
        // After loading earlier messages, every server message is shown once: there is no gap and
        // no duplicate.
        assertEquals(chat.messages(1).size(), list.getAdapter().getCount());
    }

    /**
     * The list must not be empty, or indexing fails.
     */
    private static JSONObject last(List<JSONObject> messages) {
        return messages.get(messages.size() - 1);
    }
}
