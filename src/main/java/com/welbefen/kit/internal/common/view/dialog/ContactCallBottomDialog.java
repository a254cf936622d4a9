/*
 * Builds a bottom sheet that lists one dial row per phone number of a contact, plus a prefixed row
 * for each number that passes the mobile check. Rows are added in onCreate, after the base class
 * has inflated its container, in the order of the given array. Each click dials through the
 * engine's registered dial listener when one exists and through the system dialer otherwise, then
 * dismisses the sheet.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.contacts.ContactManager;

/**
 * 联系人，拨打电话弹出框
 */
public class ContactCallBottomDialog extends ContentVerticalBaseBottomDialog {

    private String[] mCallNumbers;
    private String mCallName;
    private String mCallAvatar;

    public ContactCallBottomDialog(@NonNull Context context, String callName, String callAvatar, String[] callNumbers) {
        super(context);
        mCallName = callName;
        mCallAvatar = callAvatar;
        mCallNumbers = callNumbers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, since addView needs the container the base class inflates
        // there.
        initChildViewByData();
    }

    private void initChildViewByData() {
        String dial = getContext().getResources().getString(R.string.mx_contact_list_call);
        // A null or empty array leaves the sheet with no rows.
        if (mCallNumbers != null && mCallNumbers.length > 0) {
            for (final String callNumber : mCallNumbers) {
                // Only the label uses the form returned by getEncryptCellPhone; the click still
                // dials the raw callNumber.
                String phone = WBSysUtils.getEncryptCellPhone(callNumber);
                TextView textView = makeTextView();
                textView.setText(dial.concat(" ").concat(phone));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
                        if (listener != null) {
                            listener.onDial(getContext(), mCallName, mCallAvatar, callNumber);
                        } else {
                            WBSysUtils.dialSystem(getContext(), callNumber);
                        }
                        dismiss();
                    }
                });
                addView(textView);
                // The prefixed row appears only for non-blank numbers that checkMobileNumber
                // accepts, and only when the dial-plus string resource is not empty, so leaving
                // that string empty turns the row off.
                if (callNumber != null && !"".equals(callNumber.trim()) && StringUtils.checkMobileNumber(callNumber)) {
                    final String plus = getContext().getString(R.string.mx_config_dial_plus);
                    if (!"".equals(plus)) {
                        final TextView plusTextView = makeTextView();
                        plusTextView.setText(dial.concat(" ").concat(plus.concat(" ").concat(callNumber)));
                        plusTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
                                if (listener != null) {
                                    // The dialed string joins the prefix directly to the trimmed
                                    // number, whereas the label separates them with a space and
                                    // shows the number untrimmed.
                                    listener.onDial(getContext(), mCallName, mCallAvatar, plus + callNumber.trim());
                                } else {
                                    WBSysUtils.dialSystem(getContext(), plus + callNumber.trim());
                                }
                                dismiss();
                            }
                        });
                        addView(plusTextView);
                    }
                }
            }
        }
    }
}
