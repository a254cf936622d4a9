package com.lorvatix.mobile.sipkeyboard;

/**
 * What SipEditText.getEncryptData hands out: the encrypted input and the encrypted client random
 * that goes with it.
 */
public class SipResult {
    public String encryptedValue;
    /**
     * Set alongside encryptedValue; the two are handed out together as one result.
     */
    public String encryptedClientRandom;
}
