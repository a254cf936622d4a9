package com.welbefen.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContactsArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile (the kit's "me" card): its rows, and a field edited. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProfileTest {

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

    /** Taps the row of my profile with this label; the editor it opens. */
    private Activity edit(String label) throws Exception {
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.item_name);
            if (name != null && label.equals(name.getText().toString())) {
                row.findViewById(R.id.item_container).performClick();
                Activity editor = AppHost.next(me);
                assertTrue(editor instanceof EditAccountChangeItemActivity);
                return editor;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void aFieldIsEditedAndTheProfileShowsIt() throws Exception {
        String shown = AppHost.texts(me);
        assertTrue(shown, shown.contains("Office") && shown.contains("Clerk") && shown.contains("13800000001"));
        final Activity editor = edit("Title");
        assertEquals("Clerk", ((TextView) editor.findViewById(R.id.mx_edit_account_item_value)).getText().toString());
        AppHost.type(editor, R.id.mx_edit_account_item_value, "Team lead");
        AppHost.click(editor, R.id.mx_edit_account_item_save);
        AppHost.await(editor::isFinishing);
        assertEquals("Team lead", server.account("zhangsan").getString("title"));
        shadowOf(me).receiveResult(shadowOf(me).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        assertTrue(AppHost.texts(me).contains("Team lead"));
    }

    @Test
    public void anInvalidEmailIsRefusedWithTheServersMessage() throws Exception {
        final Activity editor = edit("Email");
        AppHost.type(editor, R.id.mx_edit_account_item_value, "not-an-address");
        AppHost.click(editor, R.id.mx_edit_account_item_save);
        AppHost.await(() -> "The e-mail address is not valid".equals(AppHost.lastToast()));
        assertFalse(editor.isFinishing());
        assertEquals("zhangsan@welbefen.example", server.account("zhangsan").getString("email"));
    }

    @Test
    public void myQrCardShowsTheServersCode() throws Exception {
        ViewGroup rows = (ViewGroup) me.findViewById(R.id.detail_content_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.item_name);
            if (name != null && "My QR card".equals(name.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.item_container).performClick();
            }
        }
        Activity qr = AppHost.next(me);
        android.widget.ImageView image = (android.widget.ImageView) qr.findViewById(R.id.user_qr_image);
        AppHost.await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(200, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Zhang San", ((TextView) qr.findViewById(R.id.user_name)).getText().toString());
        assertEquals("http://127.0.0.1/qr_add_friend/add?user_id=101", server.area(ContactsArea.class).friendQrLink(101));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void myAvatarIsReplacedByAnAlbumPictureCroppedAndUploaded() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(me.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File picture = new java.io.File(me.getExternalCacheDir(), "portrait.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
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
        // the album hands back the picture chosen, then the crop screen (started for its result) crops it
        CircleScreens.handBack(avatar, Activity.RESULT_OK, new android.content.Intent().putExtra("single_path", picture.getAbsolutePath()));
        android.content.Intent cropIntent = shadowOf(avatar).getNextStartedActivityForResult().intent;
        Activity crop = AppHost.start(cropIntent);
        AppHost.await(() -> AppHost.texts(crop).contains(crop.getString(android.R.string.ok)));
        CircleScreens.find(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        CircleScreens.finishInto(avatar, crop);
        AppHost.await(avatar::isFinishing);
        String url = server.account("zhangsan").getString("avatar_url");
        assertTrue(url, url != null && url.startsWith("/photos/avatars/"));
        int fileId = Integer.parseInt(url.substring(16, url.length() - 4));
        assertTrue(server.area(server.UploadArea.class).uploadedFile(fileId).getString("name").endsWith(".jpg"));
        assertEquals(url, shadowOf(avatar).getResultIntent().getStringExtra("avatar_url"));
    }
}
