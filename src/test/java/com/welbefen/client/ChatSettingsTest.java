package com.welbefen.client;

import android.app.Activity;
import android.widget.Switch;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.im.ConversationAnnounceActivity;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.internal.im.ConversationSettingChangeNameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A group's settings, opened from its chat: rename, announcement, mute, leave. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    private StandInServer server;
    private ChatArea chat;
    private Activity main;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ChatScreens.chatTab(main);
        // "Project team" is conversation 2 on the server, the id every test below reads.
        ChatScreens.awaitListShows(tab, "Project team");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Project team");
        Activity conversation = AppHost.next(main);
        // A group chat opens its settings through the multi-person button, not the one-to-one
        // person button.
        AppHost.click(conversation, R.id.person_multi_detail_button);
        settings = AppHost.next(conversation);
        assertTrue(settings instanceof ConversationSettingActivity);
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void groupIsRenamed() throws Exception {
        AppHost.click(settings, R.id.conversatin_name_change_layout);
        Activity rename = AppHost.next(settings);
        assertTrue(rename instanceof ConversationSettingChangeNameActivity);
        AppHost.type(rename, R.id.changed_name, "Launch team");
        AppHost.click(rename, R.id.title_right_button);
        // The rename must reach the server before the rename screen closes.
        AppHost.await(() -> "Launch team".equals(chat.conversation(2).getString("name")));
        AppHost.await(rename::isFinishing);
    }

    @Test
    public void announcementIsShownAndChanged() throws Exception {
        AppHost.await(() -> AppHost.texts(settings).contains("Weekly meeting on Monday at 10:00"));
        AppHost.click(settings, R.id.rl_mx_conversation_messagae_setting_announce);
        Activity announce = AppHost.next(settings);
        assertTrue(announce instanceof ConversationAnnounceActivity);
        // The title button is pressed before and after typing; the second press sends the new
        // announcement.
        AppHost.click(announce, R.id.title_right_button);
        AppHost.type(announce, R.id.announce_content, "Weekly meeting moves to Tuesday");
        AppHost.click(announce, R.id.title_right_button);
        AppHost.await(() -> "Weekly meeting moves to Tuesday".equals(chat.conversation(2).getString("notice")));
        AppHost.await(announce::isFinishing);
    }

    @Test
    public void muteReachesTheServer() {
        Switch notify = (Switch) settings.findViewById(R.id.conversatin_notify_check);
        // Notifications start on, so one click mutes the group.
        assertTrue(notify.isChecked());
        notify.performClick();
        // The remind map is keyed by the user id as a string. A false value for "101" means muted.
        AppHost.await(() -> chat.conversation(2).getJSONObject("remind").containsKey("101"));
        assertFalse(chat.conversation(2).getJSONObject("remind").getBooleanValue("101"));
    }

    @Test
    public void leavingTheGroupTakesTheUserOut() {
        AppHost.click(settings, R.id.exit_btn);
        // Leaving takes effect only after the confirmation dialog's OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppHost.await(() -> !chat.conversation(2).getJSONArray("members").contains(101));
        // Two members remain once 101 has left.
        assertEquals(2, chat.conversation(2).getJSONArray("members").size());
    }

    @Test
    public void groupQrCodeIsShownFromTheServer() throws Exception {
        AppHost.click(settings, R.id.conversatin_qrcode_layout);
        Activity qr = AppHost.next(settings);
        android.widget.ImageView image = (android.widget.ImageView) qr.findViewById(R.id.conversation_qr_image);
        AppHost.await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The QR image comes from the server as a bitmap that is 200 pixels wide.
        assertEquals(200, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The link encoded in the QR code carries the group's conversation id.
        assertTrue(chat.qrCodeLink(2).contains("conversation_id=2"));
    }

    @Test
    public void chatRecordIsSearchedByText() throws Exception {
        AppHost.click(settings, R.id.conversation_search_chat_record_layout);
        Activity record = AppHost.next(settings);
        AppHost.click(record, R.id.search_btn);
        Activity search = AppHost.next(record);
        AppHost.type(search, R.id.search_input, "glad");
        // Runs the main looper for a second so that the typed query's search can finish before the
        // list is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.widget.ListView hits = (android.widget.ListView) search.findViewById(R.id.mx_conversation_search_result_list);
        String shown = ChatScreens.shown(hits);
        assertTrue(shown, shown.contains("glad to be here"));
        // A message of the same group that lacks "glad" must not be listed.
        assertTrue(shown, !shown.contains("Welcome to the project team."));
    }
}
