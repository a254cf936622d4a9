/*
 * Routes the mail module when it starts. The static loadApp variants reset account data and start
 * this activity, carrying the app info and, depending on the variant, an account id or a
 * keep-account flag. actionCheckSettings stores the account in the shared static mAccount and
 * starts the activity with a check direction. onCreate then does one of three things: it hands the
 * account to the settings check, opens an existing account, or schedules new-account setup, and it
 * finishes itself in every path except the settings check. onActivityResult runs the outgoing
 * check after the incoming one succeeds, then saves the account and either reloads this activity
 * or asks for account names.
 */
package com.welbefen.kit.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.BaseAccount;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.FolderList;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.UpgradeDatabases;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupNames;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.search.SearchAccount;
import com.welbefen.kit.mail.util.PreferenceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLoadingActivity extends BaseActivity {

	/**
	 * Static so that the account set by actionCheckSettings is still reachable by the instance
	 * that receives the check results. It is never cleared here.
	 */
	private static Account mAccount;

	/**
	 * Stays false until the first successful result, which is treated as the incoming check having
	 * finished.
	 */
	private boolean mCheckedIncoming = false;

	private boolean keepAccount;

	/**
	 * Unlike the other variants, this one also stores the avatar and display order right away,
	 * before the activity starts.
	 */
	public static void loadApp(Context context, MXAppInfo appInfo) {
		Preferences.getPreferences(context).resetAccountData();

		Intent intent = new Intent(context, AppLoadingActivity.class);
		if (appInfo != null) {
			MXPreferenceEngine.getInstance(context).saveAppInfoAvatar(appInfo.getAvatarUrl(), MXMail.getInstance().getMailAppID(context));
			MXPreferenceEngine.getInstance(context).saveCustomConversationDisplayOrder(appInfo.getChatDisplayOrder(), MXMail.getInstance().getMailAppID(context));
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);

	}

	public static void loadApp(Context context, MXAppInfo appInfo, boolean isKeepAccount) {
		Preferences.getPreferences(context).resetAccountData();

		Intent intent = new Intent(context, AppLoadingActivity.class);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		// FLAG_ACTIVITY_NEW_TASK lets callers start the activity from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_KEEP_ACCOUNT", isKeepAccount);
		context.startActivity(intent);

	}

	public static void loadApp(Context context, MXAppInfo appInfo,String accoutUUID) {
		Preferences.getPreferences(context).resetAccountData();

		Intent intent = new Intent(context, AppLoadingActivity.class);
		intent.putExtra("mail_accout_id",accoutUUID);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);
	}

	/**
	 * account must be non-null, because its uuid is read at once.
	 */
	public static void actionCheckSettings(Context context, Account account,
	                                       MXAppInfo appInfo,String accoutUUID, AccountSetupCheckSettings.CheckDirection direction,boolean isKeepAccount) {
		mAccount = account;
		PreferenceUtils.saveAPPFTTStatus(context);
		Intent intent = new Intent(context, AppLoadingActivity.class);
		intent.putExtra("account", account.getUuid());
		intent.putExtra("checkDirection", direction);
		intent.putExtra("EXTRA_KEEP_ACCOUNT", isKeepAccount);
		if (appInfo != null) {
			intent.putExtra("mail_app", appInfo);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("MXMail", "[AppLoadingActivity][onCreate]");
		super.onCreate(savedInstanceState);

		String accountUuid = getIntent().getStringExtra("account");
		keepAccount = getIntent().getBooleanExtra("EXTRA_KEEP_ACCOUNT", false);
		final AccountSetupCheckSettings.CheckDirection direction = (AccountSetupCheckSettings.CheckDirection) getIntent().getSerializableExtra("checkDirection");

		// The direction extra only gates this branch. The check always starts with INCOMING, and
		// the outgoing check is chained later from onActivityResult.
		if (!TextUtils.isEmpty(accountUuid) && direction != null) {
			Account account = Preferences.getPreferences(this).getAccount(accountUuid);
			AccountSetupCheckSettings.actionCheckSettings(this, account, AccountSetupCheckSettings.CheckDirection.INCOMING,keepAccount);
			return;
		}


		Account[] accounts = Preferences.getPreferences(this).getAccounts();
		Intent intent = getIntent();
		String accoutUUID = intent.getStringExtra("mail_accout_id");
		Serializable serializableExtra = intent.getSerializableExtra("mail_app");
		Log.i("MXMail", "[onCreate]accoutUUID:" + accoutUUID);
		if (serializableExtra != null) {
			MXAppInfo appInfo = (MXAppInfo) serializableExtra;
			String avatarUrl = appInfo.getAvatarUrl();
			MXPreferenceEngine.getInstance(this).saveAppInfoAvatar(avatarUrl,MXMail.getInstance().getMailAppID(this));
			MXPreferenceEngine.getInstance(this).saveCustomConversationDisplayOrder(appInfo.getChatDisplayOrder(),MXMail.getInstance().getMailAppID(this));
		}

		PreferenceUtils.isAPPFTT(this);

		// An import action or at least one stored account leads to the open path; otherwise a new
		// account has to be set up.
		if ("importSettings".equals(intent.getAction()) || accounts.length >= 1) {
			Log.i("MXMail", "[onCreate]actionUpgradeDatabases");
			// When the upgrade helper returns true it takes over, so this activity finishes
			// without opening anything.
			if (UpgradeDatabases.actionUpgradeDatabases(this, intent)) {
				finish();
				return;
			} else {
				// startup defaults to true, so accounts are opened unless a caller passes false
				// explicitly.
				if (intent.getBooleanExtra("startup", true)) {

					if (accounts.length >= 1) {
						// With no requested id, the default account is opened, falling back to the
						// first stored one.
						if (accoutUUID == null || "".equals(accoutUUID)) {
							Account defaultAccount = Preferences.getPreferences(this).getDefaultAccount();
							if (defaultAccount != null) {
								onOpenAccount(defaultAccount);
							} else {
								onOpenAccount(accounts[0]);
							}
						} else {
							// The requested id is compared with each account's email address.
							// Every match is opened, and if nothing matches, nothing is opened
							// before finish.
							for (int i = 0, length = accounts.length; i < length; i++) {
								if (accounts[i].getEmail().equals(accoutUUID)) {
									onOpenAccount(accounts[i]);
								}
							}

						}
					}
				}
				finish();
			}
		} else {
			// finish runs at once, and the new-account setup starts 50 ms later on the main
			// thread.
			Handler handler = new Handler(getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AccountSetupBasics.actionNewAccount(AppLoadingActivity.this);
				}
			}, 50);
			finish();
		}
	}


	/**
	 * Returns false when the account is disabled or unavailable, and true once a view has been
	 * started or scheduled; onCreate ignores the result.
	 */
	private boolean onOpenAccount(BaseAccount account) {
		if (account instanceof SearchAccount) {
			MessageList.actionDisplaySearch(this, ((SearchAccount) account).getRelatedSearch(), false, false);
		} else {
			Account realAccount = (Account) account;
			if (!realAccount.isEnabled()) {
				onActivateAccount(realAccount);
				return false;
			}

			if (!realAccount.isAvailable(this)) {
				String toastString = getString(R.string.mx_mail_account_unavailable, account.getDescription());

				WBSysUtils.toast(getApplication(), toastString, Toast.LENGTH_SHORT);
				Log.i("MXMail", "refusing to open account that is not available");
				return false;
			}

			// The folder name "-NONE-" means there is no folder to expand, so the folder list is
			// shown instead of a message list.
			if ("-NONE-".equals(realAccount.getAutoExpandFolderName())) {
				FolderList.actionHandleAccount(this, realAccount);
			} else {
				// The search is limited to this one account's auto-expand folder and is shown 50
				// ms later.
				final LocalSearch search = new LocalSearch(realAccount.getAutoExpandFolderName());
				search.addAllowedFolder(realAccount.getAutoExpandFolderName());
				search.addAccountUuid(realAccount.getUuid());
				Handler handler = new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MessageList.actionDisplaySearch(AppLoadingActivity.this, search, false, true);
					}
				}, 50);

			}
		}


		return true;

	}

	private void onActivateAccount(Account account) {
		List<Account> accounts = new ArrayList<Account>();
		accounts.add(account);
		promptForServerPasswords(accounts);
	}

	private void promptForServerPasswords(List<Account> accounts) {
	}

	@Override
	protected void onResume() {
		Log.i("MXMail", "[AppLoadingActivity][onResume]");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("MXMail", "[AppLoadingActivity][onPause]");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("MXMail", "[AppLoadingActivity][onStop]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("MXMail", "[AppLoadingActivity][onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("MXMail", "[AppLoadingActivity][onActivityResult]");
		// A cancelled check ends the flow without saving the account.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else if (resultCode == RESULT_OK) {
			Log.i("MXMail", "[AppLoadingActivity][onActivityResult]mCheckedIncoming:" + mCheckedIncoming);
			if (!mCheckedIncoming) {
				//We check outgoing after incoming
				mCheckedIncoming = true;

				// The outgoing check is posted 1000 ms later and reads mAccount at that moment.
				Handler handler = new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AccountSetupCheckSettings.actionCheckSettings(AppLoadingActivity.this, mAccount, AccountSetupCheckSettings.CheckDirection.OUTGOING, false);
					}
				}, 1000);
			} else {
				/*
				 * We're done with this step, and don't need to know about any
				 * further actions the user took.
				 */
				mAccount.setDescription(mAccount.getEmail());
				// The account is saved before services are enabled, and saved again once a name is
				// known.
				mAccount.refreshMXConversation(AppLoadingActivity.this);
				mAccount.save(Preferences.getPreferences(this));
				MXMail.setServicesEnabled(this);

				MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
				// With a logged-in user, the name comes from that user, and loadApp reopens this
				// activity so that the saved account is opened. Without one, the user is asked for
				// names.
				if (currentUser != null) {
					mAccount.setName(currentUser.getName());
					mAccount.save(Preferences.getPreferences(this));
					AppLoadingActivity.loadApp(this, null);
				} else {
					AccountSetupNames.actionSetNames(AppLoadingActivity.this, mAccount);
				}

				finish();
			}
		}
	}

}
