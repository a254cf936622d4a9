package com.welbefen.kit.mail.k9;

import android.util.Patterns;

/**
 * Checks the form of e-mail addresses.
 */
public class EmailAddressValidator {
    /**
     * True for one bare address such as "ann@example.com" (no display name, no list).
     */
    public boolean isValidAddressOnly(CharSequence text) {
        // Surrounding whitespace is ignored, and null is never valid.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches();
    }
}
