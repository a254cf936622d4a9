// Stand-in for the secure keyboard's native SipCryptor: names one cryptor session of SipCryptorJni,
// which holds the typed characters. Saved with the view's state, the handle finds the same session
// again in this process.
package com.lorvatix.mobile.sipcryptor;

import java.io.Serializable;

public class SipCryptor implements Serializable {

    public long handle;

    public SipCryptor() {
        handle = SipCryptorJni.create();
    }
}
