/*
 * Shows and edits one account's settings: new-mail mute, automatic check interval, incoming and
 * outgoing server settings, and account removal. The account is found by the UUID string that
 * showSettingInfo puts under EXTRA_ACCOUNT. mAccount is read by every handler and by
 * resetHeaderLayout and initializeActionBar, so onCreate loads it first. Interval labels and
 * minute values come from two resource arrays matched by index. Each change is written at once
 * with mAccount.save. Removal deletes local data, preferences and the chat conversation, may call
 * logoutExchange, then finishes or calls MessageList.actionAccountChange.
 */
package com.welbefen.kit.mail.setting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.MXMailService;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupOutgoing;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.service.MailService;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

public class MailSettingInfoActivity extends K9Activity {
	private ActionBar mActionBar;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver finishBroadcastReceiver;
	private LinearLayout mx_mail_account_setting_mail_check_frequency;
	private LinearLayout mx_mail_account_settings_outgoing;
	private LinearLayout mx_mail_account_settings_incoming;
	private LinearLayout mx_mail_account_settings_server;
	/**
	 * Carries the account's UUID string, not the Account itself.
	 */
	public static final String EXTRA_ACCOUNT = "account";

	/**
	 * account must be non-null because its UUID is read here.
	 */
	public static void showSettingInfo(Context context, Account account) {
		Intent intent = new Intent(context, MailSettingInfoActivity.class);
		intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
		context.startActivity(intent);
	}

	private ImageButton mBtnBack;

	private TextView mTvTitle;

	private Account mAccount;
	private CharSequence[] frequencyEntriesList;
	private CharSequence[] frequencyValuesList;
	private TextView folder_check_frequency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
		// Loaded before setContentView and resetHeaderLayout, which reads its description.
		mAccount = Preferences.getPreferences(MailSettingInfoActivity.this)
				.getAccount(accountUuid);

		setContentView(R.layout.mx_mail_activity_mail_setting_info);
		MXStatusBarUtils.setStatusBarViewColorRes(this, R.color.mx_white);
		// The two arrays must have the same length and order: entry i is the label for value i.
		frequencyEntriesList = getResources().getStringArray(
				R.array.mx_mail_account_settings_check_frequency_entries);
		frequencyValuesList = getResources().getStringArray(
				R.array.mx_mail_account_settings_check_frequency_values);
		resetHeaderLayout();

		LinearLayout muteLayout = (LinearLayout) this
				.findViewById(R.id.mail_setting_mute);
		LinearLayout removeAccountLayout = (LinearLayout) this
				.findViewById(R.id.mail_setting_account_remove);

		mx_mail_account_setting_mail_check_frequency = (LinearLayout) this
				.findViewById(R.id.mx_mail_account_setting_mail_check_frequency);
		mx_mail_account_settings_outgoing = (LinearLayout) this
				.findViewById(R.id.mx_mail_account_settings_outgoing);
		mx_mail_account_settings_incoming = (LinearLayout) this
				.findViewById(R.id.mx_mail_account_settings_incoming);
		mx_mail_account_settings_server = (LinearLayout) this
				.findViewById(R.id.mx_mail_account_settings_server);

		final CheckBox mail_setting_mute_check = (CheckBox) this
				.findViewById(R.id.mail_setting_mute_check);

		folder_check_frequency = (TextView) this.findViewById(R.id.folder_check_frequency);

		// Example: an interval of 60 becomes "60" and is compared with each value string, and the
		// label at the matching index is shown. The loop does not break, so the last match wins;
		// with no match the text stays as in the layout.
		String value = String.valueOf(mAccount.getAutomaticCheckIntervalMinutes());
		for (int i = 0; i < frequencyValuesList.length; i++) {
			if (frequencyValuesList[i].equals(value)) {
				folder_check_frequency.setText(frequencyEntriesList[i]);
			}
		}

		// The checkbox shows mute, which is the inverse of isNotifyNewMail.
		mail_setting_mute_check.setChecked(!mAccount.isNotifyNewMail());
		muteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mail_setting_mute_check.isChecked()) {
					mail_setting_mute_check.setChecked(false);
					mAccount.setNotifyNewMail(true);
					MXUIEngine
							.getInstance()
							.getChatManager()
							.updateCustomConversationNotify(
									MailSettingInfoActivity.this,
									0, "mxmail://"
											+ mAccount.getEmail(), true);
				} else {
					mail_setting_mute_check.setChecked(true);
					mAccount.setNotifyNewMail(false);
					MXUIEngine
							.getInstance()
							.getChatManager()
							.updateCustomConversationNotify(
									MailSettingInfoActivity.this,
									0, "mxmail://"
											+ mAccount.getEmail(), false);
				}
				mAccount.save(Preferences
						.getPreferences(MailSettingInfoActivity.this));
			}
		});

		removeAccountLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRemoveAccountDialog();
			}
		});

		mx_mail_account_setting_mail_check_frequency
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showFrequencyChoiceListDialog();
					}
				});

		mx_mail_account_setting_mail_check_frequency
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showFrequencyChoiceListDialog();
					}
				});

		// The outgoing row opens the outgoing editor; the incoming and server rows both open
		// AccountSetupActivity's incoming editor.
		mx_mail_account_settings_outgoing
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AccountSetupOutgoing
								.actionEditOutgoingSettings(
										MailSettingInfoActivity.this, mAccount);
					}
				});

		mx_mail_account_settings_incoming
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AccountSetupActivity
								.actionEditIncomingSettings(
										MailSettingInfoActivity.this, mAccount);
					}
				});

		mx_mail_account_settings_server
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AccountSetupActivity
								.actionEditIncomingSettings(
										MailSettingInfoActivity.this, mAccount);
					}
				});
		registReceiver();
		initializeActionBar();
	}

	/**
	 * The back button only finishes. The title comes from mAccount, so it must already be set.
	 */
	private void resetHeaderLayout() {
		mBtnBack = (ImageButton) this
				.findViewById(R.id.btn_mx_mail_message_setting_info_back);
		mTvTitle = (TextView) this
				.findViewById(R.id.tv_mx_message_setting_info_title);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle.setText(mAccount.getDescription());
	}

	/**
	 * Preselects the entry whose value equals the current interval. It uses index 0 when none
	 * matches, and the last match when several do.
	 */
	protected void showFrequencyChoiceListDialog() {

		String value = String.valueOf(mAccount.getAutomaticCheckIntervalMinutes());
		int selectedIndex = 0;
		for (int i = 0; i < frequencyValuesList.length; i++) {
			if (frequencyValuesList[i].equals(value)) {
				selectedIndex = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(
						getResources()
								.getString(
										R.string.mx_mail_account_setup_options_mail_check_frequency_label))
				.setSingleChoiceItems(frequencyEntriesList, selectedIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int position) {
								// The chosen value must be an integer string, or parseInt throws.
								// The label, the account field and the saved preferences are
								// updated before MailService.actionReset is called, so the reset
								// runs after the new interval is stored.
								String value = (String) frequencyValuesList[position];
								folder_check_frequency.setText(frequencyEntriesList[position]);
								mAccount.setAutomaticCheckIntervalMinutes(Integer
										.parseInt(value));
								mAccount.save(Preferences
										.getPreferences(MailSettingInfoActivity.this));
								MailService.actionReset(
										MailSettingInfoActivity.this, null);
								di.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.mx_mail_cancel_action),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int position) {
								di.dismiss();
							}
						}).show();
	}

	private static final int DIALOG_REMOVE_ACCOUNT = 1;

	/**
	 * Does nothing when mAccount is null. Only the positive button removes the account.
	 */
	private void showRemoveAccountDialog() {
		if (mAccount == null) {
			return;
		}
		MXDialog.Builder builder = new MXDialog.Builder(this);
		builder.setTitle(getString(R.string.mx_mail_account_delete_dlg_title));
		builder.setMessage(getString(
				R.string.mx_mail_account_delete_dlg_instructions_fmt,
				mAccount.getDescription()));
		builder.setPositiveButton(R.string.mx_mail_okay_action,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						if (mAccount instanceof Account) {
							final Account realAccount = mAccount;
							try {
								realAccount.getLocalStore().delete();
							} catch (Exception e) {
								// Failure to delete the local store is ignored
							}
							// Runs after the local store delete is attempted, so a failed delete
							// still leads on to cancelling, removing the preference entry and
							// recomputing services.
							MessagingController.getInstance(getApplication())
									.notifyAccountCancel(
											MailSettingInfoActivity.this,
											realAccount);
							Preferences prefs = Preferences
									.getPreferences(MailSettingInfoActivity.this);
							prefs.deleteAccount(realAccount);
							MXMail.setServicesEnabled(MailSettingInfoActivity.this);
							MXUIEngine
									.getInstance()
									.getChatManager()
									.removeCustomConversation(
											MailSettingInfoActivity.this,
											0,
											"mxmail://" + realAccount.getEmail());
							// Read after deleteAccount, so the count covers only the remaining
							// accounts.
							Account[] as = Preferences.getPreferences(
									MailSettingInfoActivity.this).getAccounts();

							if (MXMail
									.getInstance()
									.isNeedLogoutExchange(
											MailSettingInfoActivity.this,
											realAccount.getDescription())) {
								// The finish or refresh step below is not inside this callback, so
								// it runs without waiting for the logout result. Success also logs
								// the push service out for the same description; failure only
								// logs.
								MXMailService
										.getInstance()
										.logoutExchange(
												realAccount.getDescription(),
												new WBViewCallBack(
														MailSettingInfoActivity.this) {

													@Override
													public void success(
															Object data) {
														super.success(data);
														MXLog.log(
																"mxmail",
																"logout exchange succeed!");
														PreferenceUtils
																.logoutExchangePushService(
																		MailSettingInfoActivity.this,
																		realAccount
																				.getDescription());
														MXLog.log(
																"mxmail",
																"[MailSettingInfoActivity] clear notify new mail: "
																		+ realAccount
																				.getDescription());
													}

													@Override
													public void failure(
															MXError error) {
														super.failure(error);
														MXLog.log(
																"mxmail",
																"logout exchange failed!");
													}

												});
							}

							// Example: removing one of two accounts leaves 1, so this screen
							// finishes; removing the only account leaves 0, so refresh runs
							// instead.
							if (as != null && as.length >= 1) {
								MailSettingInfoActivity.this.finish();
							} else {
								// 如果刚才删除完了一个账号,navigator中就一个账号都没有了,所以这里需要重新刷新下.
								refresh();
							}
						}
					}
				});

		builder.setNegativeButton(R.string.mx_mail_cancel_action,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Delegates to MessageList.actionAccountChange and does not finish this screen itself.
	 */
	protected void refresh() {
		MessageList.actionAccountChange(this);
	}

	/**
	 * Listens for the same logout action as MailSettingActivity, so one broadcast closes both
	 * screens.
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.mail.logout");

		finishBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.welbefen.mail.logout".equals(intent
						.getAction())) {
					MailSettingInfoActivity.this.finish();
				}
			}
		};
		mLocalBroadcastManager.registerReceiver(finishBroadcastReceiver,
				filter);
	}

	/**
	 * Undoes the registration done in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (finishBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(finishBroadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Every item returns true; only home finishes the screen.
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

	/**
	 * Uses the account description as the title, as the header does, then hides the bar before
	 * super.initActionBar runs.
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
		titleView.setText(mAccount.getDescription());
		mActionBar.hide();
		super.initActionBar();
	}

}
