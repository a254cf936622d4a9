/*
 * Loads the account named by the UUID in the intent and fills the description and name fields from
 * it. On Done it writes back the fields that are filled, saves the account, and hands control to
 * the app's loading screen for the account's address. If the account is missing, the activity
 * finishes before any layout is set.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.helper.Utility;

/**
 * The last step of setting up an account: the name the account is shown by and the user's name
 * put on sent messages. Done saves the account and opens it.
 */
public class AccountSetupNames extends K9Activity implements View.OnClickListener {
    /**
     * Key shared by actionSetNames and onCreate.
     */
    private static final String EXTRA_ACCOUNT = "account";

    private EditText mDescription;
    private EditText mName;
    private Account mAccount;

    public static void actionSetNames(Context context, Account account) {
        Intent i = new Intent(context, AccountSetupNames.class);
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
        setContentView(R.layout.mx_mail_account_setup_names);
        mDescription = (EditText) findViewById(R.id.account_description);
        mName = (EditText) findViewById(R.id.account_name);
        // With no description yet, the email address is offered, so accepting the field as it is
        // names the account by its address.
        mDescription.setText(mAccount.getDescription() != null ? mAccount.getDescription() : mAccount.getEmail());
        mName.setText(mAccount.getName());
        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A description that fails the required-field check leaves the stored one in place.
        // Likewise, an empty name keeps the old name instead of clearing it.
        if (Utility.requiredFieldValid(mDescription)) {
            mAccount.setDescription(mDescription.getText().toString());
        }
        if (!TextUtils.isEmpty(mName.getText())) {
            mAccount.setName(mName.getText().toString());
        }
        // The save comes first so both fields are persisted. finish at the end removes this
        // screen, so back does not return to setup.
        mAccount.save(Preferences.getPreferences(this));
        mAccount.refreshMXConversation(this);
        MXMail.setServicesEnabled(this);
        AppLoadingActivity.loadApp(this, null, mAccount.getEmail());
        finish();
    }
}
