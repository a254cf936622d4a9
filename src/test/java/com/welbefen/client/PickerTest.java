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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        File report = new File(download, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[2048]);
        }
        // As a chat's "file" plug-in asks for one file.
        FilePickerActivity.startFilePickActivityForResult(main, false, 7);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = AppHost.start(asked);
        ((ViewGroup) picker.findViewById(R.id.file_pick_switcher)).findViewWithTag(1).performClick();
        CommonScreensTest.shown(picker);
        ListView files = (ListView) picker.findViewById(R.id.local_file_list);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (report.equals(files.getAdapter().getItem(i))) {
                at = i;
            }
        }
        files.performItemClick(null, at, at);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        FilePickerParcelObject picked = shadowOf(picker).getResultIntent()
                .getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
        assertEquals(report.getAbsolutePath(), picked.filePaths.get(0));
    }
}
