/*
 * Runs one settings check for an account on a worker thread and reports the outcome to the
 * activity that started it. actionCheckSettings passes the account UUID, the direction and the
 * keep flag in the intent, and onCreate reads them back before calling check. The network work
 * runs off the UI thread, and every outcome returns through a single Handler. Success finishes
 * with RESULT_OK, while each failure path ends in cancel. acceptCertificate stores the certificate
 * and calls check again, which starts a fresh thread.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.AuthenticationFailedException;
import com.welbefen.kit.mail.k9.mail.CertificateValidationException;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.utils.logutils.MXLog;

import java.security.cert.CertificateException;

/**
 * Checks an account's incoming or outgoing server on a background thread while showing progress,
 * and answers the starting activity: RESULT_OK when the server took the settings, RESULT_CANCELED
 * after the user has seen why not. An incoming check also lists the folders and fetches the inbox.
 * A server certificate that cannot be verified may be accepted by the user; the check then runs
 * again. Unless the account is to be kept, an account that failed is removed.
 */
public class AccountSetupCheckSettings extends Activity {
    /**
     * Request code that actionCheckSettings passes to startActivityForResult.
     */
    public static final int ACTIVITY_REQUEST_CODE = 1;

    /**
     * Intent extra keys shared by actionCheckSettings and onCreate, so a key changed in one place
     * must also change in the other.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_CHECK_DIRECTION = "checkDirection";
    private static final String EXTRA_KEEP_ACCOUNT = "keepAccount";

    public enum CheckDirection {
        INCOMING, OUTGOING
    }

    /**
     * Built while the activity is constructed on the main thread, so runnables the worker thread
     * posts here run on the UI thread, where dialogs and finish belong.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set from the intent in onCreate; after that, the worker thread and the dialog callbacks read
     * these fields.
     */
    private Account mAccount;
    private CheckDirection mDirection;
    private boolean mKeepAccount;
    private TextView mMessageView;

    /**
     * Only the UUID is passed, so the account must already be known to Preferences for onCreate to
     * find it; the direction travels as a Serializable enum.
     */
    public static void actionCheckSettings(Activity context, Account account, CheckDirection direction,
            boolean keepAccount) {
        Intent i = new Intent(context, AccountSetupCheckSettings.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_CHECK_DIRECTION, direction);
        i.putExtra(EXTRA_KEEP_ACCOUNT, keepAccount);
        context.startActivityForResult(i, ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_mail_account_setup_check_settings);
        mMessageView = (TextView) findViewById(R.id.message);
        mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        mDirection = (CheckDirection) getIntent().getSerializableExtra(EXTRA_CHECK_DIRECTION);
        mKeepAccount = getIntent().getBooleanExtra(EXTRA_KEEP_ACCOUNT, false);
        // A missing account or direction ends the activity with RESULT_CANCELED before any check
        // starts, and it goes around cancel, so nothing is deleted.
        if (mAccount == null || mDirection == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        check();
    }

    /**
     * Called from onCreate and again after a certificate is accepted; each call shows the matching
     * progress text and starts its own thread.
     */
    private void check() {
        mMessageView.setText(mDirection == CheckDirection.INCOMING
                ? R.string.mx_mail_account_setup_check_settings_check_incoming_msg
                : R.string.mx_mail_account_setup_check_settings_check_outgoing_msg);
        new Thread() {
            @Override
            public void run() {
                try {
                    MessagingController controller = MessagingController.getInstance(getApplication());
                    // Removes a certificate-error notification that earlier background work may
                    // have left for this account and direction; the id is built the same way on
                    // both sides.
                    controller.clearCertificateErrorNotifications(AccountSetupCheckSettings.this, mAccount, mDirection);
                    if (mDirection == CheckDirection.INCOMING) {
                        // A passing incoming check leaves folders listed and the inbox fetched.
                        // listFoldersSynchronous and synchronizeMailbox catch their own
                        // MessagingExceptions and report them to listeners (none here), so in this
                        // branch a checked failure comes from checkSettings.
                        mAccount.getRemoteStore().checkSettings();
                        controller.listFoldersSynchronous(mAccount, true, null);
                        controller.synchronizeMailbox(mAccount, mAccount.getInboxFolderName(), null, null);
                    } else {
                        // For outgoing, opening and then closing the transport is the whole check;
                        // an exception from open or close is the failure signal.
                        Transport transport = Transport.getInstance(mAccount, AccountSetupCheckSettings.this);
                        transport.open();
                        transport.close();
                    }
                    // setResult and finish are posted so that they run on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (AuthenticationFailedException e) {
                    // Authentication failures get their own message text. A null exception message
                    // becomes an empty string before it is formatted.
                    MXLog.e("MXMail", "Error while testing settings", e);
                    showError(getString(R.string.mx_mail_account_setup_failed_dlg_auth_message_fmt,
                            e.getMessage() == null ? "" : e.getMessage()));
                } catch (CertificateValidationException e) {
                    MXLog.e("MXMail", "Error while testing settings", e);
                    // Only a chain with at least one certificate gives the user something to
                    // accept; without one, the failure is shown like any other server error.
                    if (e.getCertChain() != null && e.getCertChain().length > 0) {
                        acceptCertificate(e);
                    } else {
                        showError(getString(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt,
                                e.getMessage() == null ? "" : e.getMessage()));
                    }
                } catch (Exception e) {
                    // Catches everything else, including runtime exceptions from the steps above,
                    // so that those failures also end in a dialog.
                    MXLog.e("MXMail", "Error while testing settings", e);
                    showError(getString(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt,
                            e.getMessage() == null ? "" : e.getMessage()));
                }
            }
        }.start();
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside it; its single button leads to
     * cancel, so an error ends with RESULT_CANCELED.
     */
    private void showError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the dialog when the activity is already finishing, for example after back
                // was pressed while the worker was still running.
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(AccountSetupCheckSettings.this)
                        .setTitle(R.string.mx_mail_account_setup_failed_dlg_title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mx_mail_okay_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Posts a dialog that names the subject of the server's own certificate. Accept stores that
     * certificate for this direction and reruns check from the UI thread; a CertificateException
     * while storing it is shown through showError. Cancel goes through cancel, like any failure.
     */
    private void acceptCertificate(final CertificateValidationException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(AccountSetupCheckSettings.this)
                        .setTitle(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_title)
                        .setMessage(getString(R.string.mx_mail_account_setup_failed_dlg_certificate_message_fmt,
                                e.getMessage()) + " " + e.getCertChain()[0].getSubjectX500Principal().getName())
                        .setCancelable(false)
                        .setPositiveButton(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_accept,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Element 0 of the chain is the server's own
                                            // certificate, and acceptance is stored per direction,
                                            // so trusting the incoming server does not affect the
                                            // outgoing one.
                                            mAccount.addCertificate(mDirection, e.getCertChain()[0]);
                                            check();
                                        } catch (CertificateException ce) {
                                            showError(ce.getMessage() == null ? "" : ce.getMessage());
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.mx_mail_cancel_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Single exit for a failed or abandoned check. When keepAccount is false, the account is
     * deleted from Preferences first; AccountSetupOutgoing passes true, so an edited account
     * survives a failed check.
     */
    private void cancel() {
        if (!mKeepAccount) {
            Preferences.getPreferences(this).deleteAccount(mAccount);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancel instead of plain finish. The worker thread is not stopped, but
        // the isFinishing checks keep its late dialogs from appearing.
        cancel();
    }
}
