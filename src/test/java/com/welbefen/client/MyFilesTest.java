package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.core.service.FileDBService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My files (the Me tab's card): a file downloaded from my uploaded files, then listed, opened and deleted among the downloaded ones. */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {

    /**
     * Used to seed uploaded files and chat messages before the screens read them, and to look up
     * the account's user id.
     */
    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The server is set up before the login, which needs it to answer.
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void settle() throws Exception {
        // Lets requests still in flight end before the next test starts its own app.
        CircleScreens.settle();
    }

    @Test
    public void aDownloadedFileIsListedOpenedAndDeleted() throws Exception {
        byte[] minutes = "Minutes of the weekly meeting".getBytes(StandardCharsets.UTF_8);
        com.alibaba.fastjson.JSONArray sent = new com.alibaba.fastjson.JSONArray();
        // storeFile's result goes into a JSON array, which the chat message then carries as its
        // attachment list.
        sent.add(server.area(UploadArea.class).storeFile(server.account("zhangsan"), "minutes.txt", minutes));
        server.area(server.ChatArea.class).addMessage(2, server.account("zhangsan"), "file", null, sent); // to the project team
        byte[] agenda = "Agenda for Li Si".getBytes(StandardCharsets.UTF_8);
        com.alibaba.fastjson.JSONArray toLiSi = new com.alibaba.fastjson.JSONArray();
        toLiSi.add(server.area(UploadArea.class).storeFile(server.account("zhangsan"), "agenda.txt", agenda));
        server.area(server.ChatArea.class).addMessage(1, server.account("zhangsan"), "file", null, toLiSi); // one-to-one
        // the team's chat is on the device (the login's sync of the chat list runs on after the main screen opens)
        ChatScreens.awaitListShows(ChatScreens.chatTab(main), "Project team");
        // the device's card has room
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Activity me = CommonScreensTest.openRow(main, R.id.setting_me);

        // my uploaded files: a tap downloads the file to the device
        AppHost.click(me, R.id.my_circle_file);
        final Activity uploaded = AppHost.next(me);
        final ListView uploadedList = (ListView) uploaded.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(uploadedList).contains("minutes.txt"));
        CircleScreens.row(uploadedList, "agenda.txt").performClick(); // first, so it is listed below the minutes
        final File agendaFile = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + "agenda.txt");
        // Waits for the full length, so a partly written file does not count as downloaded.
        AppHost.await(() -> agendaFile.length() == agenda.length);
        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // one from the minutes tap.
        assertEquals(Intent.ACTION_VIEW, shadowOf(uploaded).getNextStartedActivity().getAction());
        CircleScreens.row(uploadedList, "minutes.txt").performClick();
        final File local = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + "minutes.txt");
        AppHost.await(() -> local.length() == minutes.length);
        assertEquals(Intent.ACTION_VIEW, shadowOf(uploaded).getNextStartedActivity().getAction()); // opened once downloaded
        uploaded.finish();
        // the user comes back to my card a while later (the card ignores a second start of the same screen within 1 s)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // downloaded files: listed, opened, deleted
        AppHost.click(me, R.id.dowlonaded_file);
        final Activity downloaded = AppHost.next(me);
        final ListView list = (ListView) downloaded.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(list).contains("minutes.txt"));
        // No file of this name was downloaded in this test, so it must not be listed.
        assertFalse(CircleScreens.rows(list).contains("site-plan.pdf"));
        // The team chat's origin uses the multi-member format and names the chat.
        assertTrue(CircleScreens.texts(CircleScreens.row(list, "minutes.txt")).contains(main.getString(R.string.mx_conversation_file_pick_download_origin_multi, "Project team")));
        // a file sent in a one-to-one chat is not a service account's, even with the chat not yet on the device
        assertTrue(CircleScreens.texts(CircleScreens.row(list, "agenda.txt")).contains(main.getString(R.string.mx_conversation_file_pick_download_origin, "Zhang San")));

        // Row positions count the list's headers, so this is the first file row: the minutes, with
        // the agenda below it.
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, 0);
        Intent open = shadowOf(downloaded).getNextStartedActivity(); // the host's viewer gets the file
        assertEquals("text/plain", open.getType());
        // Read through the content resolver, so the URI handed to the viewer has to serve the
        // downloaded bytes themselves.
        try (InputStream in = downloaded.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(minutes, in.readAllBytes());
        }

        // The listener is called directly, so the view argument is null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        CircleScreens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppHost.string(R.string.mx_tab_more_delete_file)).performClick();
        AppHost.await(() -> !CircleScreens.rows(list).contains("minutes.txt"));
        // Deleting removes the file from the device, not only the row.
        assertFalse(local.exists());
        int zhangsan = server.account("zhangsan").getIntValue("user_id");
        // Only the agenda's record is left for the user.
        assertEquals(1, FileDBService.getInstance(downloaded).getDownloadedFileByUser(zhangsan).size());
    }

    @Test
    public void aDownloadCutOffEarlierEndsWithTheWholeFileTheServerSends() throws Exception {
        byte[] minutes = "Minutes of the weekly meeting".getBytes(StandardCharsets.UTF_8);
        com.alibaba.fastjson.JSONArray sent = new com.alibaba.fastjson.JSONArray();
        sent.add(server.area(UploadArea.class).storeFile(server.account("zhangsan"), "minutes.txt", minutes));
        server.area(server.ChatArea.class).addMessage(2, server.account("zhangsan"), "file", null, sent);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Activity me = CommonScreensTest.openRow(main, R.id.setting_me);
        AppHost.click(me, R.id.my_circle_file);
        final Activity uploaded = AppHost.next(me);
        final ListView uploadedList = (ListView) uploaded.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(uploadedList).contains("minutes.txt"));
        // an earlier download of it was cut off after its first bytes; the server sends whole files only
        String root = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
        // The download root may not exist before the first download, and the leftover file needs
        // it.
        new File(root).mkdirs();
        // The leftover holds only the first bytes of the content.
        java.nio.file.Files.write(new File(root + "minutes.txt.tmp").toPath(), "Minutes".getBytes(StandardCharsets.UTF_8));

        CircleScreens.row(uploadedList, "minutes.txt").performClick();
        final File local = new File(root + "minutes.txt");
        AppHost.await(local::exists);
        // A whole match shows the download replaced the leftover. Appending to it would give
        // "Minutes" twice over.
        assertArrayEquals(minutes, java.nio.file.Files.readAllBytes(local.toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(uploaded).getNextStartedActivity().getAction());
    }
}
