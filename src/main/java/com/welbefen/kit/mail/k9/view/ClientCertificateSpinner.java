package com.welbefen.kit.mail.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The place a client certificate for logging in is chosen; screens hear the choice through
 * {@link OnClientCertificateChangedListener}.
 */
public class ClientCertificateSpinner extends LinearLayout {

    /**
     * Implemented by screens that react when another certificate is chosen.
     */
    public interface OnClientCertificateChangedListener {
        void onClientCertificateChanged(String alias);
    }

    /**
     * This is the only constructor, so it is inflated from layout XML.
     */
    public ClientCertificateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
