/*
 * Sends asynchronous HTTP requests that look up a mail provider's server settings for an email
 * address and that register or log out an Exchange account, with results going to a
 * WBViewCallBack. Each public method fills a RequestParams, handles the response in an anonymous
 * MXHttpCallBack, attaches the view callback and then runs MXHttpClientAsync. The lookup turns the
 * JSON reply into an AccountSetupBasics.Provider with incoming and outgoing URI templates.
 * Register and logout add an MD5 header taken from the current identity name, and they treat a
 * reply "msg" of "OK" as success. getInstance hands out one shared instance, created lazily.
 */
package com.welbefen.kit.mail;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.MD5Util;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 *     MXMailService allows you to make MX custom mail service requests.
 * </p>
 */
public class MXMailService {

	/**
	 * These codes use the same values as the mailbox_ssl and smtp_ssl numbers that
	 * findProviderForDomain maps to scheme suffixes: 0 gives a plain scheme, 1 gives "+ssl" and 2
	 * gives "+tls".
	 */
	public static int MAIL_SECURITY_NONE = 0;
	public static int MAIL_SECURITY_SSL = 1;
	public static int MAIL_SECURITY_TLS = 2;

	/**
	 * getInstance 获得 MXMailService实例
	 */
	public static MXMailService getInstance() {
		// The instance is created on the first call and the same object is returned on every later
		// call.
		if (instance == null) {
			instance = new MXMailService();
		}
		return instance;
	}

	private static  MXMailService instance;

	/**
	 * 根据邮箱域名获取邮箱服务器地址端口号地址格式
	 * 结果通过回调返回，本方法始终返回 null
	 */
	public AccountSetupBasics.Provider findProviderForDomain(final Context context,final String email, final WBViewCallBack callBack){
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		// The request is a GET that carries the email only through the interface path, so params,
		// headers and files are all set to null.
		params.setWbinterface(MXInterface.MAIL_SERVER_CONFIG.insertParam(email));
		params.setParams(null);
		params.setHeaders(null);
		params.setFiles(null);
		MXHttpCallBack mxHttpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object data) {
				AccountSetupBasics.Provider provider = null;
				JSONObject jSONObject = (JSONObject) data;
				// A null reply is still reported as success, with a null provider, so callers must
				// check for null rather than expect failure().
				if (jSONObject == null) {
					mCallBack.success(provider);
					return;
				}

				MXLog.log("mxmail", "[findProviderForDomain] get provider details {} ", jSONObject.toString());
				String mailbox = jSONObject.getString("mailbox");
				// fastjson's getIntValue and getBooleanValue return 0 or false for a missing key,
				// so a reply without "mailbox_ssl" or "smtp_ssl" is treated as a plain,
				// unencrypted connection.
				int mailbox_port = jSONObject.getIntValue("mailbox_port");
				int protocol = jSONObject.getIntValue("protocol");
				String server_id = jSONObject.getString("server_id");
				String server_name = jSONObject.getString("server_name");
				String smtp_server = jSONObject.getString("smtp");
				int smtp_port = jSONObject.getIntValue("smtp_port");
				boolean support_exchange = jSONObject.getBooleanValue("support_exchange");
				int mailboxSSL = jSONObject.getIntValue("mailbox_ssl");
				int smtpSSL = jSONObject.getIntValue("smtp_ssl");
				String avatar_url = jSONObject.getString("avatar_url");

				provider = new AccountSetupBasics.Provider();
				provider.id = server_id;
				provider.label = server_name;
				// domain gets server_id, the same value as id, and not the domain of the email
				// address.
				provider.domain = server_id;
				provider.support_exchange = support_exchange;
				provider.avatar_url = avatar_url;

				// "$user" is stored unchanged as the username template for both incoming and
				// outgoing servers.
				String userName = "$user";

				String tempIncomingUrl = "";
				String tempOutComingUrl = "";

				// The scheme is chosen from the pair (protocol, mailbox_ssl). For example, (1, 2)
				// gives "imap+tls" and (2, 0) gives "pop3". Any other pair leaves the scheme as an
				// empty string.
				if (protocol == 1 && mailboxSSL == 1) {
					tempIncomingUrl = "imap+ssl";
				} else if (protocol == 1 && mailboxSSL == 2) {
					tempIncomingUrl = "imap+tls";
				} else if (protocol == 1 && mailboxSSL == 0) {
					tempIncomingUrl = "imap";
				} else if (protocol == 2 && mailboxSSL == 1) {
					tempIncomingUrl = "pop3+ssl";
				} else if (protocol == 2 && mailboxSSL == 2) {
					tempIncomingUrl = "pop3+tls";
				} else if (protocol == 2 && mailboxSSL == 0) {
					tempIncomingUrl = "pop3";
				}

				// The outgoing scheme depends only on smtp_ssl. For example, 1 gives "smtp+ssl".
				// Values other than 0, 1 or 2 leave it empty.
				if(smtpSSL == 1){
					tempOutComingUrl = "smtp+ssl";
				}else if(smtpSSL == 2){
					tempOutComingUrl = "smtp+tls";
				}else if(smtpSSL == 0){
					tempOutComingUrl = "smtp";
				}

				try {
					// Only the scheme, host and port are filled in, so each template has no user
					// info, path, query or fragment.
					URI incomingUriTemplate = new URI(tempIncomingUrl, null, mailbox, mailbox_port, null, null, null);
					URI outgoingUriTemplate = new URI(tempOutComingUrl, null, smtp_server, smtp_port, null, null, null);
					provider.incomingUriTemplate = incomingUriTemplate;
					provider.outgoingUriTemplate = outgoingUriTemplate;
					provider.incomingUsernameTemplate = userName;
					provider.outgoingUsernameTemplate = userName;
				} catch (URISyntaxException e) {
					// When URI construction throws, the error is only logged. The provider is
					// still delivered below, but these four template fields are not set here.
					MXLog.e("mx_app_warning", e);
				}

				mCallBack.success(provider);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		// The view callback must be attached before execute, because the handlers above report
		// through the callback.
		mxHttpCallBack.setViewCallBack(callBack);
		new MXHttpClientAsync(mxHttpCallBack).execute(params);
		return null;
	}

	/**
	 * 邮箱信息登录
	 * @param emailAddress 邮箱地址
	 * @param userName 用户名
	 * @param password 密码
	 * @param callBack 回调方法
	 */
	public void registerExchange(final Context context,final String emailAddress,final String userName,final String password, final WBViewCallBack callBack){
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.EXCHANGE_REGISTER);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		// identityName is null when there is no current user or no current identity, and that null
		// is passed on to MD5Util.
		String identityName = userAccount != null && userAccount.getCurrentIdentity() != null ? userAccount.getCurrentIdentity().getName() : null;
		TreeMap<String,String> headers = new TreeMap<>();
		// The EMAIL_DISTRIBUTE_SIGN header holds the MD5 of the identity name and is sent along
		// with the form fields.
		headers.put("EMAIL_DISTRIBUTE_SIGN",MD5Util.getMD5String(identityName));
		params.setHeaders(headers);
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		NameValuePair nameValuePairs1 = new BasicNameValuePair("email",emailAddress);
		NameValuePair nameValuePairs2 = new BasicNameValuePair("username",userName);
		// The password is never sent as given. encryptString receives the MailService IV constant
		// and the email address together with the password.
		NameValuePair nameValuePairs3 = new BasicNameValuePair("password", MXAPI.getInstance(context).encryptString(com.welbefen.kit.plugin.android.mail.MailService.MAIL_PASSWORD_ENCRYPT_IV,emailAddress,password));
		requestParams.add(nameValuePairs1);
		requestParams.add(nameValuePairs2);
		requestParams.add(nameValuePairs3);
		params.setParams(requestParams);
		params.setFiles(null);
		params.setSilent(true);
		MXHttpCallBack mxHttpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object data) {
				JSONObject jSONObject = (JSONObject) data;
				if (jSONObject == null) {
					mCallBack.success(null);
					return;
				}

				String msg = jSONObject.getString("msg");
				// Only a "msg" exactly equal to "OK" (case-sensitive) passes the whole JSON to
				// success. A missing or different msg reports failure with a new, empty MXError.
				if (msg != null && msg.equals("OK")) {
					mCallBack.success(data);
				} else {
					mCallBack.failure(new MXError());
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		mxHttpCallBack.setViewCallBack(callBack);
		new MXHttpClientAsync(mxHttpCallBack).execute(params);
	}

	/**
	 * 邮箱注销
	 */
	public void logoutExchange(final String emailAddress, final WBViewCallBack callBack){
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.EXCHANGE_LOGOUT);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		String identityName = userAccount != null && userAccount.getCurrentIdentity() != null ? userAccount.getCurrentIdentity().getName() : null;
		TreeMap<String,String> headers = new TreeMap<>();
		headers.put("EMAIL_DISTRIBUTE_SIGN",MD5Util.getMD5String(identityName));
		params.setHeaders(headers);
		// A null or empty address sends the logout with no form fields. Otherwise the request
		// carries a single "email" field.
		if(TextUtils.isEmpty(emailAddress)) {
			params.setParams(null);
		}
		else{
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			NameValuePair nameValuePairs1 = new BasicNameValuePair("email",emailAddress);
			requestParams.add(nameValuePairs1);
			params.setParams(requestParams);
		}
		params.setFiles(null);
		params.setSilent(true);
		MXHttpCallBack mxHttpCallBack = new MXHttpCallBack() {
			@Override
			public void success(Object data) {
				JSONObject jSONObject = (JSONObject) data;
				// A null reply counts as success with null data, the same as in registerExchange.
				if (jSONObject == null) {
					mCallBack.success(null);
					return;
				}

				String msg = jSONObject.getString("msg");
				// Success depends on an exact "OK" msg, as in registerExchange. Anything else
				// becomes failure with an empty MXError.
				if (msg != null && msg.equals("OK")) {
					mCallBack.success(data);
				} else {
					mCallBack.failure(new MXError());
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}

		};
		mxHttpCallBack.setViewCallBack(callBack);
		new MXHttpClientAsync(mxHttpCallBack).execute(params);
	}
}
