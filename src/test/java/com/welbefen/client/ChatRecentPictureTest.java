package com.welbefen.client;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.im.ConversationEditImageActivity;
import com.welbefen.kit.internal.im.ConversationRecentImagePreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import server.ChatArea;
import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture just taken, offered over the chat's "+" panel: previewed, edited, sent (pictures decoded for real). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRecentPictureTest {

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
        // The test taps the "Li Si" row, so the list must show it before the test starts.
        ChatScreens.awaitListShows(tab, "Li Si");
    }

    @After
    public void tearDown() {
        // Lets background sync finish so it cannot reach the next test's app.
        ChatScreens.settle();
    }

    @Test
    public void pictureJustTakenIsOfferedOverThePanelAndSentAsEditedInItsPreview() throws Exception {
        File photo = new File(main.getCacheDir(), "whiteboard.png");
        // Landscape on purpose: width 8 is greater than height 6, so a quarter turn can be
        // detected from the received size alone.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read by the provider when it is queried, so it must be set before the chat screen asks
        // for recent pictures.
        RecentPictures.taken = photo;
        // the device's card, where the editor keeps its working copy
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media store's own authority, so the app's media queries reach
        // RecentPictures.
        Robolectric.setupContentProvider(RecentPictures.class, MediaStore.AUTHORITY);
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        AppHost.click(conversation, R.id.message_plus_btn);
        // the pop's picture, in a window of its own; a touch on the pop opens the preview
        View shown = null;
        // The pop lives in a window of its own, so the conversation's views are not searched;
        // every window is checked and the last shown match is kept.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.findViewById(R.id.iv_pic_screen) != null && window.isShown()) {
                shown = window.findViewById(R.id.iv_pic_screen);
            }
        }
        assertTrue("no recent picture is offered", shown != null);
        ((View) shown.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Runs the handlers the touch posted, so the preview has been started before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        Activity preview = AppHost.next(conversation);
        assertTrue(preview instanceof ConversationRecentImagePreviewActivity);
        // edited: turned a quarter in the crop screen, saved
        AppHost.click(preview, R.id.media_edit);
        Activity editor = AppHost.next(preview);
        // The edit button starts an intermediate screen, and that screen starts the edit screen,
        // so the editor is two starts away from the preview.
        Activity edit = AppHost.next(editor);
        assertTrue(edit instanceof ConversationEditImageActivity);
        AppHost.click(edit, R.id.edit_pic_crop);
        Activity crop = AppHost.next(edit);
        AppHost.click(crop, R.id.btn_edit_rotate);
        AppHost.click(crop, R.id.btn_edit_save);
        // Results go back innermost first, crop to edit, edit to editor, editor to preview, so
        // each screen has its inner result before it finishes with its own.
        handBack(edit, crop);
        AppHost.click(edit, R.id.title_save_button);
        handBack(editor, edit);
        handBack(preview, editor);
        AppHost.click(preview, R.id.media_send);
        // The same handoff as handBack, from the preview to the conversation, but without first
        // waiting for the preview to finish.
        shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivityForResult().intent,
                shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // Waits until the newest message of server conversation 1 is an image, which means the
        // send has reached the server.
        AppHost.await(() -> "image".equals(last(chat.messages(1)).getString("message_type")));
        // The message's file_id names the upload whose stored bytes are decoded next.
        byte[] sent = server.area(UploadArea.class).bytes(last(chat.messages(1)).getIntValue("file_id"));
        Bitmap received = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // On failure the assertion message gives the received size as width x height, for example
        // 8x6 if the picture was not turned.
        assertTrue(received.getWidth() + "x" + received.getHeight(), received.getHeight() > received.getWidth());
    }

    /** A screen's result goes back to the one that started it for a result. */
    private static void handBack(Activity to, Activity from) {
        // A screen's result code and intent are final only once it is finishing, so the handoff
        // waits for that.
        AppHost.await(from::isFinishing);
        // Takes the pending started-for-result record, whose intent pairs this result with the
        // request that started the screen.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The device's media store as the host keeps it: one picture, taken just now. */
    public static class RecentPictures extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets it before any
         * query.
         */
        static File taken;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = MediaStore.Images.Media.DATA.equals(projection[c]) ? taken.getPath()
                        : MediaStore.Images.Media.SIZE.equals(projection[c]) ? taken.length() : System.currentTimeMillis();
            }
            rows.addRow(row);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every row is given as PNG, matching the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Writes are not supported: nothing is stored, no row is returned and counts are zero.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Throws on an empty list; it is only called after waiting for a message to exist.
     */
    private static JSONObject last(List<JSONObject> messages) {
        return messages.get(messages.size() - 1);
    }
}
