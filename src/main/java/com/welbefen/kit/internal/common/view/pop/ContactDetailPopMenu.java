/*
 * Builds a full-width action popup for one mobile number. Its buttons call, send an SMS, call with
 * a configured prefix, call back through the app, and add the number to the device contacts. Calls
 * go to the ContactDialListener from MXUIEngine's ContactManager when one is registered, otherwise
 * to WBSysUtils.dialSystem. Dial-back and add-to-contacts are handed to the
 * ContactDetailPopMenuClickListener given through setListener; it is read at tap time, so it may
 * be set after construction. Adding to contacts first asks for WRITE_CONTACTS through
 * PermissionRequest.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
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

public class ContactDetailPopMenu extends PopupWindow {

	private Context mContext = null;
	private View contentView = null;
	private TextView call_btn = null;
	private TextView sms_btn = null;
	private TextView call_plus_btn = null;
	private TextView wait_call_btn = null;
	private TextView add_to_mobile_btn = null;
	/**
	 * Null until setListener is called; while it is null, the dial-back and add-to-contacts taps
	 * only dismiss the popup or do nothing after the permission grant.
	 */
	private ContactDetailPopMenuClickListener listener = null;
	private PermissionRequest permissionRequest = null;

	public ContactDetailPopMenu(Context context, final String callName, final String callAvatar, final String mobileNumber) {
		super(context);
		mContext = context;
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_contact_detail_menu_layout, null);
		call_btn = (TextView) contentView.findViewById(R.id.call_btn);
		sms_btn = (TextView) contentView.findViewById(R.id.sms_btn);
		call_plus_btn = (TextView) contentView.findViewById(R.id.call_plus_btn);
		wait_call_btn = (TextView) contentView.findViewById(R.id.wait_call_btn);
		// The mx_menu_call_with_free string is a format string whose placeholder receives the app
		// name.
		wait_call_btn.setText(String.format(mContext.getString(R.string.mx_menu_call_with_free),mContext.getString(R.string.mx_app_name)));
		// The context is cast to Activity, so building this popup with any other kind of Context
		// throws ClassCastException.
		permissionRequest = new PermissionRequest((Activity)mContext);
		add_to_mobile_btn = (TextView) contentView.findViewById(R.id.add_to_mobile_btn);
		this.setContentView(contentView);
		this.setWidth(LayoutParams.MATCH_PARENT);
	    this.setHeight(LayoutParams.WRAP_CONTENT);
	    this.setAnimationStyle(R.style.mx_popup_animation);
	    this.setFocusable(true);
	    this.setOutsideTouchable(true);
	    this.setTouchable(true);
	    // An empty background drawable is set so that outside touches and the back key can dismiss
	    // the popup.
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
				if ((keyCode == KeyEvent.KEYCODE_MENU)) {
					if (isShowing()) {
						dismiss();
						return true;
					}
				}
				return false;
			}
		});

		call_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null or blank number skips dialing, but the popup is still dismissed.
				if(mobileNumber != null && !"".equals(mobileNumber.trim())){
					// This local variable shadows the listener field; it holds the ContactManager
					// dial listener, not the popup's click listener.
					ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
					if(listener != null){
						listener.onDial(mContext, callName, callAvatar, mobileNumber);
					}else{
						WBSysUtils.dialSystem(mContext, mobileNumber);
					}
				}
				dismiss();
			}
		});

		// The prefix button is made visible only when the number passes checkMobileNumber and
		// mx_config_dial_plus is non-empty. Otherwise it keeps its layout visibility and has no
		// click handler.
		if (mobileNumber != null && !"".equals(mobileNumber.trim()) && StringUtils.checkMobileNumber(mobileNumber)) {
			final String callPlus = mContext.getString(R.string.mx_config_dial_plus);
			if (callPlus != null && !"".equals(callPlus)) {
				call_plus_btn.setVisibility(View.VISIBLE);
				call_plus_btn.setText(mContext.getString(R.string.mx_contact_call_plus) + " " + callPlus);
				call_plus_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Here the popup is dismissed before dialing; the other buttons dismiss
						// after their action.
						dismiss();
						ContactManager.ContactDialListener listener = MXUIEngine.getInstance().getContactManager().getDialListener();
						if(listener != null){
							listener.onDial(mContext, callName, callAvatar, callPlus+mobileNumber.trim());
						}else{
							WBSysUtils.dialSystem(mContext, callPlus + mobileNumber.trim());
						}

					}
				});
			}
		}

		sms_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mobileNumber != null  && !"".equals(mobileNumber.trim())){
					// Opens a messaging app through an smsto: URI with the trimmed number; no
					// message body is attached.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNumber.trim()));
					mContext.startActivity(intent);
				}
				dismiss();
			}
		});

		// When the MXPreferenceEngine flag is off, the dial-back button is set to GONE, so it
		// takes no space in the layout.
		if (!MXPreferenceEngine.getInstance(mContext).isDialWaitCallEnable()) {
			wait_call_btn.setVisibility(View.GONE);
		} else {
			wait_call_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onClickDialBack(mobileNumber);
					}
					dismiss();
				}
			});
		}

		add_to_mobile_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup closes first; onAddToMobile runs only if WRITE_CONTACTS ends up
				// granted.
				dismiss();
				//Add to Mobile
				permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, new PermissionListener() {
					@Override
					public void onGranted() {
						if(listener != null){
							listener.onAddToMobile(mobileNumber);
						}
					}

					// A denial is ignored without any feedback to the user.
					@Override
					public void onDenied(List<String> deniedPermission) {

					}

					@Override
					public void onShouldShowRationale(List<String> deniedPermission) {
						// When the platform asks for a rationale, a dialog built from the denied
						// permission names is shown instead of the callback.
						PermissionRequest.showDialog(mContext, PermissionRequest.deniedPermissionToMsg(deniedPermission));
					}
				});

			}
		});
	}

	public void setListener(ContactDetailPopMenuClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the actions the popup cannot carry out itself; both methods get the constructor's
	 * mobileNumber untrimmed.
	 */
	public interface ContactDetailPopMenuClickListener{
		public void onClickDialBack(String mobileNumber);
		public void onAddToMobile(String mobileNumber);
	}

}
