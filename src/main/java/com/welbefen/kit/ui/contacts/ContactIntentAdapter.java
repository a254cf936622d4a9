/*
 * Opens the contact-picking screens, first letting a configured ContactManager redirect the launch
 * to a web page or to another Activity class. Each result-returning start method calls
 * handleConfigurationContact first; when that returns true the redirected screen is already
 * started and nothing more happens. Otherwise the built-in screen opens with the ContactsParams
 * under "mxkit_contact_params". The manager's stored launcher is cleared after a redirect is
 * started, or after a class-name launcher fails to resolve to an Activity, so a stored value
 * applies to one request only.
 */
package com.welbefen.kit.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.contact.NewCircleActivity;
import com.welbefen.kit.internal.contact.NewCircleChoiceContactsActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class ContactIntentAdapter {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static ContactIntentAdapter adapter;

	public static ContactIntentAdapter getInstance() {
		if (adapter == null) {
			adapter = new ContactIntentAdapter();
		}
		return adapter;
	}

	/**
	 * Skips the configuration check and passes no request code, so no result comes back to the
	 * caller.
	 */
	public void startContactActivity(Context context, ContactsParams params) {
		Intent intent = new Intent(context, MXContactsActivity.class);
		intent.putExtra("mxkit_contact_params", params);
		context.startActivity(intent);
	}

	public void startContactActivityForResult(Activity activity, ContactsParams params, int requestCode) {
		if (handleConfigurationContact(activity, params, requestCode)) {
			return;
		}
		Intent intent = new Intent(activity, MXContactsActivity.class);
		intent.putExtra("mxkit_contact_params", params);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same as startContactActivityForResult, but the Cordova interface starts the activity so the
	 * result is delivered to the plugin.
	 */
	public void cordovaStartContactActivityForResult(CordovaPlugin plugin, Activity activity, CordovaInterface cordovaInterface, ContactsParams params, int requestCode) {
		if (handleConfigurationContact(activity, plugin, cordovaInterface, params, requestCode)) {
			return;
		}
		Intent intent = new Intent(activity, MXContactsActivity.class);
		intent.putExtra("mxkit_contact_params", params);
		cordovaInterface.startActivityForResult(plugin, intent, requestCode);
	}

	public void startNewCircleActivityForResult(Activity activity, ContactsParams params, int requestCode) {
		if (handleConfigurationContact(activity, params, requestCode)) {
			return;
		}
		Intent intent = new Intent(activity, NewCircleActivity.class);
		intent.putExtra("mxkit_contact_params", params);
		activity.startActivityForResult(intent, requestCode);
	}

	public void startContactActivityInCircleForResult(Activity activity, ContactsParams params, String groupName,
			int requestCode) {
		if (handleConfigurationContact(activity, params, requestCode)) {
			return;
		}
		Intent intent = new Intent(activity, NewCircleChoiceContactsActivity.class);
		intent.putExtra("mxkit_contact_params", params);
		// The circle name goes in "group_name", beside the usual params extra.
		intent.putExtra("group_name", groupName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns true only when a redirect was started. A launcher already stored on the manager
	 * takes precedence over the listener's per-mode launcher, but either one is used only when the
	 * listener is non-null. For example, with no stored launcher, single-choice mode and a
	 * listener returning "", this returns false and the built-in screen opens.
	 */
	public boolean handleConfigurationContact(Activity activity, CordovaPlugin plugin,
			CordovaInterface cordovaInterface, ContactsParams params, int requestCode) {
		ContactManager manager = MXUIEngine.getInstance().getContactManager();
		if (manager.getContactAdapterListener() == null) {
			return false;
		}
		ContactManager.ConfigurationContactListener listener = manager.getContactAdapterListener().getAdapter();
		String launcher = manager.getContactLauncher();
		if (listener != null && launcher == null) {
			// Any mode other than these three leaves launcher null, so the method returns false.
			switch (params.getMode()) {
			case ContactsParams.CONTACT_NORMAL_MODE:
				launcher = listener.getDefaultContactLauncher(params);
				break;
			case ContactsParams.CONTACT_MULTI_COHICE_MODE:
				launcher = listener.getMultiContactLauncher(params);
				break;
			case ContactsParams.CONTACT_SINGLE_CHOICE_MODE:
				launcher = listener.getSingleContactLauncher(params);
				break;
			}
			if (!TextUtils.isEmpty(launcher)) {
				return handleIntentAction(launcher, activity, plugin, cordovaInterface, manager, requestCode, params);
			} else {
				return false;
			}
		} else if (listener != null) {
			// The stored launcher is used as is; handleIntentAction decides between a web URL and
			// an Activity class name.
			return handleIntentAction(launcher, activity, plugin, cordovaInterface, manager, requestCode, params);
		} else {
			return false;
		}
	}

	/**
	 * Without Cordova objects, handleIntentAction falls back to activity.startActivityForResult.
	 */
	public boolean handleConfigurationContact(Activity activity, ContactsParams params, int requestCode) {
		return handleConfigurationContact(activity, null, null, params, requestCode);
	}

	private boolean handleIntentAction(String launcher, Activity activity, CordovaPlugin plugin,
			CordovaInterface cordovaInterface, ContactManager manager, int requestCode, ContactsParams params) {
		Intent intent = null;
		if (launcher.startsWith("http") || launcher.startsWith("launchApp://")) {
			intent = new Intent(activity, MXWebActivity.class);
			intent.putExtra("MXKIT_WEB_LAUNCH_URL", launcher);
			intent.putExtra("mxkit_contact_params", params);
		} else {
			try {
				Class<?> clazz;
				if (launcher != null && !"".equals(launcher)) {
					clazz = Class.forName(launcher);
				} else {
					clazz = null;
				}
				// Non-short-circuit &, but isAssignableFrom on a null class would throw, and the
				// catch below absorbs it, leaving intent null so the caller opens its built-in screen.
				if (clazz != null & Activity.class.isAssignableFrom(clazz)) {
					intent = new Intent(activity, clazz);
					intent.putExtra("mxkit_contact_params", params);
				}
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
			if (intent == null) {
				manager.setContactLauncher(null);
				return false;
			}
		}
		// The Cordova route is taken only when both the plugin and its interface were supplied.
		if (cordovaInterface != null && plugin != null) {
			cordovaInterface.startActivityForResult(plugin, intent, requestCode);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
		// Cleared here so the next request falls back to the listener's per-mode launcher.
		manager.setContactLauncher(null);
		return true;
	}

}
