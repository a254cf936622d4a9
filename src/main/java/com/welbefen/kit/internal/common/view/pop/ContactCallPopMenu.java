/*
 * Builds a full-width popup with one "call" row per phone number. Each row shows a label and the
 * value from WBSysUtils.getEncryptCellPhone, but the raw number is what gets dialed. A tap goes to
 * the ContactDialListener registered on MXUIEngine's ContactManager if there is one, otherwise to
 * WBSysUtils.dialSystem, and then dismisses the popup. Numbers that pass
 * StringUtils.checkMobileNumber get a second button that dials the configured prefix joined to the
 * trimmed number. Taps on the empty content area and the MENU key close the popup.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.contacts.ContactManager;

public class ContactCallPopMenu extends PopupWindow {

	private Context mContext = null;
	private LinearLayout contentView = null;

	public ContactCallPopMenu(Context context,final String callName,final String callAvatar,String[] numbers) {
		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		contentView = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);
		String callLabel = mContext.getResources().getString(R.string.mx_contact_list_call);
		// A null or empty array leaves only the empty container layout.
		if (numbers != null && numbers.length > 0) {
			for (int i = 0; i < numbers.length; i++) {
				View menuItem_v = inflater.inflate(R.layout.mx_contact_list_menu_item, null);
				final String callNumber = numbers[i];
				final String encryptCellPhone = WBSysUtils.getEncryptCellPhone(callNumber);
				TextView callNumber_tv = (TextView) menuItem_v.findViewById(R.id.callnumber);
				TextView callPlus_tv = (TextView) menuItem_v.findViewById(R.id.callplus);
				callNumber_tv.setText(callLabel + " " + encryptCellPhone);
				callNumber_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The dial listener is looked up on each tap, not when the popup is built,
						// so one registered after construction is still used.
						ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
						if(listener != null){
							listener.onDial(mContext, callName, callAvatar, callNumber);
						}else{
							WBSysUtils.dialSystem(mContext, callNumber);
						}
						dismiss();
					}
				});

				// The prefixed button is shown only when the number is non-blank,
				// checkMobileNumber accepts it and the mx_config_dial_plus resource is non-empty.
				// Otherwise callplus keeps its layout visibility and gets no click handler.
				if (callNumber != null && !"".equals(callNumber.trim()) && StringUtils.checkMobileNumber(callNumber)) {
					final String callPlus = mContext.getString(R.string.mx_config_dial_plus);
					if (callPlus != null && !"".equals(callPlus)) {
						callPlus_tv.setVisibility(View.VISIBLE);
						callPlus_tv.setText(mContext.getString(R.string.mx_contact_call_plus) + " " + callPlus);
						callPlus_tv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
								if(listener != null){
									// The prefix is joined directly to the trimmed number: prefix
									// "9" with " 5551234 " dials "95551234".
									listener.onDial(mContext, callName, callAvatar, callPlus+callNumber.trim());
								}else{
									WBSysUtils.dialSystem(mContext, callPlus + callNumber.trim());
								}
								dismiss();
							}
						});
					}
				}

				contentView.addView(menuItem_v);
			}
		}

		this.setContentView(contentView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(R.style.mx_popup_animation);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// PopupWindow needs a non-null background to react to outside touches and the back key, so
		// an empty drawable is set.
		this.setBackgroundDrawable(new BitmapDrawable());

		contentView.setClickable(true);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Without touch-mode focus the content view receives no key events, and the MENU handler
		// would never run.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// MENU is consumed only while the popup is showing; every other key returns false
				// and is passed on.
				if ((keyCode == KeyEvent.KEYCODE_MENU)) {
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
