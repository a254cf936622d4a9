package com.welbefen.kit.internal.core.http;

import android.content.Context;

import com.welbefen.kit.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Class for loading a single custom Certificate Authority into a KeyStore object.
 * This can then be used by a custom TrustManager object.
 */
public class KeyStoreUtils {
    /**
     * Returns a keystore containing the single client certificate
     */
    public static KeyStore getTrustStore(Context context) throws Exception {
        // Builds a key store holding only the certificate read from the raw resource, under the
        // alias "ca"; a missing or malformed resource surfaces as an exception to the caller.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // read the client certificate from res/raw
        InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.client));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        // create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream gives an empty, writable store; without this call
        // setCertificateEntry throws.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        return keyStore;
    }

}
