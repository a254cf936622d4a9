/*
 * Robolectric tests that drive the chat screen's app panel and check what reaches the server. Each
 * test starts from the conversation opened in setUp and picks a panel entry. It then does the job
 * of the screen or host app the chat started: it writes the media file and hands back an answer
 * through the shadow activity's receiveResult. awaitSent waits until the server's chat 1 ends with
 * a message of the expected type from sender 101, and the uploaded bytes are compared with what
 * was written. lastRowSent and rowCount read the message list's adapter to check the device's
 * side.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.im.ConversationMessageCameraActivity;
import com.welbefen.kit.internal.im.ConversationSpeechInputEditActivity;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ChatArea;
import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, photos, videos and voice from the chat screen's panel, uploaded and sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * One server for the whole test; its chat and upload areas hold what the app sent, and the
     * assertions read them.
     */
    private StandInServer server;
    private ChatArea chat;
    /**
     * main is the activity returned by login; conversation is the chat opened from its list, and
     * every test acts on it.
     */
    private Activity main;
    private Activity conversation;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        // The chat tab must list the conversation before it can be tapped, so the wait comes
        // before the tap; AppHost.next(main) then takes the activity that tap started.
        main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        conversation = AppHost.next(main);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, passed or failed, so the next test does not start
        // while work from this one is still pending.
        ChatScreens.settle();
    }

    @Test
    public void picturesPickedInTheGalleryAreUploadedAndSentAsImages() throws Exception {
        // Choosing the picture entry must start the gallery for a result; the test then answers in
        // the gallery's place.
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_picture));
        ShadowActivity.IntentForResult gallery = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        byte[] png = png();
        // The file is written before the answer is delivered, because the chat takes the path from
        // the answer and uploads that file's bytes, which are compared byte for byte afterwards.
        File picture = new File(conversation.getFilesDir(), "whiteboard.png");
        Files.write(picture.toPath(), png);
        // the gallery's answer for the pictures ticked and sent
        Intent picked = new Intent();
        picked.putExtra(GalleryActivity.ALL_PATH, new String[]{picture.getPath()});
        picked.putExtra(GalleryActivity.THUMBNAIL_PATH, new String[]{picture.getPath()});
        picked.putExtra(GalleryActivity.IS_ORIGN_IMAGE_ENABLE, false);
        // receiveResult pairs the answer with the request through the intent, so the intent the
        // chat started is the one passed back.
        shadowOf(conversation).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        JSONObject sent = awaitSent("image");
        assertEquals("whiteboard.png", sent.getString("name"));
        assertArrayEquals(png, server.area(UploadArea.class).bytes(sent.getIntValue("file_id")));
        // Besides the server's copy, the list must hold at least one row, and its newest row must
        // have finished sending.
        AppHost.await(() -> rowCount() > 0 && lastRowSent());
    }

    @Test
    public void photoFromTheHostsCameraIsSentAsAnImage() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_camera));
        ShadowActivity.IntentForResult camera = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the host's camera writes the photo where it was asked to, then answers
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = png();
        Files.write(new File(output.getPath()).toPath(), photo);
        shadowOf(conversation).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject sent = awaitSent("image");
        assertArrayEquals(photo, server.area(UploadArea.class).bytes(sent.getIntValue("file_id")));
    }

    @Test
    public void shortVideoFromTheRecorderIsSentAsAVideo() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_video));
        ShadowActivity.IntentForResult recorder = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(ConversationMessageCameraActivity.class.getName(), recorder.intent.getComponent().getClassName());
        // The clip's content is plain text: only its bytes are compared after the upload, so it
        // does not have to be real video.
        File video = new File(conversation.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), "a short recorded clip".getBytes(StandardCharsets.UTF_8));
        // the recorder screen's answer once the clip is recorded and "send" is pressed
        Intent recorded = new Intent();
        recorded.putExtra("send_file_path", video.getPath());
        recorded.putExtra("send_file_name", video.getName());
        // The thumbnail is a real PNG, so the row has an image it can show as the cover checked at
        // the end.
        File thumbnail = new File(conversation.getFilesDir(), "clip.jpg");
        Files.write(thumbnail.toPath(), png());
        recorded.putExtra("thumbail_path", thumbnail.getPath());
        shadowOf(conversation).receiveResult(recorder.intent, Activity.RESULT_OK, recorded);
        JSONObject sent = awaitSent("video");
        assertEquals("clip.mp4", sent.getString("name"));
        assertEquals("a short recorded clip",
                new String(server.area(UploadArea.class).bytes(sent.getIntValue("file_id")), StandardCharsets.UTF_8));
        // the chat's row shows the thumbnail as the video's cover
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        // getChildAt(getChildCount() - 1) is the lowest row on screen, the newest once the list is
        // laid out; its video_cover must hold a drawable.
        AppHost.await(() -> lastRowSent() && ((android.widget.ImageView) messages.getChildAt(messages.getChildCount() - 1)
                .findViewById(R.id.video_cover)).getDrawable() != null);
    }

    @Test
    public void voiceHeldAndLetGoIsSentThenPlaysWhenTapped() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_record));
        View talk = conversation.findViewById(R.id.message_voice_record_btn);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // The directory is located before the press, so the file the recorder creates there can be
        // found right after ACTION_DOWN.
        File dir = new File(ConversationCacheUtil.getConversationVoiceTemp());
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the microphone fills the file the recorder was handed while the button is held
        File[] recording = dir.listFiles((d, name) -> name.endsWith(".amr"));
        // Exactly one .amr file must exist once the button is down; the test writes the voice
        // bytes into it as the microphone would.
        assertEquals(1, recording.length);
        byte[] voice = "#!AMR\nvoice".getBytes(StandardCharsets.US_ASCII);
        try (FileOutputStream out = new FileOutputStream(recording[0])) {
            out.write(voice);
        }
        // held past the recorder's two-second minimum
        long held = System.currentTimeMillis() + 2200;
        AppHost.await(() -> System.currentTimeMillis() > held);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        JSONObject sent = awaitSent("voice_file");
        assertArrayEquals(voice, server.area(UploadArea.class).bytes(sent.getIntValue("file_id")));

        // played: the host's media player gets the voice file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(this::lastRowSent);
        View row = messages.getChildAt(messages.getChildCount() - 1);
        row.findViewById(R.id.message_voice_play_anim_tv).performClick();
        AppHost.await(() -> AudioMediaManager.getInstance().isPlaying());
    }

    @Test
    public void playingVoiceTappedOnARecycledRowStops() throws Exception {
        // Plays a voice this account sent.
        tapPlayingVoiceOnARecycledRow("zhangsan");
    }

    @Test
    public void playingReceivedVoiceTappedOnARecycledRowStops() throws Exception {
        // Plays a voice this account received.
        tapPlayingVoiceOnARecycledRow("lisi");
    }

    /**
     * Two voice messages are seeded into chat 1 and the first starts playing. A row that the list
     * last bound to the second voice is then bound to the first and tapped, and playback must
     * stop.
     */
    private void tapPlayingVoiceOnARecycledRow(String sender) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        // Counted before seeding, so the new rows' positions are known: with 5 rows shown, the
        // voices sit at 5 and 6.
        int shown = messages.getAdapter().getCount();
        for (String name : new String[]{"first.amr", "second.amr"}) {
            JSONObject voice = server.area(UploadArea.class).storeFile(server.account(sender), name, new byte[]{1});
            // Beside the server's upload, a one-byte file named after its file_id plus .amr is put
            // in the voice temp directory.
            Files.write(new File(ConversationCacheUtil.getConversationVoiceTemp(), voice.getString("file_id") + ".amr").toPath(), new byte[]{1});
            chat.addMessage(1, server.account(sender), "voice_file", null, new com.alibaba.fastjson.JSONArray(Arrays.asList(voice)));
        }
        // The conversations are reloaded so the new messages reach this list; the wait checks that
        // both arrived.
        com.welbefen.kit.MXKit.getInstance().refreshConversations(conversation, null, false);
        AppHost.await(() -> messages.getAdapter().getCount() == shown + 2);
        int first = shown, second = shown + 1; // the two voices, newest last
        // the first voice plays; a row the list last bound to the second is bound to it anew, and tapped
        View row = messages.getAdapter().getView(first, null, messages);
        row.findViewById(R.id.message_voice_play_anim_tv).performClick();
        // Runs the work the click posted, so isPlaying reflects it.
        ShadowLooper.idleMainLooper();
        assertTrue(AudioMediaManager.getInstance().isPlaying());
        // The inner getView builds a row for the second voice. Passing that row as convertView to
        // getView for the first voice is how a ListView recycles a row, so the tapped view was
        // last bound elsewhere.
        View recycled = messages.getAdapter().getView(first, messages.getAdapter().getView(second, null, messages), messages);
        recycled.findViewById(R.id.message_voice_play_anim_tv).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AudioMediaManager.getInstance().isPlaying());
    }

    @Test
    public void speechInputsWordsAreSentAsText() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_speech_input));
        ShadowActivity.IntentForResult speech = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(ConversationSpeechInputEditActivity.class.getName(), speech.intent.getComponent().getClassName());
        // the speech screen's answer: the words recognised, edited and sent
        Intent words = new Intent();
        words.putExtra("speech_content", "Meet me at the station");
        words.putExtra("isSendMessage", true);
        shadowOf(conversation).receiveResult(speech.intent, Activity.RESULT_OK, words);
        // The words in the answer must arrive as a text message's body.
        assertEquals("Meet me at the station", awaitSent("text_message").getString("body"));
    }

    private int rowCount() {
        return ((ListView) conversation.findViewById(R.id.conversation_message_list)).getAdapter().getCount();
    }

    /** The chat's newest row is the message sent (its sending ended), the list laid out. */
    private boolean lastRowSent() {
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        // Called for the layout it brings about; its return value is not used.
        ChatScreens.shown(messages);
        Object last = messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        // Send state 0 marks the newest item as done sending; any other state makes this false.
        return ((com.welbefen.kit.internal.common.bean.im.ConversationMessage) last).getMessageSendState() == 0;
    }

    private JSONObject awaitSent(String type) {
        // the chat's seeded messages are texts from others: the wait is for the one sent here
        AppHost.await(() -> type.equals(last(chat.messages(1)).getString("message_type"))
                && last(chat.messages(1)).getIntValue("sender_id") == 101);
        JSONObject sent = last(chat.messages(1));
        assertEquals(101, sent.getIntValue("sender_id"));
        return sent;
    }

    private static byte[] png() {
        // A 4 by 4 bitmap compressed as PNG gives small but real image bytes; PNG is lossless, so
        // the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JSONObject last(List<JSONObject> messages) {
        // Returns the newest element; an empty list makes get throw.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void smileyKeyDeletesTheCharacterBeforeTheCursorInTheSpeechEditor() throws Exception {
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_app_panel_item_speech_input));
        // Here the speech editor is taken as a running activity rather than answered, so its views
        // can be used.
        Activity editor = AppHost.next(conversation);
        assertTrue(editor instanceof ConversationSpeechInputEditActivity);
        android.widget.EditText words = (android.widget.EditText) editor.findViewById(R.id.et_speech_input);
        words.setText("Hi");
        words.setSelection(2);
        AppHost.click(editor, R.id.message_smile_btn);
        // The smiley button shows the panel, and the grid is searched for inside its flipper.
        android.widget.GridView smileys = smileyGrid(editor.findViewById(R.id.smiley_panel_flipper));
        // Clicking position 0 inserts that smiley's key at the cursor after "Hi", giving "Hi"
        // followed by the key.
        smileys.performItemClick(null, 0, 0);
        String smiley = ((com.welbefen.kit.internal.common.bean.im.ConversationSmiley) smileys.getAdapter().getItem(0)).getKey();
        assertEquals("Hi" + smiley, words.getText().toString());
        // the cursor put after "H", then the panel's delete key
        words.setSelection(1);
        for (int i = 0; i < smileys.getAdapter().getCount(); i++) {
            if (((com.welbefen.kit.internal.common.bean.im.ConversationSmiley) smileys.getAdapter().getItem(i)).getImageID() == R.drawable.mx_del_btn) {
                smileys.performItemClick(null, i, i);
            }
        }
        assertEquals("i" + smiley, words.getText().toString());
    }

    /**
     * Depth-first search in child order: it returns the view itself if it is a GridView, otherwise
     * the first GridView found among its descendants, or null if there is none.
     */
    private static android.widget.GridView smileyGrid(View view) {
        if (view instanceof android.widget.GridView) {
            return (android.widget.GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = smileyGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
