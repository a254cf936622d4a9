package com.welbefen.kit.mail.k9.mail;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welbefen.kit.R;

/**
 * How the connection to a mail server is secured. The order of the constants is the order of the
 * spinners that list them.
 */
public enum ConnectionSecurity {
    NONE(R.string.mx_mail_account_setup_incoming_security_none_label),
    STARTTLS_REQUIRED(R.string.mx_mail_account_setup_incoming_security_tls_label),
    SSL_TLS_REQUIRED(R.string.mx_mail_account_setup_incoming_security_ssl_label);

    private static Context sContext;

    private final int mResourceId;

    ConnectionSecurity(int id) {
        mResourceId = id;
    }

    public static ArrayAdapter<ConnectionSecurity> getArrayAdapter(Context context) {
        return getArrayAdapter(context, ConnectionSecurity.values());
    }

    /**
     * Lets a screen offer only some of the types. Positions in that adapter then follow the given
     * array, not ordinal().
     */
    public static ArrayAdapter<ConnectionSecurity> getArrayAdapter(Context context, ConnectionSecurity[] securityTypes) {
        // Each call replaces the shared context, which all constants use for their labels. The
        // application context is kept because it outlives any activity.
        sContext = context.getApplicationContext();
        ArrayAdapter<ConnectionSecurity> securityTypesAdapter = new ArrayAdapter<ConnectionSecurity>(context,
                android.R.layout.simple_spinner_item, securityTypes);
        securityTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return securityTypesAdapter;
    }

    /**
     * The label shown in the spinners; the constant's name until an adapter has been made.
     */
    @Override
    public String toString() {
        return sContext != null ? sContext.getString(mResourceId) : name();
    }
}
