/*
 * Sends one REST request described by a RequestParams over Apache HttpClient and turns the reply
 * into a parsed bean, a raw string or an MXError. request checks connectivity and calls
 * requestServer, which builds the URL, method, body and headers and runs them on a client from
 * getNewHttpClient. requestServer stores the HTTP status in the errorCode field and returns the
 * body text. request then reads that field: statuses of 400 and above become an MXError, and a 401
 * either clears the session through kickOutUser or starts an asynchronous token refresh whose
 * callbacks save the new token or kick the user out.
 */
package com.welbefen.kit.internal.core.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.ErrorHandler;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.startup.MXAppLauncher;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WebSocketService;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class MXHttpClient {
	protected static final String LOCALHOST = "127.0.0.1";
	protected Context mContext;
	protected HttpClient mHttpClient;
	/**
	 * Last HTTP status, written by requestServer and read by request right after; it starts at 0,
	 * which request treats as success.
	 */
	protected int errorCode = 0;
	/**
	 * Read once from the MXKit singleton when the instance is built; when non-null it creates the
	 * HttpClient instead of DefaultHttpClient.
	 */
	protected MXKit.Interceptor mInterceptor = MXKit.getInstance()
			.getInterceptor();

	/**
	 * Returns an MXError, the body parsed by fastjson into the interface's bean class, or the raw
	 * string "200". For example, status 404 with body {"errors":{"message":"Not found"}} yields an
	 * MXError with code 404 and message "Not found".
	 */
	public Object request(Context context, RequestParams httpRequestParams)
			throws Exception {
		mContext = context;
		// The offline check runs only when a context is given; code -1 marks the no-network error.
		if (mContext != null
				&& !WBSysUtils.isNetworkConnected(mContext
						.getApplicationContext())) {
			MXError error = new MXError();
			error.setErrorCode(-1);
			error.setMessage(mContext.getString(R.string.mx_error_no_network));
			error.setSilent(httpRequestParams.isSilent());
			return error;
		}

		// Besides the body, this call sets errorCode, so every status check below depends on it
		// running first.
		String json = requestServer(httpRequestParams);

		Class clazz = httpRequestParams.getWbinterface().getClazz();
		MXError error = new MXError();
		MXLog.log("error", "[request]errorCode{}", errorCode);
		// Ajax callers get the whole envelope built in requestServer as the message, and no 401
		// handling is done for them.
		if (httpRequestParams.isAjax() && errorCode >= 400) {
			error.setErrorCode(errorCode);
			error.setMessage(json);
			return error;
		} else {
			if (errorCode >= 400) {
				MXLog.log("mxpush",
						"[MXHttpClient] errorCode:" + errorCode);
				if (httpRequestParams.getHttpUrl() == null) {
					MXLog.log("mxpush", "[MXHttpClient] hostUrl:"
							+ MXKit.getInstance().getKitConfiguration()
									.getServerHost());
					MXLog.log("mxpush",
							"[MXHttpClient] url:"
									+ httpRequestParams.getFormatFace());
				} else {
					MXLog.log("mxpush", "[MXHttpClient] url:"
							+ httpRequestParams.getHttpUrl());
				}
				UserToken userToken = MXPreferenceEngine
						.getInstance(mContext).getUserToken();
				boolean isReday = MXPreferenceEngine.getInstance(mContext)
						.isReday();
				MXLog.log("mxpush", "[MXHttpClient] isDBReday:" + isReday);
				// Both 401 paths need the preference store to be ready. Without a stored token the
				// session is cleared; with one, a refresh starts asynchronously and this call
				// still returns an MXError with no code or message set here.
				if (errorCode == 401 && userToken == null && isReday) {
					MXLog.log("mxpush", "[WBUserService] [401][token is null!!!]");
					MXLog.log("error", "[WBUserService] [401][token is null!!!]");
					error.setErrorCode(errorCode);
					kickOutUser(mContext, error);
				} else if (errorCode == 401 && userToken != null && isReday) {
					// refresh token
					MXLog.log("error", "[MXHttpClient] [request][401]refresh token");
					// Permission value 1 selects the tourist token flow instead of the
					// refresh-token grant.
					if (MXAPI.getInstance(context).getCurrentUserPermission() == 1) {
						refreshTouristToken(context, userToken,
								httpRequestParams);
					} else {
						refreshUserToken(context, userToken,
								httpRequestParams);
					}
				} else {
					error.setErrorCode(errorCode);
					error.setSilent(httpRequestParams.isSilent());
					try {

						// The message comes from errors.message in the body. An empty body, a body
						// that is not JSON, or a missing "errors" object falls back to
						// ErrorHandler's text for the status, through this branch or the catch
						// below.
						if (null == json || json.trim().length() == 0) {
							error = ErrorHandler.handleException(mContext,
									errorCode);
							error.setSilent(httpRequestParams.isSilent());
							MXLog.log("error",
									"[MXHttpClient] [request]errorCode is{} and json is null",
									errorCode);
						} else {
							JSONObject errors = new JSONObject(json);
							JSONObject obj = errors.optJSONObject("errors");
							String message = obj.optString("message");
							if (TextUtils.isEmpty(message)) {
								error = ErrorHandler.handleException(mContext,
										errorCode);
								error.setSilent(httpRequestParams.isSilent());
							} else {
								error.setMessage(message);
							}
						}

					} catch (Exception e) {
						error = ErrorHandler.handleException(mContext,
								errorCode);
						error.setSilent(httpRequestParams.isSilent());
						MXLog.log("error",
								"[MXHttpClient] [request]errorCode is{} and json is {}",
								errorCode, json);
						e.printStackTrace();
					}
				}

				return error;
			} else {
				try {
					// For statuses below 400, a body of exactly "200" that cannot be parsed is
					// returned as a string; any other parse failure is rethrown to the caller.
					return JSON.parseObject(json, clazz);
				} catch (Exception e) {
					if ("200".equals(json)) {
						return json;
					} else {
						MXLog.log("error",
								"[MXHttpClient] [request]parseObject error message is{} and json is {}",
								e.getMessage(), json);
						throw e;
					}
				}
			}
		}

	}

	// clears the local session and reports the user conflict
	public static void kickOutUser(Context context, MXError error) {
		// Order of teardown: the push data service is started with true, kit state is cleared,
		// MQTT is stopped, the conflict callback runs, then the WebSocket service is stopped. It
		// is static so the refresh callbacks can call it with only a context.
		MXLog.log("mxpush", "[MXHttpClient] [kickOutUser]");
		PushDataHandleService.startService(context, true);
		MXKit.getInstance().clear(context);
		PushConnectService.startServiceToStopMqtt(context);
		MXKit.getInstance().callbackUserConflict(error);
		context.stopService(new Intent(context, WebSocketService.class));
	}

	/**
	 * Returns the response body as text; for ajax requests it returns a JSON envelope with
	 * "status", "data" and "headers" instead.
	 */
	protected String requestServer(RequestParams httpRequestParams)
			throws Exception {
		MXMethod type = httpRequestParams.getRequestType();
		TreeMap<String, String> headers = httpRequestParams.getHeaders();
		List<NameValuePair> params = httpRequestParams.getParams();
		// upload file list
		List<UploadFile> files = httpRequestParams.getFiles();

		// url request
		String url;
		// An explicit httpUrl takes precedence over the interface's path.
		if (httpRequestParams.getHttpUrl() == null) {
			url = httpRequestParams.getFormatFace();
		} else {
			url = httpRequestParams.getHttpUrl();
		}

		// Relative paths get the configured server host prepended, so "/api/v1/users" becomes the
		// host followed by "/api/v1/users".
		if (!url.startsWith("http") && !url.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost())) {
			url = MXKit.getInstance().getKitConfiguration().getServerHost() + url;
		}

		HttpClient httpClient = getNewHttpClient(url);
		HttpUriRequest request = null;
		// Values are URL-encoded as UTF-8 but names are not. Parameters are joined with & after
		// any existing query. For example, "…/x?a=1" with b="c d" becomes "…/x?a=1&b=c+d".
		if (type == MXMethod.GET) {
			if (params != null && params.isEmpty() == false) {
				StringBuilder builder;
				if (url.indexOf("?") != -1) {
					builder = new StringBuilder(url + "&");
				} else {
					builder = new StringBuilder(url + "?");
				}

				for (NameValuePair p : params) {
					builder.append((p.getName() + "=" + URLEncoder.encode(
							p.getValue(), "UTF-8")) + "&");
				}
				// remove the last &
				builder.deleteCharAt(builder.length() - 1);

				url = builder.toString();
			}
			request = new HttpGet(url);
		}

		if (type == MXMethod.POST) {
			request = new HttpPost(url);
		}

		if (type == MXMethod.DELETE) {
			request = new HttpDelete(url);
		}

		if (type == MXMethod.PUT) {
			request = new HttpPut(url);
		}

		// add head
		if (headers != null && headers.size() > 0) {
			// Caller headers are added first; a Content-Type set later with setHeader replaces any
			// caller value.
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}

		if (type == MXMethod.POST || type == MXMethod.PUT) {
			HttpEntity entity = null;
			// Each file goes in a part named by its formId or, without one, by the default field
			// name. A separate file-name part is added only when no custom boundary is given.
			if (files != null && files.size() > 0) {// build multipart entity
				String boundary = httpRequestParams.getBoundary();
				MultipartEntity reqEntity;
				// A custom boundary switches the entity to browser-compatible mode.
				if (!TextUtils.isEmpty(boundary)) {
					reqEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);
				} else {
					reqEntity = new MultipartEntity();
				}
				for (int i = 0; i < files.size(); i++) {
					UploadFile uploadFile = files.get(i);
					FileBody fileBody = new FileBody(uploadFile.getFile());
					if (!TextUtils.isEmpty(uploadFile.getFormId())) {
						reqEntity.addPart(uploadFile.getFormId(), fileBody);
					} else {
						reqEntity.addPart("[uploading][]data", fileBody);
					}

					if (TextUtils.isEmpty(boundary)) {
						if (uploadFile.getFileName() != null
								&& !"".equals(uploadFile.getFileName())) {
							reqEntity.addPart(
									"[uploading][]data_file_name",
									new StringBody(uploadFile.getFileName(),
											Charset.forName("UTF-8")));
						}
					}

				}

				// Plain parameters follow the file parts as UTF-8 string parts.
				if (params != null) {
					for (NameValuePair nvp : params) {
						String name = nvp.getName();
						String value = nvp.getValue();
						Log.e("MXHttpClient", "multipart param: " + name);
						reqEntity.addPart(name, new StringBody(value, Charset
								.forName("UTF-8")));
					}
				}

				entity = reqEntity;
				if (!TextUtils.isEmpty(httpRequestParams.getContentType())) {
					request.setHeader("Content-Type",
							httpRequestParams.getContentType());
					request.setHeader("Accept", "*/*");
				}

			} else {// form, json or text request params
				if (!TextUtils.isEmpty(httpRequestParams.getContentType())) {
					request.setHeader("Content-Type",
							httpRequestParams.getContentType());
					request.setHeader("Accept", "*/*");
				}

				// A null content type is treated as empty so the contains checks below need no
				// null test.
				String contentType = httpRequestParams.getContentType() == null ? ""
						: httpRequestParams.getContentType();
				// Body choice, in order: ajax JSON sends the raw parameter string; JSON builds an
				// object from the params, where a repeated name keeps its last value; ajax text
				// sends the raw string; anything else is a URL-encoded form.
				if (httpRequestParams.isAjax()
						&& contentType.contains("application/json")) {
					entity = new StringEntity(
							httpRequestParams.getParameters(), "UTF-8");
				} else if (contentType.contains("application/json")) {
					JSONObject jsonParams = new JSONObject();
					for (NameValuePair param : params) {
						jsonParams.put(param.getName(), param.getValue());
					}
					entity = new StringEntity(jsonParams.toString(), "UTF-8");
				} else if (httpRequestParams.isAjax()
						&& !TextUtils.isEmpty(httpRequestParams
								.getContentType())
						&& httpRequestParams.getContentType().contains("text")) {
					entity = new StringEntity(
							httpRequestParams.getParameters(), "UTF-8");
				} else {
					// With no params the entity stays null and the request is sent without a body.
					if (params != null) {
						entity = new UrlEncodedFormEntity(params,
								"UTF-8");
					}
				}

			}

			// The casts are needed because HttpUriRequest has no setEntity.
			if (type == MXMethod.POST) {
				((HttpPost) request).setEntity(entity);
			}

			if (type == MXMethod.PUT) {
				((HttpPut) request).setEntity(entity);
			}
		}

		// network and domain headers, except for identity and message sync requests
		if (!url.endsWith(MXInterface.USER_IDENTIFY.getFormatFace())
				&& url.indexOf(MXInterface.CONVERSATION_MESSAGE_SYNC
						.getFormatFace()) == -1) {
			// -999 means no explicit network was given, so the current user's identity supplies
			// NETWORK-ID; with no cached user the header is omitted.
			if (httpRequestParams.getRequestNetWorkID() != -999) {
				request.addHeader("NETWORK-ID",
						String.valueOf(httpRequestParams.getRequestNetWorkID()));
			} else {
				UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
				if (userAccount != null) {
					request.addHeader("NETWORK-ID",
							String.valueOf(userAccount.getCurrentIdentity()
									.getNetwork_id()));
				}
			}
			// DOMAIN-ID is sent only for a positive domain id.
			int domainId = MXKit.getInstance().getCurrentDomainId(mContext);
			if (domainId > 0) {
				request.addHeader("DOMAIN-ID", String.valueOf(domainId));
			}

		}
		boolean isDebug = MXSharePreferenceEngine.isDebugEnable(mContext);

		// A failure to read the token is swallowed, leaving token null, so no Authorization header
		// is added.
		UserToken token = null;
		try {
			token = MXPreferenceEngine.getInstance(mContext).getUserToken();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the URL's scheme differs from the host's, the host is rebuilt with the URL's scheme
		// and its own remainder, so an https host still matches an http URL to the same server.
		String host = MXKit.getInstance().getKitConfiguration().getServerHost();
		try {
			URI uriHost = URI.create(host);
			if (!url.startsWith(uriHost.getScheme())) {
				URI baseUrl = URI.create(url);
				String newString = baseUrl.getScheme() + ":" + uriHost.getSchemeSpecificPart();
				host = newString;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The token goes only to the configured host. The character after the host prefix must be
		// one of / : ? #, or the URL must equal the host, or the host must end in "/". A host
		// ending "/api" therefore does not match a URL continuing "/apix". OAuth2 calls are
		// skipped, and an Authorization header the caller set is kept.
		if (url.startsWith(host) && (url.length() == host.length() || host.endsWith("/")
				|| "/:?#".indexOf(url.charAt(host.length())) >= 0) &&
				!url.endsWith(MXInterface.OAUTH2.getFormatFace()) && token != null
				&& !TextUtils.isEmpty(token.getAccess_token())) {
			if (isDebug) {
				Log.e("MXHttpClient",
						"add header key Authorization");
			}
			if (request.getHeaders("Authorization") == null
					|| request.getHeaders("Authorization").length == 0) {
				request.addHeader("Authorization",
						"Bearer " + token.getAccess_token());
			}
		}
		// Per-URL custom headers are added last with addHeader, so they sit alongside earlier
		// headers of the same name rather than replacing them.
		HashMap<String, String> customHeaders = MXKit.getInstance()
				.getCustomHeaders(url);
		if (customHeaders != null && customHeaders.size() > 0) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				MXLog.log("error", "[HTTPCLIENT]key: {} value： {}",
						key, value);
				request.addHeader(key, value);
			}
		}

		if (isDebug) {
			Log.e("MXHttpClient", "url=" + url);
		}

		if (url.contains("/api/v1/conversations")) {
			MXLog.log("mxdebug", "[mesage_send]sent to server:" + url);
		}
		HttpResponse response = httpClient.execute(request);
		// Stored on the instance for request to read after this method returns.
		errorCode = response.getStatusLine().getStatusCode();
		response.getAllHeaders();
		if (isDebug) {
			Log.v("MXHttpClient", "code==============" + errorCode);
		}
		HttpEntity responseEntity = response.getEntity();
		// A response with no entity reads as an empty body.
		InputStream inputStream = responseEntity != null ? responseEntity
				.getContent() : new ByteArrayInputStream(new byte[0]);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, len);
		}

		// Bytes are decoded with the platform default charset.
		String json = new String(result.toByteArray());

		try {
			inputStream.close();
			result.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isDebug) {
			Log.v(httpRequestParams.getWbinterface().getInsType(), "json="
					+ json);
		}
		// Wraps status, body text and every response header into one JSON string for ajax callers;
		// a repeated header name keeps its last value.
		if (httpRequestParams.isAjax()) {
			com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
			jsonObject.put("status", errorCode);
			jsonObject.put("data", json);
			Header[] allHeaders = response.getAllHeaders();
			com.alibaba.fastjson.JSONObject jsonHeadersObject = new com.alibaba.fastjson.JSONObject();
			for (Header header : allHeaders) {
				String key = header.getName();
				String value = header.getValue();
				jsonHeadersObject.put(key, value);
			}
			jsonObject.put("headers", jsonHeadersObject);

			json = jsonObject.toJSONString();
			MXLog.log("error", "[httpRequestParams.isAjax]JSON:{}", json);
		}
		return json;
	}

	/**
	 * Builds a new client on every call and also stores it in mHttpClient. HTTPS uses
	 * MXSSLSocketFactory over the KeyStoreUtils trust store with strict hostname checks. If any
	 * step throws, the catch builds a client without the custom scheme registry.
	 */
	protected HttpClient getNewHttpClient(String url) {
		MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext);
		try {
			KeyStore trustStore = KeyStoreUtils.getTrustStore(mContext);
			SSLSocketFactory sf = new MXSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			HttpConnectionParams.setConnectionTimeout(params,
					MXKit.getInstance().getKitConfiguration().getConntimeout());

			HttpConnectionParams.setSoTimeout(params,
					MXKit.getInstance().getKitConfiguration().getSotimeout());

			HttpConnectionParams.setSocketBufferSize(params, MXKit
					.getInstance().getKitConfiguration().getBuffsize());
			HttpClientParams.setRedirecting(
					params,
					MXKit.getInstance().getKitConfiguration().isSupportredirect());

			try {
				params.setParameter(
						"http.connection.timeout",
						MXKit.getInstance().getKitConfiguration().getConntimeout());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// The port comes from the URL, defaulting to 443 for https and 80 otherwise. Both
			// schemes are registered on that port, so for example an https URL without a port
			// connects on 443.
			Uri uri = Uri.parse(url);
			uri.getHost();
			int port = uri.getPort();

			if (port == -1) {
				if (url.startsWith("https")) {
					port = 443;
				} else {
					port = 80;
				}
			}

			addMXUseAgent(params);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), port));
			schemeRegistry.register(new Scheme("https", sf, port));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			HttpClient client = null;
			// An interceptor gets the connection manager and params and supplies the client
			// itself.
			if (mInterceptor != null) {
				client = mInterceptor.createHttpClient(ccm, params);
			} else {
				client = new DefaultHttpClient(ccm, params);
			}

			// In VPN mode the kit installs its proxy on the client and Tunnel-Use is added to the
			// params.
			if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
				MXLog.log("apptunnel", "httpClient add http proxy before,proxy port is "
						+ MXKit.getInstance().getProxyPort()
						+ ",original url is [" + url + "]");
				MXKit.getInstance().setHttpClientProxy(client);
				MXLog.log("apptunnel", "httpClient add http proxy,proxy port is "
						+ MXKit.getInstance().getProxyPort()
						+ ",original url is [" + url + "]");
				addProxyHeader(params);
			} else {
				if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext) && MXKit.getInstance()
						.getVpnInitTask() !=
						null) {
					// try to config proxy
					MXKit.getInstance().getVpnInitTask()
							.execute(mContext, new MXAppLauncher.MXTaskExecuteListener() {
						@Override
						public void onComplete() {

						}

						@Override
						public void onFail(MXError mxError) {

						}
					});
				}
			}
			mHttpClient = client;
		} catch (Exception e) {
			// Fallback path: same timeouts, charset, redirect and user-agent settings, but the
			// default connection manager; an interceptor receives null for the manager.
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			HttpConnectionParams.setConnectionTimeout(params,
					MXKit.getInstance().getKitConfiguration().getConntimeout());

			HttpConnectionParams.setSoTimeout(params,
					MXKit.getInstance().getKitConfiguration().getSotimeout());

			HttpConnectionParams.setSocketBufferSize(params, MXKit
					.getInstance().getKitConfiguration().getBuffsize());
			HttpClientParams.setRedirecting(params,
					MXKit.getInstance().getKitConfiguration().isSupportredirect());
			try {
				params.setParameter(
						"http.connection.timeout",
						MXKit.getInstance().getKitConfiguration().getConntimeout());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			addMXUseAgent(params);

			HttpClient client = null;
			if (mInterceptor != null) {
				client = mInterceptor.createHttpClient(null, params);
			} else {
				client = new DefaultHttpClient(params);
			}

			if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
				try {
					MXKit.getInstance().setHttpClientProxy(client);
				} catch (Exception e1) {
				}
				MXLog.log("apptunnel", "httpClient add http proxy,proxy port is "
						+ MXKit.getInstance().getProxyPort()
						+ ",original url is [" + url + "]");
				addProxyHeader(params);
			}
			mHttpClient = client;
		}

		return mHttpClient;
	}

	/**
	 * User agent comes from the kit and is set as an HTTP parameter, not a header.
	 */
	protected void addMXUseAgent(HttpParams params) {
		params.setParameter("http.useragent", MXKit.getInstance()
				.getUseragent());
	}

	/**
	 * Tunnel-Use is set only when a current user is cached.
	 */
	protected void addProxyHeader(HttpParams params) {
		UserAccount account = MXCacheManager.getInstance().getCurrentUser();
		if (account != null) {
			params.setParameter("Tunnel-Use", account.getLogin_name());
		}
	}

	/**
	 * Fetches a tourist token with an asynchronous GET carrying client_id. On success it may
	 * switch the push server and then saves the token. On failure the session is cleared through
	 * kickOutUser.
	 */
	private void refreshTouristToken(final Context context, UserToken token,
									 RequestParams httpRequestParams) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", MXKit.getInstance()
				.getKitConfiguration().getAppClientId()));
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.GET);

		requestParams.setWbinterface(MXInterface.TOURIST);

		TreeMap<String, String> tree = new TreeMap<String, String>();
		tree.put("Content-Type", "application/x-www-form-urlencoded");
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				// A null result is passed through to the inherited mCallBack, if any, and no token
				// is saved.
				com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) result;
				if (obj == null) {
					if (mCallBack != null) {
						mCallBack.success(null);
					}
					return;
				}

				// switch to the push server address returned by the server
				if (obj.containsKey("mqtt_url")) {
					String host = obj.getString("mqtt_url");
					MXLog.log("mxpush",
							"[WBUserService][oauth2] cluster push server address is {}",
							host);
					MXKit.getInstance().getKitConfiguration()
							.switchPushServerConfig(context, host);
				}
				// When a redirect_url is present no token is saved. Otherwise the token may come
				// nested under result.json, and it is saved with its MQTT password and pushed to
				// the image loader headers.
				String redirectURL = obj.getString("redirect_url");
				if (TextUtils.isEmpty(redirectURL)) {
					if (obj.getJSONObject("result") != null
							&& obj.getJSONObject("result").getJSONObject("json") != null) {
						obj = obj.getJSONObject("result").getJSONObject("json");
					}
					UserToken token = new UserToken();
					token.setAccess_token(obj.getString("access_token"));
					token.setToken_type(obj.getString("token_type"));
					token.setExpires_in(obj.getLongValue("expires_in"));
					token.setRefresh_token(obj.getString("refresh_token"));
					token.setMqtt_password(obj.getString("mqtt_password"));
					MXPreferenceEngine.getInstance(mContext).saveUserToken(
							token);
					WBSysUtils.setHeader2ImageLoader(mContext);
				}
			}

			@Override
			public void failure(MXError error) {
				MXLog.e("WBUserService", "failure oauth2=" + error);
				MXHttpClient.kickOutUser(mContext, error);
			}

		};
		callBack.setViewCallBack(new WBViewCallBack(mContext));
		MXHttpClientAsync task = new MXHttpClientAsync(
				callBack);
		task.execute(requestParams);
	}

	/**
	 * Posts a refresh_token grant to the OAuth2 interface. Because that URL ends with the OAuth2
	 * path, requestServer adds no Authorization header to it. A failed refresh clears the session.
	 */
	private void refreshUserToken(final Context context, UserToken token,
								  RequestParams httpRequestParams) {
		// The URL and account id here are only logged; the try keeps a missing current user from
		// stopping the log line.
		String url = null;
		int account_id = 0;
		try {
			if (httpRequestParams.getHttpUrl() == null) {
				url = httpRequestParams.getFormatFace();
			} else {
				url = httpRequestParams.getHttpUrl();
			}
			account_id = MXCacheManager.getInstance().getCurrentUser()
					.getAccount_id();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MXLog.log("error",
				"[MXHttpClient] [Exception]401 accountID is {} and  url is {}",
				account_id, url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", token
				.getRefresh_token()));
		params.add(new BasicNameValuePair("client_id", MXKit
				.getInstance().getKitConfiguration().getAppClientId()));
		params.add(new BasicNameValuePair("account_id", ""
				+ MXCacheManager.getInstance().getCurrentUser()
				.getAccount_id()));
		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);

		requestParams.setWbinterface(MXInterface.OAUTH2);
		requestParams.setHeaders(null);
		requestParams.setFiles(null);
		requestParams.setParams(params);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object result) {
				com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) result;
				if (obj != null) {
					// switch to the push server address returned by the server
					if (obj.containsKey("mqtt_url")) {
						String host = obj.getString("mqtt_url");
						MXLog.log("mxpush",
								"[MXHttpClient][request] cluster push server address is {}",
								host);
						MXKit.getInstance().getKitConfiguration()
								.switchPushServerConfig(context, host);
					}
				}
				// The refresh keeps the MQTT password of the token already stored, not one from
				// the response.
				UserToken token = MXPreferenceEngine.getInstance(mContext)
						.getUserToken();
				UserToken refreshedToken = new UserToken();
				refreshedToken.setAccess_token(obj.getString("access_token"));
				refreshedToken.setToken_type(obj.getString("token_type"));
				refreshedToken.setExpires_in(obj.getLongValue("expires_in"));
				refreshedToken.setRefresh_token(obj.getString("refresh_token"));
				if (token != null) {
					refreshedToken.setMqtt_password(token.getMqtt_password());
				}
				MXLog.log("mxpush", "[MXHttpClient]401 refresh MQTT PWD");
				MXPreferenceEngine.getInstance(mContext).saveUserToken(
						refreshedToken);
				WBSysUtils.setHeader2ImageLoader(mContext);
			}

			@Override
			public void failure(MXError error) {
				MXHttpClient.kickOutUser(mContext, error);
			}

		};
		callBack.setViewCallBack(new WBViewCallBack(mContext));
		MXLog.log("mxpush", "[MXHttpClient] [401][refresh token!]");
		MXHttpClientAsync task = new MXHttpClientAsync(
				callBack);
		task.execute(requestParams);
	}

}
