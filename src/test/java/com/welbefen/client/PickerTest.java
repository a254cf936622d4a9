/*
 * Logs in as zhangsan, then drives two pickers by starting their screens from the intents they
 * were asked with. The file picker lists files from external storage, or the file system root when
 * none is mounted. The album picker reads pictures from a test content provider registered under
 * the media authority. Each test reads the result code and extras the picker screen sets as it
 * finishes, or, for the unmounted case, checks that the picker stays open.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file picker: a file from the device's storage handed back to the screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void aFileOnTheSdCardIsPickedAndHandedBack() throws Exception {
        // Mounted storage makes the picker list the external storage directory, where the test
        // puts Download/report.pdf.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        File report = new File(download, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            // The file holds 2048 zero bytes; only its path is checked later.
            out.write(new byte[2048]);
        }
        // As a chat's "file" plug-in asks for one file.
        FilePickerActivity.startFilePickActivityForResult(main, false, 7);
        // The picker is only asked for, not launched, so the test takes the recorded request and
        // starts that screen itself.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = AppHost.start(asked);
        ((ViewGroup) picker.findViewById(R.id.file_pick_switcher)).findViewWithTag(1).performClick();
        CommonScreensTest.shown(picker);
        ListView files = (ListView) picker.findViewById(R.id.local_file_list);
        // The adapter's items are File objects compared with equals; the loop keeps the index of
        // the last one matching report.pdf.
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (report.equals(files.getAdapter().getItem(i))) {
                at = i;
            }
        }
        files.performItemClick(null, at, at);
        assertTrue(picker.isFinishing());
        // Picking a single file finishes the picker with RESULT_OK at once.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        FilePickerParcelObject picked = shadowOf(picker).getResultIntent()
                .getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
        assertEquals(report.getAbsolutePath(), picked.filePaths.get(0));
    }

    /** The device's media store (the host's): the pictures a test puts on the device. */
    public static class HostMediaStore extends android.content.ContentProvider {
        /**
         * Shared by every query on the provider; a test clears it and adds its pictures before
         * registering the provider.
         */
        static final java.util.List<File> pictures = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for. Pictures are listed from last added to
            // first. A _data column gets the file path, _size its length, and any other column the
            // 1-based index as text. With two pictures, the first row is pictures[1] with "2" and
            // the second pictures[0] with "1".
            android.database.MatrixCursor rows = new android.database.MatrixCursor(projection);
            for (int i = pictures.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = "_data".equals(projection[c]) ? pictures.get(i).getPath()
                            : "_size".equals(projection[c]) ? pictures.get(i).length() : String.valueOf(i + 1);
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every URI reports image/jpeg, whatever it names.
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Writes are not kept: insert returns null, and delete and update return 0.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void anAlbumPictureIsPickedForMyStepPagesCover() throws Exception {
        File photo = new File(main.getCacheDir(), "hike.jpg");
        // A 40 by 30 black JPEG is enough for the album to list one picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        HostMediaStore.pictures.clear();
        HostMediaStore.pictures.add(photo);
        // The authority "media" is the one MediaStore URIs use, so the gallery's queries reach
        // HostMediaStore.
        org.robolectric.Robolectric.setupContentProvider(HostMediaStore.class, "media");

        com.welbefen.kit.health.MXHealth.getInstance().startActivity(main, null, "health_open_path=health_main_page&main_page_param=101");
        Activity page = AppHost.start(shadowOf(main).getNextStartedActivity());
        page.findViewById(R.id.mx_health_main_page_cover).performClick();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        final Activity gallery = AppHost.start(asked);
        final android.widget.GridView grid = gallery.findViewById(R.id.media_in_folder_gv);
        // The gallery fills its grid later, so the test polls until the adapter exists and holds
        // the single picture.
        AppHost.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // A row view is built straight from the adapter, and clicking it picks that picture.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The picked picture's path comes back in the single_path extra.
        assertEquals(photo.getPath(), shadowOf(gallery).getResultIntent().getStringExtra("single_path"));
    }

    /** With no storage mounted the picker lists the file system root; its parent row leads back to it. */
    @Test
    public void withNoStorageTheRootIsListedAndItsParentRowStaysThere() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FilePickerActivity.startFilePickActivityForResult(main, false, 7);
        Activity picker = AppHost.start(shadowOf(main).getNextStartedActivityForResult().intent);
        ((ViewGroup) picker.findViewById(R.id.file_pick_switcher)).findViewWithTag(1).performClick();
        CommonScreensTest.shown(picker);
        ListView files = (ListView) picker.findViewById(R.id.local_file_list);
        // Row 1 is the root directory while nothing is mounted.
        assertEquals(new File("/"), files.getAdapter().getItem(1));
        files.performItemClick(null, 1, 1);
        CommonScreensTest.shown(picker);
        // Clicking the root's row reloads the root, and the picker neither finishes nor leaves it.
        assertFalse(picker.isFinishing());
        assertEquals(new File("/"), files.getAdapter().getItem(1));
    }
}
