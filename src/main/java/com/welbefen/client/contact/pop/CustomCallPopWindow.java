/*
 * Builds a full-width popup menu with one row per phone number. Each row has a call button. For
 * numbers that pass Utils.checkMobileNumber, and only while the dial-prefix string resource is
 * non-empty, the row also has a second button that dials the prefixed number. Both buttons give
 * the call to the dial listener registered on the kit's ContactManager when one exists; otherwise
 * they open the system dialer with a tel: URI, and then they dismiss the popup. The constructor
 * does all the setup, so the caller only has to show the window; tapping the content background or
 * pressing the menu key also closes it.
 */
package com.welbefen.client.contact.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ui.contacts.ContactManager;

public class CustomCallPopWindow extends PopupWindow {


    private LinearLayout contentView = null;
    private Context mContext;

    public CustomCallPopWindow(Context context, final String callName,
                               final String callAvatar, String[] contactPhone) {
        super(context);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        contentView = (LinearLayout) inflater.inflate(
                R.layout.contact_list_menu_layout, null);
        String callWord = mContext.getResources().getString(
                R.string.contact_list_call);
        // A null or empty array skips the loop, so the content is just the empty menu layout.
        if (contactPhone != null && contactPhone.length > 0) {
            for (int i = 0; i < contactPhone.length; i++) {
                View view = inflater.inflate(R.layout.contact_list_menu_item, null);
                // The raw number is kept for dialing and captured by both click listeners, while
                // the label shows the string returned by Utils.getEncryptCellPhone.
                final String callNumber = contactPhone[i];
                String encryPhoneNum = Utils.getEncryptCellPhone(contactPhone[i]);
                TextView btnCallNumber = (TextView) view.findViewById(R.id.callnumber);
                TextView btnPlus = (TextView) view.findViewById(R.id.callplus);
                String callText = callWord + " " + encryPhoneNum;
                btnCallNumber.setText(callText);
                btnCallNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is looked up at click time, not at construction, so a
                        // listener registered after the popup was built still takes over dialing.
                        ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
                        if (dialListener != null) {
                            dialListener.onDial(mContext, callName, callAvatar, callNumber);
                        } else {
                            // When no listener is registered, a null or blank number starts
                            // nothing and the click only closes the popup.
                            if (callNumber != null && !"".equals(callNumber.trim())) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callNumber.trim()));
                                mContext.startActivity(intent);
                            }
                        }
                        dismiss();
                    }
                });

                // Rows for blank or non-mobile numbers are added with only the call button, and
                // the plus button keeps the visibility set in the item layout.
                if (callNumber == null || "".equals(callNumber.trim())
                        || !Utils.checkMobileNumber(callNumber)) {
                    contentView.addView(view);
                    continue;
                }

                // An empty prefix resource also stops here, so the prefixed button appears only
                // when both checks pass.
                final String plusString = mContext.getString(R.string.mx_config_dial_plus);
                if (plusString == null || "".equals(plusString)) {
                    contentView.addView(view);
                    continue;
                }

                btnPlus.setVisibility(View.VISIBLE);
                String plusName = mContext.getString(R.string.contact_call_plus) + " " + plusString;
                btnPlus.setText(plusName);
                btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
                        if (dialListener != null) {
                            // The prefix is joined directly in front of the trimmed number. For
                            // example, prefix "9" and number " 5551234 " give "95551234", and the
                            // listener receives the same joined string as the dialer path.
                            dialListener.onDial(mContext, callName, callAvatar, plusString + callNumber.trim());
                        } else {
                            if (callNumber != null && !"".equals(callNumber.trim())) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + plusString + callNumber.trim()));
                                mContext.startActivity(intent);
                            }
                        }
                        dismiss();
                    }
                });
                contentView.addView(view);
            }
        }
        this.setContentView(contentView);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.popup_animation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        // A background drawable is set together with focusable and outside-touchable, so that
        // touches outside the window and the back key dismiss it.
        this.setBackgroundDrawable(new BitmapDrawable());
        contentView.setClickable(true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the menu key is consumed, and only while the popup is showing; otherwise
                // the case falls through to return false so the key gets normal handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        if (isShowing()) {
                            dismiss();
                            return true;
                        }
                }
                return false;
            }
        });

    }

}
