/*
 * Waits for the push subscription, then has the server's push area ask the account for its logs,
 * naming the chunked-upload path on the configured host as the destination. Once the area holds
 * the uploaded bytes, the test unzips them in memory. It records every entry name and reads the
 * text of the app-info entry. It passes only if that entry names the login and at least one other
 * entry is present.
 */
package com.welbefen.client;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.ChatPushArea;

import static org.junit.Assert.assertTrue;

/** Job 41: the server asks this device through push for its logs; they arrive zipped through the chunked upload. */
public class ChatLogUploadTest extends ChatPushHost {

    @Test
    public void pushedUploadLogsActionUploadsTheZippedLogs() throws Exception {
        connected();
        ChatPushArea area = server.area(ChatPushArea.class);
        area.requestLogs(server.account("zhangsan"), AppHost.string(R.string.client_conf_http_host) + "/api/v1/uploaded_files/conv_file");
        await(() -> area.uploadedLogs(server.account("zhangsan")) != null);
        List<String> entries = new ArrayList<>();
        String appInfo = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(area.uploadedLogs(server.account("zhangsan"))))) {
            // The loop ends when getNextEntry returns null, after the last entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                if (entry.getName().endsWith("appinfo.txt")) {
                    // On a ZipInputStream, readAllBytes reads only the current entry, not the rest
                    // of the archive.
                    appInfo = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(String.valueOf(appInfo), appInfo != null && appInfo.contains("LOGIN NAME: zhangsan"));
        assertTrue("the kit's log files are in the archive: " + entries, entries.stream().anyMatch(n -> !n.endsWith("appinfo.txt")));
    }
}
