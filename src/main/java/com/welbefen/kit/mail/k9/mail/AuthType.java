package com.welbefen.kit.mail.k9.mail;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welbefen.kit.R;

/**
 * How the user proves who he is to a mail server: a password, or a client certificate.
 */
public enum AuthType {
    PLAIN(R.string.mx_mail_account_setup_auth_type_normal_password) {
        @Override
        public void useInsecureText(boolean insecure, ArrayAdapter<AuthType> authTypesAdapter) {
            // The label is kept in the constant, which is shared, so the new wording shows in
            // every AuthType adapter. notifyDataSetChanged makes this one redraw.
            mResourceId = insecure ? R.string.mx_mail_account_setup_auth_type_insecure_password
                    : R.string.mx_mail_account_setup_auth_type_normal_password;
            authTypesAdapter.notifyDataSetChanged();
        }
    },
    EXTERNAL(R.string.mx_mail_account_setup_auth_type_tls_client_certificate);

    /**
     * Set by getArrayAdapter. Until then toString shows the constant's name.
     */
    private static Context sContext;

    /**
     * Not final, because PLAIN switches its label at run time.
     */
    int mResourceId;

    AuthType(int id) {
        mResourceId = id;
    }

    public static ArrayAdapter<AuthType> getArrayAdapter(Context context) {
        sContext = context.getApplicationContext();
        ArrayAdapter<AuthType> authTypesAdapter = new ArrayAdapter<AuthType>(context,
                android.R.layout.simple_spinner_item, AuthType.values());
        authTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return authTypesAdapter;
    }

    /**
     * Switches the label to the wording for a password sent without encryption (or back); only the
     * password type has two wordings.
     */
    public void useInsecureText(boolean insecure, ArrayAdapter<AuthType> authTypesAdapter) {
    }

    @Override
    public String toString() {
        return sContext != null ? sContext.getString(mResourceId) : name();
    }
}
