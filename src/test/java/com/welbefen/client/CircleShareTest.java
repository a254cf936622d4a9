package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.activity.LaunchShareCircleActivity;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CircleArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing into the work circle from another app (its share sheet's intents). */
@RunWith(RobolectricTestRunner.class)
public class CircleShareTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void textSharedFromAnotherAppIsPostedToTheCircle() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this http://example.com/news");
        // Resolves the implicit text/plain ACTION_SEND through the package manager, so the test
        // fails here unless an activity of the app declares a filter for it.
        android.content.pm.ActivityInfo found = main.getPackageManager().resolveActivity(send, 0).activityInfo;
        send.setClassName(found.packageName, found.name); // as the share sheet sends another app's share
        Activity launch = AppHost.start(send);
        // The launch activity hands over to the compose screen, and the test works on that next
        // screen, not on launch itself.
        Activity compose = AppHost.next(launch);
        AppHost.type(compose, R.id.text, "Worth a look");
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        // Sending is asynchronous, so waiting for the compose screen to finish makes sure the post
        // has reached the server before newest() is read.
        AppHost.await(compose::isFinishing);
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Worth a look", posted.getString("body"));
        JSONObject link = posted.getJSONObject("share_story").getJSONObject("share_link");
        assertEquals("Read this http://example.com/news", link.getString("title"));
        assertEquals("http://example.com/news", link.getString("url"));
    }

    @Test
    public void documentOpenedFromAnotherAppIsPostedWithTheFileUploaded() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        java.io.File document = java.io.File.createTempFile("minutes", ".pdf");
        document.deleteOnExit();
        java.nio.file.Files.write(document.toPath(), "%PDF-1.4 minutes".getBytes("UTF-8"));
        // Targets the share activity explicitly with ACTION_VIEW and a PDF file Uri, as opening a
        // document with the app would.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(main, LaunchShareCircleActivity.class)
                .setDataAndType(android.net.Uri.fromFile(document), "application/pdf");
        Activity launch = AppHost.start(view);
        Activity compose = AppHost.next(launch);
        AppHost.type(compose, R.id.text, "Minutes of today");
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        AppHost.await(compose::isFinishing);
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Minutes of today", posted.getString("body"));
        // The post keeps only file ids; the first id fetches the stored upload so its bytes can be
        // compared with what was written.
        int fileId = posted.getJSONArray("attached").getIntValue(0);
        assertEquals("%PDF-1.4 minutes", new String(server.area(server.UploadArea.class).bytes(fileId), "UTF-8"));
    }

    @Test
    public void textSharedBeforeLoginGoesOnAfterTheLogin() throws Exception {
        Activity landing = AppHost.next(AppHost.launch());
        Intent send = new Intent(Intent.ACTION_SEND).setClass(landing, LaunchShareCircleActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Quarterly numbers");
        Activity launch = AppHost.start(send);
        Activity login = AppHost.next(launch);
        // With no session the share activity sends the user to LoginActivity first instead of the
        // compose screen.
        assertTrue(login instanceof LoginActivity);
        AppHost.click(login, R.id.btn_login_normal);
        Activity form = AppHost.next(login);
        AppHost.type(form, R.id.et_username, "zhangsan");
        AppHost.type(form, R.id.et_password, "zs123456");
        AppHost.click(form, R.id.btn_login);
        // The main screen opens, and over it the share that waited for the login (the latest started first).
        Activity compose = AppHost.next(form);
        assertTrue(compose instanceof NewMessageShareGraphActivity);
        // The shared text is already in the compose screen after the login, so the waiting share
        // kept its extra through the login.
        assertTrue(AppHost.texts(compose).contains("Quarterly numbers"));
        // A second call on the same form yields the screen started before the share, the main
        // ClientTabActivity.
        assertTrue(AppHost.next(form) instanceof ClientTabActivity);
    }

    @Test
    public void documentOpenedThroughAContentUriIsPostedWithTheFileUploaded() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        // Another app's provider hands the document over as a content Uri, with no file path.
        android.net.Uri document = android.net.Uri.parse("content://com.example.documents/document/agenda.pdf");
        // Robolectric's content resolver shadow serves this stream for the Uri, so the app can get
        // the bytes only by opening the Uri.
        org.robolectric.Shadows.shadowOf(main.getContentResolver()).registerInputStreamSupplier(document,
                () -> new java.io.ByteArrayInputStream("%PDF-1.4 agenda".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(main, LaunchShareCircleActivity.class)
                .setDataAndType(document, "application/pdf");
        Activity launch = AppHost.start(view);
        Activity compose = AppHost.next(launch);
        AppHost.type(compose, R.id.text, "Agenda for Monday");
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        AppHost.await(compose::isFinishing);
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Agenda for Monday", posted.getString("body"));
        int fileId = posted.getJSONArray("attached").getIntValue(0);
        assertEquals("%PDF-1.4 agenda", new String(server.area(server.UploadArea.class).bytes(fileId), "UTF-8"));
    }
}
