/*
 * Shows the offline contacts data stored in preferences for the current account and lets the user
 * fetch a newer copy. checkUpdate asks ContactManager whether an update exists and, if so, starts
 * a download whose callbacks report progress in statusView. Every status change goes through
 * showStatus, which runs on the UI thread and re-enables the update button only for final states:
 * up to date, finished or error. After a download, showDataInfo reloads version, date and size
 * from preferences.
 */
package com.welbefen.kit.internal.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXDownLoaderCallback;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.contacts.ContactManager;

/**
 * The offline contacts data of the current user: its version, when it was downloaded and its
 * size, and updating it from the server when a newer one is there.
 */
public class ContactsConfigActivity extends BaseActivity {

    /**
     * Id of the logged-in user that keys every preference read and ContactManager call; onCreate
     * closes the screen when there is no user.
     */
    private int accountId;

    private TextView versionView;

    private TextView dateView;

    private TextView sizeView;

    private TextView statusView;

    private View updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_contacts_config);
        MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
        if (currentUser == null) {
            finish();
            return;
        }
        accountId = currentUser.getId();
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_contacts_config_title);
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionView = (TextView) findViewById(R.id.mx_contacts_config_version);
        dateView = (TextView) findViewById(R.id.mx_contacts_config_date);
        sizeView = (TextView) findViewById(R.id.mx_contacts_config_size);
        statusView = (TextView) findViewById(R.id.mx_contacts_config_status);
        updateButton = findViewById(R.id.mx_contacts_config_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
        showDataInfo();
    }

    private void showDataInfo() {
        MXPreferenceEngine preference = MXPreferenceEngine.getInstance(this);
        String version = preference.getContactsDataVersion(accountId);
        // Each missing value shows the none text; a size of 0 or less counts as missing.
        versionView.setText(TextUtils.isEmpty(version) ? getString(R.string.mx_contacts_config_none) : version);
        String date = preference.getContactsDataDate(accountId);
        dateView.setText(TextUtils.isEmpty(date) ? getString(R.string.mx_contacts_config_none) : date);
        long size = preference.getContactsDataSize(accountId);
        sizeView.setText(size > 0 ? FileUtils.bytesToHuman(size) : getString(R.string.mx_contacts_config_none));
    }

    private void checkUpdate() {
        final ContactManager contactManager = MXUIEngine.getInstance().getContactManager();
        // The button stays disabled until showStatus is called with done set, which happens for
        // every final outcome, so a second check cannot start from it meanwhile.
        updateButton.setEnabled(false);
        statusView.setText(R.string.mx_contacts_config_checking);
        contactManager.checkContactUpdateOut(this, accountId, new ContactManager.MXUpdateCallBack() {
            @Override
            public void success(boolean hasUpdate) {
                if (!hasUpdate) {
                    showStatus(getString(R.string.mx_contacts_config_latest), true);
                    return;
                }
                contactManager.downLoadContact(ContactsConfigActivity.this, accountId, true, new MXDownLoaderCallback() {
                    @Override
                    public void onStart() {
                        showStatus(getString(R.string.mx_contacts_config_downloading, 0), false);
                    }

                    @Override
                    public void onProgress(long progress, long max) {
                        // Percent done, e.g. 512 of 2048 bytes gives 512*100/2048 = 25; a max of 0
                        // or less shows 0 instead of dividing by zero.
                        showStatus(getString(R.string.mx_contacts_config_downloading, max > 0 ? (int) (progress * 100 / max) : 0), false);
                    }

                    @Override
                    public void onCompelte() {
                        // showDataInfo touches views, so it is posted to the UI thread like
                        // showStatus.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDataInfo();
                                WBSysUtils.toast(ContactsConfigActivity.this, getString(R.string.mx_contacts_config_updated), Toast.LENGTH_SHORT);
                            }
                        });
                        showStatus(getString(R.string.mx_contacts_config_updated), true);
                    }

                    @Override
                    public void onError(String error) {
                        showStatus(error, true);
                    }
                });
            }

            @Override
            public void fail(MXError error) {
                // A null error shows an empty status but still re-enables the button.
                showStatus(error == null ? "" : error.getMessage(), true);
            }
        });
    }

    /**
     * Callbacks may arrive off the main thread, so view updates are posted with runOnUiThread;
     * done marks a final state that frees the button.
     */
    private void showStatus(final String text, final boolean done) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
                if (done) {
                    updateButton.setEnabled(true);
                }
            }
        });
    }
}
