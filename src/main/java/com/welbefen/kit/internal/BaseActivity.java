/*
 * Intercepts outgoing VIEW intents without the BROWSABLE category and all SENDTO intents, and
 * routes them to in-app screens where it can. A mailto link opens the built-in MessageCompose
 * screen when the mail feature and mail app are enabled. With several accounts, the user picks the
 * sending address from a dialog. File links need an app that resolves them, or a toast is shown.
 * Other non-native links open in MXWebActivity. finish hides the soft keyboard before closing.
 */
package com.welbefen.kit.internal;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXDialog;

public class BaseActivity extends RootActivity {

    @Override
    public void startActivity(Intent intent) {
        // && binds tighter than ||, so any SENDTO intent is examined whatever its categories.
        if ("android.intent.action.VIEW".equals(intent.getAction()) && (intent.getCategories() == null || !intent.getCategories().contains("android.intent.category.BROWSABLE"))
                || "android.intent.action.SENDTO".equals(intent.getAction())) {
            // The boolean extra "direct", empty data or an smsto: URI skip all routing and go
            // straight to the platform.
            if (!intent.getBooleanExtra("direct", false)) {
                String data = intent.getDataString();
                if (!TextUtils.isEmpty(data) && !data.startsWith("smsto:")) {
                    ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                    // indexOf matches anywhere in the string, not only at the start, so any data
                    // containing "mailto:" takes this branch.
                    if (data.indexOf("mailto:") != -1) {
                        if (info == null) {
                            WBSysUtils.toast(this, getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                        } else if (MXFeatureEngine.getInstance(this).isMailEnable() && MXMail.isMailAppEnable(this)) {
                            Account[] accounts = Preferences.getPreferences(this).getAccounts();
                            // One account redirects the original intent to MessageCompose. A null
                            // or empty account array matches neither branch, so nothing is
                            // started.
                            if (accounts != null && accounts.length == 1) {
                                intent.setClass(this, MessageCompose.class);

                                super.startActivity(intent);
                            } else if (accounts != null && accounts.length > 1) {
                                final String[] emailList = new String[accounts.length];

                                for (int i = 0; i < accounts.length; i++) {
                                    emailList[i] = accounts[i].getEmail();
                                }

                                // The chosen address goes into "extra_new_message_from" on a fresh
                                // SENDTO intent built from the same data. BaseActivity.super skips
                                // this override, so the intent is not routed again.
                                new MXDialog.Builder(this).setTitle(getString(R.string.mx_mail_select_out_box)).setItems(emailList, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String senderMail = emailList[which];
                                        Uri uri = Uri.parse(data);
                                        Intent intent = new Intent("android.intent.action.SENDTO", uri);
                                        intent.putExtra("extra_new_message_from", senderMail);
                                        intent.setClass(BaseActivity.this, MessageCompose.class);
                                        BaseActivity.super.startActivity(intent);
                                    }
                                }).show();
                            }
                        } else {
                            // When mail is disabled, the flag is written through setMailAppUnable
                            // with false and the system handler receives the intent.
                            MXMail.setMailAppUnable(this, false);
                            super.startActivity(intent);
                        }
                    } else if (data.indexOf("tel:") == -1 && data.indexOf("sms:") == -1 && data.indexOf("geo:") == -1 && data.indexOf("market:") == -1 && data.indexOf("content:") == -1 && data.indexOf("data:") == -1) {
                        if (data.indexOf("file://") != -1) {
                            if (info == null) {
                                WBSysUtils.toast(this, getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
                            } else {
                                super.startActivity(intent);
                            }
                        } else if (data.startsWith("alipayqr://")) {
                            super.startActivity(intent);
                        } else {
                            Intent webIntent = new Intent(this, MXWebActivity.class);
                            webIntent.putExtra("MXKIT_WEB_LAUNCH_URL", data);
                            // webIntent has no action, so re-entering this override falls through
                            // to super at the last else.
                            this.startActivity(webIntent);
                        }
                    } else {
                        super.startActivity(intent);
                    }
                } else {
                    super.startActivity(intent);
                }
            } else {
                super.startActivity(intent);
            }
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void finish() {
        // The focused view's window token is needed to hide the keyboard; with no focused view the
        // step is skipped.
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        super.finish();
    }

}
