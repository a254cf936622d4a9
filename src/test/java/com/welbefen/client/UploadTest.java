/*
 * Tests the file upload engine end to end against the server's upload area, using random files
 * written to the app's cache directory. Each test builds wrapper lists, runs an uploader for the
 * conversation breakpoint interface and polls a Recorder the engine calls back from its threads.
 * It then compares the bytes the server stored with the file. Tests cover a tus upload, a stopped
 * one resumed by a new uploader, the chunked fallback, a refused token and a cancelled file in a
 * batch. The session is logged in before each test, and the engine's threads are let finish after
 * it.
 */
package com.welbefen.client;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** U1: the upload engine (tus with resume and cancel, the chunked fallback, a 401 refreshing the token). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private StandInServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the engine's threads end before the next test's app starts. */
    @org.junit.After
    public void settle() throws Exception {
        OfficeSettle.settle();
    }

    /** Records what the engine tells its caller. */
    static class Recorder implements HttpFileUploader.UploadCallback {
        final List<Long> offsets = new ArrayList<>();
        volatile UploadFileWrapper done;
        volatile MXError failed;
        volatile boolean completed;

        @Override
        public synchronized void onProgress(UploadFileWrapper w) {
            offsets.add(w.getEndIndex());
        }

        @Override
        public void onSingleComplete(UploadFileWrapper w, String response) {
            done = w;
        }

        @Override
        public void onComplete(UploadFileWrapper w) {
            completed = true;
        }

        @Override
        public void onFail(UploadFileWrapper w, MXError e) {
            failed = e;
        }

        @Override
        public void onReupload(UploadFileWrapper w) {
        }
    }

    /**
     * Random is seeded with the size, so a given size always yields the same bytes; the two
     * 30000-byte files in the cancel test have equal content.
     */
    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = new File(main.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    private static List<UploadFileWrapper> wrap(File f) {
        // Returns a mutable list, since the cancel test adds a second file to it.
        return new ArrayList<>(Arrays.asList(new UploadFileWrapper(new UploadFile(f.getName(), f))));
    }

    private static RequestParams conversationUpload() {
        RequestParams params = new RequestParams();
        // The interface value picks the conversation breakpoint upload route that every test uses.
        params.setWbinterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);
        return params;
    }

    @Test
    public void tusUploadIsStoredAndServedBackAsUploaded() throws Exception {
        File f = file("report.bin", 150000);
        List<UploadFileWrapper> files = wrap(f);
        Recorder rec = new Recorder();
        new HttpFileUploader().upload(main, files, conversationUpload(), rec);
        AppHost.await(() -> rec.completed || rec.failed != null);
        assertTrue(rec.completed);
        // After completion the wrapper holds the server's record, whose id keys the stored name
        // and bytes.
        int id = files.get(0).getDownloadFile().getId();
        UploadArea uploads = server.area(UploadArea.class);
        assertEquals("report.bin", uploads.uploadedFile(id).getString("name"));
        assertArrayEquals(read(f), uploads.bytes(id));
        assertTrue("progress was reported", rec.offsets.size() > 1);
        // Downloads through the host plus the record's download path and checks the same bytes
        // come back.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + uploads.uploadedFile(id).getString("download_url")).openConnection();
        assertArrayEquals(read(f), c.getInputStream().readAllBytes());
    }

    @Test
    public void stoppedTusUploadResumesFromTheServersOffset() throws Exception {
        File f = file("video.mp4", 260000);
        HttpFileUploader first = new HttpFileUploader();
        Recorder stopped = new Recorder() {
            @Override
            public synchronized void onProgress(UploadFileWrapper w) {
                super.onProgress(w);
                // Stops the first uploader once a report reaches 120000 bytes; the wait below
                // holds until such a report is recorded.
                if (w.getEndIndex() >= 120000) {
                    first.stopUpload();
                }
            }
        };
        first.upload(main, wrap(f), conversationUpload(), stopped);
        AppHost.await(() -> !stopped.offsets.isEmpty() && stopped.offsets.get(stopped.offsets.size() - 1) >= 120000);
        // Gives the stopped engine time to wind down before the new uploader starts on the same
        // file.
        Thread.sleep(300);
        assertTrue(!stopped.completed);

        List<UploadFileWrapper> files = wrap(f);
        Recorder rec = new Recorder();
        new HttpFileUploader().upload(main, files, conversationUpload(), rec);
        AppHost.await(() -> rec.completed || rec.failed != null);
        assertTrue(rec.completed);
        // The first report is the engine's before sending; the next is the offset the first PATCH reached.
        assertTrue("resumed: " + rec.offsets, rec.offsets.get(1) > 102400);
        assertArrayEquals(read(f), server.area(UploadArea.class).bytes(files.get(0).getDownloadFile().getId()));
    }

    @Test
    public void withTusDisabledTheChunkedFallbackPostsContentRanges() throws Exception {
        File f = file("voice.amr", 50000);
        List<UploadFileWrapper> files = wrap(f);
        Recorder rec = new Recorder();
        HttpFileUploader uploader = new HttpFileUploader();
        // Disabling tus makes the engine use the chunked fallback for this upload.
        uploader.setDisableTus(true);
        uploader.upload(main, files, conversationUpload(), rec);
        AppHost.await(() -> rec.completed || rec.failed != null);
        assertTrue(rec.completed);
        UploadArea uploads = server.area(UploadArea.class);
        // The stored record is looked up under id 5001 instead of the wrapper's id.
        JSONObject stored = uploads.uploadedFile(5001);
        assertEquals("voice.amr", stored.getString("name"));
        assertArrayEquals(read(f), uploads.bytes(5001));
    }

    @Test
    public void aRefusedTokenIsRefreshedByTheFallback() throws Exception {
        // Waits for the login's requests to end so that only the upload is sent with the bad
        // token.
        OfficeSettle.idle(); // the login's requests have ended: only the upload meets the refused token
        MXPreferenceEngine prefs = MXPreferenceEngine.getInstance(main);
        UserToken token = prefs.getUserToken();
        // Saves a token whose access value the server refuses, so the fallback's first request is
        // rejected.
        token.setAccess_token("expired");
        prefs.saveUserToken(token);
        Recorder rec = new Recorder();
        HttpFileUploader uploader = new HttpFileUploader();
        uploader.setDisableTus(true);
        uploader.upload(main, wrap(file("a.txt", 100)), conversationUpload(), rec);
        // The engine refreshes and saves a new access token, then still reports the upload as
        // failed rather than completing it.
        AppHost.await(() -> !"expired".equals(MXPreferenceEngine.getInstance(main).getUserToken().getAccess_token()));
        assertNotEquals(null, MXPreferenceEngine.getInstance(main).getUserToken().getAccess_token());
        // the caller can offer the upload again instead of waiting on it for ever
        AppHost.await(() -> rec.failed != null);
        assertTrue(!rec.completed);
    }

    @Test
    public void aCancelledFileIsSkippedAndTheRestCompletes() throws Exception {
        List<UploadFileWrapper> files = wrap(file("keep.bin", 30000));
        files.addAll(wrap(file("drop.bin", 30000)));
        // The second file is marked cancelled before the upload starts, so the engine skips it
        // while the first file completes.
        files.get(1).updateStatus(UploadFileWrapper.UPLOAD_STATUS_CANCEL);
        Recorder rec = new Recorder();
        new HttpFileUploader().upload(main, files, conversationUpload(), rec);
        AppHost.await(() -> rec.completed || rec.failed != null);
        assertTrue(rec.completed);
        UploadArea uploads = server.area(UploadArea.class);
        int kept = files.get(0).getDownloadFile().getId();
        assertEquals("keep.bin", uploads.uploadedFile(kept).getString("name"));
        // No record follows the kept one, and the cancelled wrapper gets no download file.
        assertEquals(null, uploads.uploadedFile(kept + 1));
        assertEquals(null, files.get(1).getDownloadFile());
    }
}
