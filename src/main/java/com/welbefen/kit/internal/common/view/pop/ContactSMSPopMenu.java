/*
 * Builds a full-width popup with one row per phone number. Tapping a row opens a messaging app
 * through an ACTION_SENDTO smsto: intent for the trimmed number, then dismisses the popup. Each
 * row shows the label plus the value from WBSysUtils.getEncryptCellPhone, while the intent uses
 * the raw number. Taps on the empty content area and the MENU key close the popup.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;

public class ContactSMSPopMenu extends PopupWindow {

	private Context mContext = null;
	private LinearLayout contentView = null;

	public ContactSMSPopMenu(Context context, String[] numbers) {
		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		contentView = (LinearLayout) inflater.inflate(R.layout.mx_contact_list_menu_layout, null);
		String smsLabel = mContext.getResources().getString(R.string.mx_contact_list_sms);
		// A null or empty array leaves only the empty container.
		if (numbers != null && numbers.length > 0) {
			for (int i = 0; i < numbers.length; i++) {
				// Reuses the call menu item layout but fills only callnumber; callplus is never
				// touched here.
				View menuItem_v = inflater.inflate(R.layout.mx_contact_list_menu_item, null);
				final String callNumber = numbers[i];
				final String encryptCellPhone = WBSysUtils.getEncryptCellPhone(callNumber);
				TextView callNumber_tv = (TextView) menuItem_v.findViewById(R.id.callnumber);
				callNumber_tv.setText(smsLabel + " " + encryptCellPhone);
				callNumber_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Null or blank entries still get a row; tapping one only dismisses the
						// popup.
						if (callNumber != null && !"".equals(callNumber.trim())) {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + callNumber.trim()));
							mContext.startActivity(intent);
						}
						dismiss();
					}
				});

				contentView.addView(menuItem_v);
			}
		}
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.mx_popup_animation);
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		// An empty background lets outside touches and the back key dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());

		contentView.setClickable(true);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Without touch-mode focus the key listener below would receive no events.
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
