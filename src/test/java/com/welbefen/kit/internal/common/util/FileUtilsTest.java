/*
 * Checks the FileUtils zip round trip on a nested folder, and that unzipFile refuses an entry
 * whose path climbs out of the target folder.
 */
package com.welbefen.kit.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Logs are zipped for upload and web apps unzipped from the same format. */
    @Test
    public void zippedFolderUnzipsToTheSameFiles() throws Exception {
        File logs = temp.newFolder("logs");
        new File(logs, "day").mkdirs();
        FileUtils.writeToLocalFile(new File(logs, "day/app.log"), new java.io.ByteArrayInputStream("line".getBytes()));
        File zip = new File(temp.getRoot(), "logs.zip");

        // The archive sits in the temp root, outside the folder being zipped.
        FileUtils.zip(logs.getPath(), zip.getPath());
        File out = temp.newFolder("out");
        FileUtils.unzipFile(zip.getPath(), out.getPath());

        assertEquals("line", FileUtils.loadFileContent(new File(out, "day/app.log").getPath()));
        // The unzipped tree holds one file with the four bytes of "line", so a size of 4 shows
        // getFloderSize adds up file contents, with the day folder adding nothing.
        assertEquals(4, FileUtils.getFloderSize(out));
    }

    @Test
    public void entryLeavingTheTargetIsRefused() throws Exception {
        File zip = new File(temp.getRoot(), "evil.zip");
        ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip));
        // The entry name steps one level up, so an unchecked unpack into the app folder would put
        // escaped.txt in the temp root, which the catch block checks stays absent.
        stream.putNextEntry(new ZipEntry("../escaped.txt"));
        stream.write(1);
        stream.close();

        try {
            FileUtils.unzipFile(zip.getPath(), temp.newFolder("app").getPath());
            // Reached only if unzipFile returns normally.
            fail();
        } catch (IOException expected) {
            assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
        }
    }
}
