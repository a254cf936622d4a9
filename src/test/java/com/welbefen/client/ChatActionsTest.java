package com.welbefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.view.dialog.FileConversationClickDialog;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Actions on a chat's messages: forward, send again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    private StandInServer server;
    /**
     * The server area that stores chat messages; tests read it and also change it, adding messages
     * and pausing sending.
     */
    private ChatArea chat;
    private Activity main;
    private Activity conversation;
    /**
     * The conversation's message list; rows are found in it by their shown text through
     * ChatScreens.
     */
    private ListView messages;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Project team");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        // The conversation is started on behalf of main, so the started intent is taken from main.
        conversation = AppHost.next(main);
        messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        // The setup finishes only once this message shows, so the list has loaded before any test
        // looks for rows.
        AppHost.await(() -> ChatScreens.shown(messages).contains("Come by for the contract."));
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void messageForwardedToAnotherChatReachesIt() throws Exception {
        ChatScreens.messageMenu(messages, "Come by for the contract.");
        ChatScreens.pickDialogItem(AppHost.string(R.string.mx_ask_forward_conversation_message));
        Activity picker = AppHost.next(conversation);
        assertTrue(picker instanceof ConversationSelecterActivity);
        ListView chats = (ListView) picker.findViewById(R.id.list);
        // The picker loads its chats asynchronously, so the test waits for the row before tapping
        // it.
        AppHost.await(() -> ChatScreens.row(chats, "Project team") != null);
        ChatScreens.tap(chats, "Project team");
        // "Forward to Project team?" confirmed with its "Send"
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The forward is confirmed on the server when the newest message of conversation 2 has
        // this body.
        AppHost.await(() -> "Come by for the contract.".equals(last(chat.messages(2)).getString("body")));
        // The forwarded copy is stored with sender 101.
        assertEquals(101, last(chat.messages(2)).getIntValue("sender_id"));
        // once the forward is through, back in the list Project team's row shows the forwarded text
        AppHost.await(picker::isFinishing);
        // shown joins texts with newlines, so this matches the row's name directly followed by its
        // last-message text.
        assertTrue(ChatScreens.shown(ChatScreens.backToList(main, conversation)).contains("Project team\nCome by for the contract."));
    }

    @Test
    public void failedMessageIsSentAgainFromItsMark() throws Exception {
        // While sending is paused, the server refuses the message and the app shows a toast
        // containing "paused".
        chat.pauseSending(true);
        AppHost.type(conversation, R.id.message_edit, "Are you there?");
        AppHost.click(conversation, R.id.message_send_btn);
        AppHost.await(() -> AppHost.lastToast() != null && AppHost.lastToast().contains("paused"));
        // A visible message_state view on the row marks the failed send.
        AppHost.await(() -> ChatScreens.row(messages, "Are you there?").findViewById(R.id.message_state).getVisibility() == View.VISIBLE);
        // The server's newest message in conversation 1 must not be the refused one.
        assertTrue(!"Are you there?".equals(last(chat.messages(1)).getString("body")));

        chat.pauseSending(false);
        // Once sending resumes, tapping the failure mark sends the message again; the mark hides
        // after it goes through.
        ChatScreens.row(messages, "Are you there?").findViewById(R.id.message_state).performClick();
        AppHost.await(() -> "Are you there?".equals(last(chat.messages(1)).getString("body")));
        AppHost.await(() -> ChatScreens.row(messages, "Are you there?").findViewById(R.id.message_state).getVisibility() != View.VISIBLE);
    }

    @Test
    public void personAddedInAOneToOneChatsSettingsMakesAGroup() throws Exception {
        AppHost.click(conversation, R.id.person_detail_button);
        Activity settings = AppHost.next(conversation);
        android.widget.GridView people = (android.widget.GridView) settings.findViewById(R.id.mx_gridview);
        // The grid fills asynchronously, so the test waits for at least one cell.
        AppHost.await(() -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
        View add = null;
        // the grid's cells as it makes them: the members, then the "add" cell
        for (int i = 0; i < people.getAdapter().getCount() && add == null; i++) {
            add = people.getAdapter().getView(i, null, people).findViewById(R.id.person_add_btn);
        }
        // The failure message gives the number of cells searched.
        assertTrue("no add cell among " + people.getAdapter().getCount(), add != null);
        // the user has let the app write to storage, which adding people asks for
        org.robolectric.Shadows.shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.performClick();
        ShadowLooper.idleMainLooper();
        // Adds 103 through the people picker.
        ChatScreens.pickPeople(server, settings, settings, 103);
        Activity group = AppHost.next(settings);
        JSONObject made = chat.newestMadeBy(101);
        assertTrue(made.getBooleanValue("multi"));
        // The new conversation must be multi-person and hold 101, 102 and 103.
        assertTrue(made.getJSONArray("members").containsAll(java.util.Arrays.asList(101, 102, 103)));
        // The group screen must show "(3)"; the failure message is everything the screen shows.
        assertTrue(AppHost.texts(group), AppHost.texts(group).contains("(3)"));
    }

    @Test
    public void sentFileIsListedAmongTheChatsFiles() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_toast_file));
        // Captures the file picker's request without running it, so the test can answer it with
        // its own result.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = org.robolectric.Shadows.shadowOf(conversation).getNextStartedActivityForResult();
        java.io.File file = new java.io.File(conversation.getFilesDir(), "budget.txt");
        // Creates a real file under the app's files directory, so the send can read it.
        java.nio.file.Files.write(file.toPath(), "Budget for the quarter".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        android.content.Intent picked = new android.content.Intent();
        picked.putExtra(com.welbefen.kit.internal.filepicker.FilePickerParcelObject.class.getCanonicalName(),
                new com.welbefen.kit.internal.filepicker.FilePickerParcelObject(
                        java.util.Arrays.asList(file.getPath()), java.util.Arrays.asList(file.getName()), java.util.Arrays.asList("txt"),
                        java.util.Arrays.asList(""), new boolean[]{false}, new boolean[]{false}, 1, null, 0));
        // Delivers the picked file as the answer to the captured request.
        org.robolectric.Shadows.shadowOf(conversation).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The server stores the file message with the file's name.
        AppHost.await(() -> "budget.txt".equals(last(chat.messages(1)).getString("name")));
        // The row must exist and its failure mark must be hidden, so the send has finished before
        // the settings are opened.
        AppHost.await(() -> ChatScreens.row(messages, "budget.txt") != null
                && ChatScreens.row(messages, "budget.txt").findViewById(R.id.message_state).getVisibility() != View.VISIBLE);

        AppHost.click(conversation, R.id.person_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversatin_file_image_layout);
        Activity files = AppHost.next(settings);
        ListView list = (ListView) files.findViewById(R.id.conversation_file_listview);
        AppHost.await(() -> ChatScreens.shown(list).contains("budget.txt"));
    }

    @Test
    public void receivedFileTappedShowsItsDialogAndTheChatsFileSearchFindsIt() throws Exception {
        // Stores a one-byte file on the server as if the other account had uploaded it.
        JSONObject file = server.area(server.UploadArea.class).storeFile(server.account("lisi"), "report.txt", new byte[]{1});
        file.put("owa_url", "/owa/report.txt"); // the server's online preview of the file
        // Puts a file message into conversation 1; refreshConversations then makes the app fetch
        // it.
        chat.addMessage(1, server.account("lisi"), "file", null, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList(file)));
        com.welbefen.kit.MXKit.getInstance().refreshConversations(conversation, null, false);
        AppHost.await(() -> ChatScreens.row(messages, "report.txt") != null);
        ChatScreens.row(messages, "report.txt").findViewById(R.id.file_click_area).performClick();
        ShadowLooper.idleMainLooper();
        // The tap must open a FileConversationClickDialog and show it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileConversationClickDialog && ShadowDialog.getLatestDialog().isShowing());
        // Dismissed before the settings are opened.
        ShadowDialog.getLatestDialog().dismiss();

        AppHost.click(conversation, R.id.person_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversatin_file_image_layout);
        Activity files = AppHost.next(settings);
        AppHost.click(files, R.id.search_btn);
        Activity search = AppHost.next(files);
        // A partial name; the file search must list report.txt.
        AppHost.type(search, R.id.search_input, "report");
        AppHost.await(() -> ChatScreens.shown((ListView) search.findViewById(R.id.conversation_file_listview)).contains("report.txt"));
    }

    @Test
    public void receivedVideoNamedWithoutAnExtensionOpensFromTheChatsPictures() throws Exception {
        // The name "clip" has no extension; only the content type marks the file as a video.
        JSONObject video = server.area(server.UploadArea.class).storeFile(server.account("lisi"), "clip", new byte[]{1});
        video.put("content_type", "video/mp4");
        chat.addMessage(1, server.account("lisi"), "video", null, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList(video)));
        // Counts the rows before refreshing, so the wait below sees the new message arrive.
        int shown = messages.getAdapter().getCount();
        com.welbefen.kit.MXKit.getInstance().refreshConversations(conversation, null, false);
        AppHost.await(() -> messages.getAdapter().getCount() > shown);

        AppHost.click(conversation, R.id.person_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversatin_file_image_layout);
        Activity files = AppHost.next(settings);
        AppHost.click(files, R.id.conversation_image_btn_layout);
        android.widget.GridView pictures = (android.widget.GridView) files.findViewById(R.id.conversation_imgae_gridview);
        // Exactly one picture-grid entry is expected: the video just received.
        AppHost.await(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1);
        // performItemClick is given a freshly built view for position 0, as a tap on the first
        // cell would pass.
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        android.content.Intent preview = org.robolectric.Shadows.shadowOf(files).getNextStartedActivity();
        assertEquals(com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // saved under the file's id, with no suffix to add
        assertEquals(video.getString("file_id"), preview.getStringExtra("fileName"));
    }

    @Test
    public void videoPreviewTurnsToLandscapeWhenThePhoneIsFirstTurned() throws Exception {
        // Turns on auto-rotate, which the preview's turning depends on.
        Settings.System.putInt(conversation.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SensorManager sensors = (SensorManager) conversation.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A file named "31" in the conversation video temp directory, matching the fileName extra
        // passed to the preview below.
        Files.write(new File(ConversationCacheUtil.getConversationVideoTemp(), "31").toPath(), new byte[]{1});
        Activity preview = AppHost.start(new Intent(conversation, ConversationMessageRecordPreviewActivity.class).putExtra("fileName", "31"));
        // gravity along the phone's x axis: held upright, turned a quarter to landscape
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        // A single reading with gravity along x must already set landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());
    }

    /**
     * Returns the newest entry; an empty list throws IndexOutOfBoundsException, which
     * AppHost.await lets through.
     */
    private static JSONObject last(List<JSONObject> messages) {
        return messages.get(messages.size() - 1);
    }
}
