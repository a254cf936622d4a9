/*
 * Exercises both AESUtil modes: the two-argument encrypt, checked against a plain JDK
 * AES/ECB/PKCS5Padding decrypt, and the three-argument encrypt/decrypt pair, including a decrypt
 * with the wrong code.
 */
package com.welbefen.kit.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    /** The login sends encrypt(nonce, password) with the nonce: the server gets the password back. */
    @Test
    public void loginPasswordDecryptsWithTheNonceSentBesideIt() throws Exception {
        String nonce = AESUtil.getRawKey();
        String sent = AESUtil.encrypt(nonce, "s3cret-Pass");

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The nonce's UTF-8 bytes serve directly as the AES key, so this decrypt only works if
        // getRawKey returns a string of 16, 24 or 32 bytes; the ciphertext is read as Base64
        // without line breaks.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(nonce.getBytes(StandardCharsets.UTF_8), "AES"));
        String received = new String(cipher.doFinal(Base64.decode(sent, Base64.NO_WRAP)), StandardCharsets.UTF_8);

        assertEquals("s3cret-Pass", received);
        // A second fresh key must give a different ciphertext for the same password.
        assertNotEquals(sent, AESUtil.encrypt(AESUtil.getRawKey(), "s3cret-Pass"));
    }

    /** The safety box reads back what was stored with its IV and the user's random code. */
    @Test
    public void boxDataRoundTripsAndAWrongCodeGivesNothing() {
        String stored = AESUtil.encrypt("0123456789abcdef", "random-code-42", "[{\"id\":1}]");

        assertEquals("[{\"id\":1}]", AESUtil.decrypt("0123456789abcdef", "random-code-42", stored));
        assertNull(AESUtil.decrypt("0123456789abcdef", "another-code", stored));
    }
}
