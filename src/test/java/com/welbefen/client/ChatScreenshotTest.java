/*
 * Registers HostMediaStore under the "media" authority and opens the chat's record search through
 * the chat settings. It then inserts screenshot rows the way the system would; each insert
 * notifies observers of the new row's URI. Each insert must produce one system message on the
 * server, sent by user 101 and flagged as system. Once the screens above the chat close, the chat
 * must show both notices exactly once.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.im.ConversationChatRecordSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.ChatArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 35: a screenshot taken on a chat's record search tells the chat (a system notice, on the server and in the chat). */
public class ChatScreenshotTest extends ChatPushHost {

    @Test
    public void aScreenshotOfTheChatRecordsSendsTheNotice() throws Exception {
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
        connected();
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        AppHost.click(conversation, R.id.person_detail_button);
        Activity settings = AppHost.next(conversation);
        AppHost.click(settings, R.id.conversation_search_chat_record_layout);
        Activity records = AppHost.next(settings);
        AppHost.click(records, R.id.search_btn);
        Activity search = AppHost.next(records);
        assertTrue(search instanceof ConversationChatRecordSearchActivity);

        // the user takes a screenshot: the system's screenshot lands in the media store
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.ImageColumns.DATA, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261213-104500.png");
        // DATE_ADDED is in seconds, as the media store keeps it, so milliseconds are divided by
        // 1000.
        shot.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The insert's change notification is what the app sees; nothing else signals the
        // screenshot.
        search.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);

        ChatArea chat = server.area(ChatArea.class);
        // lisiChat() is evaluated on every poll, and the wait ends once any message of type
        // "system" exists.
        await(() -> chat.messages(lisiChat()).stream().anyMatch(m -> "system".equals(m.getString("message_type"))));
        JSONObject notice = chat.messages(lisiChat()).stream()
                .filter(m -> "system".equals(m.getString("message_type"))).findFirst().get();
        assertTrue(notice.getString("body"), notice.getString("body").startsWith("Zhang San took a screenshot at "));
        assertEquals(101, notice.getIntValue("sender_id"));
        assertEquals("true", notice.getString("system"));
        // a second screenshot: the server holds two notices
        shot.put(MediaStore.Images.ImageColumns.DATA, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261213-104510.png");
        search.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        // Exactly two, so each insert gives one notice and none is doubled.
        await(() -> chat.messages(lisiChat()).stream().filter(m -> "system".equals(m.getString("message_type"))).count() == 2);
        // the screens above close: the chat is on top again
        search.finish();
        records.finish();
        settings.finish();
        // Going home and back brings the conversation screen to the front again, where its message
        // list is read.
        AppHost.home();
        AppHost.back(conversation);
        android.widget.ListView messages = (android.widget.ListView) conversation.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Zhang San took a screenshot at "));
        // the chat shows the two, once each (the sync brings own notices back with their local ids)
        assertEquals(3, ChatScreens.shown(messages).split("took a screenshot", -1).length);
    }

    /** The device's media store (the host's): rows the system adds, each change told to its observers. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its 1-based position in this list.
         */
        private final List<ContentValues> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = images.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = images.get(i).get(projection[c]);
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values);
            Uri row = ContentUris.withAppendedId(uri, images.size());
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never removed or changed; both calls report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
