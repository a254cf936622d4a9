package com.welbefen.kit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QR card job: a code made by ZXUtil is read back by the scanner's decoder. */
@RunWith(RobolectricTestRunner.class)
public class ZXUtilTest {

    @Test
    public void qrCodeMadeForAUserIsReadBack() throws Exception {
        Bitmap qr = ZXUtil.createQRImage("welbefen://user/42", 300, null);
        assertEquals("welbefen://user/42", ZXUtil.identifyQRCodeImage(qr));
    }

    @Test
    public void blankImageHoldsNoCode() {
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        assertNull(ZXUtil.identifyQRCodeImage(blank));
    }
}
