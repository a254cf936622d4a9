/*
 * Robolectric tests that go from login through the Me tab, my details and the avatar row to the
 * big avatar screen, then pick "take photos" from its menu dialog. One test adds a camera app,
 * writes a real JPEG where the capture intent asks, returns the result, confirms the crop screen
 * and checks what the server stored and what the screen shows. The other leaves capture unanswered
 * and expects a no-camera toast. Each test logs in afresh, and waits for pending requests when it
 * ends.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo taken with the host's camera (TakePhotoImpl) for my avatar; real pixels, as the avatar screen shows the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturesCameraTest {

    /**
     * Read after the flow to check the account's avatar URL and the uploaded bytes.
     */
    private StandInServer server;

    /**
     * Logged-in main activity where each test's navigation starts.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /** The device has a camera app (the host's) that answers ACTION_IMAGE_CAPTURE, and storage is mounted. */
    static void cameraApp(Activity activity) {
        // A resolver for ACTION_IMAGE_CAPTURE is the only difference from the no-camera test,
        // which grants the same permissions and mounts storage without it.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** My big avatar, from the Me tab's card, my details and the avatar row. */
    static Activity myBigAvatar(Activity main, Activity[] detail) throws Exception {
        Activity me = CommonScreensTest.openRow(main, R.id.setting_me);
        AppHost.click(me, R.id.my_detail_layout);
        // The details activity goes back through the array so the caller can keep the screen that
        // started the avatar screen for result.
        detail[0] = AppHost.next(me);
        final android.view.ViewGroup rows = (android.view.ViewGroup) detail[0].findViewById(R.id.detail_content_container);
        // Detail rows fill in asynchronously, so wait until the avatar row exists before clicking
        // its container.
        AppHost.await(() -> rows.getChildCount() > 0 && rows.findViewById(R.id.avatar) != null);
        ((android.view.View) rows.findViewById(R.id.avatar).getParent()).findViewById(R.id.item_container).performClick();
        // Robolectric only records the launch, so the avatar screen is started by hand from the
        // recorded intent.
        return AppHost.start(shadowOf(detail[0]).getNextStartedActivityForResult().intent);
    }

    @Test
    public void aPhotoTakenForMyAvatarIsCroppedAndBecomesMyAvatar() throws Exception {
        cameraApp(main);
        Activity[] detail = new Activity[1];
        Activity avatar = myBigAvatar(main, detail);
        AppHost.click(avatar, R.id.title_right_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photos).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its picture where it was asked to, then answers
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A blank 40x30 JPEG is written to the EXTRA_OUTPUT path, and the result carries no data,
        // so the app must read the picture from that file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(out.getPath()));
        shadowOf(avatar).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The crop screen is the next activity the avatar screen starts for result.
        Activity crop = AppHost.start(shadowOf(avatar).getNextStartedActivityForResult().intent);
        CommonScreensTest.shown(crop);
        CircleScreens.find(crop.getWindow().getDecorView(), AppHost.string(android.R.string.ok)).performClick();
        // Hands the crop screen's result back to the avatar screen, which then uploads and
        // finishes.
        CircleScreens.finishInto(avatar, crop);
        AppHost.await(avatar::isFinishing);
        String url = server.account("zhangsan").getString("avatar_url");
        // Every non-digit is dropped, so a URL like /photos/avatars/12.jpg gives id 12.
        int id = Integer.parseInt(url.replaceAll("\\D", "")); // /photos/avatars/N.jpg (ContactsArea)
        // The upload must match byte for byte whatever the output path holds after cropping.
        assertArrayEquals(Files.readAllBytes(new File(out.getPath()).toPath()), server.area(UploadArea.class).bytes(id));
        AppHost.lastToast();
        assertTrue(ShadowToast.showedToast(AppHost.string(R.string.mx_tip_handle_success)));
        // the avatar screen shows the photo as cropped: square
        final android.widget.ImageView shown = (android.widget.ImageView) avatar.findViewById(R.id.image_preview);
        // The preview image loads asynchronously.
        AppHost.await(() -> shown.getDrawable() != null);
        // The source is 40x30, so equal sides show the cropped image is shown.
        assertEquals(shown.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void withoutACameraAppTheAvatarScreenSaysSo() throws Exception {
        // Same setup as cameraApp but with no capture resolver.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity avatar = myBigAvatar(main, new Activity[1]);
        AppHost.click(avatar, R.id.title_right_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photos).performClick();
        AppHost.lastToast();
        assertTrue(ShadowToast.showedToast(AppHost.string(R.string.tip_no_camera)));
        Intent started;
        // Every started activity is drained, and none may be a capture request.
        while ((started = shadowOf(avatar).getNextStartedActivity()) != null) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
        }
        // The avatar screen must stay open after the toast.
        assertFalse(avatar.isFinishing());
    }
}
