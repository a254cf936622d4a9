/*
 * Drives the kit's maintenance screens under Robolectric from a logged-in main activity. Each test
 * plants files or a token, clicks through to a screen, then polls the UI and the server object
 * until the expected effect shows. setUp gets the server and the logged-in activity and opens the
 * last tab, and the tests then click setting buttons on that activity. After each test, tearDown
 * calls AppCenterHost.quiet. The until helper advances the main looper in 50 ms steps inside
 * AppHost.await, so work the screens post with a delay runs while the condition is checked.
 */
package com.welbefen.client;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.plugin.android.maintain.CleanCacheActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The kit's maintenance screens from the settings page: clean cache, diagnostics, the image-upload test. */
@RunWith(RobolectricTestRunner.class)
public class MaintainTest {

    /**
     * The activity returned by login; every test starts its navigation from here.
     */
    private Activity main;

    /**
     * Queried for account records, reports and uploaded bytes to confirm what the screens sent.
     */
    private server.StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        // Picks the last child by count, so the tab clicked is always the final one in the bar,
        // whatever precedes it.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
    }

    @After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    /** Waits for the condition while the main thread's clock moves on (the screens post delayed work). */
    private static void until(java.util.function.BooleanSupplier condition) {
        AppHost.await(() -> {
            // Each poll moves the main clock on by 50 ms and runs whatever became due; without it,
            // delayed work would never run and the condition could never turn true.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Writes size zero bytes to name under root, creating missing parents such as img/ first; an
     * existing file is overwritten. Returns the file so callers can check whether it exists or how
     * long it is.
     */
    private static File put(String root, String name, int size) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void cleanCacheShowsTheCachesSizeAndDeletesIt() throws Exception {
        // 1 << 20 is 1,048,576 bytes, exactly one mebibyte, which the screen is expected to show
        // as 1.0M.
        File cached = put(MXKit.getInstance().getKitConfiguration().getCacheRoot(), "img/cached.jpg", 1 << 20);
        // The user allows the storage access the deletion asks for.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.click(main, R.id.setting_clean_cache);
        Activity clean = AppHost.next(main);
        assertEquals(CleanCacheActivity.class, clean.getClass());
        TextView all = (TextView) clean.findViewById(R.id.allfile_size);
        until(() -> "1.0M".equals(all.getText().toString()));
        // The shown total is saved so the later wait can tell when the label has been refreshed
        // after deletion.
        String before = all.getText().toString();
        AppHost.click(clean, R.id.btn_clean_all_cache);
        // Confirms the deletion in the dialog that the clean-all button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clean).performClick();
        until(() -> !cached.exists());
        // The file disappearing and the label changing are awaited separately, since the label may
        // update after the file is already gone.
        until(() -> !before.equals(all.getText().toString()));
        assertTrue(all.getText().toString(), all.getText().toString().startsWith("0.0"));
    }

    @Test
    public void cleanCacheRefusedStorageClosesTheProgress() throws Exception {
        // No permission is granted here, unlike the previous test, so the deletion has to ask and
        // the test answers the request itself.
        File cached = put(MXKit.getInstance().getKitConfiguration().getCacheRoot(), "img/cached.jpg", 1 << 20);
        AppHost.click(main, R.id.setting_clean_cache);
        Activity clean = AppHost.next(main);
        TextView all = (TextView) clean.findViewById(R.id.allfile_size);
        until(() -> "1.0M".equals(all.getText().toString()));
        AppHost.click(clean, R.id.btn_clean_all_cache);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clean).performClick();
        // Taken right after the confirm click, the latest dialog is the progress shown while the
        // permission request is pending.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The user refuses the storage access the deletion asks for.
        ((com.welbefen.kit.runtimepermission.PermissionRequest.RequestFragment) clean.getFragmentManager()
                .findFragmentByTag("mx_permission_request")).onRequestPermissionsResult(1,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        // Denial must dismiss the progress and leave the 1 MB file in place.
        assertTrue(!progress.isShowing());
        assertTrue(cached.exists());
    }

    @Test
    public void diagnosticsRegistersTheDevicesPushToken() throws Exception {
        // The vendor push service hands the app its token, as it does on a device with it.
        new com.welbefen.kit.push.assist.huawei.HuaweiPushReceiver().onToken(main, "hms-token-7", new android.os.Bundle());
        AppHost.click(main, R.id.setting_diagnostic);
        Activity diagnostic = AppHost.next(main);
        assertEquals(com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity.class, diagnostic.getClass());
        AppHost.click(diagnostic, R.id.mx_push);
        // Polls until the account record gains a push_registry object, then checks it holds the
        // token passed to onToken above and the app id.
        until(() -> server.account("zhangsan").getJSONObject("push_registry") != null);
        assertEquals("hms-token-7", server.account("zhangsan").getJSONObject("push_registry").getString("device_token"));
        assertEquals("100000001", server.account("zhangsan").getJSONObject("push_registry").getString("push_app_id"));
        TextView result = (TextView) diagnostic.findViewById(R.id.mx_push_result);
        until(() -> result.getText().toString().contains("hms-token-7"));
    }

    @Test
    public void diagnosticsUploadsTheLogAndChecksTusAndTheTunnel() throws Exception {
        AppHost.click(main, R.id.setting_diagnostic);
        Activity diagnostic = AppHost.next(main);
        AppHost.click(diagnostic, R.id.mx_upload);
        // Waits until at least one report is listed for the account, meaning the log upload
        // arrived.
        until(() -> !server.area(server.ReportArea.class).reports(server.account("zhangsan")).isEmpty());
        TextView result = (TextView) diagnostic.findViewById(R.id.diagnosis_result);
        AppHost.click(diagnostic, R.id.diagnosis_tus);
        // the TUS check uploads a bundled file and shows the server's answer
        until(() -> result.getText().toString().startsWith("tus "));
        AppHost.click(diagnostic, R.id.diagnosis_tunnel);
        // The same result label is reused for the tunnel check, so the wait looks for the proxy's
        // success text rather than any change.
        until(() -> result.getText().toString().contains("reached through the proxy (HTTP 200)"));
    }

    @Test
    public void imageUploadTestUploadsTheFolder() throws Exception {
        // The tester puts an image in the test folder the screen uploads from.
        File image = put(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot(), "image_upload_test/photo.png", 3000);
        AppHost.click(main, R.id.setting_upload_test);
        Activity test = AppHost.next(main);
        assertEquals(com.welbefen.kit.plugin.test.ImageUploadTestActivity.class, test.getClass());
        AppHost.click(test, R.id.upload_btn);
        server.UploadArea uploads = server.area(server.UploadArea.class);
        // The upload counts as done only once the bytes stored under 5001 match the 3000-byte
        // file's length; the null check covers the time before anything has arrived.
        until(() -> uploads.bytes(5001) != null && uploads.bytes(5001).length == image.length());
        TextView log = (TextView) test.findViewById(R.id.log_layout);
        // The screen's log line for the file ends in ======complete once its upload finishes.
        until(() -> log.getText().toString().contains("photo.png======complete"));
    }
}
