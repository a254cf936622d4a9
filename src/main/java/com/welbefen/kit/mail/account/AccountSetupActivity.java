/*
 * Lets the user enter incoming IMAP or POP3 settings and outgoing SMTP settings for a mail
 * account, checks them against the servers, and then saves the account. onCreate loads the account
 * by UUID and decodes its store and transport URIs into the form. Text watchers and spinner
 * listeners keep the next button's enabled state current. A next click writes the store URI and
 * starts a background thread that checks the incoming server, builds the transport URI from the
 * SMTP fields, and then checks the outgoing server. After both checks pass, the account is saved
 * and the screen either finishes or opens the message list. Errors reach the main thread as
 * dialogs posted through mHandler, and a generic failure restores the URIs captured when the form
 * was filled.
 */
package com.welbefen.kit.mail.account;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupOutgoing;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.fragment.ConfirmationDialogFragment;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.AuthenticationFailedException;
import com.welbefen.kit.mail.k9.mail.CertificateValidationException;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.mail.filter.Hex;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.service.MailService;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for both next buttons and as the confirmation-dialog listener; the
 * dialog callbacks do nothing.
 */
public class AccountSetupActivity extends K9Activity implements View.OnClickListener, ConfirmationDialogFragment.ConfirmationDialogFragmentListener {

    /**
     * Intent extra and saved-state key for the account UUID; onCreate looks the account up with
     * it, and a UUID found in the saved state replaces the one from the intent.
     */
    private static final String EXTRA_ACCOUNT = "account";

    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

    private static final String STATE_AUTH_TYPE_POSITION = "authTypePosition";

    private static final String STATE_SECURITY_TYPE_POSITION = "stateSecurityTypePosition";

    private static final String STATE_SMTP_SECURITY_TYPE_POSITION = "stateSmtpSecurityTypePosition";

    /**
     * Default ports are kept as strings because they are written straight into the port EditTexts;
     * getDefaultPort picks between the plain and SSL pair of the current protocol, and
     * updateSmtpPortFromSecurityType picks between the two SMTP ones.
     */
    private static final String IMAP_PORT = "143";

    private static final String IMAP_SSL_PORT = "993";

    private static final String POP3_PORT = "110";

    private static final String POP3_SSL_PORT = "995";

    private static final String SMTP_PORT = "587";

    private static final String SMTP_SSL_PORT = "465";

    private EditText mUsernameView;

    private EditText mPasswordView;

    private EditText mSmtpUsernameView;

    private EditText mSmtpPasswordView;

    private EditText mServerView;

    private EditText mSmtpServerView;

    private EditText mPortView;

    private EditText mSmtpPortView;

    private Spinner mSecurityTypeView;

    private Spinner mSmtpSecurityTypeView;

    private ArrayAdapter<AuthType> mAuthTypeAdapter;

    /**
     * Last SMTP port text accepted by validateSmtpFields; the port field is restored to this value
     * when that method rejects a security choice.
     */
    private String mSmtpCurrentPortViewSetting;

    /**
     * Last incoming security spinner position recorded by validateFields; the item-selected
     * listener compares against it so a callback for the already recorded position does not
     * overwrite a port the user typed.
     */
    private int mCurrentSecurityTypeViewPosition;

    /**
     * SMTP counterpart of mCurrentSecurityTypeViewPosition, recorded by validateSmtpFields and
     * saved in onSaveInstanceState.
     */
    private int mSmtpCurrentSecurityTypeViewPosition;

    private Button mNextButton;

    private Button mSmtpNextButton;

    private Account mAccount;

    private boolean mMakeDefault;

    private String mStoreType;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the dialog helpers use it so the worker thread never touches views directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Plain and SSL default ports of the selected protocol, empty until a protocol is set;
     * getDefaultPort returns them, so an empty value yields an empty port field.
     */
    private String mDefaultPort = "";

    private String mDefaultSslPort = "";

    /**
     * All ConnectionSecurity constants in declaration order, used as the items of the incoming
     * security spinner.
     */
    private ConnectionSecurity[] mConnectionSecurityChoices = ConnectionSecurity.values();

    /**
     * Store and transport URIs captured at the end of initServerData; a failed server check puts
     * these back so the form is rebuilt from the last loaded settings.
     */
    private String defaultCorrectIncomingUri;

    private String defaultCorrectOutgoingUri;

    /**
     * Set to true before each check starts; the certificate dialog's manual-setup button
     * relaunches this screen only while it is still false.
     */
    private boolean keepAccount;

    /**
     * Progress dialog shown by onSmtpNext; error dialogs and the end of the outgoing check dismiss
     * it. It stays null when the check is started through next_btn.
     */
    private Dialog waitingDialog;

    private TextView mTvTitle;

    private ImageButton mBtnBack;

    private Button mail_protocol_imap;

    private Button mail_protocol_pop3;

    private ActionBar mActionBar;

    /**
     * Server field text kept per protocol: switching protocol stores the current text under the
     * protocol being left and shows the text of the other one, so each protocol keeps its own
     * host.
     */
    private String mPop3ServerValue = "";

    private String mImapServerValue = "";

    /**
     * Starts setup for an account passed by UUID; makeDefault travels in the intent and is handed
     * on to the outgoing settings screen from onActivityResult.
     */
    public static void actionIncomingSettings(Activity context, Account account, boolean makeDefault) {
        Intent i = new Intent(context, AccountSetupActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);

        context.startActivity(i);
    }

    public static void actionEditIncomingSettings(Activity context, Account account) {
        context.startActivity(intentActionEditIncomingSettings(context, account));
    }

    /**
     * ACTION_EDIT marks an existing account; checkServerSettingsDone and onActivityResult then
     * save and finish instead of moving on through setup.
     */
    public static Intent intentActionEditIncomingSettings(Context context, Account account) {
        Intent i = new Intent(context, AccountSetupActivity.class);
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());

        return i;
    }

    /**
     * Switches the working protocol to IMAP. The store and transport URIs are parsed and written
     * back unchanged, so a malformed stored URI raises URISyntaxException and is reported through
     * failure(), with mStoreType already set.
     */
    private void onImap() {
        try {
            mStoreType = "IMAP";

            URI uri = new URI(mAccount.getStoreUri());
            mAccount.setStoreUri(uri.toString());

            URI oldUri = new URI(mAccount.getTransportUri());
            mAccount.setTransportUri(oldUri.toString());
            // Saves the server text typed for POP3 before the IMAP text is shown.
            mPop3ServerValue = mServerView.getText().toString();
            mServerView.setText(mImapServerValue);
            mServerView.setSelection(mImapServerValue.length());
        } catch (Exception e) {
            failure(e);
        }
    }

    private void onPop() {
        try {
            mStoreType = "POP3";

            URI uri = new URI(mAccount.getStoreUri());
            URI newUri = new URI(uri.getScheme().replace("imap", "pop3"), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
            mAccount.setStoreUri(newUri.toString());

            URI oldUri = new URI(mAccount.getTransportUri());
            // The transport URI keeps its scheme, user info, host and port; only its path, query
            // and fragment are removed.
            URI newTransportUri = new URI(oldUri.getScheme(), oldUri.getUserInfo(), oldUri.getHost(), oldUri.getPort(), null, null, null);
            mAccount.setTransportUri(newTransportUri.toString());
            // Saves the server text typed for IMAP before the POP3 text is shown.
            mImapServerValue = mServerView.getText().toString();
            mServerView.setText(mPop3ServerValue);
            mServerView.setSelection(mPop3ServerValue.length());
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Binds the views, loads the account named by the intent, selects the protocol from the stored
     * URI and fills the form. The onPop or onImap call runs before initServerData, so the decoded
     * host, when present, overwrites the server field and both per-protocol values. Listeners are
     * attached later, in onPostCreate, so the setText and setSelection calls made here do not
     * trigger validation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_account_setup);
        MXStatusBarUtils.setStatusBarViewColorRes(this, R.color.mx_white);
        resetHeaderLayout();
        mUsernameView = (EditText) findViewById(R.id.account_username);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        mSecurityTypeView = (Spinner) findViewById(R.id.account_security_type);
        mNextButton = (Button) findViewById(R.id.next_btn);
        mNextButton.setOnClickListener(this);

        mSmtpUsernameView = (EditText) findViewById(R.id.smtp_account_username);
        mSmtpPasswordView = (EditText) findViewById(R.id.smtp_account_password);
        mSmtpServerView = (EditText) findViewById(R.id.smtp_account_server);
        mSmtpPortView = (EditText) findViewById(R.id.smtp_account_port);
        mSmtpSecurityTypeView = (Spinner) findViewById(R.id.smtp_account_security_type);
        mSmtpNextButton = (Button) findViewById(R.id.smtp_next_btn);
        mSmtpNextButton.setOnClickListener(this);

        // The SMTP spinner uses the default adapter, while the incoming spinner gets an adapter
        // built from mConnectionSecurityChoices in initServerData.
        mSmtpSecurityTypeView.setAdapter(ConnectionSecurity.getArrayAdapter(this));
        mSmtpPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        // The adapter whose PLAIN label updateAuthPlainTextFromSecurityType switches between
        // insecure and normal text.
        mAuthTypeAdapter = AuthType.getArrayAdapter(this);

        mail_protocol_imap = (Button) findViewById(R.id.mail_protocol_imap);
        mail_protocol_pop3 = (Button) findViewById(R.id.mail_protocol_pop3);

        mail_protocol_imap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking IMAP rewrites the URIs, swaps the server text and sets the IMAP
                // defaults, then overwrites the port field with the default for the current
                // security choice, for example "993" under SSL/TLS or "143" otherwise.
                onImap();
                mail_protocol_imap.setSelected(true);
                mail_protocol_pop3.setSelected(false);
                mDefaultPort = IMAP_PORT;
                mDefaultSslPort = IMAP_SSL_PORT;
                // delete policy: on delete
                mAccount.setDeletePolicy(2);
                updatePortFromSecurityType();
            }
        });

        mail_protocol_pop3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the IMAP button with ports 110 and 995 and its own delete policy.
                onPop();
                mail_protocol_imap.setSelected(false);
                mail_protocol_pop3.setSelected(true);
                mDefaultPort = POP3_PORT;
                mDefaultSslPort = POP3_SSL_PORT;
                // delete policy: never
                mAccount.setDeletePolicy(0);
                updatePortFromSecurityType();
            }
        });

        // Accepting only digits keeps Integer.parseInt in onNext from failing on letters; an empty
        // field can still reach it and throw.
        mPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
        mMakeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);

        // The protocol is chosen by the "pop3" scheme of the stored URI. An empty or missing URI
        // selects IMAP.
        if (!TextUtils.isEmpty(mAccount.getStoreUri()) && mAccount.getStoreUri().startsWith("pop3")) {
            mail_protocol_imap.setSelected(false);
            mail_protocol_pop3.setSelected(true);
            onPop();
        } else {
            mail_protocol_imap.setSelected(true);
            mail_protocol_pop3.setSelected(false);
            onImap();
        }

        // A UUID from the saved state replaces the intent's account for the rest of setup; the
        // protocol selection above was already applied to the account loaded from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
            String uuid = savedInstanceState.getString(EXTRA_ACCOUNT);
            mAccount = Preferences.getPreferences(this).getAccount(uuid);
        }

        initServerData(savedInstanceState);
        
        initializeActionBar();
    }

    /**
     * Initialise data for server configuration.
     */
    private void initServerData(Bundle savedInstanceState) {
        // Decodes the store and transport URIs into the form. A null bundle takes spinner
        // positions from the URIs, and a non-null bundle restores the positions saved in
        // onSaveInstanceState. Any exception, including an unknown store type, is reported through
        // failure() and leaves the remaining fields as they were. It also runs again on the main
        // thread with null after a failed check, once the saved URIs are restored.
        try {
            ServerSettings settings = Store.decodeStoreUri(mAccount.getStoreUri());

            if (settings.username != null) {
                mUsernameView.setText(settings.username);
            }

            if (settings.password != null) {
                mPasswordView.setText(settings.password);
            }

            // mStoreType follows the decoded type, which decides the default ports and delete
            // policy; any type other than POP3 or IMAP throws here and stops the fill.
            mStoreType = settings.type;
            if ("POP3".equals(settings.type)) {
                mDefaultPort = POP3_PORT;
                mDefaultSslPort = POP3_SSL_PORT;
                mAccount.setDeletePolicy(0);
            } else if ("IMAP".equals(settings.type)) {
                mDefaultPort = IMAP_PORT;
                mDefaultSslPort = IMAP_SSL_PORT;
                mAccount.setDeletePolicy(2);
            } else {
                throw new Exception("Unknown account type: " + mAccount.getStoreUri());
            }

            // Select currently configured security type
            ArrayAdapter<ConnectionSecurity> adapter = ConnectionSecurity.getArrayAdapter(this,
                    mConnectionSecurityChoices);
            mSecurityTypeView.setAdapter(adapter);
            if (savedInstanceState == null) {
                // A fresh load uses the position of the decoded security value in the adapter, and
                // setSelection with animate false applies it without animation.
                mCurrentSecurityTypeViewPosition = adapter.getPosition(settings.connectionSecurity);
            } else {
                mCurrentSecurityTypeViewPosition = savedInstanceState
                        .getInt(STATE_SECURITY_TYPE_POSITION);
            }
            mSecurityTypeView.setSelection(mCurrentSecurityTypeViewPosition, false);
            // The auth label follows the decoded security value, not the restored spinner
            // position.
            updateAuthPlainTextFromSecurityType(settings.connectionSecurity);

            // Select currently configured server port
            if (settings.host != null) {
                mServerView.setText(settings.host);
                // The same host seeds both per-protocol values, so switching protocol before
                // editing keeps the loaded host.
                mImapServerValue = settings.host;
                mPop3ServerValue = settings.host;
            }
            // A port of -1 means the URI carried none; the field then gets the default for the
            // selected security type, for example "110" for POP3 with NONE.
            if (settings.port != -1) {
                mPortView.setText(Integer.toString(settings.port));
            } else {
                updatePortFromSecurityType();
            }

            ServerSettings outgoingSettings = Transport
                    .decodeTransportUri(mAccount.getTransportUri());
            if (savedInstanceState == null) {
                // The enum ordinal is used as the SMTP spinner position, which matches only while
                // that adapter lists the constants in declaration order.
                mSmtpCurrentSecurityTypeViewPosition = outgoingSettings.connectionSecurity.ordinal();
            } else {
                mSmtpCurrentSecurityTypeViewPosition = savedInstanceState
                        .getInt(STATE_SMTP_SECURITY_TYPE_POSITION);
            }
            mSmtpSecurityTypeView.setSelection(mSmtpCurrentSecurityTypeViewPosition, false);

            // An empty SMTP username is not written, so the field keeps whatever text it had.
            if (outgoingSettings.username != null && !outgoingSettings.username.isEmpty()) {
                mSmtpUsernameView.setText(outgoingSettings.username);
            }
            if (outgoingSettings.password != null) {
                mSmtpPasswordView.setText(outgoingSettings.password);
            }
            if (outgoingSettings.host != null) {
                mSmtpServerView.setText(outgoingSettings.host);
            }
            if (outgoingSettings.port != -1) {
                mSmtpPortView.setText(Integer.toString(outgoingSettings.port));
            } else {
                updateSmtpPortFromSecurityType();
            }

            // Records the port now shown as the value validateSmtpFields falls back to.
            mSmtpCurrentPortViewSetting = mSmtpPortView.getText().toString();

            // Captured only after the fill succeeded; an earlier exception leaves the previous
            // captured URIs in place.
            defaultCorrectIncomingUri = mAccount.getStoreUri();
            defaultCorrectOutgoingUri = mAccount.getTransportUri();
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Wires the header's back button, which only finishes; onBackPressed and the home item also
     * call resetAccountData.
     */
    private void resetHeaderLayout() {
        mBtnBack = (ImageButton) findViewById(R.id.btn_mx_mail_message_setup);
        mTvTitle = (TextView) findViewById(R.id.tv_mx_message_setup);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        mTvTitle.setText(getString(R.string.mx_mail_account_settings_server_label));
    }

    private void initializeViewListeners() {
        mSecurityTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Spinners can report a selection that the user did not change; comparing with the
                // recorded position means only a real change resets the port to its default and
                // revalidates.
                if (mCurrentSecurityTypeViewPosition != position) {
                    updatePortFromSecurityType();
                    validateFields();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                /* unused */
            }

        });

        // Any edit to the four incoming fields reruns validateFields.
        mUsernameView.addTextChangedListener(validationTextWatcher);
        mPasswordView.addTextChangedListener(validationTextWatcher);
        mServerView.addTextChangedListener(validationTextWatcher);
        mPortView.addTextChangedListener(validationTextWatcher);

        mSmtpSecurityTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                if (mSmtpCurrentSecurityTypeViewPosition != position) {
                    updateSmtpPortFromSecurityType();
                    validateSmtpFields();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                /* unused */
            }

        });

        // Any edit to the four SMTP fields reruns validateSmtpFields.
        mSmtpUsernameView.addTextChangedListener(validationSmtpTextWatcher);
        mSmtpPasswordView.addTextChangedListener(validationSmtpTextWatcher);
        mSmtpServerView.addTextChangedListener(validationSmtpTextWatcher);
        mSmtpPortView.addTextChangedListener(validationSmtpTextWatcher);
    }

    /**
     * Shows the progress dialog and then takes the same path as next_btn, which starts with the
     * incoming check.
     */
    protected void onSmtpNext() {
        showWaittingDialog();
        onNext();
    }

    /**
     * Runs one server check on a new background thread. INCOMING checks the store, sets background
     * operations to ALWAYS, lists folders and synchronizes the inbox; OUTGOING opens and closes
     * the SMTP transport. On success, checkServerSettingsDone continues on this same worker
     * thread: INCOMING leads to OUTGOING, and OUTGOING ends setup. Only the generic failure branch
     * restores the captured URIs.
     */
    private void checkIncoimgAndOutgoing(final AccountSetupCheckSettings.CheckDirection direction) {

        new Thread() {

            @Override
            public void run() {
                MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]mDirection");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Clears earlier certificate-error notifications for this account and
                    // direction before trying again.
                    MessagingController.getInstance(getApplication()).clearCertificateErrorNotifications(AccountSetupActivity.this, mAccount, direction);

                    if (direction == AccountSetupCheckSettings.CheckDirection.INCOMING) {
                        mAccount.getRemoteStore().checkSettings();
                        MXMail.setBackgroundOps(MXMail.BACKGROUND_OPS.ALWAYS);
                        MessagingController.getInstance(getApplication()).listFoldersSynchronous(mAccount, true, null);
                        MessagingController.getInstance(getApplication()).synchronizeMailbox(mAccount, mAccount.getInboxFolderName(), null, null);
                    }
                    if (direction == AccountSetupCheckSettings.CheckDirection.OUTGOING) {
                        MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]mDirection is OUTGOING");
                        Transport transport = Transport.getInstance(mAccount, AccountSetupActivity.this);
                        // Closing first drops any connection left by a previous attempt, so open()
                        // tests the current transport URI.
                        transport.close();
                        transport.open();
                        transport.close();
                    }
                    MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]setResult");
                    checkServerSettingsDone(direction);
                } catch (final AuthenticationFailedException afe) {
                    MXLog.e("MXMail", "Error while testing settings", afe);
                    MXLog.log("mxmail", "[AcccountSetupActivity]AuthenticationFailedException" + afe);
                    MXMail.authFailed(AccountSetupActivity.this, afe.getMessage(), mAccount.getDescription());
                    // show dialog to message fail
                    showOAuthErrorDialog(R.string.mx_mail_account_setup_failed_dlg_auth_message_fmt, "");
                } catch (CertificateValidationException cve) {
                    handleCertificateValidationException(cve, direction);
                } catch (final Throwable t) {
                    MXLog.e("MXMail", "Error while testing settings", t);
                    showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt, t.getMessage() == null ? "" : t.getMessage());
                    // Any other failure, such as a refused connection or an empty SMTP port
                    // failing Integer.parseInt in checkServerSettingsDone, puts back the captured
                    // URIs and rebuilds the form on the main thread.
                    mAccount.setStoreUri(defaultCorrectIncomingUri);
                    mAccount.setTransportUri(defaultCorrectOutgoingUri);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initServerData(null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Continues the chain after a successful check. After INCOMING it builds the transport URI
     * from the SMTP form with AuthType.PLAIN, writes it to the account and starts the OUTGOING
     * check. After OUTGOING it dismisses the progress dialog unless the activity is finishing,
     * then hands off to the no-argument overload.
     */
    private void checkServerSettingsDone(AccountSetupCheckSettings.CheckDirection direction) {

        if (direction == AccountSetupCheckSettings.CheckDirection.INCOMING) {
            ConnectionSecurity securityType = (ConnectionSecurity) mSmtpSecurityTypeView.getSelectedItem();

            String username = mSmtpUsernameView.getText().toString();
            String password = mSmtpPasswordView.getText().toString();
            String host = mSmtpServerView.getText().toString();
            // parseInt throws NumberFormatException on an empty port; the Throwable handler in
            // checkIncoimgAndOutgoing turns that into the server error dialog.
            int port = Integer.parseInt(mSmtpPortView.getText().toString());
            String transUri = Transport.createTransportUri(new ServerSettings("SMTP", host, port, securityType, AuthType.PLAIN, username, password,
                    null));
            mAccount.deleteCertificate(host, port, AccountSetupCheckSettings.CheckDirection.OUTGOING);
            mAccount.setTransportUri(transUri);

            keepAccount = true;
            checkIncoimgAndOutgoing(AccountSetupCheckSettings.CheckDirection.OUTGOING);
        } else if (direction == AccountSetupCheckSettings.CheckDirection.OUTGOING) {
            if (!isFinishing() && waitingDialog != null) {
                waitingDialog.dismiss();
            }
            checkServerSettingsDone();
        }
    }

    /**
     * A certificate chain means the server sent certificates that were rejected, so the user gets
     * the accept dialog; without a chain only the generic server error is shown.
     */
    private void handleCertificateValidationException(CertificateValidationException cve, AccountSetupCheckSettings.CheckDirection direction) {
        MXLog.e("MXMail", "Error while testing settings", cve);
        // Certificate error
        if (cve.getCertChain() != null) {
            acceptKeyDialog(R.string.mx_mail_account_setup_failed_dlg_certificate_message_fmt, cve, direction);
        } else {
            showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt, cve.getMessage() == null ? "" : cve.getMessage());
        }
    }

    /**
     * Shows the certificate chain that couldn't be verified and lets the user accept it.
     */
    private void acceptKeyDialog(final int msgResId, final CertificateValidationException ex, final AccountSetupCheckSettings.CheckDirection direction) {
        // Posts a dialog to the main thread that describes each certificate of the rejected chain:
        // its subject, the alternative names that match, its issuer and its SHA-1 fingerprint.
        // Accepting stores the first certificate for the given direction and reruns that check;
        // the other button leaves this screen.
        mHandler.post(new Runnable() {

            public void run() {
                String errorMessage = "Unknown Error";
                if (ex != null) {
                    // Shows the deepest message found within two levels of causes: the cause's
                    // cause, else the cause, else the exception itself.
                    errorMessage = ex.getCause() != null ?
                            (ex.getCause().getCause() != null ?
                                    ex.getCause().getCause().getMessage() : ex.getCause().getMessage()
                                    ) : ex.getMessage();
                }
                if (waitingDialog != null)
                    waitingDialog.dismiss();

                StringBuilder chainInfo = new StringBuilder(100);
                MessageDigest sha1 = null;

                try {
                    // If SHA-1 is unavailable, the fingerprints are left out and the dialog is
                    // still shown.
                    sha1 = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    MXLog.e("MXMail", "Error while initializing MessageDigest", e);
                }
                final X509Certificate[] chain = ex.getCertChain();
                for (int i = 0; i < chain.length; i++) {
                    // display certificate chain information
                    // TODO: localize this strings
                    chainInfo.append("Certificate chain[");
                    chainInfo.append(i);
                    chainInfo.append("]:\n");
                    chainInfo.append("Subject: ");
                    chainInfo.append(chain[i].getSubjectDN().toString());
                    chainInfo.append("\n");
                    // display SubjectAltNames too
                    // (the user may be mislead into mistrusting a certificate
                    //  by a subjectDN not matching the server even though a
                    //  SubjectAltName matches)
                    try {
                        final Collection<List<?>> subjectAlternativeNames = chain[i]
                                .getSubjectAlternativeNames();
                        if (subjectAlternativeNames != null) {
                            // The list of SubjectAltNames may be very long
                            //TODO: localize this string
                            StringBuilder altNamesText = new StringBuilder();

                            altNamesText.append("Subject has ");
                            altNamesText.append(subjectAlternativeNames.size());
                            altNamesText.append(" alternative names\n");
                            // we need these for matching
                            String storeURI = mAccount.getStoreUri();
                            String transportURI = mAccount.getTransportUri();
                            String storeHost = Uri.parse(storeURI).getHost();
                            String transportHost = Uri.parse(transportURI).getHost();
                            for (final List<?> subjectAlternativeName : subjectAlternativeNames) {
                                // Each entry is a two-item list holding the numeric name type and
                                // its value; only the types read as strings below are compared.
                                Integer type = (Integer) subjectAlternativeName.get(0);
                                Object value = subjectAlternativeName.get(1);
                                String name = "";
                                switch (type.intValue()) {
                                    case 0: // otherName: SEQUENCE { OID, ANY DEFINED BY OID }
                                        MXLog.w("MXMail",
                                                "SubjectAltName of type OtherName not supported.");
                                        continue;
                                    case 1: // rfc822Name: IA5String
                                        name = (String) value;
                                        break;
                                    case 2: // dNSName: IA5String
                                        name = (String) value;
                                        break;
                                    case 3: // x400Address: ORAddress
                                        MXLog.w("MXMail",
                                                "unsupported SubjectAltName of type x400Address");
                                        continue;
                                    case 4: // directoryName: Name
                                        MXLog.w("MXMail",
                                                "unsupported SubjectAltName of type directoryName");
                                        continue;
                                    case 5: // ediPartyName: EDIPartyName
                                        MXLog.w("MXMail",
                                                "unsupported SubjectAltName of type ediPartyName");
                                        continue;
                                    case 6: // uniformResourceIdentifier: IA5String
                                        name = (String) value;
                                        break;
                                    case 7: // iPAddress
                                        name = (String) value;
                                        break;
                                    default:
                                        MXLog.w("MXMail",
                                                "unsupported SubjectAltName of unknown type");
                                        continue;
                                }
                                //TODO: obtain localized version from resources
                                // list only the alt names that match one of the servers
                                String outtext;
                                // Lists a name that matches a host exactly, ignoring case, or a
                                // wildcard whose text after "*." ends one of the hosts; for
                                // example "*.example.com" is listed for host "mail.example.com",
                                // which ends with "example.com".
                                if (name.equalsIgnoreCase(storeHost) || name.equalsIgnoreCase(transportHost)) {
                                    outtext = "Subject(alt): " + name + ",...\n";
                                    altNamesText.append(outtext);
                                } else if (name.startsWith("*.") &&
                                        (storeHost.endsWith(name.substring(2))
                                                || transportHost.endsWith(name.substring(2)))) {
                                    outtext = "Subject(alt): " + name + ",...\n";
                                    altNamesText.append(outtext);
                                }
                            }
                            chainInfo.append(altNamesText);
                        }
                    } catch (Exception e1) {
                        // don't fail just because of subjectAltNames
                        MXLog.w("MXMail", "cannot display SubjectAltNames in dialog", e1);
                    }
                    chainInfo.append("Issuer: ");
                    chainInfo.append(chain[i].getIssuerDN().toString());
                    chainInfo.append("\n");
                    if (sha1 != null) {
                        // reset clears any state left from the previous certificate before this
                        // certificate's DER encoding is digested and printed as hex.
                        sha1.reset();
                        try {
                            char[] sha1sum = Hex.encodeHex(sha1.digest(chain[i].getEncoded()));
                            chainInfo.append("Fingerprint (SHA-1): ");
                            chainInfo.append(new String(sha1sum));
                            chainInfo.append("\n");
                        } catch (CertificateEncodingException e) {
                            MXLog.e("MXMail", "Error while encoding certificate", e);
                        }
                    }
                }

                MXDialog.Builder builder = new MXDialog.Builder(AccountSetupActivity.this);
                builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_title));
                builder.setMessage(getString(msgResId, errorMessage) + " " + chainInfo.toString());
                builder.setPositiveButton(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only chain[0], the first certificate of the chain, is stored.
                        acceptCertificate(chain[0], direction);
                    }
                });
                builder.setNegativeButton(R.string.mx_mail_account_setup_basics_manual_setup_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // When keepAccount is false, the screen is relaunched for incoming
                        // settings with makeDefault true before this one finishes.
                        if (!keepAccount) {
                            actionIncomingSettings(AccountSetupActivity.this, mAccount, true);
                        }
                        finish();
                        return;

                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Stores the certificate for the direction and marks the account, then reruns the same check.
     * A CertificateException shows an error dialog, but the check still reruns.
     */
    private void acceptCertificate(X509Certificate cert, AccountSetupCheckSettings.CheckDirection direction) {
        try {
            mAccount.addCertificate(direction, cert);
            mAccount.setBelongToCertificateAccount(true);//mark that account belong to certificate
        } catch (CertificateException e) {
            showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_certificate_message_fmt, e.getMessage() == null ? "" : e.getMessage());
        }
        keepAccount = true;
        checkIncoimgAndOutgoing(direction);
        return;
    }

    /**
     * Posting through mHandler lets the worker thread call this; the dialog appears on the main
     * thread after any progress dialog is dismissed, and args fill the format placeholders of
     * msgResId.
     */
    private void showErrorDialog(final int msgResId, final Object... args) {
        mHandler.post(new Runnable() {

            public void run() {
                if (waitingDialog != null)
                    waitingDialog.dismiss();
                MXDialog.Builder builder = new MXDialog.Builder(AccountSetupActivity.this);
                builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_title));
                builder.setMessage(getString(msgResId, args));
                builder.setNegativeButton(getString(R.string.mx_mail_account_setup_basics_manual_setup_action), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Same as showErrorDialog but with an OK button; the authentication-failure path calls it with
     * an empty argument.
     */
    private void showOAuthErrorDialog(final int msgResId, final Object... args) {
        mHandler.post(new Runnable() {

            public void run() {
                if (waitingDialog != null)
                    waitingDialog.dismiss();
                MXDialog.Builder builder = new MXDialog.Builder(AccountSetupActivity.this);
                builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_title));
                builder.setMessage(getString(msgResId, args));
                builder.setNegativeButton(getString(R.string.mx_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Shows a non-cancelable ConfirmationDialogFragment for the two known ids and throws
     * RuntimeException for any other id. commitAllowingStateLoss lets the add go through even
     * after the activity state has been saved.
     */
    private void showDialogFragment(int dialogId, String customMessage) {
        if (waitingDialog != null)
            waitingDialog.dismiss();
        DialogFragment fragment;
        if (dialogId == R.id.mx_dialog_account_setup_error) {
            fragment = ConfirmationDialogFragment.newInstance(dialogId, getString(R.string.mx_mail_account_setup_failed_dlg_title), customMessage, getString(R.string.mx_mail_account_setup_basics_manual_setup_action));
        } else if (dialogId == R.id.mx_dialog_account_setup_oauth_error) {
            fragment = ConfirmationDialogFragment.newInstance(dialogId, getString(R.string.mx_mail_account_setup_failed_dlg_title), customMessage, getString(R.string.mx_ok));
        } else {
            throw new RuntimeException("Called showDialog(int) with unknown dialog id.");
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(fragment, getDialogTag(dialogId));
        ft.commitAllowingStateLoss();
        fragment.setCancelable(false);
    }

    /**
     * Locale.US keeps the digits in ASCII, so an id of 5 always gives the tag "dialog-5".
     */
    private String getDialogTag(int dialogId) {
        return String.format(Locale.US, "dialog-%d", dialogId);
    }

    /**
     * Saves the account UUID and both spinner positions, which onCreate and initServerData read
     * back; the auth position is always written as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_ACCOUNT, mAccount.getUuid());
        outState.putInt(STATE_SECURITY_TYPE_POSITION, mCurrentSecurityTypeViewPosition);
        outState.putInt(STATE_AUTH_TYPE_POSITION, 0);
        outState.putInt(STATE_SMTP_SECURITY_TYPE_POSITION, mSmtpCurrentSecurityTypeViewPosition);
    }

    /**
     * Attaches the listeners only after onCreate has filled the form, then validates both sections
     * once so the button state matches the loaded values.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        initializeViewListeners();

        validateFields();
        validateSmtpFields();
    }

    /**
     * Shared by the four incoming fields; only afterTextChanged does any work.
     */
    TextWatcher validationTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            validateFields();
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            /* unused */
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /* unused */
        }

    };

    TextWatcher validationSmtpTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            validateSmtpFields();
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            /* unused */
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /* unused */
        }

    };

    /**
     * Called when data is changed in view
     */
    private void validateFields() {

        // Sets the enabled state of mSmtpNextButton from the incoming fields and records the
        // security position. The server must pass domainFieldValid and the port must be non-empty.
        // With security other than NONE a username alone is enough; with NONE both a username and
        // a password are needed. For example, STARTTLS with a username and an empty password
        // enables the button, and NONE with the same input does not. validateSmtpFields sets the
        // same button, so whichever runs last decides.
        ConnectionSecurity selection = (ConnectionSecurity) mSecurityTypeView.getSelectedItem();
        boolean isPasswordRequired = ConnectionSecurity.NONE != selection;
        mCurrentSecurityTypeViewPosition = mSecurityTypeView.getSelectedItemPosition();

        boolean haveUsername = Utility.requiredFieldValid(mUsernameView);
        boolean havePassword = haveUsername && Utility.requiredFieldValid(mPasswordView);
        boolean havePrereqs = haveUsername && isPasswordRequired;

        mSmtpNextButton.setEnabled(Utility.domainFieldValid(mServerView) && Utility.requiredFieldValid(mPortView) && (havePassword || havePrereqs));
    }

    /**
     * Called when smtp's data is changed in view
     */
    private void validateSmtpFields() {
        // Checks the SMTP section and sets mSmtpNextButton. AuthType.EXTERNAL and AuthType.PLAIN
        // are distinct constants, so isNone is false and the else branch runs, recording the
        // current security position and port text as the new fallback. The button then needs a
        // valid server, a non-empty port, a password and a username.
        boolean isNone = AuthType.EXTERNAL == AuthType.PLAIN;
        boolean isSecurityNone = ConnectionSecurity.NONE == (ConnectionSecurity) mSmtpSecurityTypeView.getSelectedItem();
        if (isNone && isSecurityNone) {
            WBSysUtils.toast(this, getString(R.string.mx_mail_account_setup_outgoing_invalid_setting_combo_notice,
                    getString(R.string.mx_mail_account_setup_incoming_auth_type_label), AuthType.EXTERNAL.toString(),
                    getString(R.string.mx_mail_account_setup_incoming_security_label), ConnectionSecurity.NONE.toString()), Toast.LENGTH_LONG);

            // In this branch the listener is detached so that restoring the old selection does not
            // rerun the port reset and validation.
            AdapterView.OnItemSelectedListener listener = mSmtpSecurityTypeView.getOnItemSelectedListener();
            mSmtpSecurityTypeView.setOnItemSelectedListener(null);
            mSmtpSecurityTypeView.setSelection(mSmtpCurrentSecurityTypeViewPosition, false);
            mSmtpSecurityTypeView.setOnItemSelectedListener(listener);

            mSmtpPortView.removeTextChangedListener(validationTextWatcher);
            mSmtpPortView.setText(mSmtpCurrentPortViewSetting);
            mSmtpPortView.addTextChangedListener(validationTextWatcher);
            isNone = AuthType.EXTERNAL == AuthType.PLAIN;
            isSecurityNone = ConnectionSecurity.NONE == (ConnectionSecurity) mSmtpSecurityTypeView.getSelectedItem();
        } else {
            mSmtpCurrentSecurityTypeViewPosition = mSmtpSecurityTypeView.getSelectedItemPosition();
            mSmtpCurrentPortViewSetting = mSmtpPortView.getText().toString();
        }

        /*
         * Check if the data we have now allows us to enable the "Done"
         * button. We require a username *and* a password, and
         * "AuthType.EXTERNAL" is not accepted here. We don't have to
         * check for isSecurityNone here because that case is handled above.
         */
        boolean havePassword = !isNone && Utility.requiredFieldValid(mSmtpPasswordView);
        boolean haveUsername = Utility.requiredFieldValid(mSmtpUsernameView);
        boolean enable = (Utility.domainFieldValid(mSmtpServerView) && Utility.requiredFieldValid(mSmtpPortView) && havePassword && haveUsername);

        mSmtpNextButton.setEnabled(enable);
    }

    /**
     * Sets the incoming port to the default for the selected security, for example "995" for POP3
     * under SSL/TLS, and updates the PLAIN label. The watcher is detached around setText so the
     * write itself does not trigger validateFields; callers that need validation call it
     * afterwards.
     */
    private void updatePortFromSecurityType() {
        ConnectionSecurity securityType = (ConnectionSecurity) mSecurityTypeView.getSelectedItem();
        updateAuthPlainTextFromSecurityType(securityType);

        mPortView.removeTextChangedListener(validationTextWatcher);
        mPortView.setText(getDefaultPort(securityType));
        mPortView.addTextChangedListener(validationTextWatcher);
    }

    private void updateSmtpPortFromSecurityType() {
        ConnectionSecurity securityType = (ConnectionSecurity) mSmtpSecurityTypeView.getSelectedItem();

        mSmtpPortView.removeTextChangedListener(validationTextWatcher);
        // Only SSL_TLS_REQUIRED gets 465; NONE and STARTTLS_REQUIRED both get 587.
        mSmtpPortView.setText(securityType == ConnectionSecurity.SSL_TLS_REQUIRED ? SMTP_SSL_PORT : SMTP_PORT);
        mSmtpPortView.addTextChangedListener(validationTextWatcher);
    }

    /**
     * @return Never <code>null</code>.
     */
    private String getDefaultPort(ConnectionSecurity securityType) {
        // NONE and STARTTLS_REQUIRED share the plain port, because STARTTLS upgrades a connection
        // opened on that port. Any other constant is logged and gives the empty string, which
        // keeps the result non-null.
        String port;
        switch (securityType) {
            case NONE:
            case STARTTLS_REQUIRED:
                port = mDefaultPort;
                break;
            case SSL_TLS_REQUIRED:
                port = mDefaultSslPort;
                break;
            default:
                MXLog.e("MXMail", "Unhandled ConnectionSecurity type encountered");
                port = "";
                break;
        }
        return port;
    }

    /**
     * Updates the auth plain text according to the selected {@code ConnectionSecurity} type.
     */
    private void updateAuthPlainTextFromSecurityType(ConnectionSecurity securityType) {
        // NONE switches PLAIN to its insecure label; any other value uses the normal label.
        switch (securityType) {
            case NONE:
                AuthType.PLAIN.useInsecureText(true, mAuthTypeAdapter);
                break;

            case STARTTLS_REQUIRED:
            case SSL_TLS_REQUIRED:
            default:
                AuthType.PLAIN.useInsecureText(false, mAuthTypeAdapter);
        }
    }

    /**
     * Handles RESULT_OK from a launched screen and ignores other result codes. In edit mode it
     * restarts pushers when needed, refreshes, saves and finishes. Otherwise it rebuilds the
     * transport URI from the incoming username and password, forcing SSL_TLS_REQUIRED and keeping
     * host and port, and opens the outgoing settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
                boolean isPushCapable = false;
                try {
                    // A failure to reach the remote store is logged and counts as not push
                    // capable.
                    isPushCapable = mAccount.getRemoteStore().isPushCapable();
                } catch (Exception e) {
                    MXLog.e("MXMail", "Could not get remote store", e);
                }
                if (isPushCapable && mAccount.getFolderPushMode() != Account.FolderMode.NONE) {
                    MailService.actionRestartPushers(this, null);
                }
                (mAccount).refreshMXConversation(this);
                mAccount.save(Preferences.getPreferences(this));
                finish();
            } else {
                try {
                    String username = mUsernameView.getText().toString();
                    AuthType authType = AuthType.PLAIN;
                    String password = null;
                    // authType is fixed to PLAIN, so the password is always read.
                    if (AuthType.EXTERNAL != authType) {
                        password = mPasswordView.getText().toString();
                    }
                    URI oldUri = new URI(mAccount.getTransportUri());
                    String newUri = Transport.createTransportUri(new ServerSettings("SMTP", oldUri.getHost(), oldUri.getPort(), ConnectionSecurity.SSL_TLS_REQUIRED, AuthType.PLAIN, username, password, null));
                    mAccount.setTransportUri(newUri);
                } catch (URISyntaxException use) {
                    /*
                     * Keep the current transport URI if it can't be parsed.
                     */
                }

                AccountSetupOutgoing.actionOutgoingSettings(this, mAccount, mMakeDefault);
                finish();
            }
        }
    }

    /**
     * Builds the store URI from the incoming form and starts the incoming check; on success the
     * outgoing check follows. An empty port or any other exception goes to failure() before any
     * thread starts.
     */
    protected void onNext() {
        try {
            ConnectionSecurity securityType = (ConnectionSecurity) mSecurityTypeView.getSelectedItem();

            String username = mUsernameView.getText().toString();

            AuthType authType = AuthType.PLAIN;
            String password = null;
            if (AuthType.EXTERNAL != authType) {
                password = mPasswordView.getText().toString();
            }

            String host = mServerView.getText().toString();
            int port = Integer.parseInt(mPortView.getText().toString());

            Map<String, String> extra = null;
            // IMAP stores get the namespace and path-prefix options; POP3 passes null.
            if ("IMAP".equals(mStoreType)) {
                extra = new HashMap<String, String>();
                extra.put("autoDetectNamespace", "true");
                extra.put("pathPrefix", "true");
            }

            mAccount.deleteCertificate(host, port, AccountSetupCheckSettings.CheckDirection.INCOMING);

            MXLog.log("mxmail", "[AccountSetupActivity] host is {} and username is {} ", host, username);
            String incomingSettingsUri = Store.createStoreUri(new ServerSettings(mStoreType, host, port, securityType, authType, username, password,
                    null, extra));
            mAccount.setStoreUri(incomingSettingsUri);
            // Compression is turned on for all three network types.
            mAccount.setCompression("MOBILE", true);
            mAccount.setCompression("WIFI", true);
            mAccount.setCompression("OTHER", true);

            keepAccount = true;

            checkIncoimgAndOutgoing(AccountSetupCheckSettings.CheckDirection.INCOMING);
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * Final step after both checks pass, still on the worker thread. In edit mode it restarts
     * pushers if the store can push and the folder push mode is not NONE, clears the auth-failed
     * mark, refreshes and saves. For a new account it rewrites the transport URI, saves and opens
     * the message list. Both paths finish the activity.
     */
    private void checkServerSettingsDone() {
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            boolean isPushCapable = false;
            try {
                isPushCapable = mAccount.getRemoteStore().isPushCapable();
            } catch (Exception e) {
                MXLog.e("MXMail", "Could not get remote store", e);
            }
            if (isPushCapable && mAccount.getFolderPushMode() != Account.FolderMode.NONE) {
                MailService.actionRestartPushers(this, null);
            }
            PreferenceUtils.resetAuthFailedAccount(this, mAccount.getDescription());

            (mAccount).refreshMXConversation(this);

            mAccount.save(Preferences.getPreferences(this));
            finish();
        } else {
            try {
                String username = mUsernameView.getText().toString();
                AuthType authType = AuthType.PLAIN;
                String password = null;
                if (AuthType.EXTERNAL != authType) {
                    password = mPasswordView.getText().toString();
                }
                // For a new account, the transport is rebuilt from the incoming username and
                // password with PLAIN. The checked host, port and security are kept, and if the
                // old URI cannot be parsed the transport stays unchanged.
                URI oldUri = new URI(mAccount.getTransportUri());
                String newUri = Transport.createTransportUri(new ServerSettings("SMTP", oldUri.getHost(), oldUri.getPort(), Transport.decodeTransportUri(mAccount.getTransportUri()).connectionSecurity, AuthType.PLAIN, username, password, null));
                mAccount.setTransportUri(newUri);
                PreferenceUtils.resetAuthFailedAccount(this, mAccount.getDescription());
            } catch (URISyntaxException use) {
                /*
                 * Keep the current transport URI if it can't be parsed.
                 */
            }

            mAccount.save(Preferences.getPreferences(this));
            actionStartMain(mAccount);
            finish();
        }

    }

    /**
     * Opens a message list limited to this account's auto-expand folder.
     */
    private void actionStartMain(Account account) {
        LocalSearch search = new LocalSearch(account.getAutoExpandFolderName());
        search.addAllowedFolder(account.getAutoExpandFolderName());
        search.addAccountUuid(account.getUuid());

        MessageList.actionDisplaySearch(this, search, false, true);
    }

    @Override
    public void onClick(View v) {
        try {
            // R.id.next and next_btn both run onNext without the progress dialog; smtp_next_btn
            // shows the dialog first.
            if (v.getId() == R.id.next || v.getId() == R.id.next_btn) {
                onNext();
            } else if (v.getId() == R.id.smtp_next_btn) {
                onSmtpNext();
            }
        } catch (Exception e) {
            failure(e);
        }
    }

    /**
     * The application context is used so the toast can outlive this activity; the exception
     * message is inserted into the bad-URI text.
     */
    private void failure(Exception use) {
        MXLog.e("MXMail", "Failure", use);
        String toastText = getString(R.string.mx_mail_account_setup_bad_uri, use.getMessage());
        WBSysUtils.toast(getApplication(), toastText, Toast.LENGTH_LONG);
    }

    /**
     * Cancelable, so the user can dismiss it while the check continues on its thread.
     */
    private void showWaittingDialog() {
        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setTitle(getString(R.string.mx_warning_dialog_title));
        View view = View.inflate(this, R.layout.mx_mail_action_dialog_loading, null);
        builder.setView(view);
        waitingDialog = builder.create();

        waitingDialog.setCancelable(true);
        waitingDialog.show();
    }

    /**
     * Sets up the action bar's custom view and title and then hides it. getActionBar must return
     * non-null, so the theme has to supply an action bar.
     */
    private void initializeActionBar() {
        mActionBar = getActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setIcon(R.drawable.mx_btn_back);
        mActionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.hide();
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_title_first);
        title.setText(getString(R.string.mx_mail_account_setup_incoming_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home clears account data in Preferences before leaving, as onBackPressed does.
        if (id == android.R.id.home) {
            Preferences.getPreferences(AccountSetupActivity.this).resetAccountData();
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void doPositiveClick(int dialogId) {

    }

    @Override
    public void doNegativeClick(int dialogId) {
        if (dialogId == R.id.mx_dialog_account_setup_error) {
        } else if (dialogId == R.id.mx_dialog_account_setup_oauth_error) {
        }
    }

    @Override
    public void dialogCancelled(int dialogId) {
    }

    @Override
    public void onBackPressed() {
        // resetAccountData runs before the default back handling finishes the activity.
        Preferences.getPreferences(AccountSetupActivity.this).resetAccountData();
        super.onBackPressed();
    }
}
