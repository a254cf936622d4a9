/*
 * Account picker that answers a create-shortcut request: started any other way it closes at once.
 * Picking a search account or a regular account returns a result holding the intent to open it, a
 * label and the app icon, then finishes. Special search accounts are included in the list.
 */
package com.welbefen.kit.mail.k9.activity;

import android.content.Intent;
import android.os.Bundle;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.BaseAccount;
import com.welbefen.kit.mail.k9.search.SearchAccount;

/**
 * Shows a list of accounts and a list of searches. Each item is used to create
 * a launcher item for that particular account or search.
 */
public class LauncherShortcuts extends AccountList {
    @Override
    public void onCreate(Bundle icicle) {
        // Checked before super.onCreate, so an activity started for another action finishes
        // without running the superclass setup.
        if (!Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            finish();
            return;
        }
        super.onCreate(icicle);
    }

    @Override
    protected void onAccountSelected(BaseAccount account) {
        final Intent intent;
        // Search accounts are opened by id in the message list; anything else is cast to Account
        // and opened in the folder list.
        if (account instanceof SearchAccount) {
            intent = MessageList.shortcutIntent(this, ((SearchAccount) account).getId());
        } else {
            intent = FolderList.actionHandleAccountIntent(this, (Account) account, true);
        }

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        String description = account.getDescription();
        // A null or empty description falls back to the email address as the shortcut label.
        if (description == null || description.isEmpty()) {
            description = account.getEmail();
        }

        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, description);

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.mx_mail_k9_icon);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // The result with the shortcut extras goes back to the caller, and the activity closes.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected boolean displaySpecialAccounts() {
        return true;
    }
}
