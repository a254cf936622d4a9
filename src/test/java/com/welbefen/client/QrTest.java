/*
 * Logs in as zhangsan, then has QR codes read in two ways: from a PNG picked through the scanner's
 * album button, and from a long press on a favourite picture shown full screen. Each path ends on
 * QRIdentifyResultActivity, whose text must contain what the code holds. qrPicture is also used by
 * the native link tests to make their scanned pictures. firstImage walks a view tree to find the
 * long-clickable image that offers the QR menu.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.qr.QRIdentifyResultActivity;
import com.welbefen.kit.utils.ZXUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR codes: a picture of one scanned from the album, its text shown (pixels drawn for real). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /** A PNG of a QR code holding the text, as a camera or another phone would show it. */
    static File qrPicture(Context context, String text) throws Exception {
        // The code is drawn 300 pixels square.
        Bitmap code = ZXUtil.createQRImage(text, 300, null);
        // The name is fixed, so each call replaces the previous picture in that context's cache
        // directory.
        File file = new File(context.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the decoded pixels match
            // the drawn code.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aCodeFromTheAlbumIsScannedAndItsTextShownAndCopied() throws Exception {
        MXKit.getInstance().startScan(main);
        Activity scan = CommonScreensTest.nextFrom(main);
        AppHost.click(scan, R.id.mx_qr_capture_album);
        ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
        // The album button asks the system picker with ACTION_PICK for a result.
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        File picture = qrPicture(scan, "Meeting room 4B, key at desk 12");
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Activity result = AppHost.next(scan);
        assertTrue(result instanceof QRIdentifyResultActivity);
        // Once the code is read, the scanner finishes as the result screen opens.
        assertTrue(scan.isFinishing());
        assertTrue(AppHost.texts(result).contains("Meeting room 4B, key at desk 12"));
        AppHost.click(result, R.id.mx_qr_result_copy);
        // The copy button puts the decoded text into the clipboard as the first item of its
        // primary clip.
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meeting room 4B, key at desk 12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aFavouritePictureOpensFullScreenAndItsCodeIsRead() throws Exception {
        final Activity fav = CommonScreensTest.openRow(main, R.id.setting_favorite);
        final android.widget.ListView list = (android.widget.ListView) fav.findViewById(R.id.list);
        // The favourites list fills from the server later, so the test waits for its four rows.
        AppHost.await(() -> CommonScreensTest.rows(list) == 4);
        // The loop keeps the index of the last favourite whose message type is "image".
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object co = list.getAdapter().getItem(i);
            if (co instanceof com.welbefen.kit.internal.common.bean.CollectionObject
                    && "image".equals(((com.welbefen.kit.internal.common.bean.CollectionObject) co).getMessage_type())) {
                at = i;
            }
        }
        list.performItemClick(null, at, at);
        final Activity image = AppHost.next(fav);
        assertTrue(image instanceof com.welbefen.kit.internal.common.ImageDetailsActivity);
        CommonScreensTest.shown(image);
        final android.widget.ImageView[] photo = new android.widget.ImageView[1];
        // The full-screen picture loads later, so each poll lays the screen out again and looks
        // for a long-clickable image with a drawable set.
        AppHost.await(() -> {
            CommonScreensTest.shown(image);
            photo[0] = firstImage(image.getWindow().getDecorView());
            return photo[0] != null && photo[0].getDrawable() != null;
        });
        photo[0].performLongClick();
        android.widget.ListView items = CircleScreens.list(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The dialog's items are compared by their string form against the identify-QR label,
            // and the matching one is clicked.
            if (AppHost.string(R.string.mx_identify_qrcode).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        Activity result = AppHost.next(image);
        assertTrue(result instanceof QRIdentifyResultActivity);
        // The text comes from the QR code in the favourite picture.
        assertTrue(AppHost.texts(result).contains("Whiteboard: ship the beta on Friday"));
    }

    /** The first ImageView with a picture handler (the pager's photo) under root. */
    private static android.widget.ImageView firstImage(android.view.View root) {
        // Depth-first, parent before children: the first long-clickable ImageView found is
        // returned, and null if the tree holds none.
        if (root instanceof android.widget.ImageView && root.isLongClickable()) {
            return (android.widget.ImageView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.ImageView found = firstImage(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
