/*
 * Follows an avatar change from the logged-in user's own detail screen. setUp opens
 * ContactDetailMeActivity for person 101 and waits for its email; each test taps the avatar row,
 * opens the picture screen's menu and chooses the album. With storage mounted, the album result is
 * handed back and the crop screen started for its result is driven to OK. Server account, upload
 * and the avatar screen's result must then carry the new URL. With storage unmounted the choice
 * must leave the avatar screen open and start nothing.
 */
package com.welbefen.client;

import android.app.Activity;
import android.view.ViewGroup;

import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;
import server.UploadArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My avatar replaced from my profile: the album's pick handed back as the album returns it, cropped on the crop
 * screen, uploaded and set. The screens show the picture through the platform's image decoder (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsAvatarTest {

    private StandInServer server;

    private Activity me;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        WBSysUtils.viewCurrentDetail(main, 101);
        me = AppHost.next(main);
        assertTrue(me instanceof ContactDetailMeActivity);
        AppHost.await(() -> AppHost.texts(me).contains("zhangsan@welbefen.example"));
    }

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void myAvatarIsReplacedByAnAlbumPictureCroppedAndUploaded() throws Exception {
        // Mounted storage and the write permission are both set so the album path can go on; the
        // other test changes only the storage state.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(me.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File picture = new java.io.File(me.getExternalCacheDir(), "portrait.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // A real 60 by 40 PNG is written, since the screens decode the picture under the
            // native graphics mode set on the class.
            android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        // Detail rows are built at run time, so the avatar row is found as the first child holding
        // both an avatar and an item container.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.avatar) != null && rows.getChildAt(i).findViewById(R.id.item_container) != null) {
                rows.getChildAt(i).findViewById(R.id.item_container).performClick();
                break;
            }
        }
        Activity avatar = AppHost.next(me);
        AppHost.click(avatar, R.id.title_right_more);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choose_from_album).performClick();
        // the album hands back the picture chosen, then the crop screen (started for its result) crops it
        CircleScreens.handBack(avatar, Activity.RESULT_OK, new android.content.Intent().putExtra("single_path", picture.getAbsolutePath()));
        // The crop intent is taken from the avatar screen's started-for-result queue and started
        // by hand, since Robolectric does not start it.
        android.content.Intent cropIntent = shadowOf(avatar).getNextStartedActivityForResult().intent;
        Activity crop = AppHost.start(cropIntent);
        AppHost.await(() -> AppHost.texts(crop).contains(crop.getString(android.R.string.ok)));
        CircleScreens.find(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        CircleScreens.finishInto(avatar, crop);
        AppHost.await(avatar::isFinishing);
        String url = server.account("zhangsan").getString("avatar_url");
        assertTrue(url, url != null && url.startsWith("/photos/avatars/"));
        // The id sits between the 16-character "/photos/avatars/" prefix and the last four
        // characters: "/photos/avatars/42.jpg" gives 42.
        int fileId = Integer.parseInt(url.substring(16, url.length() - 4));
        assertTrue(server.area(UploadArea.class).uploadedFile(fileId).getString("name").endsWith(".jpg"));
        // The avatar screen passes the same URL back to whoever started it.
        assertEquals(url, shadowOf(avatar).getResultIntent().getStringExtra("avatar_url"));
    }

    @Test
    public void withoutMountedStorageTheAlbumPickLeavesTheAvatarScreenUp() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        shadowOf(me.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.avatar) != null && rows.getChildAt(i).findViewById(R.id.item_container) != null) {
                rows.getChildAt(i).findViewById(R.id.item_container).performClick();
                break;
            }
        }
        Activity avatar = AppHost.next(me);
        AppHost.click(avatar, R.id.title_right_more);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choose_from_album).performClick();
        // Posted main-thread work runs first, so the checks below would see a screen started or a
        // finish caused by the album choice.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(avatar.isFinishing());
        assertNull(shadowOf(avatar).getNextStartedActivity());
    }
}
