package com.welbefen.kit.mail.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Brings the accounts' message databases to the current version with a progress screen, then
 * starts the screen that asked for it again.
 */
public class UpgradeDatabases extends Activity {
    private static final String EXTRA_START_INTENT = "start_intent";
    private static final String KEY_DATABASE_VERSION = "databaseVersion";

    /**
     * Starts the upgrade when a database may be older than this app: true then, and the caller
     * should finish; false when everything is up to date.
     */
    public static boolean actionUpgradeDatabases(Context context, Intent startIntent) {
        // A missing stored version reads as 0, so this also starts the upgrade unless the current
        // version is 0.
        if (Preferences.getPreferences(context).getPreferences().getInt(KEY_DATABASE_VERSION, 0) == LocalStore.DB_VERSION) {
            return false;
        }
        Intent intent = new Intent(context, UpgradeDatabases.class);
        intent.setAction("upgradeDatabases");
        // The caller's intent goes along so that it can be started again once the upgrade is done.
        intent.putExtra(EXTRA_START_INTENT, startIntent);
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.mx_mail_upgrade_databases_text);
        setContentView(message);
        new Thread() {
            @Override
            public void run() {
                Preferences preferences = Preferences.getPreferences(UpgradeDatabases.this);
                for (Account account : preferences.getAccounts()) {
                    try {
                        // getLocalStore is the only step for each account. A failure is logged and
                        // the remaining accounts still run.
                        account.getLocalStore();
                    } catch (MessagingException e) {
                        MXLog.e("MXMail", "Unable to upgrade the database of " + account.getUuid(), e);
                    }
                }
                // The version is recorded even when an account failed, so this screen is not shown
                // again. commit writes it before the next screen starts.
                preferences.getPreferences().edit().putInt(KEY_DATABASE_VERSION, LocalStore.DB_VERSION).commit();
                // Starting the next screen and finishing must happen on the UI thread, not on this
                // worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent start = getIntent().getParcelableExtra(EXTRA_START_INTENT);
                        if (start != null) {
                            startActivity(start);
                        }
                        finish();
                    }
                });
            }
        }.start();
    }
}
