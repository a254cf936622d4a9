/*
 * Builds the action sheet for a single contact number, with rows to dial, dial with a configured
 * prefix, request a call-back, send an SMS and save to the phone's contacts. onCreate adds the
 * rows in that fixed order once the base container exists, and the prefix and call-back rows
 * appear only under their conditions. Dialing goes through the engine's dial listener when one is
 * registered and through the system dialer otherwise. Call-back and save are handed to the
 * optional ContactDetailClickListener, and saving first asks for the contacts-write permission
 * through a PermissionRequest bound to the host activity.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.List;

public class ContactDetailBottomDialog extends ContentVerticalBaseBottomDialog {

    private String mobileNumber;
    private String mCallName;
    private String mCallAvatar;
    /**
     * Built from the constructor's context, which is cast to Activity, so the dialog must be
     * created with an Activity context or construction throws ClassCastException.
     */
    private PermissionRequest mPermissionRequest;
    /**
     * Optional; without it, the call-back and save rows only close the sheet.
     */
    private ContactDetailClickListener mListener;

    public void setListener(ContactDetailClickListener listener) {
        mListener = listener;
    }

    public ContactDetailBottomDialog(@NonNull Context context, String callName, String callAvatar, String mobileNumber) {
        super(context);
        mPermissionRequest = new PermissionRequest((Activity) context);
        mCallName = callName;
        mCallAvatar = callAvatar;
        this.mobileNumber = mobileNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addCallPhoneTextView();
        addPlusCallNumberTextView();
        addWaitCallTextView();
        addSMSTextView();
        addSaveToPhoneTextView();
    }

    private void addCallPhoneTextView() {
        String dial = getContext().getResources().getString(R.string.mx_contact_list_call);
        TextView textView = makeTextView();
        // String.valueOf keeps a null number from throwing while the label is built; with a null
        // or blank number the click only dismisses.
        textView.setText(dial.concat(" ").concat(String.valueOf(mobileNumber)));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mobileNumber != null && !"".equals(mobileNumber.trim())) {
                    ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
                    if (listener != null) {
                        listener.onDial(getContext(), mCallName, mCallAvatar, mobileNumber);
                    } else {
                        WBSysUtils.dialSystem(getContext(), mobileNumber);
                    }
                }
                dismiss();
            }
        });
        addView(textView);
    }

    private void addPlusCallNumberTextView() {
        // The number must be non-blank and pass checkMobileNumber, and the prefix resource must be
        // non-empty, before this row is added.
        if (mobileNumber != null && !"".equals(mobileNumber.trim()) && StringUtils.checkMobileNumber(mobileNumber)) {
            final String plus = getContext().getString(R.string.mx_config_dial_plus);
            if (!"".equals(plus)) {
                String dial = getContext().getResources().getString(R.string.mx_contact_list_call);
                TextView textView = makeTextView();
                textView.setText(dial.concat(" ").concat(plus).concat(" ").concat(mobileNumber));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first does not affect the dial, because getContext still
                        // returns the dialog's context afterwards.
                        dismiss();
                        ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
                        if (listener != null) {
                            // The prefix is joined to the trimmed number with no separator, unlike
                            // the label, which puts a space between them.
                            listener.onDial(getContext(), mCallName, mCallAvatar, plus + mobileNumber.trim());
                        } else {
                            WBSysUtils.dialSystem(getContext(), plus + mobileNumber.trim());
                        }
                    }
                });
                addView(textView);
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void addWaitCallTextView() {
        // The row exists only when the stored preference enables it, and the value is read once,
        // when the sheet is created.
        boolean isNeedAdd = MXPreferenceEngine.getInstance(getContext()).isDialWaitCallEnable();
        if (!isNeedAdd) {
            return;
        }

        TextView textView = makeTextView();
        // The menu text is a format string whose argument is the app name resource.
        textView.setText(String.format(getContext().getString(R.string.mx_menu_call_with_free), getContext().getString(R.string.mx_app_name)));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener receives the raw, untrimmed number and decides how to place the
                    // call-back.
                    mListener.onClickDialBack(mobileNumber);
                }
                dismiss();
            }
        });
        addView(textView);
    }

    private void addSMSTextView() {
        TextView textView = makeTextView();
        textView.setText(R.string.mx_contact_detail_sms);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mobileNumber != null && !"".equals(mobileNumber.trim())) {
                    // The smsto URI opens a messaging app addressed to the trimmed number.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNumber.trim()));
                    getContext().startActivity(smsIntent);
                }
                dismiss();
            }
        });
        addView(textView);
    }

    private void addSaveToPhoneTextView() {
        TextView textView = makeTextView();
        textView.setText(R.string.mx_contact_detail_add_to_mobile);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes first, and the outcome of the WRITE_CONTACTS request arrives
                // later through the callbacks below.
                dismiss();
                mPermissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                        new PermissionListener() {
                            @Override
                            public void onGranted() {
                                if (mListener != null) {
                                    mListener.onAddToMobile(mobileNumber);
                                }
                            }

                            // A plain denial does nothing; only the rationale case shows an
                            // explanation dialog built from the denied permission names.
                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }

                            @Override
                            public void onShouldShowRationale(List<String> deniedPermissions) {
                                PermissionRequest.showDialog(getContext(), PermissionRequest.deniedPermissionToMsg(deniedPermissions));
                            }
                        });
            }
        });
        addView(textView);
    }

    /**
     * Callbacks for the two rows this sheet does not handle itself; both receive the number as it
     * was given to the constructor.
     */
    public interface ContactDetailClickListener {

        void onClickDialBack(String mobile);

        void onAddToMobile(String mobile);
    }
}
