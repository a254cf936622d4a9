/*
 * Edits the SMTP settings, which are held as one transport URI on the account. onCreate decodes
 * that URI into the fields, and listeners keep the port and the Next button in step with the
 * input. onClick encodes the fields into a new URI on the account object and starts
 * AccountSetupCheckSettings with keepAccount true. Only a RESULT_OK from that check leads to the
 * save in onActivityResult. Editing ends after the save, while first-time setup continues to the
 * names screen.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;

/**
 * Edits the SMTP server of an account: host, port, security, user name and password. Next has
 * the server checked; when it passes, an edited account is saved, a new one goes on to
 * {@link AccountSetupNames}.
 */
public class AccountSetupOutgoing extends K9Activity implements View.OnClickListener {
    /**
     * Extra keys shared by both launch methods and onCreate. Only actionOutgoingSettings sets
     * EXTRA_MAKE_DEFAULT, so an edit reads it as false.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

    private EditText mServerView;
    private EditText mPortView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private Spinner mSecurityTypeView;
    private Button mNextButton;
    private Account mAccount;
    private boolean mMakeDefault;

    public static void actionOutgoingSettings(Context context, Account account, boolean makeDefault) {
        Intent i = new Intent(context, AccountSetupOutgoing.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        context.startActivity(i);
    }

    public static void actionEditOutgoingSettings(Context context, Account account) {
        Intent i = new Intent(context, AccountSetupOutgoing.class);
        // onActivityResult checks this action to tell editing apart from first-time setup.
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        if (mAccount == null) {
            finish();
            return;
        }
        mMakeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);
        setContentView(R.layout.mx_mail_account_setup_outgoing);
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        mUsernameView = (EditText) findViewById(R.id.account_username);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mSecurityTypeView = (Spinner) findViewById(R.id.account_security_type);
        mNextButton = (Button) findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        final ArrayAdapter<ConnectionSecurity> adapter = ConnectionSecurity.getArrayAdapter(this);
        mSecurityTypeView.setAdapter(adapter);

        try {
            // A URI that cannot be decoded throws IllegalArgumentException. The text fields then
            // stay empty and the security choice falls back to SSL/TLS.
            ServerSettings settings = Transport.decodeTransportUri(mAccount.getTransportUri());
            mServerView.setText(settings.host);
            mPortView.setText(Integer.toString(Store.getPort(settings)));
            mUsernameView.setText(settings.username);
            mPasswordView.setText(settings.password);
            mSecurityTypeView.setSelection(adapter.getPosition(settings.connectionSecurity), false);
        } catch (IllegalArgumentException e) {
            mSecurityTypeView.setSelection(adapter.getPosition(ConnectionSecurity.SSL_TLS_REQUIRED), false);
        }
        mSecurityTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Remembers the last position handled, starting from the one chosen above, so that a
            // port decoded from the URI is not overwritten when the listener is first called.
            private int mShown = mSecurityTypeView.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first call only reports the selection made above
                if (position == mShown) {
                    return;
                }
                mShown = position;
                // Each real change of security replaces the port, including one typed by hand. For
                // example, switching from SSL/TLS to STARTTLS turns 465 into 587, and every choice
                // other than SSL/TLS gives 587.
                mPortView.setText(adapter.getItem(position) == ConnectionSecurity.SSL_TLS_REQUIRED ? "465" : "587");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only the server and port fields are watched, because they are the only ones
        // validateFields looks at.
        TextWatcher validation = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateFields();
            }
        };
        mServerView.addTextChangedListener(validation);
        mPortView.addTextChangedListener(validation);
        // Runs once here so the button state matches the decoded values before any typing.
        validateFields();
    }

    private void validateFields() {
        // Next is enabled only when the server passes the domain check and the port passes the
        // required-field check. A port that passes is not always a valid int, which is why onClick
        // catches NumberFormatException.
        mNextButton.setEnabled(Utility.domainFieldValid(mServerView) && Utility.requiredFieldValid(mPortView));
    }

    @Override
    public void onClick(View v) {
        try {
            String username = mUsernameView.getText().toString();
            // Authentication is always PLAIN. The host is trimmed, and an empty user name is
            // passed as null.
            String uri = Transport.createTransportUri(new ServerSettings("SMTP", mServerView.getText().toString().trim(),
                    Integer.parseInt(mPortView.getText().toString()), (ConnectionSecurity) mSecurityTypeView.getSelectedItem(),
                    AuthType.PLAIN, username.isEmpty() ? null : username, mPasswordView.getText().toString(), null));
            // The new URI is set only on the account object, which onActivityResult saves once the
            // check passes. keepAccount true means a failed check does not delete the account.
            mAccount.setTransportUri(uri);
            AccountSetupCheckSettings.actionCheckSettings(this, mAccount, AccountSetupCheckSettings.CheckDirection.OUTGOING, true);
        } catch (NumberFormatException e) {
            // A port that is not a whole number in int range, such as 99999999999, lands here. It
            // is shown in a toast, and no check is started.
            Toast.makeText(this, getString(R.string.mx_mail_account_setup_bad_uri, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK keeps this screen open so the settings can be corrected.
        // requestCode is not compared because this is the only activity started for a result here.
        if (resultCode != RESULT_OK) {
            return;
        }
        Preferences preferences = Preferences.getPreferences(this);
        mAccount.save(preferences);
        // First-time setup may make the account the default and then opens the names step. In both
        // cases this screen finishes.
        if (!Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            if (mMakeDefault) {
                preferences.setDefaultAccount(mAccount);
            }
            AccountSetupNames.actionSetNames(this, mAccount);
        }
        finish();
    }
}
