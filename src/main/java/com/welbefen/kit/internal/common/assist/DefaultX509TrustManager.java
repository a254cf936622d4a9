/*
 * Wraps the platform's default X509 trust manager so that peer certificate chains are judged by
 * the system trust store. The constructor picks the first X509TrustManager that the default
 * factory yields. Each check method then passes its arguments to that manager unchanged, so a
 * CertificateException from the platform reaches the caller as is.
 */
package com.welbefen.kit.internal.common.assist;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks peers against the platform's trust store, as the system's own X509 trust manager does.
 */
public class DefaultX509TrustManager implements X509TrustManager {

    /**
     * Set once in the constructor and never null after construction succeeds.
     */
    private final X509TrustManager system;

    public DefaultX509TrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust anchors instead of a
        // custom store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        // If the factory offers no X509 manager, construction fails here instead of leaving system
        // null for later calls.
        if (found == null) {
            throw new IllegalStateException("no X509 trust manager");
        }
        system = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return system.getAcceptedIssuers();
    }
}
