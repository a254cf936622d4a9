/*
 * Talks to the server for account work: password, tourist and SMS-code login, logout, profile and
 * password edits, verification codes and token lookups. It stores what comes back in the caches
 * and the local database. Most public methods build a RequestParams, wrap an MXHttpCallBack that
 * forwards success or failure to mCallBack, and run it through MXHttpClientAsync. Login replies
 * fan out to private handlers that write the token, user account, client settings, per-network
 * preferences, licences, tunnel white list, online status and ext params, keyed by account id. The
 * setting fields are shared scratch space for those handlers, so the order of the handler calls
 * matters. syncUserNeccessaryData compares server app, public account and close-friend lists with
 * local copies, writing the server entries and deleting local ones the server no longer lists.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ExtParam;
import com.welbefen.kit.internal.common.bean.LicenseMeta;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.TunnelWhite;
import com.welbefen.kit.internal.common.bean.TunnelWhiteList;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.VideoChatInfo;
import com.welbefen.kit.internal.common.bean.WBNetWorkPreferences;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ContactParser;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.parser.UserInfoParser;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.common.util.AESUtil;
import com.welbefen.kit.internal.common.util.SHA1Util;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An instance holds the parsed setting fields, so calls on the same instance see each other's
 * values, while a new instance starts from the defaults below.
 */
public class WBUserService {

	/**
	 * Defaults for the client-setting flags. parseClientPreference overwrites a field only when
	 * its key is present, apart from allow_copy_message and create_group_action, so a value read
	 * from one JSON object carries over into the next object parsed by the same instance.
	 */
	private boolean allowCreateTopic = true;

	private boolean allowOthersAddTopic = true;

	private boolean disable_user_contact_add_action = false;

	private boolean disable_user_contact_delete_action = false;

	private boolean show_contacts = false;

	private boolean show_button_share = false;

	private boolean show_button_topic = false;

	private boolean show_button_report = false;

	private boolean display_after_reported = false;

	private boolean group_allow_at_all = true;

	private boolean admin_recall_any_message = false;

	private boolean allow_screenshot = true;

	private boolean file_download = true;

	/**
	 * Kept as the raw server string. handleClientSettings turns it into a boolean with
	 * Boolean.parseBoolean, so null or any text other than a case-insensitive "true" becomes
	 * false, while the network preference entries receive the string itself.
	 */
	private String message_receipt_enable;

	private boolean allowCopyMessage = false;

	private boolean createGroupAction = false;

	/**
	 * Like network_id and not_del_secret_msg_by_local, this string is not copied into
	 * ClientSettings; it only reaches the per-network entries built in handleNetWorkPreferences.
	 */
	private String secret_chat_enabled;

	private String network_id;

	private String not_del_secret_msg_by_local;

	private boolean friends_system = false;

	/**
	 * Starts at 3 and, like max_circle_words, keeps the last parsed value whenever a later object
	 * omits the key.
	 */
	private int revoke_setting = 3;

	private int max_circle_words = 1000;

	// 水印是否开启
	private boolean water_mark_enabled = false;

	// 是否有水印
	private boolean water_mark_exist = false;

	// 文件最大值
	private int uploaded_file_max_size = 50;

	public void pingServer(WBViewCallBack callback) {
		// Sends a GET to the ping endpoint with no headers, files or parameters. A non-null reply
		// is handed to the callback as is, and a null reply produces no success call.
		MXInterface mxinterface = MXInterface.PING;
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(mxinterface);
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(null);

		MXHttpCallBack mxCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				if (mCallBack != null && result != null) {
					mCallBack.success(result);
				}
			}

			@Override
			public void failure(MXError error) {
				if (mCallBack != null) {
					mCallBack.failure(error);
				}
			}
		};
		mxCallBack.setViewCallBack(callback);
		MXHttpClientAsync asyncClient = new MXHttpClientAsync(mxCallBack);
		asyncClient.execute(params);
	}

	/**
	 * 2-Legged OAuth2.0用户登录
	 * 
	 * @param context
	 * @param isTourist
	 * @param loginName
	 * @param password
	 * @param grantType
	 * @param uuid
	 * @param viewCallBack
	 */
	public void oauth2(final Context context, final boolean isTourist, String loginName, String password, String grantType, String uuid, final WBViewCallBack viewCallBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// client_id is sent for both kinds of login. A tourist request carries nothing else and
		// stays a GET, while a password login adds the fields below and becomes a POST.
		params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
		RequestParams requestParams = new RequestParams();
		if (!isTourist) {
			params.add(new BasicNameValuePair("grant_type", grantType));
			params.add(new BasicNameValuePair("login_name", loginName));
			// A fresh key from AESUtil.getRawKey is sent in the clear as nonce and is also the key
			// used to encrypt the password, so both values must come from this same call.
			String nonce = AESUtil.getRawKey();
			params.add(new BasicNameValuePair("nonce", nonce));
			params.add(new BasicNameValuePair("password", AESUtil.encrypt(nonce, password)));

			params.add(new BasicNameValuePair("include_user", String.valueOf("true")));
			params.add(new BasicNameValuePair("device_uuid", uuid));
			params.add(new BasicNameValuePair("mqtt", String.valueOf("true")));
			// An ext_param value stored through MXAPI is forwarded only when it is non-empty.
			String ext_param = MXAPI.getInstance(context).getValue(context, "ext_param");

			if (!TextUtils.isEmpty(ext_param)) {
				params.add(new BasicNameValuePair("ext_param", ext_param));
			}
			requestParams.setRequestType(MXMethod.POST);
			requestParams.setWbinterface(MXInterface.OAUTH2);
		} else {
			requestParams.setRequestType(MXMethod.GET);
			requestParams.setWbinterface(MXInterface.TOURIST);
		}
		// Holds the form content type plus, when it can be computed, a checksum header.
		TreeMap<String, String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		// 对域名和登录名做SHA1校验
		String text = null;
		try {

			String httpHost = MXKit.getInstance().getKitConfiguration().getServerHost();
			boolean vpnEnable = MXKit.getInstance().getKitConfiguration().isVpnEnable(viewCallBack.context);
			String vpnIP = MXKit.getInstance().getKitConfiguration().getVpnServerHost(viewCallBack.context);

			// With VPN on and a VPN host set, the checksum uses the part of that host before the
			// first colon; otherwise it uses the host parsed from the configured server URI. For
			// host H and login name u the header is the SHA-1 of "H:u", so a VPN host "gw:8443"
			// gives SHA1("gw:u").
			if (vpnEnable && !TextUtils.isEmpty(vpnIP)) {
				String[] hostAndPort = vpnIP.split(":");
				if (hostAndPort[0] != null) {
					text = SHA1Util.SHA1(hostAndPort[0] + ":" + loginName);
				}
			} else {
				URI uri = new URI(httpHost);
				text = SHA1Util.SHA1(uri.getHost() + ":" + loginName);
			}
		} catch (NoSuchAlgorithmException e1) {
			MXLog.e("mx_app_warning", e1);
		} catch (UnsupportedEncodingException e1) {
			MXLog.e("mx_app_warning", e1);
		} catch (URISyntaxException e) {
			MXLog.e("mx_app_warning", e);
		}
		if (text != null) {
			headers.put("X-CLIENT-CHECKSUM", text);
		}

		// Tourist logins send no headers, so neither the content type nor the checksum computed
		// above goes out for them.
		if (!isTourist) {
			requestParams.setHeaders(headers);
		} else {
			requestParams.setHeaders(null);
		}
		requestParams.setFiles(null);
		requestParams.setParams(params);
		MXHttpCallBack mxCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				JSONObject mo = (JSONObject) result;
				// A null reply ends the flow with success(null) and stores nothing.
				if (mo == null) {
					if (null != mCallBack) {
						mCallBack.success(null);
					}
					return;
				}
				/**
				 * 增加对实名认证接口的处理
				 */
				JSONObject jsonUserInfo = mo.getJSONObject("user_info");
				// For a password login whose user_info has bind_id_number false, the callback
				// receives Boolean false and none of the token, user or settings is saved. Tourist
				// logins skip this check and go on parsing.
				if (jsonUserInfo != null) {
					boolean isRealNamed = jsonUserInfo.getBooleanValue("bind_id_number");
					if (!isRealNamed && !isTourist) { // 游客登录时不在此返回，继续解析结果
						mCallBack.success(isRealNamed);
						return;
					}
				}

				// When the reply names an mqtt_url, the push server configuration is switched
				// before anything else is stored.
				if (mo.containsKey("mqtt_url")) {
					String pushServer = mo.getString("mqtt_url");
					MXLog.log("mxpush", "[WBUserService][oauth2] cluster push server address is {}", pushServer);
					MXKit.getInstance().getKitConfiguration().switchPushServerConfig(context, pushServer);
				}

				String redirect_url = mo.getString("redirect_url");
				// A non-empty redirect_url stops processing. The callback gets the server host
				// with the redirect path appended, and no token is saved.
				if (redirect_url != null && !"".equals(redirect_url)) {
					if (null != mCallBack) {
						mCallBack.success(MXKit.getInstance().getKitConfiguration().getServerHost() + redirect_url);
					}
					return;
				}

				// Tourist replies may nest the token payload under result.json. mo is replaced by
				// that inner object so the reads below work for both shapes.
				if (isTourist && mo.getJSONObject("result") != null && mo.getJSONObject("result").getJSONObject("json") != null) {
					mo = mo.getJSONObject("result").getJSONObject("json");
				}

				// The token is persisted before the user is parsed. getLongValue yields 0 when
				// expires_in is missing.
				UserToken token = new UserToken();
				token.setAccess_token(mo.getString("access_token"));
				token.setToken_type(mo.getString("token_type"));
				token.setExpires_in(mo.getLongValue("expires_in"));
				token.setRefresh_token(mo.getString("refresh_token"));
				token.setMqtt_password(mo.getString("mqtt_password"));
				MXPreferenceEngine.getInstance(context).saveUserToken(token);

				/**
				 * 改成直接读取user_info
				 */
				JSONObject currentUser = mo.getJSONObject("user_info");
				// handleCurrentUser returns null when user_info is missing or cannot be parsed.
				// Client settings and the stored login name are handled only for a non-null
				// account.
				UserAccount account = handleCurrentUser(mContext, currentUser);
				if (account != null) {
					// Client settings must be parsed before network_preferences. Both go through
					// parseClientPreference, so each network entry inherits any field that the
					// client settings set and the entry itself omits.
					JSONObject clientSettings = mo.getJSONObject("client_settings");
					if (clientSettings != null) {
						handleClientSettings(clientSettings, account);
					}

					if (!TextUtils.isEmpty(MXSharePreferenceUtils.getLoginName(context))) {
						MXSharePreferenceUtils.saveLoginName(context, account.getLogin_name());
					}
				}

				/**
				 * 处理network_pref
				 */
				JSONArray networkJsonArray = mo.getJSONArray("network_preferences");
				if (networkJsonArray != null) {
					handleNetWorkPreferences(networkJsonArray, account);
				}

				/**
				 * 处理licenced_module
				 */
				JSONObject licensedModules = mo.getJSONObject("licensed_modules");
				if (licensedModules != null) {
					handleLicensedModules(mContext, licensedModules, account);
				}

				JSONObject license_meta = mo.getJSONObject("license_meta");
				if (license_meta != null) {
					handleLicensedMeta(license_meta, account);
				}

				// A malformed white-list entry, such as a port that is not a number, throws from
				// handleTunnelWhiteList. The exception is logged and the rest of the login still
				// completes.
				JSONArray tunnelWhiteListJson = mo.getJSONArray("tunnel_white_list");
				if (tunnelWhiteListJson != null) {
					try {
						handleTunnelWhiteList(tunnelWhiteListJson, account);
					} catch (Exception e) {
						MXLog.e("mx_app_warning", e);
					}
				}

				/**
				 * 处理PC在线信息
				 */
				JSONObject pcOnlineStatusJson = mo.getJSONObject("online_status");
				if (pcOnlineStatusJson != null) {
					handleOnlineStatus(pcOnlineStatusJson, account);
				}

				JSONObject jextParam = null;

				// ext_param may arrive as an object or as a JSON string. If reading it as an
				// object throws, the string form is parsed instead; if both fail, no ext params
				// are saved.
				try {
					jextParam = mo.getJSONObject("ext_param");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
					try {
						jextParam = (JSONObject) JSON.parse(mo.getString("ext_param"));
					} catch (Exception e2) {
						MXLog.e("mx_app_warning", e2);
					}
				}

				if (jextParam != null) {
					handleExtParam(jextParam, account);
				}

				// Runs once all the stores above are done, just before the account is reported.
				WBSysUtils.setHeader2ImageLoader(mContext);

				if (null != mCallBack) {
					// The final result is the parsed UserAccount, which is null when user_info was
					// absent.
					mCallBack.success(account);
				}
			}

			@Override
			public void failure(MXError error) {
				MXLog.e("WBUserService", "failure oauth2=" + error);
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxCallBack.setViewCallBack(viewCallBack);
		MXHttpClientAsync asyncClient = new MXHttpClientAsync(mxCallBack);
		asyncClient.execute(requestParams);
	}

	/**
	 * 处理client setting
	 * 
	 * @param mo
	 * @param account
	 */
	private void handleClientSettings(JSONObject mo, UserAccount account) {

		// parseClientPreference updates the instance fields first, and ClientSettings is then
		// filled from those fields. A key absent from mo therefore falls back to the default or to
		// the value left by an earlier parse.
		parseClientPreference(mo);

		ClientSettings cs = new ClientSettings();
		cs.setAllow_create_topic(allowCreateTopic);
		cs.setAllow_others_add_topic(allowOthersAddTopic);
		cs.setAllow_copy_message(allowCopyMessage);
		cs.setCreate_group_action(createGroupAction);

		cs.setDisable_user_contact_add_action(disable_user_contact_add_action);
		cs.setDisable_user_contact_delete_action(disable_user_contact_delete_action);
		cs.setShow_contacts(show_contacts);
		cs.setShow_button_report(show_button_report);
		cs.setShow_button_share(show_button_share);
		cs.setShow_button_topic(show_button_topic);
		cs.setDisplay_after_reported(display_after_reported);
		cs.setPrivate_group_allow_at_all(group_allow_at_all);
		cs.setAdmin_recall_any_message(admin_recall_any_message);
		cs.setAllow_screenshot(allow_screenshot);
		cs.setFile_download(file_download);
		cs.setMessage_receipt_enable(Boolean.parseBoolean(message_receipt_enable));
		cs.setMax_circle_words(max_circle_words);
		cs.setUploaded_file_max_size(uploaded_file_max_size);
		cs.setFriends_system(friends_system);
		// Settings are cached under the account id, so a null account cannot reach this point.
		int account_id = account.getAccount_id();

		MXCacheManager.getInstance().setClientSettings(cs, account_id);

	}

	private void handleLicensedModules(Context mContext, JSONObject licensedModules, UserAccount account) {
		int account_id = account.getAccount_id();
		// The apps entry is removed from the response object itself before conversion. What
		// remains is expected to be module-name flags, which Gson maps into a HashMap of String to
		// Boolean.
		if (licensedModules.get("apps") != null) {
			licensedModules.remove("apps");
		}
		HashMap<String, Boolean> result = new Gson().fromJson(licensedModules.toString(), new TypeToken<HashMap<String, Boolean>>() {
		}.getType());

		MXCacheManager.getInstance().setLicensedModules(result, account_id);

	}

	private void handleLicensedMeta(JSONObject licensedMeta, UserAccount account) {
		int account_id = account.getAccount_id();
		// Only cidentifier and video_chat.video_chat_connections are copied, and getIntValue gives
		// 0 when the count is missing.
		LicenseMeta meta = new LicenseMeta();
		meta.setCidentifier(licensedMeta.getString("cidentifier"));
		JSONObject jsonObject = licensedMeta.getJSONObject("video_chat");
		int connections = jsonObject.getIntValue("video_chat_connections");
		VideoChatInfo videoChatInfo = new VideoChatInfo();
		videoChatInfo.setVideo_chat_connections(connections);
		meta.setVideo_chat(videoChatInfo);
		MXCacheManager.getInstance().setLicenseMeta(meta, account_id);
	}

	/**
	 * 解析client_setting中公用部分
	 * 
	 * @param mo
	 */
	private void parseClientPreference(JSONObject mo) {
		// Each present key overwrites its field and each missing key leaves its field untouched,
		// which is why repeated calls on one instance build on each other's values.
		if (mo.containsKey("allow_create_topic")) {
			allowCreateTopic = mo.getBooleanValue("allow_create_topic");
		}

		if (mo.containsKey("allow_others_add_topic")) {
			allowOthersAddTopic = mo.getBooleanValue("allow_others_add_topic");
		}

		if (mo.containsKey("disable_user_contact_add_action")) {
			disable_user_contact_add_action = mo.getBooleanValue("disable_user_contact_add_action");
		}

		if (mo.containsKey("disable_user_contact_delete_action")) {
			disable_user_contact_delete_action = mo.getBooleanValue("disable_user_contact_delete_action");
		}

		if (mo.containsKey("show_contacts")) {
			show_contacts = mo.getBooleanValue("show_contacts");
		}

		if (mo.containsKey("show_button_share")) {
			show_button_share = mo.getBooleanValue("show_button_share");
		}

		if (mo.containsKey("show_button_topic")) {
			show_button_topic = mo.getBooleanValue("show_button_topic");
		}

		if (mo.containsKey("show_button_report")) {
			show_button_report = mo.getBooleanValue("show_button_report");
		}

		if (mo.containsKey("display_type_after_reported")) {
			// Any non-zero display type maps to true; 2 gives true and 0 gives false.
			int display_type_after_reported = mo.getIntValue("display_type_after_reported");
			if (display_type_after_reported == 0) {
				display_after_reported = false;
			} else {
				display_after_reported = true;
			}
		}

		if (mo.containsKey("private_group_allow_at_all")) {
			group_allow_at_all = mo.getBoolean("private_group_allow_at_all");
		}

		if (mo.containsKey("admin_recall_any_message")) {
			admin_recall_any_message = mo.getBooleanValue("admin_recall_any_message");
		}

		if (mo.containsKey("message_receipt_enable")) {
			message_receipt_enable = mo.getString("message_receipt_enable");
		}

		// These two are read without a presence check. getBooleanValue returns false for a missing
		// key, so every call resets both to false unless the key holds true.
		allowCopyMessage = mo.getBooleanValue("allow_copy_message");
		createGroupAction = mo.getBooleanValue("create_group_action");

		if (mo.containsKey("allow_screenshot")) {
			allow_screenshot = mo.getBoolean("allow_screenshot");
		}

		if (mo.containsKey("file_download")) {
			file_download = mo.getBoolean("file_download");
		}

		if (mo.containsKey("secret_chat_enabled")) {
			secret_chat_enabled = mo.getString("secret_chat_enabled");
			MXLog.log("mxmessage", "secret chat enabled value is {} ", secret_chat_enabled);
		}
		if (mo.containsKey("network_id")) {
			network_id = mo.getString("network_id");
		}
		if (mo.containsKey("not_del_secret_msg_by_local")) {
			not_del_secret_msg_by_local = mo.getString("not_del_secret_msg_by_local");
		}

		if (mo.containsKey("max_circle_words")) {
			max_circle_words = mo.getIntValue("max_circle_words");
		}

		if (mo.containsKey("friends_system")) {
			friends_system = mo.getBooleanValue("friends_system");
		}

		if (mo.containsKey("revoke_setting")) {
			revoke_setting = mo.getIntValue("revoke_setting");
		}
		// water_mark_exist records whether this object carried the key at all, so a network that
		// omits it can be told apart from one that sets it to false. water_mark_enabled keeps its
		// prior value when the key is absent.
		if (mo.containsKey("water_mark_enabled")) {
			water_mark_exist = true;
			water_mark_enabled = mo.getBooleanValue("water_mark_enabled");
		} else {
			water_mark_exist = false;
		}
		// Defaults to 50 until a parsed object supplies a value.
		if (mo.containsKey("uploaded_file_max_size")) {
			uploaded_file_max_size = mo.getIntValue("uploaded_file_max_size");
		}
	}

	/**
	 * 分网络处理client_setting，即处理network_preferences字段
	 * 
	 * @param networks
	 * @param account
	 */
	private void handleNetWorkPreferences(JSONArray networks, UserAccount account) {

		// Each array element is run through parseClientPreference and then copied from the shared
		// fields. If the first network sets revoke_setting to 5 and the second omits it, both
		// entries carry 5.
		List<WBNetWorkPreferences> networkList = new ArrayList<WBNetWorkPreferences>();
		for (int i = 0; i < networks.size(); i++) {
			WBNetWorkPreferences networkPreferences = new WBNetWorkPreferences();

			JSONObject mo = networks.getJSONObject(i);
			parseClientPreference(mo);

			networkPreferences.setSecret_chat_enabled(secret_chat_enabled);
			networkPreferences.setNetwork_id(network_id);
			networkPreferences.setMessage_receipt_enable(message_receipt_enable);
			networkPreferences.setNot_del_secret_msg_by_local(not_del_secret_msg_by_local);
			networkPreferences.setRevoke_setting(revoke_setting);
			networkPreferences.setWater_mark_enabled(water_mark_enabled);
			networkPreferences.setWater_mark_exist(water_mark_exist);
			networkList.add(networkPreferences);
		}
		// The list is cached in one call under the account id.
		MXCacheManager.getInstance().cacheNetWorkPreferenceList(networkList, account.getAccount_id());
	}

	private void handleTunnelWhiteList(JSONArray tunnells, UserAccount account) throws Exception {
		// Two results are built side by side: TunnelWhite beans cached per account, and an
		// org.json array of host and port objects passed as a string to the VPN listener when one
		// is registered.
		TunnelWhiteList model = new TunnelWhiteList();
		List<TunnelWhite> listTunnell = new ArrayList<TunnelWhite>();
		org.json.JSONArray jsons = new org.json.JSONArray();
		for (int i = 0; i < tunnells.size(); i++) {
			// Entries are "host:port" strings split on every colon. "gw:8443" gives host gw and
			// port 8443, "gw" alone gets port 80, and parts after the second are ignored. A port
			// that is not a number throws NumberFormatException out of this method.
			String[] item = tunnells.getString(i).split(":");
			TunnelWhite whiteItem = new TunnelWhite();
			if (item.length > 1) {
				org.json.JSONObject jsonObject = new org.json.JSONObject();
				whiteItem.setHost(item[0]);
				jsonObject.put("host", item[0]);
				whiteItem.setPort(Integer.parseInt(item[1]));
				jsonObject.put("port", Integer.parseInt(item[1]));
				listTunnell.add(whiteItem);
				jsons.put(jsonObject);
			} else {
				org.json.JSONObject jsonObject = new org.json.JSONObject();
				whiteItem.setHost(item[0]);
				jsonObject.put("host", item[0]);
				whiteItem.setPort(Integer.parseInt("80"));
				jsonObject.put("port", 80);
				listTunnell.add(whiteItem);
				jsons.put(jsonObject);
			}
		}
		model.setList(listTunnell);
		MXCacheManager.getInstance().setTunnelWhiteList(model, account.getAccount_id());
		MXKit.MXVPNListener vpnListener = MXKit.getInstance().getVPNListener();
		if (vpnListener != null) {
			vpnListener.handleWhiteList(jsons.toString());
		}
	}

	private void handleOnlineStatus(JSONObject pcOnlineModel, UserAccount account) {
		PCOnlineStatus model = new PCOnlineStatus();
		// Missing flags read as false through getBooleanValue.
		model.setPc_online(pcOnlineModel.getBooleanValue("pc_online"));
		model.setWeb_online(pcOnlineModel.getBooleanValue("web_online"));
		model.setMute_if_desktop_login(pcOnlineModel.getBooleanValue("mute_if_desktop_login"));
		int account_id = account.getAccount_id();
		MXCacheManager.getInstance().setPCOnlineStatus(model, account_id);
	}

	private void handleExtParam(JSONObject exParamObject, UserAccount account) {
		ExtParam paramModel = new ExtParam();
		// Header entries are copied with their values turned into strings. Any key equal to host,
		// in any letter case, is dropped.
		if (exParamObject.containsKey("header")) {
			JSONObject header_object = exParamObject.getJSONObject("header");
			if (header_object != null) {
				Map<String, String> headers = new HashMap<String, String>();
				for (String key : header_object.keySet()) {
					if (!"host".equalsIgnoreCase(key)) {
						headers.put(key, String.valueOf(header_object.get(key)));
					}
				}
				paramModel.setHeaders((HashMap<String, String>) headers);
			}
		}
		// 解析white_list
		if (exParamObject.containsKey("white_list")) {
			// White-list elements are cast to String. A non-string element throws, is logged, and
			// leaves the model without a white list, but the model is still saved below.
			try {
				JSONArray arrays = exParamObject.getJSONArray("white_list");
				if (arrays != null && !arrays.isEmpty()) {
					List<String> white_list = new ArrayList<String>();
					for (Object white : arrays) {
						white_list.add((String) white);
					}
					paramModel.setWhiteList(white_list);
				}
			} catch (Exception e) {
				MXLog.e("mx_app_warning", e);
			}
		}
		// 持久保存信息
		MXCacheManager.getInstance().saveExtParams(paramModel, account.getAccount_id());
	}

	private UserAccount handleCurrentUser(Context context, JSONObject mo) {
		// Returns null for a missing object or when UserInfoParser yields no account; otherwise
		// the account is cached and returned.
		if (mo == null) {
			return null;
		}
		UserInfoParser parser = new UserInfoParser();
		UserAccount account = parser.parseUserAccount(mo);
		if (account != null) {
			JSONArray identifies = mo.getJSONArray("users");
			if (identifies != null && !identifies.isEmpty()) {
				// Each element of users becomes one identity. For each identity a network record
				// is added to the account, and the cached person for that user id is updated in
				// place or newly created.
				for (Object identity : identifies) {
					JSONObject id = (JSONObject) identity;
					UserIdentity objIdentify = parser.parseUserIdentity(context, id);
					if (objIdentify != null) {
						account.addUserIdentify(objIdentify);
						WBNetworkPO network = new WBNetworkPO();
						network.setId(objIdentify.getNetwork_id());
						network.setName(objIdentify.getNetwork_name());
						network.setIs_external(objIdentify.isExternal_network());
						network.setWith_user_id(objIdentify.getId());
						network.setNetwork_unique_name(objIdentify.getNetwork_unique_name());
						account.addNetworkInfo(network);
						// 将头像信息一同缓存。
						CachePerson userPerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context, objIdentify.getId());
						if (userPerson == null) {
							userPerson = new CachePerson();
						}
						userPerson.setPersonID(objIdentify.getId());
						userPerson.setName(objIdentify.getName());
						userPerson.setAvatar_url(objIdentify.getAvatar_urlForDB());
						// Only the home identity gets the account's login name stored on its
						// cached person.
						if (objIdentify.isHome_user()) {
							userPerson.setLogin_name(account.getLogin_name());
						}
						MXCacheEngine.getInstance(context).saveCachePerson(userPerson);

						// A positive following_feed_unseen_count marks that identity for the
						// circle unread mark.
						if (objIdentify.getFollowing_feed_unseen_count() > 0) {
							MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(String.valueOf(objIdentify.getId()));
						}
					}
				}
			}
			UserAccount oldAccount = null;
			try {
				// The account serialized earlier under "user" is read to carry over which identity
				// was current. An object of another type counts as no previous account.
				oldAccount = (UserAccount) WBSysUtils.readObj("user");
			} catch (ClassCastException e) {
				MXLog.e("mx_app_warning", e);
				oldAccount = null;
			}

			// The previous identity is restored only if its network id is still in the new
			// identity map. A user last on network 7 who now has identities on networks 3 and 7
			// resumes on 7; one who no longer has network 7 keeps whatever the parser chose.
			if (oldAccount != null && oldAccount.getCurrentIdentity() != null && account.getIdentityMap().containsKey(String.valueOf(oldAccount.getCurrentIdentity().getNetwork_id()))) {
				// 设置为上次登录的身份信息
				account.setCurrentIdentity(account.getIdentityMap().get(String.valueOf(oldAccount.getCurrentIdentity().getNetwork_id())));
			}

			// cacheUser runs after the current identity is settled, so the cached copy includes
			// that choice.
			MXCacheManager.getInstance().cacheUser(account);
		}
		return account;
	}

	/**
	 * 返回当前用户的所有身份信息
	 * 
	 * @param viewCallBack
	 */
	public void getUserAllIdentify(WBViewCallBack viewCallBack) {
		// Fetches the same user payload as a login reply and runs the same handlers, minus the
		// real-name check, mqtt_url, redirect, token and ext_param steps.
		RequestParams params = new RequestParams();
		List<NameValuePair> ps = new ArrayList<NameValuePair>();

		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.USER_IDENTIFY);
		MXHttpCallBack callback = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				UserAccount account = null;
				JSONObject mo = (JSONObject) result;
				// A null reply reaches handleCurrentUser as null, so the callback then gets null
				// and nothing is stored.
				account = handleCurrentUser(mContext, mo);
				if (account != null) {
					JSONObject clientSettings = mo.getJSONObject("client_settings");
					if (clientSettings != null) {
						handleClientSettings(clientSettings, account);
					}

					/**
					 * 处理network_pref
					 */
					JSONArray networkJsonArray = mo.getJSONArray("network_preferences");
					if (networkJsonArray != null) {
						handleNetWorkPreferences(networkJsonArray, account);
					}

					/**
					 * 处理licenced_module
					 */
					JSONObject licensedModules = mo.getJSONObject("licensed_modules");
					if (licensedModules != null) {
						handleLicensedModules(mContext, licensedModules, account);
					}

					JSONObject license_meta = mo.getJSONObject("license_meta");
					if (license_meta != null) {
						handleLicensedMeta(license_meta, account);
					}

					JSONArray tunnelWhiteListJson = mo.getJSONArray("tunnel_white_list");
					if (tunnelWhiteListJson != null) {
						try {
							handleTunnelWhiteList(tunnelWhiteListJson, account);
						} catch (Exception e) {
							MXLog.e("mx_app_warning", e);
						}
					}

					/**
					 * 处理PC在线信息
					 */
					JSONObject pcOnlineStatusJson = mo.getJSONObject("online_status");
					if (pcOnlineStatusJson != null) {
						handleOnlineStatus(pcOnlineStatusJson, account);
					}

					WBSysUtils.setHeader2ImageLoader(mContext);
				}

				if (null != mCallBack) {
					mCallBack.success(account);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		callback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(callback);
		clientAsync.execute(params);
	}

	public void logout(Context context, final WBViewCallBack callback) {
		List<NameValuePair> ps = new ArrayList<NameValuePair>();

		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.DELETE);
		// The device identifier from WBSysUtils is inserted into the signout path and sent as a
		// DELETE. Concatenating it with "" turns it into a String whatever its type.
		String identify = "" + WBSysUtils.getUniqueIdentifierByPre(context);
		params.setWbinterface(MXInterface.SIGNOUT.insertParam(identify));
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		MXHttpCallBack mxCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				MXLog.log("mxpush", "[WBUserService] [logout][success!!!]");
				if (null != mCallBack) {
					mCallBack.success(result);
				}
			}

			@Override
			public void failure(MXError error) {
				MXLog.log("mxpush", "[WBUserService] [logout][failure!!!]");
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};

		mxCallBack.setViewCallBack(callback);
		MXHttpClientAsync asyncClient = new MXHttpClientAsync(mxCallBack);
		asyncClient.execute(params);

	}

	public void editAccount(String value, String key, final WBViewCallBack viewCallBack) {
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		// Sends one field, named by key and holding value, as a PUT against the current identity's
		// id. The cached current user and its current identity must exist before this is called.
		ps.add(new BasicNameValuePair(key, value));
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.PUT);
		params.setWbinterface(MXInterface.SAVE_ACCOUNT_INFO.insertParam(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		MXHttpCallBack mxCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				if (null != mCallBack) {
					mCallBack.success(result);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};

		mxCallBack.setViewCallBack(viewCallBack);
		MXHttpClientAsync asyncClient = new MXHttpClientAsync(mxCallBack);
		asyncClient.execute(params);
	}

	public void editAccount(String avatar, final WBViewCallBack viewCallBack) {
		// Takes the id of a file that has already been uploaded and posts it to the avatar
		// endpoint; no file data is sent here.
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.UPLOAD_HEADER);
		params.setHeaders(null);
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("uploaded_file_id", avatar));
		params.setParams(formParams);

		final MXHttpCallBack mxHttpCallback = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				JSONArray res = (JSONArray) result;
				MXLog.log("mxdebug", "[WBUserService] [editAccount] upload succeed and result is {}", String.valueOf(res));
				// Only a non-empty array is used. The first element's normal_url is written to
				// both the current identity and its entry in the identity map, then the account is
				// re-cached and the URL reported.
				if (res != null && res.size() > 0) {
					JSONObject avatar = res.getJSONObject(0);
					String normalUrl = avatar.getString("normal_url");
					MXLog.log("mxdebug", "[WBUserService] [editAccount] normal_url is {}", normalUrl);

					UserAccount account = MXCacheManager.getInstance().getCurrentUser();
					UserIdentity identity = account.getIdentityMap().get(String.valueOf(account.getCurrentIdentity().getNetwork_id()));
					account.getCurrentIdentity().setAvatar_url(normalUrl);
					identity.setAvatar_url(normalUrl);
					MXCacheManager.getInstance().cacheUser(account);

					if (mCallBack != null) {
						mCallBack.success(normalUrl);
					}
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}

		};
		mxHttpCallback.setViewCallBack(viewCallBack);

		new MXHttpClientAsync(mxHttpCallback).execute(params);
	}

	/**
	 * 根据登录名同步返回用户数据
	 * 
	 * @param viewCallBack
	 * @param logInNames
	 *            登录名列表，以login_name作为sso_key传入
	 */
	public void getSyncUserIdsFromLoginnames(WBViewCallBack viewCallBack, String[] logInNames) {
		RequestParams params = new RequestParams();
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		StringBuffer sb = new StringBuffer();
		// A comma is appended after each name, so {"a","b"} becomes "a,b," and an empty array
		// sends an empty string.
		for (String login : logInNames) {
			sb.append(login).append(",");
		}
		// sso_key tells the server that key_values holds login names.
		ps.add(new BasicNameValuePair("sso_key", "login_name"));
		ps.add(new BasicNameValuePair("key_values", sb.toString()));
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.GET_USER_IDS_BY_LOGINNAMES);

		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				JSONObject mo = (JSONObject) result;
				// Every returned person is also written to the person cache before the list is
				// reported.
				List<WBPersonPO> listPersons = savePersonsToCache(mContext, mo);
				if (null != mCallBack) {
					mCallBack.success(listPersons);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	protected List<WBPersonPO> savePersonsToCache(Context mContext, JSONObject mo) {
		// Each element of items yields a WBPersonPO for the caller and a CachePerson saved through
		// the cache engine, in the server's order.
		JSONArray personList = (JSONArray) mo.get("items");
		List<WBPersonPO> listPersons = new ArrayList<WBPersonPO>();
		for (Object ob : personList) {
			listPersons.add((WBPersonPO) new WBPersonPO().mapToBean((JSONObject) ob));
			CachePerson person = new CachePerson().parseJson((JSONObject) ob);
			MXCacheEngine.getInstance(mContext).saveCachePerson(person);
		}
		return listPersons;
	}

	public void resetPassword(String current_pwd, String new_pwd, final WBViewCallBack viewCallBack) {
		// Both passwords are sent as form fields in a POST, and the reply is passed through
		// unchanged.
		RequestParams params = new RequestParams();
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("current_pwd", current_pwd));
		ps.add(new BasicNameValuePair("new_pwd", new_pwd));
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.RESET_PASSWORD);
		MXHttpCallBack mxCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				if (null != mCallBack) {
					mCallBack.success(result);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxCallBack.setViewCallBack(viewCallBack);
		MXHttpClientAsync asyncClient = new MXHttpClientAsync(mxCallBack);
		asyncClient.execute(params);
	}

	public void getOcuSSOToken(final String currentUserID, final String ocuUserID, final WBViewCallBack viewCallBack) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		// The public account user id goes into the endpoint path; currentUserID is used only as
		// part of the cache key.
		params.setWbinterface(MXInterface.OCU_SSO_TOKEN.insertParam(ocuUserID));
		params.setHeaders(null);
		params.setFiles(null);

		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				JSONObject mo = (JSONObject) result;
				if (mo != null) {
					String sso_token = mo.getString("sso_token");
					// A non-empty sso_token is cached for this pair of ids and reported. A null
					// reply, or a missing or empty token, reports success with null.
					if (sso_token != null && !"".equals(sso_token)) {
						// 将sso token缓存下来
						MXCacheManager.getInstance().cacheOcuSSOToken(currentUserID, ocuUserID, sso_token);
						if (null != mCallBack) {
							mCallBack.success(sso_token);
						}
						return;
					}
				}
				if (null != mCallBack) {
					mCallBack.success(null);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	/**
	 * 发起短信校验请求，给用户手机发送短信验证码。
	 * 
	 * @param cellphone
	 * @param viewCallBack
	 */
	public void requestSMSVerifyCode(String cellphone, WBViewCallBack viewCallBack) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		// The phone number is placed in the endpoint path. The callback receives the reply's
		// message text, or null when there is no reply.
		params.setWbinterface(MXInterface.SMS_REQUEST.insertParam(cellphone));
		params.setHeaders(null);
		params.setFiles(null);
		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				JSONObject mo = (JSONObject) object;
				String msg = null;
				if (mo != null) {
					msg = mo.getString("message");
				}

				if (null != mCallBack) {
					mCallBack.success(msg);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	/**
	 * 发起短信校验请求，给用户手机发送短信验证码，附带图形验证码。
	 * 
	 * @param cellphone
	 * @param captcha_hash
	 * @param captcha_code
	 * @param viewCallBack
	 */
	public void requestSMSVerifyCode(String cellphone, String captcha_hash, String captcha_code, WBViewCallBack viewCallBack) {
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("captcha_hash", captcha_hash));
		// The captcha code is lower-cased before sending, so the letter case the user typed does
		// not matter. Unlike the plain variant, the raw reply object is passed on.
		ps.add(new BasicNameValuePair("captcha_code", captcha_code.toLowerCase()));
		RequestParams params = new RequestParams();
		params.setParams(ps);
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.SMS_REQUEST.insertParam(cellphone));
		params.setHeaders(null);
		params.setFiles(null);

		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				if (null != mCallBack) {
					mCallBack.success(object);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	/**
	 * 获取图形验证码，需要用户去输入图形验证码。
	 * 
	 * @param viewCallBack
	 */
	public void requestGraphicVerifyCode(WBViewCallBack viewCallBack) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		// Returns the server reply as is, with no parsing or caching.
		params.setWbinterface(MXInterface.GRAPHIC_CODE);
		params.setHeaders(null);
		params.setFiles(null);
		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				if (null != mCallBack) {
					mCallBack.success(object);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	/**
	 * 校验用户从短信里面收到的验证码。
	 * 
	 * @param context
	 * @param cellphone
	 * @param validCode
	 * @param viewCallBack
	 */
	public void verifySMSCode(final Context context, String cellphone, String validCode, final WBViewCallBack viewCallBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The phone number goes out under the field name cellvoice1. The SMS code is AES-encrypted
		// with a fresh nonce sent alongside it, the same scheme oauth2 uses for the password.
		params.add(new BasicNameValuePair("cellvoice1", cellphone));
		String nonce = AESUtil.getRawKey();
		params.add(new BasicNameValuePair("nonce", nonce));
		params.add(new BasicNameValuePair("valid_code", AESUtil.encrypt(nonce, validCode)));
		params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
		params.add(new BasicNameValuePair("mqtt", String.valueOf("true")));

		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);
		requestParams.setWbinterface(MXInterface.SMS_CODE_VERIFY);

		TreeMap<String, String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		String text = null;
		try {

			// Unlike oauth2, the server host and the VPN host come from ResourceUtil configuration
			// strings, while the VPN flag still comes from the kit configuration. The checksum is
			// the SHA-1 of host, colon and phone number.
			String httpHost = ResourceUtil.getConfString(viewCallBack.context, "client_conf_http_host");
			boolean vpnEnable = MXKit.getInstance().getKitConfiguration().isVpnEnable(viewCallBack.context);
			String vpnIP = ResourceUtil.getConfString(viewCallBack.context, "client_vpn_server_host");
			if (vpnEnable && !TextUtils.isEmpty(vpnIP)) {
				String[] hostAndPort = vpnIP.split(":");
				if (hostAndPort[0] != null) {
					text = SHA1Util.SHA1(hostAndPort[0] + ":" + cellphone);
				}
			} else {
				URI uri = new URI(httpHost);
				text = SHA1Util.SHA1(uri.getHost() + ":" + cellphone);
			}
		} catch (NoSuchAlgorithmException e1) {
			MXLog.e("mx_app_warning", e1);
		} catch (UnsupportedEncodingException e1) {
			MXLog.e("mx_app_warning", e1);
		} catch (URISyntaxException e) {
			MXLog.e("mx_app_warning", e);
		}

		if (text != null) {
			headers.put("X-CLIENT-CHECKSUM", text);
		}

		requestParams.setHeaders(headers);
		requestParams.setFiles(null);
		requestParams.setParams(params);

		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				JSONObject mo = (JSONObject) object;
				// A null reply reports success with null and stores nothing.
				if (mo == null) {
					if (null != mCallBack) {
						mCallBack.success(null);
					}
					return;
				}
				if (mo.containsKey("mqtt_url")) {
					String pushServer = mo.getString("mqtt_url");
					MXLog.log("mxpush", "[WBUserService][verifySMSCode] cluster push server address is {}", pushServer);
					MXKit.getInstance().getKitConfiguration().switchPushServerConfig(context, pushServer);
				}
				UserToken token = new UserToken();
				token.setAccess_token(mo.getString("access_token"));
				token.setToken_type(mo.getString("token_type"));
				token.setExpires_in(mo.getLongValue("expires_in"));
				token.setRefresh_token(mo.getString("refresh_token"));
				token.setMqtt_password(mo.getString("mqtt_password"));

				MXLog.log("mxpush", "[WBU]verifySMSCallBack MQTT PWD received");
				// After the token is saved, the same view callback is handed to
				// getUserAllIdentify. The caller's final success therefore carries the UserAccount
				// from that second request, not anything from this reply.
				MXPreferenceEngine.getInstance(context).saveUserToken(token);

				// 获取用户所有身份信息
				getUserAllIdentify(viewCallBack);

			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(requestParams);
	}

	/**
	 * 同步应用，公众号，vip到本地
	 * 
	 * @param viewCallBack
	 */
	public void syncUserNeccessaryData(final WBViewCallBack viewCallBack) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.SYNC_ALL_DATA_FROM_SERVER);
		params.setHeaders(null);
		params.setFiles(null);
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		// Asks the server to include categories, hidden apps and multi-level categories in the app
		// data.
		ps.add(new BasicNameValuePair("include_category", String.valueOf(true)));
		ps.add(new BasicNameValuePair("include_hidden_apps", String.valueOf(true)));
		ps.add(new BasicNameValuePair("multi_level_category", String.valueOf(true)));
		params.setParams(ps);

		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				if (object == null) {
					if (null != mCallBack) {
						mCallBack.success(null);
					}
					return;
				}
				// The current user is needed to map each network in the reply to this user's id on
				// that network.
				UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
				if (currentUser == null) {
					return;
				}
				Map<String, String> networkIdentifyMap = currentUser.getNetworkIdentifyMap();
				JSONArray info = (JSONArray) object;
				for (int i = 0; i < info.size(); i++) {
					JSONObject item = (JSONObject) info.get(i);
					int network_id = item.getIntValue("network_id");
					// Networks the user has no identity on are skipped. For a match, the mapped
					// user id string is parsed to an int, and apps, public accounts and close
					// friends are synced for that id, in that order.
					if (networkIdentifyMap.containsKey(String.valueOf(network_id))) {
						String current_user_id = networkIdentifyMap.get(String.valueOf(network_id));
						JSONObject subscriptions = item.getJSONObject("subscriptions");
						if (subscriptions != null) {
							JSONArray authApps = subscriptions.getJSONArray("apps");
							handleSyncApps(mContext, Integer.parseInt(current_user_id), authApps);

							JSONArray ocus = subscriptions.getJSONArray("ocus");
							handleSyncOcus(mContext, Integer.parseInt(current_user_id), ocus);

							JSONArray vips = subscriptions.getJSONArray("close_friends");
							handleSyncCloseFriends(mContext, Integer.parseInt(current_user_id), vips);
						}
					}
				}

				if (null != mCallBack) {
					mCallBack.success(null);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};

		mxcallback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);

	}

	private void handleSyncApps(Context mContext, int current_user_id, JSONArray authApps) {
		// An empty or missing apps list deletes every cached app for this user id and stops.
		if (authApps == null || authApps.size() == 0) {
			AppCenterService service = new AppCenterService();
			List<AppInfo> cacheAppList = service.loadAppList(mContext, current_user_id);
			if (cacheAppList != null && !cacheAppList.isEmpty()) {
				DBStoreHelper.getInstance(mContext).removeAppList(cacheAppList);
			}
			return;
		}
		AppCenterService service = new AppCenterService();
		List<AppInfo> cacheAppList = service.loadAppList(mContext, current_user_id);
		List<AppInfo> parseList = new ArrayList<AppInfo>();
		for (Object injson : authApps) {
			JSONObject appItem = (JSONObject) injson;
			// Fields common to every app are copied first. Type 0 marks a group that carries
			// bundled_install, depth and child app ids; any other type carries install, version,
			// category and network-access data.
			AppInfo info = new AppInfo();
			info.setDescription(appItem.getString("description"));
			info.setApp_id(appItem.getString("app_id"));
			info.setType(appItem.getIntValue("type"));
			info.setOid(appItem.getIntValue("id"));
			info.setAvatar_url(appItem.getString("avatar_url"));
			info.setName(appItem.getString("name"));
			info.setNetwork_id(appItem.getIntValue("network_id"));
			info.setApp_order(appItem.getIntValue("display_order"));
			info.setCurrent_user_id(current_user_id);
			// auth_enable falls back to false when missing.
			info.setAuth_enable(appItem.getBoolean("auth_enable") != null ? appItem.getBoolean("auth_enable") : false);
			info.setApp_order(appItem.getIntValue("display_order"));
			if (appItem.getIntValue("type") != 0) {
				info.setAndroid_launcher(appItem.getString("android_launcher"));
				info.setIs_default_install(appItem.getBooleanValue("is_default_install"));
				info.setPackage_name(appItem.getString("package_name"));
				info.setUpgrade_info_url(appItem.getString("upgrade_info_url"));
				info.setUrl(appItem.getString("url"));
				info.setVersion(appItem.getString("version"));
				info.setVersion_code(appItem.getIntValue("version_code"));
				info.setShow_in_flipper(appItem.getIntValue("show_in_flipper"));
				info.setFlipper_avatar_url(appItem.getString("flipper_avatar_url"));
				// hidden is left unset if reading it throws.
				try {
					info.setHidden(appItem.getBoolean("hidden"));
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				JSONArray categories = appItem.getJSONArray("categories");
				List<String> cateList = new ArrayList<String>();
				if (categories != null) {
					for (int i = 0; i < categories.size(); i++) {
						cateList.add(categories.getString(i));
					}
				}
				info.setCategories(cateList);
				info.setMax_version_fingerprint(appItem.getString("max_version_fingerprint"));
				// max_version_size arrives as a string. Text that is not a whole number is logged
				// and leaves the size unset.
				String tempSize = appItem.getString("max_version_size");
				if (!TextUtils.isEmpty(tempSize)) {
					try {
						info.setMax_version_size(Long.parseLong(tempSize));
					} catch (Exception e) {
						MXLog.e("mx_app_warning", e);
					}
				}

				// Both network flags default to true. A missing key gives a null Boolean whose
				// unboxing throws, and the catch keeps the default.
				boolean intranetEnable = true;
				try {
					intranetEnable = appItem.getBoolean("intranet_enable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				boolean internetEnable = true;
				try {
					internetEnable = appItem.getBoolean("internet_enable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				info.setIntranet_enable(intranetEnable);
				info.setInternet_enable(internetEnable);

			} else {
				// 分组类型：depth及包含的子应用
				info.setBundled_install(appItem.getBooleanValue("bundled_install"));
				try {
					// A failure reading depth is only logged, leaving the depth unset.
					info.setDepth(appItem.getInteger("depth"));
				} catch (Exception e) {
					MXLog.log("apps", "[WBUserService][handleSyncApps] set depth exception");
				}
				JSONArray apps = appItem.getJSONArray("apps");
				List<String> appsList = new ArrayList<String>();
				if (apps != null && !apps.isEmpty()) {
					for (int i = 0; i < apps.size(); i++) {
						appsList.add(apps.getString(i));
					}
				}
				info.setApps(appsList);
			}
			AppCenterController.getInstance().isNeedInit(mContext, info);
			parseList.add(info);
		}
		if (parseList.isEmpty()) {
			if (cacheAppList != null && !cacheAppList.isEmpty()) {
				DBStoreHelper.getInstance(mContext).removeAppList(cacheAppList);
			}
			return;
		}
		List<AppInfo> insertList = new ArrayList<AppInfo>();
		// Cached apps whose app_id matches a parsed app are struck from cacheAppList, and every
		// parsed app goes into insertList. With a cache holding A and B and a reply with B and C,
		// B and C are written through updateAppList and A is deleted.
		for (int i = 0; i < parseList.size(); i++) {
			AppInfo appinfo = parseList.get(i);
			String appid = appinfo.getApp_id();
			if (cacheAppList != null && !cacheAppList.isEmpty()) {
				for (int j = 0; j < cacheAppList.size(); j++) {
					AppInfo cacheApp = cacheAppList.get(j);
					if (cacheApp.getApp_id() != null && !"".equals(cacheApp.getApp_id())) {
						if (cacheApp.getApp_id().equals(appid)) {
							cacheAppList.remove(cacheApp);
							break;
						}
					}
				}
			}
			insertList.add(appinfo);
		}

		if (!insertList.isEmpty()) {
			AppCenterController.getInstance().updateAppList(mContext, insertList);
		}

		if (cacheAppList != null && !cacheAppList.isEmpty()) {
			DBStoreHelper.getInstance(mContext).removeAppList(cacheAppList);
		}

		// The app store refresh broadcast is sent, restricted to the app signature permission,
		// only when the synced id is the current identity.
		int user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
		if (current_user_id == user_id) {
			Intent mIntent = new Intent("com.welbefen.appstore.refresh");
			mIntent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
			mContext.sendBroadcast(mIntent, MXKit.getInstance().getAppSignaturePermission());
		}
	}

	private void handleSyncOcus(Context mContext, int current_user_id, JSONArray ocus) {
		// An empty or missing list returns before anything is loaded, so cached public accounts
		// are kept, unlike apps, which are all deleted in that case.
		if (ocus == null || ocus.size() == 0) {
			return;
		}

		List<ConversationOCUOwner> cacheOwnerList = new ConversationService().loadOCUOwnerlList(mContext, current_user_id);
		List<JSONObject> parseList = new ArrayList<JSONObject>();
		List<ConversationOCUOwner> insertList = new ArrayList<ConversationOCUOwner>();
		List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();
		for (int i = 0; i < ocus.size(); i++) {
			JSONObject item = (JSONObject) ocus.get(i);
			int public_person_id = item.getIntValue("id");
			// Cached owners matching a public_person_id are removed from cacheOwnerList; whatever
			// remains after the loop is deleted at the end.
			if (cacheOwnerList != null && !cacheOwnerList.isEmpty()) {
				for (int j = 0; j < cacheOwnerList.size(); j++) {
					ConversationOCUOwner cacheItem = cacheOwnerList.get(j);
					if (cacheItem.getPublic_person_id() == public_person_id) {
						cacheOwnerList.remove(cacheItem);
						break;
					}
				}
			}
			parseList.add(item);
		}

		for (int i = 0; i < parseList.size(); i++) {
			JSONObject conversationOcus = parseList.get(i);
			ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
			// Each synced owner gets role code 3 and this user id, and its person data is also
			// written to the person cache.
			ocuOwner.setRole_code(3);
			ocuOwner.setPublic_person_id(conversationOcus.getIntValue("id"));
			ocuOwner.setAvatar_url(conversationOcus.getString("avatar_url"));
			ocuOwner.setPerson_name(conversationOcus.getString("name"));
			ocuOwner.setCurrent_user_id(current_user_id);
			ocuOwner.setTop_display_order(conversationOcus.getIntValue("top_display_order"));

			CachePerson person = new CachePerson().parseJson(conversationOcus);
			MXCacheEngine.getInstance(mContext).saveCachePerson(person);

			JSONObject categoryObject = conversationOcus.getJSONObject("category");
			ConversationCatalog catalog = null;
			if (categoryObject != null) {
				// Ids of zero or below are skipped as well, and the owner then has no catalog.
				int category_id = categoryObject.getIntValue("id");
				// category id 为 1 的不处理。表示未分组
				if (category_id > 0 && category_id != 1) {
					catalog = new ConversationParser().parseConversationCatalog(categoryObject);
				}
				if (catalog != null) {
					MXCacheManager.getInstance().cacheCatalog(catalog);
					ocuOwner.setCatalog_id(catalog.getId());
					ocuOwner.setCatalog_notify(catalog.isNotify());
				}
			}
			// ocu_info supplies the ocu id and type for the owner, and is collected for caching
			// once all owners are built.
			JSONObject ocu_info = conversationOcus.getJSONObject("ocu_info");
			if (ocu_info != null) {
				ConversationOcuInfo info = new ConversationOcuInfo();
				info.construct(ocu_info);
				info.setOcuUserID(ocuOwner.getPublic_person_id());
				ocuOwner.setOcuID(String.valueOf(info.getId()));
				ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
				ocuInfoList.add(info);
			}

			insertList.add(ocuOwner);
		}

		if (!insertList.isEmpty()) {
			// After the owner rows are synced, each owner with an existing conversation has it
			// brought in line: the display order is copied, and a positive catalog id is written
			// as the category, while a zero catalog id clears a category that was set.
			DBStoreHelper.getInstance(mContext).syncConversationOCUOwnerList(insertList);
			boolean isNeedUpdate = false;
			for (ConversationOCUOwner ownerItem : insertList) {
				Conversation conversation = DBStoreHelper.getInstance(mContext).queryConversationByOcuID(ownerItem.getPublic_person_id(), ownerItem.getCurrent_user_id());
				if (conversation != null) {

					if (conversation.getDisplay_order() != ownerItem.getTop_display_order()) {
						conversation.setDisplay_order(ownerItem.getTop_display_order());
					}
					if (conversation.getCategory_id() != null && !"".equals(conversation.getCategory_id())) {

						if (ownerItem.getCatalog_id() > 0) {
							conversation.setCategory_id(String.valueOf(ownerItem.getCatalog_id()));
						} else {
							conversation.setCategory_id(null);
						}
					} else {
						if (ownerItem.getCatalog_id() > 0) {
							conversation.setCategory_id(String.valueOf(ownerItem.getCatalog_id()));
						}
					}

					// The cached image for the conversation's avatar URL, prefixed with the server
					// host, is cleared before the conversation is updated.
					WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url());

					DBStoreHelper.getInstance(mContext).updateConversation(conversation, false);
					DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(conversation);
					isNeedUpdate = true;
				}
			}

			int user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
			// The chat list and unseen counts are refreshed only when some conversation changed
			// and the owners belong to the current identity.
			if (isNeedUpdate && current_user_id == user_id && mContext != null) {
				MXContext.getInstance().saveConversationRefreshMark();
				ChatController.getInstance().refreshChatList(mContext);
				WBSysUtils.sendDispatchUnseen(mContext, false);
			}
		}

		if (!ocuInfoList.isEmpty()) {
			// The ocu infos are cached through both cacheOcuList and cacheOcuInfoList, each keyed
			// by the user id.
			MXCacheManager.getInstance().cacheOcuList(ocuInfoList, current_user_id);
			MXCacheManager.getInstance().cacheOcuInfoList(ocuInfoList, current_user_id);
		}

		if (cacheOwnerList != null && !cacheOwnerList.isEmpty()) {
			DBStoreHelper.getInstance(mContext).removeConversationOCUOwnerList(cacheOwnerList);
		}
	}

	private void handleSyncCloseFriends(Context mContext, int current_user_id, JSONArray vips) {
		if (vips == null || vips.size() == 0) {
			return;
		}

		// An empty parse result returns without touching the local VIP list.
		List<IContact> contacts = new ContactParser().parseContactList(vips, -999);
		if (contacts.isEmpty()) {
			return;
		}
		ContactService service = new ContactService();
		List<ContactPeople> cacheVipList = service.loadVipList(mContext, current_user_id);
		List<ContactPeople> insertList = new ArrayList<ContactPeople>();

		for (int i = 0; i < contacts.size(); i++) {
			// Each contact is cast to ContactPeople and compared by person_id, as in the other
			// syncs: all parsed entries are inserted, and cached entries with no match are
			// deleted.
			ContactPeople item = (ContactPeople) contacts.get(i);
			int person_id = item.getPerson_id();
			if (cacheVipList != null && !cacheVipList.isEmpty()) {
				for (int j = 0; j < cacheVipList.size(); j++) {
					ContactPeople cacheItem = cacheVipList.get(j);
					if (cacheItem.getPerson_id() == person_id) {
						cacheVipList.remove(cacheItem);
						break;
					}
				}
			}
			insertList.add(item);
		}

		if (!insertList.isEmpty()) {
			DBStoreHelper.getInstance(mContext).insertVipContact(insertList, current_user_id);
		}

		if (cacheVipList != null && !cacheVipList.isEmpty()) {
			DBStoreHelper.getInstance(mContext).deleteVipContact(cacheVipList, current_user_id);
		}

	}

	public void syncTunnelWhiteList() {
		// Runs without a view callback, so nothing is reported back. A reply holding
		// tunnel_white_list is applied through handleTunnelWhiteList, but only when a cached
		// current user exists.
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.SYNC_TUNNEL_WHITE_LIST);
		params.setHeaders(null);
		params.setFiles(null);
		MXHttpCallBack mxcallback = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
				JSONObject info = (JSONObject) object;
				JSONArray tunnelWhiteList = info.getJSONArray("tunnel_white_list");
				if (tunnelWhiteList != null) {
					if (currentUser != null) {
						try {
							handleTunnelWhiteList(tunnelWhiteList, currentUser);
						} catch (Exception e) {
							MXLog.e("mx_app_warning", e);
						}
					}
				}
			}

			@Override
			public void failure(MXError error) {

			}
		};
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(mxcallback);
		clientAsync.execute(params);
	}

	/**
	 * 获取所有有展示Image Slider的公共人物列表
	 * 
	 * @param viewCallBack
	 */
	public void getAllImageSliderOcus(final WBViewCallBack viewCallBack) {
		// Pass-through request: the reply is neither parsed nor cached.
		RequestParams params = new RequestParams();
		List<NameValuePair> ps = new ArrayList<NameValuePair>();

		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(ps);
		params.setRequestType(MXMethod.GET);
		params.setWbinterface(MXInterface.ALL_IMAGE_SLIDE_OCUS);
		MXHttpCallBack callback = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				if (null != mCallBack) {
					mCallBack.success(result);
				}
			}

			@Override
			public void failure(MXError error) {
				if (null != mCallBack) {
					mCallBack.failure(error);
				}
			}
		};
		callback.setViewCallBack(viewCallBack);
		MXHttpClientAsync clientAsync = new MXHttpClientAsync(callback);
		clientAsync.execute(params);
	}

}
