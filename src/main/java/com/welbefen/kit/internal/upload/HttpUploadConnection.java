/*
 * Sends one byte segment of a file as an HTTP POST and reports the result to an upload callback.
 * upload stores the segment and the callback in fields. It then runs three steps in a fixed order:
 * generateConnection opens the HTTP or HTTPS connection, doPost adds the range, session and auth
 * headers and writes the bytes, and handlestRequest reads the status and calls the callback.
 * Status 201 asks for more data, 200 completes the segment, 401 triggers a token refresh or a
 * logout, and any other status becomes a failure carrying the server's message. The steps share
 * fileInfo, callback and urlConn, so each step depends on the one before it.
 */
package com.welbefen.kit.internal.upload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.ErrorHandler;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.KeyStoreUtils;
import com.welbefen.kit.internal.core.http.MXCustomTrustManager;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.http.MXTls12SocketFactory;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpUploadConnection {

	/**
	 * Separates the "Key: value" lines built in generateResponseHeaders.
	 */
	public static final String HEADER_SPLIT = "\r\n";
	private static String LOGTAG = "HttpUploadConnection";
	public static final String POST = "POST";
	private DataOutputStream out;
	private UploadFileWrapper fileInfo;
	private HttpURLConnection urlConn;
	private HttpFileUploader.UploadCallback callback;
	private Context mContext;

	/**
	 * mContext is used for the trust store, the VPN check, the saved token and the logout. The
	 * context passed to upload is used for error messages and for reading the token in
	 * handleException.
	 */
	public HttpUploadConnection(Context context) {
		mContext = context;
	}

	/**
	 * 上传文件
	 * 
	 * @param context
	 * @param fileInfo
	 * @param params
	 * @param callback
	 */
	public void upload(Context context, UploadFileWrapper fileInfo, RequestParams params,
			HttpFileUploader.UploadCallback callback) {
		// These fields are set before the connection is built because doPost and the callbacks in
		// handleException read them rather than taking them as parameters.
		this.fileInfo = fileInfo;
		this.callback = callback;
		try {
			generateConnection(params);
			doPost();
			handlestRequest(context, fileInfo);
		} catch (Exception e) {
			// Any exception from the three steps is reported as code -1 with a generic
			// connect-failure message. When callback is null the exception is dropped without
			// being logged.
			if (callback != null) {
				MXLog.e("mx_app_warning", e);
				MXError error = ErrorHandler.handleException(context, e);
				error.setErrorCode(-1);
				error.setMessage(context.getString(R.string.mx_error_connect_fail_pls_try_later));
				callback.onFail(fileInfo, error);
				return;
			}
		}
	}

	/**
	 * Calling getResponseCode sends the request and waits for the response status. A non-null
	 * Content-Type from the server overwrites the mime type on fileInfo.
	 */
	private void handlestRequest(Context context, UploadFileWrapper fileInfo) throws IOException {
		urlConn.getContentLength();
		int responseCode = urlConn.getResponseCode();
		String contentType = urlConn.getContentType();
		if (contentType != null) {
			fileInfo.setMimeType(contentType);
		}

		generateResponseHeaders(urlConn);

		// On 201 no body is read and the connection is not disconnected. On the last segment the
		// callback is asked to upload that segment again; otherwise progress is reported so the
		// next segment can follow.
		if (responseCode == 201) {
			// 注意http状态码返回201，而api返回200
			if (this.fileInfo.isLastSegment()) {
				// 此处需要提示再次上传最后一块
				callback.onReupload(this.fileInfo);
			} else {
				callback.onProgress(this.fileInfo);
			}
			return;
		}

		String result = null;
		InputStream inputStream = null;
		// getInputStream throws for error statuses, so the error stream is read instead. If that
		// is also null, an empty stream lets the read loop below finish at once with an empty
		// result.
		try {
			MXLog.e(LOGTAG, "[handlestRequest]" + "getInputStream!");
			inputStream = urlConn.getInputStream();
		} catch (Exception e) {
			MXLog.e(LOGTAG, "[handlestRequest]" + "getErrorStream!");
			MXLog.e("mx_app_warning", e);
			inputStream = urlConn.getErrorStream();
			if (inputStream == null) {
				inputStream = new ByteArrayInputStream(new byte[0]);
			}
		}
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] cache = new byte[1024 * 8];
		int len;

		// Copies the body in 8 KiB chunks until read returns -1.
		while ((len = inputStream.read(cache)) != -1) {
			bao.write(cache, 0, len);
		}
		// Decodes the bytes with the platform default charset.
		result = new String(bao.toByteArray());
		inputStream.close();
		bao.close();
		inputStream.close();
		if (result != null) {
			result = result.trim();
		}
		urlConn.disconnect();
		// Only 200 counts as the segment being done. Progress is reported before completion, and
		// the trimmed body is passed along.
		if (responseCode == 200) {
			callback.onProgress(this.fileInfo);
			callback.onSingleComplete(this.fileInfo, result);
		} else {
			handleException(context, responseCode, result);
		}
	}

	/**
	 * Handles three cases. A 401 with no stored token logs the user out. A 401 with a token
	 * refreshes the token over OAuth2. Any other status fails the segment with a message taken
	 * from the body where possible.
	 */
	private void handleException(Context context, int responseCode, String result) {
		UserToken token = MXPreferenceEngine.getInstance(context).getUserToken();
		if (responseCode == 401 && token == null) {
			MXError error = ErrorHandler.handleException(context, responseCode);
			kickOutUser(error);
		} else if (responseCode == 401 && token != null) {
			// refresh token
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Form fields for the refresh grant. account_id is taken from the cached current user.
			params.add(new BasicNameValuePair("grant_type", "refresh_token"));
			params.add(new BasicNameValuePair("refresh_token", token.getRefresh_token()));
			params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration()
					.getAppClientId()));

			params.add(new BasicNameValuePair("account_id", MXCacheManager.getInstance().getCurrentUser()
					.getAccount_id() + ""));

			RequestParams server_params = new RequestParams();
			server_params.setRequestType(MXMethod.POST);
			server_params.setWbinterface(MXInterface.OAUTH2);

			server_params.setHeaders(null);
			server_params.setFiles(null);
			server_params.setParams(params);
			// The refresh only stores the new token; the failed segment is not resent here, and the
			// upload callback is told the segment failed.
			MXHttpCallBack callback = new MXHttpCallBack() {
				@Override
				public void success(Object result) {
					// cache userToken
					JSONObject response = (JSONObject) result;
					UserToken token = new UserToken();
					// When the response names an MQTT endpoint, the push server configuration is
					// switched to it before the token is stored.
					if (response != null && response.containsKey("mqtt_url")) {
						String mqtt_url = response.getString("mqtt_url");
						MXLog.log("mxpush", "[HttpUploadConnection][handleException] cluster push server address is {}",
								mqtt_url);
						MXKit.getInstance().getKitConfiguration().switchPushServerConfig(context,mqtt_url);
					}

					token.setAccess_token(response.getString("access_token"));
					token.setToken_type(response.getString("token_type"));
					token.setExpires_in(response.getLongValue("expires_in"));
					token.setRefresh_token(response.getString("refresh_token"));
					token.setMqtt_password(response.getString("mqtt_password"));
					MXLog.log("mxpush", "[HttpUploadConnection]401 refresh MQTT PWD");
					// Saving the new token matters because doPost reads the token from
					// preferences, so the next request carries the new bearer token.
					MXPreferenceEngine.getInstance(mContext).saveUserToken(token);
					WBSysUtils.setHeader2ImageLoader(HttpUploadConnection.this.mContext);
					// responseCode here is still the 401 captured from the outer call, so the
					// error is built from that status.
					HttpUploadConnection.this.callback.onFail(fileInfo, ErrorHandler.handleException(context, responseCode));
				}

				@Override
				public void failure(MXError error) {
					// clear cache,destory activity,login
					HttpUploadConnection.this.kickOutUser(error);
				}
			};
			WBViewCallBack viewCallback = new WBViewCallBack(mContext);
			callback.setViewCallBack(viewCallback);
			MXHttpClientAsync httpClient = new MXHttpClientAsync(callback);
			httpClient.execute(server_params);
		} else {
			// A body such as {"errors":{"message":"x"}} replaces the message with "x". A body that
			// is not JSON, or has no errors object, throws inside the try and is only logged, so
			// the status-based message is kept.
			MXError error = ErrorHandler.handleException(context, responseCode);
			if (result == null || result.trim().length() == 0) {
				MXLog.log("error", "[HttpUploadConnection] [handleException]result is null");
			} else {
				try {
					org.json.JSONObject json = new org.json.JSONObject(result);

					org.json.JSONObject errors = json.optJSONObject("errors");
					String message = errors.optString("message");
					if (!TextUtils.isEmpty(message)) {
						error.setMessage(message);
					}

				} catch (Exception e) {
					MXLog.log("error", "[HttpUploadConnection] [handleException]result is{}", result);
					MXLog.e("mx_app_warning", e);
				}
			}
			// The start index is reset to 0 before the failure is reported.
			fileInfo.setStartIndex(0L);
			callback.onFail(fileInfo, error);
		}
	}

	/**
	 * Clears the cache, tears down the context, and then reports a user conflict with the given
	 * error, in that order.
	 */
	private void kickOutUser(MXError error) {
		MXCacheManager.getInstance().clearCache(mContext);
		MXContext.getInstance().destory();
		MXKit.getInstance().callbackUserConflict(error);
	}

	/**
	 * 生成反馈信息头
	 * 
	 * @return
	 */
	private String generateResponseHeaders(HttpURLConnection connection) {
		StringBuffer buffer = new StringBuffer();

		// A null key, which HttpURLConnection uses for the status line, is skipped. The headers
		// are read from urlConn, not from the connection parameter.
		for (String key : urlConn.getHeaderFields().keySet()) {
			if (key == null) {
				continue;
			}
			buffer.append(key + ": " + urlConn.getHeaderField(key) + HEADER_SPLIT);

		}
		return buffer.toString();
	}

	/**
	 * 生成连接，判断http https
	 */
	private void generateConnection(RequestParams params) {
		MXInterface face = params.getWbinterface();
		String httpUrl = null;
		// A non-empty explicit URL wins. Otherwise the formatted interface path is prefixed with
		// the configured server host, unless that path already starts with "http".
		if (!TextUtils.isEmpty(params.getHttpUrl())) {
			httpUrl = params.getHttpUrl();
		}
		if (httpUrl == null && face != null && params.getFormatFace() != null) {
			String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
			String url = params.getFormatFace();
			if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
				httpUrl = serverHost + params.getFormatFace();
			} else
				httpUrl = params.getFormatFace();
		}
		try {
			URL url = new URL(httpUrl);
			Uri uri = Uri.parse(httpUrl);
			String address = uri.getHost();
			int port = uri.getPort();
			if (port == -1) {
				if (httpUrl.startsWith("https"))
					port = 443;
				else
					port = 80;
			}
			// With VPN enabled, the connection is opened through the kit's proxy helper instead of
			// url.openConnection.
			if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext))
				urlConn = MXKit.getInstance().setHttpURLConnectionProxy(url);
			else urlConn = (HttpURLConnection) url.openConnection();
			// https 处理
			if (httpUrl.startsWith("https")) {
				// Builds a TLS context around the custom trust manager for the app trust store. It
				// installs that context, wrapped in MXTls12SocketFactory, as the process-wide
				// default for HttpsURLConnection, and then opens a second connection. If any step
				// throws, the error is only logged and the connection opened above is kept.
				try {
					KeyStore trustStore = KeyStoreUtils.getTrustStore(mContext);
					TrustManager[] wrappedTrustManagers = new TrustManager[] { new MXCustomTrustManager(trustStore) };
					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, wrappedTrustManagers, null);
					HttpsURLConnection.setDefaultSSLSocketFactory(new MXTls12SocketFactory(sc.getSocketFactory()));
					HttpsURLConnection httpsUrlConn = null;
					if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext))
						httpsUrlConn = MXKit.getInstance()
								.setHttpsURLConnectionProxy(url);
					else httpsUrlConn = (HttpsURLConnection) url.openConnection();
					httpsUrlConn.setHostnameVerifier(DO_NOT_VERIFY);
					urlConn = httpsUrlConn;
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
			}

			// The User-Agent is set on whichever connection ended up in urlConn.
			addMXUseAgent(urlConn);
		} catch (MalformedURLException e) {
			MXLog.e("mx_app_warning", e);
		} catch (IOException e) {
			MXLog.e("mx_app_warning", e);
		}
	}

	private void addMXUseAgent(HttpURLConnection connection) {
		connection.setRequestProperty("User-Agent", MXKit.getInstance().getUseragent());
	}

	/**
	 * 发送连接
	 * 
	 * @throws IOException
	 */
	private void doPost() throws IOException {
		MXLog.e(LOGTAG, "[doPost]");
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod(POST);
		urlConn.setUseCaches(false);
		urlConn.setInstanceFollowRedirects(true);

		// If the wrapper has no explicit name, the name of the underlying file is used. The name
		// is URL-encoded, so "a b.txt" is sent as "a+b.txt".
		String fileName = fileInfo.getUploadFile().getFileName();
		if (fileName == null) {
			fileName = fileInfo.getUploadFile().getFile().getName();
		}

		if (fileName != null) {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		urlConn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		urlConn.setRequestProperty("Connection", "close");

		// Content-Length is the size of this segment's bytes, not of the whole file.
		urlConn.setRequestProperty("Content-Length", "" + fileInfo.getData().length);
		urlConn.setRequestProperty("Content-Type", fileInfo.getMimeType());
		// For example, start 0, end 1023 and length 5000 give "bytes 0-1023/5000".
		urlConn.setRequestProperty("Content-Range", "bytes " + fileInfo.getStartIndex() + "-" + fileInfo.getEndIndex()
				+ "/" + fileInfo.getFileLength());

		urlConn.setRequestProperty("Session-ID", "" + fileInfo.getSessionId());
		MXLog.e(LOGTAG, "[doPost]" + "Session-ID:" + fileInfo.getSessionId());

		MXLog.e(LOGTAG, "[doPost]" + "Content-Range" + "bytes " + fileInfo.getStartIndex() + "-"
				+ fileInfo.getEndIndex() + "/" + fileInfo.getFileLength());
		// NETWORK-ID is sent only when a user is cached, and DOMAIN-ID only when the domain id is
		// above 0.
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user != null) {
			urlConn.setRequestProperty("NETWORK-ID", String.valueOf(user.getCurrentIdentity().getNetwork_id()));
			int domain_Id = MXKit.getInstance().getCurrentDomainId(mContext);
			if (domain_Id > 0) {
				urlConn.setRequestProperty("DOMAIN-ID", String.valueOf(domain_Id));
			}
		}

		UserToken userToken = MXPreferenceEngine.getInstance(mContext).getUserToken();
		// 追加认证头
		if (userToken != null && userToken.getAccess_token() != null && !"".equals(userToken.getAccess_token())) {
			MXLog.e(LOGTAG, "add header key Authorization");
			urlConn.setRequestProperty("Authorization", "Bearer " + userToken.getAccess_token());
		}

		// Custom headers for this URL are applied last, so they replace any header of the same
		// name set above.
		HashMap<String, String> customHeaders = MXKit.getInstance().getCustomHeaders(urlConn.getURL()
				.toString());
		if (customHeaders != null && customHeaders.size() > 0) {
			for (Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
				String key = customHeader.getKey();
				String value = customHeader.getValue();
				urlConn.setRequestProperty(key, value);
			}
		}
		// The status becomes uploading only if the upload was not cancelled. A cancelled wrapper
		// keeps its status, but its bytes are still written.
		urlConn.connect();
		out = new DataOutputStream(this.urlConn.getOutputStream());
		if (fileInfo.getUpluadStatus() != UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
			fileInfo.updateStatus(UploadFileWrapper.UPLOAD_STATUS_UPLOADING);
		}
		out.write(fileInfo.getData());
		out.flush();
		out.close();
	}

	/*
	 * 重写 verify方法 https
	 */
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		// Passes the check straight to the platform's default hostname verifier, so hosts are
		// checked exactly as by default.
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
}
