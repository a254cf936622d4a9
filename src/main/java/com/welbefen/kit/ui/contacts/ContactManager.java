/*
 * Holds the contacts screen's settings and listeners as plain fields, and carries out contact
 * actions for callers. The host sets the quick-button flags, option order numbers, listeners and
 * the current MXContactsActivity, and the contacts UI reads them back; no setter checks its input.
 * A data update takes three steps: checkContactUpdate asks ContactService whether data newer than
 * the stored version exists, downLoadContact may ask for confirmation on a non-Wi-Fi connection,
 * and downloadContacts fetches the file, checks its MD5 and swaps it in as the local database.
 * handleOcu merges a server list of ocu owners into the database and caches, and
 * startConferenceQuickly finds or creates a conversation before it broadcasts a call request.
 */
package com.welbefen.kit.ui.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CustomContactOption;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXDownLoaderCallback;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ContactsDataUpdateInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.LocalContactStoreHelper;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.MD5Util;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.AddPersonalContactActivity;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.ContactQueryByStarActivity;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

public class ContactManager {

	private boolean inputSearchEnable = true;

	/**
	 * Flags for the quick-action buttons, read by the contacts UI. Mail and SMS start off; chat,
	 * call and voice start on.
	 */
	private boolean quickBtnMail = false;

	private boolean quickBtnSMS = false;

	private boolean quickBtnChat = true;

	private boolean quickBtnCall = true;

	private boolean quickBtnVoice = true;

	/**
	 * Display order numbers for the built-in contact options. By default multi-chat is 1, ocu 2,
	 * VIP 3, company 4 and own department 5. The setters check neither duplicates nor range.
	 */
	private int companyOptionOrder = 4;

	private int ocuOptionOrder = 2;

	private int multiChatOptionOrder = 1;

	private int vipOptionOrder = 3;

	private int mineDeptOptionOrder = 5;

	private boolean isShowSelectedName = true;

	private ContactDialListener dialListener;

	private ConfigurationContactListener configurationContactListener;

	private ContactAdapterListener contactAdapterListener;

	private CustomOptionClickListener onCustomOptionClickListener;

	private MXDrawerLockModeListener drawerLockModeListener;

	private HomeScreenBackListener backListener;

	private OnSearchClickListener searchClickListener;

	private MXUIEngine.NetworkSwitchListener networkSwitchListener;

	private View headerView;

	/**
	 * The activity currently showing the contacts, registered by setContactsActivity and cleared
	 * by clearContactsActivity. While it is set, addContacts starts from it instead of the
	 * activity passed in.
	 */
	private MXContactsActivity mContactsActivity;

	/**
	 * Extra options appended by addCustomContactOption in call order. Options with a null or empty
	 * unique key are never added, and duplicate keys are not filtered.
	 */
	private List<CustomContactOption> customOptions = new ArrayList<CustomContactOption>();

	/**
	 * The host's selection, stored as an org.json array, apart from the fastjson types that the
	 * rest of this class uses.
	 */
	private JSONArray originalSelectedUsers;

	/**
	 * Returned by getContactLauncher and set only through setContactLauncher; nothing else in this
	 * class reads it.
	 */
	private String launchUrl;

	/**
	 * Lets the host supply a ConfigurationContactListener when asked; this class only stores the
	 * instance.
	 */
	public interface ContactAdapterListener {
		public ConfigurationContactListener getAdapter();
	}

	/**
	 * Stored by setBackListener and returned by getBackListener; this class never calls it.
	 */
	public interface HomeScreenBackListener {
		public boolean onBack(Context context);
	}

	/**
	 * Receives the unique key of a custom option; this class stores it but never calls it.
	 */
	public interface CustomOptionClickListener {
		public void onClick(Context context, String unique_key);
	}

	/**
	 * Dial hook that receives the call type, domain and number; this class only stores it.
	 */
	public interface ContactDialListener {
		public void onDial(Context context, String callType, String domain, String phone);
	}

	/**
	 * Result of checkContactUpdateOut. success(true) means the server offers a data file with a
	 * URL and a nonzero size, success(false) means it does not, and fail relays a service error.
	 */
	public interface MXUpdateCallBack {
		public void success(boolean hasUpdate);

		public void fail(MXError error);
	}

	public CustomOptionClickListener getCustomOptionClickListener() {
		return onCustomOptionClickListener;
	}

	public void setCustomOptionClickListener(CustomOptionClickListener onCustomOptionClickListener) {
		this.onCustomOptionClickListener = onCustomOptionClickListener;
	}

	public void setDrawerLockModeListener(MXDrawerLockModeListener listener) {
		this.drawerLockModeListener = listener;
	}

	public MXDrawerLockModeListener getDrawerLockModeListener() {
		return drawerLockModeListener;
	}

	public HomeScreenBackListener getBackListener() {
		return backListener;
	}

	public void setBackListener(HomeScreenBackListener backListener) {
		this.backListener = backListener;
	}

	/**
	 * Package-private, so only classes in this package can set it. While it is unset,
	 * switchNetwork does nothing.
	 */
	void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {
		this.networkSwitchListener = networkSwitchListener;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public MXContactsActivity getContactActivity() {
		return mContactsActivity;
	}

	/**
	 * Package-private and paired with clearContactsActivity. While this reference is set,
	 * addContacts uses it in place of its argument.
	 */
	void setContactsActivity(MXContactsActivity activity) {
		mContactsActivity = activity;
	}

	void clearContactsActivity() {
		mContactsActivity = null;
	}

	public ContactDialListener getDialListener() {
		return dialListener;
	}

	public void setDialListener(ContactDialListener dialListener) {
		this.dialListener = dialListener;
	}

	/**
	 * Starts AddPersonalContactActivity from the registered contacts activity if there is one,
	 * otherwise from the given activity. The argument is ignored whenever mContactsActivity is
	 * set.
	 */
	public void addContacts(Activity activity) {
		Activity rawActivity = activity;
		if (mContactsActivity != null)
			rawActivity = mContactsActivity;
		Intent intent = new Intent(rawActivity, AddPersonalContactActivity.class);
		rawActivity.startActivity(intent);
	}

	/**
	 * Passes the position to the registered network switch listener. With no listener set, the
	 * call does nothing.
	 */
	public void switchNetwork(int position) {
		if (networkSwitchListener != null)
			networkSwitchListener.switchNetwork(position);
	}

	public boolean isQuickBtnMailEnable() {
		return quickBtnMail;
	}

	public void setQuickBtnMailEnable(boolean enable) {
		quickBtnMail = enable;
	}

	public boolean isQuickBtnSMSEnable() {
		return quickBtnSMS;
	}

	public void setQuickBtnSmsEnable(boolean enable) {
		quickBtnSMS = enable;
	}

	public boolean isQuickBtnChatEnable() {
		return quickBtnChat;
	}

	public void setQuickBtnChatEnable(boolean enable) {
		quickBtnChat = enable;
	}

	public boolean isQuickBtnCallEnable() {
		return quickBtnCall;
	}

	public void setQuickBtnCallEnable(boolean enable) {
		quickBtnCall = enable;
	}

	public boolean isQuickBtnVoiceEnable() {
		return quickBtnVoice;
	}

	public void setQuickBtnVoice(boolean enable) {
		quickBtnVoice = enable;
	}

	public boolean isInputSearchEnable() {
		return inputSearchEnable;
	}

	public void setInputSearchEnable(boolean enable) {
		inputSearchEnable = enable;
	}

	/**
	 * Opens ContactQueryByStarActivity and puts the category id under ContactPublicGridActivity's
	 * key, so both screens read the same extra name.
	 */
	public void addOcu(Context context, int OcuCategoryId) {
		Intent intent = new Intent(context, ContactQueryByStarActivity.class);
		intent.putExtra(ContactPublicGridActivity.OCU_CATEGORY_ID, OcuCategoryId);
		context.startActivity(intent);
	}

	/**
	 * Skips null options and options whose unique key is null or empty. An option with the key ""
	 * is dropped without notice.
	 */
	public void addCustomContactOption(CustomContactOption customOption) {
		if (customOption != null && customOption.getUniqueKey() != null && !"".equals(customOption.getUniqueKey()))
			customOptions.add(customOption);
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it also changes what the
	 * contacts UI sees.
	 */
	public List<CustomContactOption> getCustomOptions() {
		return customOptions;
	}

	public int getCompanyOptionOrder() {
		return companyOptionOrder;
	}

	public void setCompanyOptionOrder(int order) {
		companyOptionOrder = order;
	}

	public int getOcuOptionOrder() {
		return ocuOptionOrder;
	}

	public void setOcuOptionOrder(int order) {
		ocuOptionOrder = order;
	}

	public int getMultiChatOptionOrder() {
		return multiChatOptionOrder;
	}

	public void setMultiChatOptionOrder(int order) {
		multiChatOptionOrder = order;
	}

	public int getVipOptionOrder() {
		return vipOptionOrder;
	}

	public void setVipOptionOrder(int order) {
		vipOptionOrder = order;
	}

	public void setMineDeptOptionOrder(int order) {
		mineDeptOptionOrder = order;
	}

	public int getMineDeptOptionOrder() {
		return mineDeptOptionOrder;
	}

	public void setIsShowSelectedName(boolean isShow) {
		this.isShowSelectedName = isShow;
	}

	public boolean isIsShowSelectedName() {
		return isShowSelectedName;
	}

	/**
	 * Builds a mailto SENDTO intent and checks that some activity can handle it. If none can, it
	 * shows a toast and starts nothing.
	 */
	public void sendEmail(Context context, String email) {
		Uri uri = Uri.parse("mailto:" + email);
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("com.android.browser.application_id", context.getPackageName());
		ResolveInfo info = packageManager.resolveActivity(intent, 0);
		if (info == null)
			WBSysUtils.toast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
		else {
			// use the built-in mail composer when the mail feature is available
			if (MXFeatureEngine.getInstance(context).isMailEnable() && MXMail.isMailAppEnable(context))
				intent.setClass(context, MessageCompose.class);
			// setClass keeps the intent's mailto data, so the built-in composer receives the
			// address the same way an outside mail app would.
			context.startActivity(intent);
		}
	}

	/**
	 * Public variant that reduces the update check to a boolean: an update exists when the
	 * response has a file URL and a nonzero size. A null result returns without calling success or
	 * fail.
	 */
	public void checkContactUpdateOut(Context context, int accountId, final MXUpdateCallBack callback) {

		String currentDataVersion = MXPreferenceEngine.getInstance(context).getContactsDataVersion(accountId);
		ContactService contactService = new ContactService();
		contactService.checkContactsUpdate(currentDataVersion, new WBViewCallBack(context) {
			@Override
			public void success(Object result) {
				// super.success runs first, so WBViewCallBack's own handling happens before the
				// caller is notified; the same order holds in every callback in this class.
				super.success(result);
				if (result == null)
					return;
				ContactsDataUpdateInfo info = (ContactsDataUpdateInfo) result;
				if (info.getFile_url() != null && info.getFile_size() != 0l) {
					callback.success(true);
				} else {
					callback.success(false);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				callback.fail(error);
			}

		});
	}

	/**
	 * Reads the stored data version for the account and asks ContactService for anything newer.
	 * The callback gets a ContactsDataUpdateInfo, which callers cast to, or null.
	 */
	void checkContactUpdate(Context context, int accountId, WBViewCallBack callBack) {

		String currentDataVersion = MXPreferenceEngine.getInstance(context).getContactsDataVersion(accountId);
		ContactService contactService = new ContactService();
		contactService.checkContactsUpdate(currentDataVersion, callBack);
	}

	/**
	 * Convenience overload that passes needRemind as true, so the confirmation dialog can appear
	 * on a non-Wi-Fi connection.
	 */
	public void downLoadContact(Context context, int accountId, boolean needToast, MXDownLoaderCallback callback) {
		downLoadContact(context, accountId, needToast, true, callback);
	}

	/**
	 * Checks for an update and, if there is one, downloads it at once or after the user confirms.
	 * With no file URL or a zero size nothing happens and the callback is not called; a service
	 * error goes to onError with the error's message.
	 */
	public void downLoadContact(final Context context, final int accountId, final boolean needToast, final boolean needRemind, final MXDownLoaderCallback callback) {
		checkContactUpdate(context, accountId, new WBViewCallBack(context) {

			@Override
			public void success(Object result) {
				super.success(result);
				if (result == null)
					return;
				final ContactsDataUpdateInfo info = (ContactsDataUpdateInfo) result;
				if (info.getFile_url() != null && info.getFile_size() != 0l) {
					final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean isNetworkValid = WBSysUtils.isNetworkConnected(context);
					// Wi-Fi counts only when the interface is available and in the CONNECTED
					// state; any state short of that counts as not Wi-Fi.
					boolean isWifi = wifiNetInfo.isAvailable() && wifiNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
					// ask before downloading over a connection other than Wi-Fi
					if (isNetworkValid == true && isWifi != true && needRemind == true) {
						// The download starts only from the dialog's OK button; Cancel just
						// dismisses, and the callback gets no call.
						showWaringDialog(context, new DialogPositiveListener() {
							@Override
							public void positive() {
								downloadContacts(context, accountId, info, needToast, callback);
							}
						});

					} else {
						// Reached on Wi-Fi, when no network is reported, or when needRemind is
						// false. With no network the request still goes to the download manager.
						downloadContacts(context, accountId, info, needToast, callback);
					}

				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				callback.onError(error.getMessage());
			}
		});
	}

	/**
	 * Shows a confirmation dialog that cannot be canceled, so back presses and outside taps do not
	 * close it; only the two buttons do. Any exception while building or showing it is printed and
	 * swallowed, and the listener then never runs.
	 */
	private void showWaringDialog(Context context, final DialogPositiveListener listener) {
		try {
			MXDialog.Builder builder = new MXDialog.Builder(context);
			builder.setTitle(R.string.mx_system_tip);
			builder.setMessage(R.string.mx_ask_update_contacts_warning);
			builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.positive();
				}
			});
			builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the data file into the external databases folder as LOCALCONTACT_<accountId>.db
	 * followed by the version; for example, account 7 and version 12 give LOCALCONTACT_7.db12.
	 * When the download completes it checks the MD5, closes the local contact store, copies the
	 * file over LOCALCONTACT_7.db in the getAppRomCache databases folder, and then records the
	 * version, date and size for the account.
	 */
	void downloadContacts(final Context context, final int accountId, final ContactsDataUpdateInfo info, final boolean needToast, final MXDownLoaderCallback callback) {

		final String DATABASE_NAME = "LOCALCONTACT_" + accountId + ".db";
		final String file_name = DATABASE_NAME + info.getVersion();

		// Created up front so the downloader has a target folder; the result of mkdirs is not
		// checked.
		File folder = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases");

		if (!folder.isDirectory()) {
			folder.mkdirs();
		}

		FilePO po = new FilePO();
		po.setDownload_url(info.getFile_url());
		po.setName(file_name);
		po.setListener(new DownloaderListener() {
			@Override
			public void start() {
				callback.onStart();
			}

			@Override
			public void completed() {

				File tempFile = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", file_name);
				File localFile = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", DATABASE_NAME);

				// If the downloaded file is gone, the method returns without calling onCompelte or
				// onError.
				if (!tempFile.exists())
					return;
				// replace the local contact database only when the download matches the expected checksum
				if (md5Avaliable(tempFile, info) == true) {

					// The store is closed before the file under it is replaced, so no open handle
					// keeps reading the old database.
					LocalContactStoreHelper.getInstance(context).close();
					try {
						InputStream input = new FileInputStream(tempFile);
						File folder = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases");
						if (!folder.isDirectory()) {
							folder.mkdirs();
						}
						// The download and the live database sit under different roots, and
						// File.renameTo cannot be relied on to move across them. The bytes are
						// therefore copied into a .tmp file in the destination folder, and only
						// that file is renamed.
						File copyFile = new File(folder, DATABASE_NAME + ".tmp");
						OutputStream output = new FileOutputStream(copyFile);
						byte[] buffer = new byte[1024];
						int size = 0;

						// Copies in 1 KB chunks. read returns -1 at the end of the stream, which
						// ends the loop.
						while ((size = input.read(buffer)) > 0) {
							output.write(buffer, 0, size);
						}
						output.flush();
						output.close();
						input.close();
						// The old database is deleted before the rename. If renameTo fails, the
						// IOException skips the version, date and size updates below.
						if (localFile.exists())
							localFile.delete();
						if (!copyFile.renameTo(localFile))
							throw new IOException("Unable to replace " + DATABASE_NAME);
						// The download is deleted only after a successful rename; after an
						// exception it stays in the external folder.
						tempFile.delete();
						// Version, date and size are saved only after the swap, so a failed copy
						// leaves the previous version recorded and the next check compares against
						// it.
						MXPreferenceEngine.getInstance(context).saveContactsDataVersion(info.getVersion(), accountId);
						// The date pattern comes from a string resource, so its format follows the
						// app's resources.
						SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.mx_date_format_y_m_d));
						MXPreferenceEngine.getInstance(context).saveContactsDataDate(format.format(new Date()), accountId);
						MXPreferenceEngine.getInstance(context).saveContactsDataSize(info.getFile_size(), accountId);
					} catch (Exception e) {
						e.printStackTrace();
						callback.onError(e.getMessage());
						return;
					}
				} else {
					if (tempFile.exists())
						tempFile.delete();
				}
				// This is reached both after a replace and after a checksum mismatch, so
				// onCompelte does not by itself mean the data was updated.
				callback.onCompelte();
			}

			// Downloader errors and progress go straight to the caller's callback.
			@Override
			public void error(String msg) {
				callback.onError(msg);
			}

			@Override
			public void progress(long have, long total) {
				callback.onProgress(have, total);
			}

		});
		// This folder must match the one that completed() reads from; otherwise tempFile will not
		// exist and completion returns silently.
		DownloaderManager.getInstance(context).startDownload(po, MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", true, false, needToast);
	}

	/**
	 * Computes the file's MD5 and compares it with the expected value using String.equals, which
	 * is case-sensitive, so a hex digest in a different letter case counts as a mismatch. A read
	 * error or a null digest returns false.
	 */
	private boolean md5Avaliable(File localFile, ContactsDataUpdateInfo info) {

		String md5;
		try {
			md5 = MD5Util.getFileMD5String(localFile);
			if (md5 != null && md5.equals(info.getMd5()))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * All four settings getters follow the same guard. With no current user, no current identity,
	 * or no cached client settings for that account they return false; otherwise they return the
	 * matching ClientSettings flag.
	 */
	public boolean isDisableUserContactAddActionEnabled() {
		UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) {
			return false;
		}
		int accountId = currentUserAccount.getAccount_id();
		ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
		if (clientSettings == null) {
			return false;
		}
		return clientSettings.isDisable_user_contact_add_action();
	}

	/**
	 * Same guard as above, returning the friends-system flag; the context argument is not used.
	 */
	public boolean isAddNewFriendEnabled(Context context) {
		UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) {
			return false;
		}
		int accountId = currentUserAccount.getAccount_id();
		ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
		if (clientSettings == null) {
			return false;
		}
		return clientSettings.isFriends_system();
	}

	/**
	 * Same guard, returning the delete-action flag.
	 */
	public boolean isDisableUserContactDeleteActionEnabled() {
		UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) {
			return false;
		}
		int accountId = currentUserAccount.getAccount_id();
		ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
		if (clientSettings == null) {
			return false;
		}
		return clientSettings.isDisable_user_contact_delete_action();
	}

	/**
	 * Same guard, returning the show-contacts flag.
	 */
	public boolean isShowContactsEnabled() {
		UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) {
			return false;
		}
		int accountId = currentUserAccount.getAccount_id();
		ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
		if (clientSettings == null) {
			return false;
		}
		return clientSettings.isShow_contacts();
	}

	/**
	 * Package-private callback used by showWaringDialog. positive runs after the OK button has
	 * dismissed the dialog.
	 */
	interface DialogPositiveListener {
		void positive();
	}

	/**
	 * Stored by setSearchClickListener; this class never calls it.
	 */
	public interface OnSearchClickListener {
		void onSearchClick();
	}

	/**
	 * Passes the paging and filter arguments, plus a fixed true flag, to ContactsDataHelper, and
	 * relays the result or error unchanged to the MXCommonCallBack.
	 */
	public void getContactInfoByDeptId(Context context, int dept_id, int start, int count, boolean subdept, boolean subsites, String states, final MXCommonCallBack callBack) {
		ContactsDataHelper.getInstance().getServerDepartData(dept_id, start, count, subdept, subsites, states, true, new WBViewCallBack(context) {
			@Override
			public void failure(MXError error) {
				super.failure(error);
				callBack.mxError(error);
			}

			@Override
			public void success(Object result) {
				super.success(result);
				callBack.onSuccess(result);
			}
		});
	}

	/**
	 * Relays the department list. The result must be a fastjson JSONArray, because it is cast
	 * before being turned into the string the caller receives.
	 */
	public void getContactAllDept(Context context, final MXCommonCallBack callBack) {
		ContactsDataHelper.getInstance().loadAllDept(new WBViewCallBack(context) {
			@Override
			public void failure(MXError error) {
				super.failure(error);
				callBack.mxError(error);
			}

			@Override
			public void success(Object result) {
				super.success(result);
				callBack.onSuccess(((com.alibaba.fastjson.JSONArray) result).toString());
			}

		});
	}

	/**
	 * Relays the person list for a department unchanged; subdept, subsites and needOcu are passed
	 * straight through.
	 */
	public void getPersonInfoByDeptID(Context context, int deptId, boolean subdept, boolean subsites, boolean needOcu, final MXCommonCallBack callBack) {
		ContactsDataHelper.getInstance().loadPersonInfoByDeptID(deptId, subdept, subsites, needOcu, new WBViewCallBack(context) {
			@Override
			public void failure(MXError error) {
				super.failure(error);
				callBack.mxError(error);
			}

			@Override
			public void success(Object result) {
				super.success(result);
				callBack.onSuccess(result);
			}
		});
	}

	/**
	 * Relays the results of ContactsDataHelper.searchContact unchanged.
	 */
	public void searchContact(Context context, String key_word, int category_id, boolean preload_dept, boolean need_avatar, final MXCommonCallBack callBack) {
		ContactsDataHelper.getInstance().searchContact(key_word, category_id, preload_dept, need_avatar, new WBViewCallBack(context) {
			@Override
			public void failure(MXError error) {
				super.failure(error);
				callBack.mxError(error);
			}

			@Override
			public void success(Object result) {
				super.success(result);
				callBack.onSuccess(result);
			}
		});
	}

	/**
	 * Collects the selected entries whose map key starts with "user" and casts each value to
	 * ContactPeople; keys with any other prefix are skipped. An empty selection gives an empty
	 * list, and the order follows the map's key set.
	 */
	public List<ContactPeople> getHasSelectedPersons() {
		List<ContactPeople> list = new ArrayList<ContactPeople>();

		Map<String, ?> map = ContactsDataHelper.getInstance().getSelectedContactsMap();

		Set<String> keys = map.keySet();

		for (String key : keys) {
			if (key.startsWith("user")) {
				ContactPeople people = (ContactPeople) map.get(key);
				list.add(people);
			}
		}

		return list;
	}

	/**
	 * Keeps the stored owners whose public person id matches a cached ocu info marked as a
	 * service. Each owner is added at most once, because the inner loop stops at the first match;
	 * the work grows with owners times cached infos.
	 */
	public List<ConversationOCUOwner> getServiceOcuList(Context mContext, int currentUserID) {
		List<ConversationOCUOwner> ownerList = DBStoreHelper.getInstance(mContext).queryConversationOCUOwnerList(currentUserID);
		HashMap<String, ConversationOcuInfo> cachedOcuInfo = MXCacheManager.getInstance().cachedOcuinfos();
		List<ConversationOCUOwner> serviceOcuList = new ArrayList<ConversationOCUOwner>();
		ConversationOcuInfo ocuInfo;
		for (ConversationOCUOwner owner : ownerList) {
			for (Iterator<ConversationOcuInfo> itor = cachedOcuInfo.values().iterator(); itor.hasNext(); ) {
				ocuInfo = itor.next();
				if (ocuInfo.isService_ocu() && ocuInfo.getOcuUserID() == owner.getPublic_person_id()) {
					serviceOcuList.add(owner);
					break;
				}
			}
		}
		return serviceOcuList;
	}

	/**
	 * Merges the server's list in data, a JSON object with an items array, into the database and
	 * caches. The stored service owners start as candidates for removal; each one whose id appears
	 * in items is taken off that list, and the rest are deleted at the end. Each item becomes an
	 * owner with its catalog and ocu info, and is also saved as a cached person.
	 */
	public void handleOcu(Context mContext, int currentUserID, String data) {
		List<ConversationOCUOwner> ownerList = DBStoreHelper.getInstance(mContext).queryConversationOCUOwnerList(currentUserID);
		HashMap<String, ConversationOcuInfo> cachedOcuInfo = MXCacheManager.getInstance().cachedOcuinfos();
		// Built the same way as in getServiceOcuList; here it holds the candidates for removal.
		List<ConversationOCUOwner> cachedOCUOwnerList = new ArrayList<ConversationOCUOwner>();
		ConversationOcuInfo ocuInfo;
		for (ConversationOCUOwner owner : ownerList) {
			for (Iterator<ConversationOcuInfo> itor = cachedOcuInfo.values().iterator(); itor.hasNext(); ) {
				ocuInfo = itor.next();
				if (ocuInfo.isService_ocu() && ocuInfo.getOcuUserID() == owner.getPublic_person_id()) {
					cachedOCUOwnerList.add(owner);
					break;
				}
			}
		}

		JSONObject jsonObject = JSONObject.parseObject(data);
		com.alibaba.fastjson.JSONArray array = jsonObject.getJSONArray("items");

		JSONObject item;
		ConversationOCUOwner owner;
		List<JSONObject> filterItems = new ArrayList<JSONObject>();
		List<ConversationOCUOwner> ocuOwnerList = new ArrayList<ConversationOCUOwner>();
		List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();
		for (int i = 0; i < array.size(); i++) {
			item = (JSONObject) array.get(i);
			int ocu_user_id = item.getIntValue("id");
			// owners still present on the server are not removed afterwards
			if (!cachedOCUOwnerList.isEmpty()) {
				ConversationOCUOwner cachedOwner;
				for (int j = 0; j < cachedOCUOwnerList.size(); j++) {
					cachedOwner = cachedOCUOwnerList.get(j);
					if (cachedOwner.getPublic_person_id() == ocu_user_id) {
						cachedOCUOwnerList.remove(cachedOwner);
						break;
					}
				}
			}
			// Every item is kept. The loop only prunes the candidate list, so filterItems ends up
			// with all items in server order.
			filterItems.add(item);
		}

		for (int i = 0; i < filterItems.size(); i++) {
			item = filterItems.get(i);
			owner = new ConversationOCUOwner();
			// Every owner built here gets role code 3.
			owner.setRole_code(3);
			owner.setPublic_person_id(item.getIntValue("id"));
			owner.setAvatar_url(item.getString("avatar_url"));
			owner.setPerson_name(item.getString("name"));
			owner.setCurrent_user_id(currentUserID);
			owner.setTop_display_order(item.getIntValue("top_display_order"));
			JSONObject catalogJsonObject = item.getJSONObject("category");
			if (catalogJsonObject != null) {
				int id = catalogJsonObject.getIntValue("id");
				ConversationCatalog catalog = null;
				// catalog id 1 is the default catalog and is not cached
				if (id > 0 && id != 1) {
					catalog = new ConversationParser().parseConversationCatalog(catalogJsonObject);
				}
				// If no catalog is parsed, the owner keeps its default catalog id and notify flag.
				if (catalog != null) {
					MXCacheManager.getInstance().cacheCatalog(catalog);
					owner.setCatalog_id(catalog.getId());
					owner.setCatalog_notify(catalog.isNotify());
				}
			}
			JSONObject ocuInfoJsonObject = item.getJSONObject("ocu_info");
			ConversationOcuInfo ocuInfoItem = new ConversationOcuInfo();
			// Without ocu_info the owner is still saved, but it has no ocu id or type and adds
			// nothing to ocuInfoList.
			if (ocuInfoJsonObject != null) {
				ocuInfoItem.construct(ocuInfoJsonObject);
				// The ocu info takes the owner's person id, which is the field that
				// getServiceOcuList and the candidate loop match on later.
				ocuInfoItem.setOcuUserID(owner.getPublic_person_id());
				owner.setOcuID(String.valueOf(ocuInfoItem.getId()));
				owner.setOcuType(String.valueOf(ocuInfoItem.getOcu_type()));
				ocuInfoList.add(ocuInfoItem);
			}
			ocuOwnerList.add(owner);
			// Each item is also parsed into a CachePerson and saved, so the cache holds a person
			// record for every owner.
			CachePerson person = new CachePerson().parseJson(item);
			MXCacheEngine.getInstance(mContext).saveCachePerson(person);
		}

		if (!ocuOwnerList.isEmpty()) {
			// All built owners are synced in one call; an empty items array skips this block and
			// all refresh work.
			DBStoreHelper.getInstance(mContext).syncConversationOCUOwnerList(ocuOwnerList);

			boolean shouldRefresh = false;
			for (ConversationOCUOwner tempOwner : ocuOwnerList) {
				// For each owner that has a conversation, the display order and catalog are copied
				// over. For example, catalog 5 sets the category id to "5", while catalog 0 clears
				// an existing category and leaves an empty one as it is.
				Conversation conversation = DBStoreHelper.getInstance(mContext).queryConversationByOcuID(tempOwner.getPublic_person_id(), tempOwner.getCurrent_user_id());
				if (conversation != null) {
					if (conversation.getDisplay_order() != tempOwner.getTop_display_order()) {
						conversation.setDisplay_order(tempOwner.getTop_display_order());
					}
					if (conversation.getCategory_id() != null && !"".equals(conversation.getCategory_id())) {
						if (tempOwner.getCatalog_id() > 0) {
							conversation.setCategory_id(String.valueOf(tempOwner.getCatalog_id()));
						} else {
							conversation.setCategory_id(null);
						}
					} else {
						if (tempOwner.getCatalog_id() > 0) {
							conversation.setCategory_id(String.valueOf(tempOwner.getCatalog_id()));
						}
					}
					// The image cache entry for the server host plus the conversation's avatar
					// path is cleared, so the next load fetches the image again.
					String avatarUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url();
					WBSysUtils.clearImageLoaderCache(avatarUrl);
					DBStoreHelper.getInstance(mContext).updateConversation(conversation, false, true);
					DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(conversation);
					shouldRefresh = true;
				}
			}

			// The chat-list refresh runs once after the loop, and only if at least one
			// conversation was updated.
			if (shouldRefresh == true) {
				if (mContext != null) {
					MXContext.getInstance().saveConversationRefreshMark();
					ChatController.getInstance().refreshChatList(mContext);
					WBSysUtils.sendDispatchUnseen(mContext, false);
				}
			}
		}

		// Both cache calls get the same list for the current user.
		if (!ocuInfoList.isEmpty()) {
			MXCacheManager.getInstance().cacheOcuList(ocuInfoList, currentUserID);
			MXCacheManager.getInstance().cacheOcuInfoList(ocuInfoList, currentUserID);
		}

		// Owners left here were stored as service owners but are missing from items.
		if (!cachedOCUOwnerList.isEmpty()) {
			DBStoreHelper.getInstance(mContext).removeConversationOCUOwnerList(cachedOCUOwnerList);
		}
	}

	/**
	 * Looks up the conversation with this person; if there is none, it creates one on the server,
	 * stores it, and then starts the call. A failed creation goes only to the base callback, so no
	 * call starts and the caller is not told.
	 */
	public void startConferenceQuickly(Context context, int public_person_id, int user_id, final int videoOrvoice) {
		Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByInterlocutor(public_person_id, user_id, null, false);
		if (conversation == null) {
			MXLog.log("mxvideo", "[ContactsAdapter] create new conversation");
			ConversationService service = new ConversationService();
			final Context finalContext = context;
			service.createNewConversationWithOutMessage(String.valueOf(public_person_id), new WBViewCallBack(context) {

				@Override
				public void success(Object result) {
					super.success(result);
					if (result == null)
						return;
					Conversation conversation = (Conversation) result;

					DBStoreHelper.getInstance(finalContext).updateConversation(conversation, true);
					startConference(finalContext, conversation, videoOrvoice);
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
				}
			});
		} else {
			startConference(context, conversation, videoOrvoice);
		}
	}

	private void startConference(Context context, Conversation conversation, int videoOrvoice) {
		Intent intent = new Intent();
		intent.setAction("com.welbefen.client.video.callback");

		UserAccount currentUserAccount = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) {
			return;
		}

		AppConfig appConfig = AppCenterController.getInstance().getAppConfigByScheme(context, "video://", currentUserAccount.getCurrentIdentity().getId());
		if (appConfig == null) {
			WBSysUtils.toast(context, context.getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
			return;
		}

		intent.putExtra("appID", appConfig.getAppID());
		String param = AppCenterManager.getAppLauncherParamsById(context, appConfig.getAppID());
		intent.putExtra("video_server_address", param);
		intent.putExtra("from_single", true);
		// The room id is a random UUID. When the launcher params name an av_sdk, its dashes are
		// removed, so 36 characters become 32.
		UUID uuid = UUID.randomUUID();
		String uuid_str = uuid.toString();
		String sdk = JSONObject.parseObject(param).getString("av_sdk");
		if (sdk != null) {
			uuid_str = uuid_str.replace("-", "");
		}
		intent.putExtra("conversation_room_id", uuid_str);

		// When the conversation id is -999, the room name, participant and avatar extras are left
		// out; the caller id, media type and mode are sent in every case.
		if (conversation.getConversation_id() != -999) {
			intent.putExtra("conversation_room_name", String.valueOf(conversation.getConversation_id()));
			String userMixing = conversation.getInterlocutor_user_ids();
			intent.putExtra("call_in_user_id", userMixing);
			String nameMixing = conversation.getInterlocutor_user_name();
			intent.putExtra("call_in_user_name", nameMixing);
			String avatarMixing = conversation.getAvatar_url();
			intent.putExtra("avatar_url", avatarMixing);
			String myAvatar = currentUserAccount.getCurrentIdentity().getAvatar_url();
			intent.putExtra("my_avatar_url", myAvatar);
		}
		intent.putExtra("call_out_user_id", currentUserAccount.getCurrentIdentity().getId());

		intent.putExtra("video_or_voice", videoOrvoice);

		intent.putExtra("mode", 0);

		context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
	}

	public ConfigurationContactListener getConfigurationContactListener() {
		return configurationContactListener;
	}

	public void setConfigurationContactListener(ConfigurationContactListener configurationContactListener) {
		this.configurationContactListener = configurationContactListener;
	}

	public ContactAdapterListener getContactAdapterListener() {
		return contactAdapterListener;
	}

	public void setContactAdapterListener(ContactAdapterListener contactAdapterListener) {
		this.contactAdapterListener = contactAdapterListener;
	}

	/**
	 * Launcher URL kept only to be read back; this class never uses it.
	 */
	public String getContactLauncher() {
		return launchUrl;
	}

	public void setContactLauncher(String launchUrl) {
		this.launchUrl = launchUrl;
	}

	public JSONArray getOriginalSelectedUsers() {
		return originalSelectedUsers;
	}

	public void setOriginalSelectedUsers(JSONArray originalSelectedUsers) {
		this.originalSelectedUsers = originalSelectedUsers;
	}

	public void setSearchClickListener(OnSearchClickListener searchClickListener) {
		this.searchClickListener = searchClickListener;
	}

	public OnSearchClickListener getSearchClickListener() {
		return searchClickListener;
	}

	public interface MXDrawerLockModeListener {
		public void setDrawerLockMode(int lockMode);
	}

	/**
	 * Host hook that returns launcher strings for default, single and multiple contact selection
	 * from the given params; this class only stores it.
	 */
	public interface ConfigurationContactListener {
		public String getDefaultContactLauncher(ContactsParams params);

		public String getSingleContactLauncher(ContactsParams params);

		public String getMultiContactLauncher(ContactsParams params);
	}
}
