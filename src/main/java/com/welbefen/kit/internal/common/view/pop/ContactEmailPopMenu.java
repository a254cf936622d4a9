/*
 * Builds a full-width popup with one row per email address; tapping a row opens a compose screen
 * through an ACTION_SENDTO mailto: intent. If no activity resolves that intent, a toast asks the
 * user to install a mail app and the popup stays open. When both the mail feature and the in-kit
 * mail app are enabled, the intent is aimed at MessageCompose. Empty-area taps and the MENU key
 * dismiss the popup.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import java.util.List;

public class ContactEmailPopMenu extends PopupWindow {

	private Context mContext = null;
	private LinearLayout contentView = null;

	public ContactEmailPopMenu(Context context, List<String> mails) {

		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		contentView = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);
		String mailLabel = mContext.getResources().getString(R.string.mx_contact_list_mail);
		// A null or empty list leaves only the empty container.
		if (mails != null && !mails.isEmpty()) {
			for (int i = 0; i < mails.size(); i++) {
				View menuItem_v = inflater.inflate(R.layout.mx_contact_list_menu_item_mail, null);
				final String emailAddress = mails.get(i);
				TextView email_address_tv = (TextView) menuItem_v.findViewById(R.id.email_address);
				email_address_tv.setText(mailLabel + " " + emailAddress);
				email_address_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The address is appended to "mailto:" as given, with no encoding.
						Uri uri = Uri.parse("mailto:" + emailAddress);
						PackageManager pm = mContext.getPackageManager();
						Intent targeted = new Intent(Intent.ACTION_SENDTO, uri);
						// Carries this app's package name under the browser application-id extra
						// key.
						targeted.putExtra("com.android.browser.application_id", mContext.getPackageName());
						// This check runs on the implicit intent before setClass. A device with no
						// external mail handler therefore gets the toast even when the in-kit
						// composer is enabled.
						if (pm.resolveActivity(targeted, 0) == null) {
							WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
						} else {
							if (MXFeatureEngine.getInstance(mContext).isMailEnable() && MXMail.isMailAppEnable(mContext)) {
								// setClass makes the intent explicit, so startActivity opens
								// MessageCompose directly.
								targeted.setClass(mContext, MessageCompose.class);
							}
							mContext.startActivity(targeted);
							dismiss();
						}
					}
				});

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
		// The empty background lets outside touches and the back key dismiss the popup.
		this.setBackgroundDrawable(new BitmapDrawable());

		contentView.setClickable(true);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Touch-mode focus lets the content view receive the MENU key.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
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
