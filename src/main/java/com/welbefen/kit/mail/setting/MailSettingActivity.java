/*
 * Lists the mail accounts so one can be chosen for editing, offers a debug toggle when debug is
 * enabled, and on back opens the default mail view before closing. onCreate sets up the back
 * button, the debug row, the account rows, the logout receiver and the hidden action bar, in that
 * order. The accounts array is shared by the row builder and the back handler, so the back button
 * works from the list loaded at the latest onCreate or onResume. Each row holds its Account in the
 * view tag, and tapping the row hands that Account to MailSettingInfoActivity.
 */
package com.welbefen.kit.mail.setting;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.BaseAccount;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.FolderList;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.search.SearchAccount;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Settings screen listing every mail account. It closes itself on the local
 * "com.welbefen.mail.logout" broadcast and rebuilds the account rows each time it resumes.
 */
public class MailSettingActivity extends K9Activity {
	private ActionBar mActionBar;
	/**
	 * Starts as an empty array rather than null, so accounts.length in the back handler never
	 * throws; initAccountList replaces it.
	 */
	private Account[] accounts = new Account[0];
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver finishBroadcastReceiver;
	private LinearLayout accounts_container;

	/**
	 * Passes no extras; onCreate loads everything it needs from Preferences.
	 */
	public static void startSetting(Context content) {
		content.startActivity(new Intent(content, MailSettingActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_mail_activity_mail_setting);
		MXStatusBarUtils.setStatusBarViewColorRes(this, R.color.mx_white);
		resetHeaderLayout();
		initDebugSwitcher();
		initAccountList();
		// Must be assigned before registReceiver, which registers through it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		registReceiver();
		initializeActionBar();
	}

	/**
	 * Back prefers the default account and falls back to the list. finish() runs even when
	 * onOpenAccount returns false or nothing is opened.
	 */
	private void resetHeaderLayout() {
		ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.btn_mx_mail_activity_mail_setting_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Account defaultAccount = Preferences.getPreferences(MailSettingActivity.this)
						.getDefaultAccount();
				if (defaultAccount != null) {
					onOpenAccount(defaultAccount);
				} else if (accounts.length > 0) {
					// Opens the first configured account. With an empty list, nothing is opened.
					onOpenAccount(accounts[0]);
				}
				finish();
			}
		});
	}

	/**
	 * Returns false for a disabled account, and for an unavailable one after showing a toast. A
	 * SearchAccount opens nothing but still returns true. The back handler ignores the result.
	 */
	private boolean onOpenAccount(BaseAccount account) {
		if (!(account instanceof SearchAccount)) {
			Account realAccount = (Account) account;
			if (!realAccount.isEnabled()) {
				return false;
			}
			if (!realAccount.isAvailable(this)) {
				String toastText = getString(
						R.string.mx_mail_account_unavailable,
						account.getDescription());
				WBSysUtils.toast(this, toastText, Toast.LENGTH_SHORT);
				MXLog.i("MXMail",
						"refusing to open account that is not available");
				return false;
			}
			// The "-NONE-" auto-expand folder opens the folder list. Any other name, for example
			// "INBOX", builds a search named INBOX that is limited to INBOX and to this account's
			// UUID.
			if ("-NONE-".equals(realAccount.getAutoExpandFolderName())) {
				FolderList.actionHandleAccount(this, realAccount);
			} else {
				LocalSearch tmpSearch = new LocalSearch(
						realAccount.getAutoExpandFolderName());
				tmpSearch.addAllowedFolder(realAccount
						.getAutoExpandFolderName());
				tmpSearch.addAccountUuid(realAccount.getUuid());
				MessageList.actionDisplaySearch(this, tmpSearch, false, true);
			}

		}
		return true;
	}

	/**
	 * The row is shown and wired only when MXSharePreferenceEngine.isDebugEnable is true;
	 * otherwise it keeps the visibility set in the layout and gets no listener.
	 */
	private void initDebugSwitcher() {
		LinearLayout debugLayout = (LinearLayout) this
				.findViewById(R.id.mail_setting_debug);
		final CheckBox mail_setting_debug_check = (CheckBox) this
				.findViewById(R.id.mail_setting_debug_check);

		if (MXSharePreferenceEngine.isDebugEnable(this)) {
			debugLayout.setVisibility(View.VISIBLE);
			debugLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener sits on the whole row, not on the checkbox, so the code flips
					// the box itself. MXMail.DEBUG then takes the new checked state before it is
					// saved.
					if (mail_setting_debug_check.isChecked()) {
						mail_setting_debug_check.setChecked(false);
					} else {
						mail_setting_debug_check.setChecked(true);
					}
					MXMail.DEBUG = mail_setting_debug_check.isChecked();
					// 在后台线程中保存设置
					new Thread(new Runnable() {

						@Override
						public void run() {
							SharedPreferences preferences = Preferences
									.getPreferences(getApplicationContext())
									.getPreferences();
							SharedPreferences.Editor editor = preferences
									.edit();
							MXMail.save(editor);
							editor.commit();
						}
					}).start();

				}
			});
			// Sets the initial state from MXMail.DEBUG. This does not fire the row's listener, so
			// nothing is saved here.
			mail_setting_debug_check.setChecked(MXMail.DEBUG);
		}
	}

	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.mail.logout");

		finishBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.welbefen.mail.logout".equals(intent
						.getAction())) {
					MailSettingActivity.this.finish();
				}
			}
		};
		mLocalBroadcastManager.registerReceiver(finishBroadcastReceiver,
				filter);
	}

	/**
	 * The custom title view is filled and then the bar is hidden; super.initActionBar runs last,
	 * after this setup.
	 */
	private void initializeActionBar() {
		mActionBar = getActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setIcon(R.drawable.mx_btn_back);
		mActionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		View layout = mActionBar.getCustomView();
		TextView titleView = (TextView) layout
				.findViewById(R.id.actionbar_title_first);
		titleView.setText(getString(R.string.mx_mail_preferences_action));
		mActionBar.hide();
		super.initActionBar();
	}

	/**
	 * Reloads the accounts from Preferences and appends one inflated row per account, without
	 * clearing the container first. The caller must clear it.
	 */
	private void initAccountList() {
		accounts = Preferences.getPreferences(MailSettingActivity.this)
				.getAccounts();
		accounts_container = (LinearLayout) this
				.findViewById(R.id.accounts_container);
		for (Account account : accounts) {
			View v = LayoutInflater.from(MailSettingActivity.this).inflate(
					R.layout.mx_setting_account_item, null);
			v.setTag(account);
			TextView mx_mail_activity_mail_setting_account_name = (TextView) v
					.findViewById(R.id.account_name);
			mx_mail_activity_mail_setting_account_name
					.setText(account.getEmail());
			accounts_container.addView(v);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Account account = (Account) v.getTag();
					MailSettingInfoActivity.showSettingInfo(
							MailSettingActivity.this, account);
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Required because initAccountList only appends; without it every resume would duplicate
		// the rows. The rows built in onCreate are also rebuilt here on the first resume.
		accounts_container.removeAllViews();
		initAccountList();
	}

	@Override
	protected void onDestroy() {
		if (finishBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(finishBroadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Every item returns true, so no selection reaches the superclass; only home finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
