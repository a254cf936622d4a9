/*
 * Validates server certificate chains against the platform's default trust store and, only when
 * that fails, against a trust manager built from a caller-supplied key store. The constructor
 * builds both managers, and checkServerTrusted consults them in that order. Any failure in the
 * fallback path surfaces as the platform manager's original exception. Client certificates are
 * accepted without any check.
 */
package com.welbefen.kit.internal.core.http;

import com.welbefen.kit.utils.logutils.MXLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A TrustManager that adds a custom certificate
 */
public class MXCustomTrustManager implements X509TrustManager {
    private X509TrustManager originalX509TrustManager;

    private X509TrustManager privateX509TrustManager;

    public MXCustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init((KeyStore) null);

        // Passing a null KeyStore to init selects the platform's default trust anchors; the first
        // manager returned is cast to X509TrustManager.
        originalX509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        try {
            privateX509TrustManager = (X509TrustManager) getTrustManager(keyStore)[0];
        } catch (Exception e) {
            // If the custom store cannot yield a manager, privateX509TrustManager stays null and
            // only the platform store is used.
            MXLog.e("mx_app_warning", e);
            //异常忽略，只使用系统信任库
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // we don't support client authentication
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        if (chain == null)
            throw new CertificateException("");

        if (chain.length == 0)
            throw new CertificateException("");

        try {
            originalX509TrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException certificateException) {
            try {
                // The fallback first requires the leaf certificate to be within its validity
                // dates. An expired leaf, a missing custom manager or a rejection by the custom
                // manager all rethrow the platform's exception.
                chain[0].checkValidity();
                if (privateX509TrustManager == null) {
                    throw certificateException;
                }
                privateX509TrustManager.checkServerTrusted(chain, authType);
            } catch (Exception exception) {
                throw certificateException;
            }
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private TrustManager[] getTrustManager(KeyStore customKeyStore) throws Exception {
        TrustManagerFactory customFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        customFactory.init(customKeyStore);
        return customFactory.getTrustManagers();
    }
}
