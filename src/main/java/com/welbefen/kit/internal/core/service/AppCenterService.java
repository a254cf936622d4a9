/*
 * Builds the app-store requests and turns their fastjson replies into AppInfo, AppUpgradeInfo,
 * OcuImageInfo or AllAppInfo beans. Each network method fills a RequestParams with method,
 * interface path and query pairs, then wraps an anonymous MXHttpCallBack whose success parses the
 * reply. It attaches the caller's WBViewCallBack and runs the request through MXHttpClientAsync,
 * so results arrive later through that callback rather than as return values. Some replies are
 * also written to the local app table through DBStoreHelper or AppCenterController, and the SSO
 * token is cached in MXCacheManager. loadCurrentNetworkApps and loadAllApps reconcile the server
 * list with the stored one, keeping server entries and dropping stored entries the server no
 * longer returns.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AllAppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.bean.appstore.OcuImgItemInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no fields, so one instance can serve any number of calls; the state it touches lives in
 * the MXCacheManager, DBStoreHelper and AppCenterController singletons it calls.
 */
public class AppCenterService {

	/**
	 * 获取应用升级信息。
	 * 
	 * @param app_id
	 * @param currentVersionCode
	 * @param back
	 */
	public void getAppUpgradeInfo(final String app_id, final int currentVersionCode, WBViewCallBack back) {
		// Sends currentVersionCode as the version_code query pair and requests the
		// COMMON_SERVER_REQUEST path filled with app_id; the reply is one JSON object describing
		// the newest release.
		RequestParams rp = new RequestParams();
		rp.setHeaders(null);
		rp.setRequestType(MXMethod.GET);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("version_code", String.valueOf(currentVersionCode)));
		rp.setParams(params);
		rp.setWbinterface(MXInterface.COMMON_SERVER_REQUEST.insertParam(app_id));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object response) {
				AppUpgradeInfo info = new AppUpgradeInfo();
				if (response != null) {
					JSONObject appInfoObj = (JSONObject) response;
					int versionCodeServer = appInfoObj.getIntValue("version_code");
					// Only a strictly higher server code fills the bean. With current 5 and server
					// 7, needUpgrade is set and the release fields are copied; with server 5 or 4,
					// info stays as freshly constructed. In both cases it is still passed to
					// success, so a non-failed request yields a bean, not null.
					if (versionCodeServer > currentVersionCode) {
						info.setNeedUpgrade(true);
						info.setApp_name(appInfoObj.getString("app_name"));
						// With the pattern yyyy-M-d, month and day print without a leading zero,
						// so month 3 comes out as 3, not 03.
						String updateTime = appInfoObj.getString("created_at");
						// 只记录时间的年月日
						updateTime = SystemDateUtils.iso8601ToCustomerDate(updateTime, "yyyy-M-d");
						info.setUpdateTime(updateTime);
						long size = appInfoObj.getLongValue("size");
						info.setSize(size);
						String fingerprint = appInfoObj.getString("fingerprint");

						info.setFingerprint(fingerprint);
						String version = appInfoObj.getString("version");
						info.setVersion(version);

						info.setVersion_code(versionCodeServer);
						String description = appInfoObj.getString("description");
						info.setDescription(description);
						String upgrade_url = appInfoObj.getString("upgrade_url");
						info.setUpgrade_url(upgrade_url);
						info.setApp_id(appInfoObj.getString("app_id"));
						boolean mandatory_upgrade = appInfoObj.getBooleanValue("mandatory_upgrade");
						info.setMandatoryUpgrade(mandatory_upgrade);

						// smart upgrade.
						String smart_url = appInfoObj.getString("smart_url");
						// Smart-upgrade fields are set only when smart_url is present and
						// non-empty; otherwise smart_size is not read and the smart flag keeps the
						// bean's default.
						if (smart_url != null && !"".equals(appInfoObj.getString("smart_url"))) {
							info.setSmart_url(appInfoObj.getString("smart_url"));
							info.setSmart_size(appInfoObj.getLongValue("smart_size"));
							info.setSmartUpgrade(true);
						}
					}
				}
				// Also reached when the response was null, delivering an info with no upgrade
				// fields set.
				this.mCallBack.success(info);
			}

			@Override
			public void failure(MXError mxError) {
				// Errors from the HTTP layer pass through unchanged.
				this.mCallBack.failure(mxError);
			}
		};
		// The view callback is attached before execute, so it is in place before the asynchronous
		// request can complete.
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 从服务端读取所有的应用列表
	 * 
	 * @param wburl
	 * @param current_user_id
	 * @param network_id
	 * @param back
	 */
	public void loadApps(MXInterface wburl, final int current_user_id, int network_id, WBViewCallBack back) {
		// Fetches the app and category list from the given interface. The three query flags ask
		// the server to put categories, hidden apps and nested categories into the same array.
		RequestParams rp = new RequestParams();
		rp.setHeaders(null);
		rp.setRequestType(MXMethod.GET);
		rp.setWbinterface(wburl);

		// -1 means no explicit network, and the request is then left without a network id set
		// here.
		if (network_id != -1) {
			rp.setRequestNetWorkID(network_id);
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("include_category", String.valueOf(true)));
		pairs.add(new BasicNameValuePair("include_hidden_apps", String.valueOf(true)));
		pairs.add(new BasicNameValuePair("multi_level_category", String.valueOf(true)));
		rp.setParams(pairs);
		final MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				// A null body is passed on as null, while an empty array yields an empty list, so
				// callers can tell the two cases apart.
				JSONArray appJsonArray = (JSONArray) response;

				if (appJsonArray == null) {
					mCallBack.success(null);
					return;
				}
				List<AppInfo> appList = new ArrayList<AppInfo>();

				if (appJsonArray == null || appJsonArray.size() == 0) {
					mCallBack.success(appList);
					return;
				}

				// Each element is cast to JSONObject, so every array entry must be an object.
				for (Object object : appJsonArray) {
					JSONObject appInfoObj = (JSONObject) object;
					AppInfo info = new AppInfo();
					// type decides which extra fields are read below: 0 gets the category fields
					// (bundled_install, depth, apps), and any other value gets the installable-app
					// fields.
					int type = appInfoObj.getIntValue("type");

					info.setType(appInfoObj.getIntValue("type"));

					info.setApp_id(appInfoObj.getString("app_id"));
					info.setOid(appInfoObj.getIntValue("id"));
					info.setName(appInfoObj.getString("name"));
					info.setDescription(appInfoObj.getString("description"));

					info.setNetwork_id(appInfoObj.getIntValue("network_id"));
					info.setAvatar_url(appInfoObj.getString("avatar_url"));
					info.setApp_order(appInfoObj.getIntValue("display_order"));

					info.setCurrent_user_id(current_user_id);

					Boolean auth_enable = appInfoObj.getBoolean("auth_enable");
					// auth_enable falls back to false when the key is absent or null.
					info.setAuth_enable(auth_enable != null ? appInfoObj.getBoolean("auth_enable") : false);
					info.setApp_order(appInfoObj.getIntValue("display_order"));

					// type 0 is a category (collection of apps)
					if (type != 0) {
						info.setAndroid_launcher(appInfoObj.getString("android_launcher"));
						info.setIs_default_install(appInfoObj.getBooleanValue("is_default_install"));
						info.setPackage_name(appInfoObj.getString("package_name"));
						info.setUpgrade_info_url(appInfoObj.getString("upgrade_info_url"));
						info.setUrl(appInfoObj.getString("url"));

						info.setCurrent_user_id(current_user_id);
						info.setVersion(appInfoObj.getString("version"));
						info.setVersion_code(appInfoObj.getIntValue("version_code"));
						info.setShow_in_flipper(appInfoObj.getIntValue("show_in_flipper"));
						info.setFlipper_avatar_url(appInfoObj.getString("flipper_avatar_url"));
						// hidden is read inside try so that a failure reading the flag is logged
						// and parsing goes on with the next fields; the flag then keeps the bean
						// default.
						try {
							info.setHidden(appInfoObj.getBoolean("hidden"));
						} catch (Exception e) {
							MXLog.e("mx_app_warning", e);
						}

						// categories is set only when the key exists, so a missing array leaves
						// the bean's categories untouched rather than setting an empty list.
						List<String> categoryList = new ArrayList<String>();
						JSONArray categoriesJsonArray = appInfoObj.getJSONArray("categories");
						if (categoriesJsonArray != null) {
							for (int j = 0; j < categoriesJsonArray.size(); j++) {
								String category = categoriesJsonArray.getString(j);
								categoryList.add(category);
							}
							info.setCategories(categoryList);
						}

						info.setMax_version_fingerprint(appInfoObj.getString("max_version_fingerprint"));
						String max_version_size_str = appInfoObj.getString("max_version_size");
						// max_version_size arrives as a string. For example "2048" becomes 2048,
						// while a non-numeric value such as "2k" throws NumberFormatException,
						// which is logged and leaves the size unset.
						if (!TextUtils.isEmpty(max_version_size_str)) {
							long max_version_size = 0;
							try {
								max_version_size = Long.parseLong(max_version_size_str);
								info.setMax_version_size(max_version_size);
							} catch (Exception e) {
								MXLog.e("mx_app_warning", e);
							}
						}

						// Both network flags start as true. getBoolean returns a Boolean, so a
						// missing key yields null and unboxing it throws NullPointerException. The
						// catch logs that and keeps true, so an absent flag means enabled.
						boolean intranet_enable = true;
						boolean internet_enable = true;
						try {
							intranet_enable = appInfoObj.getBoolean("intranet_enable");
						} catch (Exception e) {
							MXLog.e("mx_app_warning", e);
						}
						try {
							internet_enable = appInfoObj.getBoolean("internet_enable");
						} catch (Exception e) {
							MXLog.e("mx_app_warning", e);

						}

						info.setIntranet_enable(intranet_enable);
						info.setInternet_enable(internet_enable);
					} else {
						// Category entries carry depth and the ids of their member apps. apps is
						// set in every case, as an empty list when the key is missing.
						info.setBundled_install(appInfoObj.getBooleanValue("bundled_install"));
						info.setDepth(appInfoObj.getInteger("depth"));
						List<String> appsList = new ArrayList<String>();
						JSONArray appJsonArr = appInfoObj.getJSONArray("apps");
						if (appJsonArr != null) {
							for (int j = 0; j < appJsonArr.size(); j++) {
								String smallApp = appJsonArr.getString(j);
								appsList.add(smallApp);
							}
						}
						info.setApps(appsList);
					}

					appList.add(info);
				}
				// The list keeps the server's order.
				mCallBack.success(appList);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 读取本地的应用列表
	 * 
	 * @param pContext
	 * @param current_user_id
	 * @return
	 */
	public List<AppInfo> loadAppList(Context pContext, int current_user_id) {
		// Reads the stored apps for this user id from the local database synchronously, with no
		// network call. loadCurrentNetworkApps uses the result as the baseline for its merge.
		DBStoreHelper dbHelper = DBStoreHelper.getInstance(pContext);
		return dbHelper.queryAppList(current_user_id);

	}

	/**
	 * Delegates with full set to false.
	 */
	public void AddApp(String app_id, int type, WBViewCallBack back) {
		this.AddApp(app_id, type, false, back);
	}

	/**
	 * 添加应用到工作台
	 * 
	 * @param app_id
	 * @param type
	 * @param full
	 * @param back
	 */
	public void AddApp(String app_id, int type, boolean full, WBViewCallBack back) {
		// Posts app_id and the full flag to the add endpoint. The reply object, null or not, is
		// handed to the callback as is.
		RequestParams rp = new RequestParams();
		rp.setHeaders(null);
		rp.setFiles(null);
		rp.setRequestType(MXMethod.POST);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("app_id", app_id));
		pairs.add(new BasicNameValuePair("full", String.valueOf(full)));

		rp.setParams(pairs);
		rp.setWbinterface(MXInterface.APPSTORE_APPS_MINE_ADD);
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				if (response != null) {
					this.mCallBack.success(response);
				} else {
					this.mCallBack.success(response);
				}
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 从服务端删除应用
	 * 
	 * @param appID
	 * @param back
	 */
	public void deleteApp(final String appID, WBViewCallBack back) {
		// Deletes on the server first; the local app config is removed only in success, so a
		// failed request leaves local data as it was.
		RequestParams rp = new RequestParams();
		rp.setRequestType(MXMethod.DELETE);
		rp.setParams(null);
		rp.setWbinterface(MXInterface.APPSTORE_APPS_MINE_DELETE.insertParam(appID));
		rp.setHeaders(null);
		rp.setFiles(null);
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				// The local config is keyed by the current identity id, so removal is skipped when
				// no user or identity is cached. The server response is forwarded in both cases.
				if (MXCacheManager.getInstance().getCurrentUser() != null
						&& MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() != null) {
					final int current_user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity()
							.getId();
					AppCenterController.getInstance().removeAppconfig(appID, current_user_id);
				}
				mCallBack.success(response);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * Refreshes the user's apps from the server and reconciles the database with the reply, then
	 * broadcasts a refresh for the active identity.
	 */
	public void loadCurrentNetworkApps(final Context pContext, final int current_user_id, int networkId,
			final WBViewCallBack viewCallBack) {
		// The stored list is read now, before the request, and captured by the callback. Matched
		// entries are removed from it there, so what remains afterwards is the set of stored apps
		// the server did not return.
		final List<AppInfo> mAppList = this.loadAppList(pContext, current_user_id);
		// cb is the view callback handed to loadApps, so the parsed AppInfo list arrives in its
		// success.
		WBViewCallBack cb = new WBViewCallBack(pContext) {
			@Override
			public void success(Object response) {

				// A null reply returns at once, leaving the database untouched and viewCallBack
				// not called.
				if (response == null) {
					return;
				}
				List<AppInfo> mNewAppList = (ArrayList<AppInfo>) response;
				List<AppInfo> mForCacheAppList = new ArrayList<AppInfo>();
				// For each server item, the first stored item with the same non-empty app_id is
				// dropped from mAppList, and the inner loop breaks right after the removal so it
				// never walks the shifted list. Example: stored A, B, C and server B, D give the
				// cache list B, D and the leftover A, C.
				for (int g = 0; g < mNewAppList.size(); g++) {
					AppInfo serverItem = mNewAppList.get(g);
					String serverItemAppID = serverItem.getApp_id();

					if (mAppList != null && !mAppList.isEmpty()) {
						for (int l = 0; l < mAppList.size(); l++) {
							AppInfo localItem = mAppList.get(l);
							if (localItem.getApp_id() != null && !"".equals(localItem.getApp_id())
									&& localItem.getApp_id().equals(serverItemAppID)) {
								mAppList.remove(localItem);
								break;
							}
						}
					}
					mForCacheAppList.add(serverItem);
				}

				// update or insert into the cache.
				if (!mForCacheAppList.isEmpty()) {
					AppCenterController.getInstance().updateAppList(pContext, mForCacheAppList);
				}
				// remove apps不存在于服务端的apps
				if (mAppList != null && !mForCacheAppList.isEmpty()) {
					// Stale entries are removed only when the server returned at least one app, so
					// an empty server list does not wipe the stored apps.
					DBStoreHelper dbHelper = DBStoreHelper.getInstance(pContext);
					dbHelper.removeAppList(mAppList);
				}
				// The refresh broadcast goes out only when the list belongs to the identity
				// currently active, so refreshing another identity's apps does not trigger a
				// reload. The signature permission limits receivers to apps holding it.
				int currentIdentityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
				if (current_user_id == currentIdentityId) {
					Intent intent = new Intent("com.welbefen.appstore.refresh");
					intent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
					pContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
				}

				// viewCallBack may be null. It receives the raw server list, not the merged one.
				if (viewCallBack != null) {
					viewCallBack.success(response);
				}
			}

			@Override
			public void failure(MXError mxError) {
				// Failures change nothing locally and are only forwarded.
				MXLog.i("[AppCenterService]", "[loadCurrentNetworkApps]init load apps error!");
				if (viewCallBack != null) {
					viewCallBack.failure(mxError);
				}
				return;
			}
		};
		// 相同部分进行更新
		loadApps(MXInterface.APPSTORE_APPS_MINE, current_user_id, networkId, cb);
		return;
	}

	/**
	 * 获取SSO token
	 * 
	 * @param appID
	 * @param back
	 */
	public void getAppSSOToken(final String appID, WBViewCallBack back) {
		// Reads sso_token from the reply. A non-empty token is cached under the current identity
		// id and app id through MXCacheManager and then delivered, while a missing or empty token
		// is delivered as null.
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				JSONObject jsonObject = (JSONObject) response;
				if (jsonObject != null) {
					String sso_token = jsonObject.getString("sso_token");
					if (sso_token != null && !"".equals(sso_token)) {
						UserAccount account = MXCacheManager.getInstance().getCurrentUser();
						if (account == null) {
							return;
						}
						int currentIdentityId = account.getCurrentIdentity().getId();
						// sso_token
						MXCacheManager.getInstance().cacheAppSSOToken(currentIdentityId, appID, sso_token);
						mCallBack.success(sso_token);
						return;
					}
				}
				mCallBack.success(null);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		// The request is built after its callback here. The order has no effect because nothing
		// runs until execute.
		RequestParams rp = new RequestParams();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("app_id", appID));
		rp.setHeaders(null);
		rp.setFiles(null);
		rp.setParams(pairs);
		rp.setRequestType(MXMethod.POST);
		rp.setWbinterface(MXInterface.APP_SSO_TOKEN);
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * Reports one launch of the app with numeric id oid to the analysis endpoint. The request is
	 * marked silent; success is only logged and failure is ignored.
	 */
	public void logAppLaunch(Context context, final int oid) {
		RequestParams rp = new RequestParams();
		rp.setHeaders(null);
		rp.setRequestType(MXMethod.GET);
		rp.setSilent(true);
		rp.setWbinterface(MXInterface.ANALYSIS.insertParam("1", String.valueOf(oid)));
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				// here you can log the app count
				MXLog.i("AppCenterService", "analysys app success id is:" + oid);
			}

			@Override
			public void failure(MXError mxError) {
				// no need to handle
			}
		};
		// There is no caller callback here, so a fresh WBViewCallBack on context is attached in
		// its place.
		callBack.setViewCallBack(new WBViewCallBack(context));
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	public void loadCategoryApps(Context pContext, final int current_user_id, int categoryId,
			final WBViewCallBack back) {
		// Fetches the apps in one category by numeric categoryId. Unlike loadApps, both a null
		// body and an empty array give null, and every entry is parsed as an installable app, with
		// no branch for type 0.
		RequestParams rp = new RequestParams();
		rp.setRequestType(MXMethod.GET);
		rp.setParams(null);
		rp.setWbinterface(MXInterface.APPSTORE_APPS_CATEGORY_APPS.insertParam(categoryId));
		rp.setHeaders(null);
		rp.setFiles(null);
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				JSONArray appInfoJsonArray = (JSONArray) response;
				if (appInfoJsonArray == null) {
					this.mCallBack.success(null);
					return;
				}
				if (appInfoJsonArray == null || appInfoJsonArray.size() == 0) {
					this.mCallBack.success(null);
					return;
				}
				List<AppInfo> appList = new ArrayList<AppInfo>();
				for (Object object : appInfoJsonArray) {
					JSONObject appInfoObj = (JSONObject) object;
					AppInfo info = new AppInfo();
					info.setOid(appInfoObj.getIntValue("id"));
					info.setApp_id(appInfoObj.getString("app_id"));
					info.setName(appInfoObj.getString("name"));
					info.setDescription(appInfoObj.getString("description"));
					info.setType(appInfoObj.getIntValue("type"));
					info.setIs_default_install(appInfoObj.getBooleanValue("is_default_install"));
					info.setShow_in_flipper(appInfoObj.getIntValue("show_in_flipper"));
					info.setFlipper_avatar_url(appInfoObj.getString("flipper_avatar_url"));
					info.setNetwork_id(appInfoObj.getIntValue("network_id"));
					info.setVersion(appInfoObj.getString("version"));
					info.setVersion_code(appInfoObj.getIntValue("version_code"));
					info.setAvatar_url(appInfoObj.getString("avatar_url"));
					info.setUpgrade_info_url(appInfoObj.getString("upgrade_info_url"));
					info.setUrl(appInfoObj.getString("url"));

					try {

						boolean hidden = appInfoObj.getBoolean("hidden");
						info.setHidden(hidden);
					} catch (Exception e) {
						MXLog.e("mx_app_warning", e);
					}
					info.setAndroid_launcher(appInfoObj.getString("android_launcher"));
					info.setPackage_name(appInfoObj.getString("package_name"));
					info.setCurrent_user_id(current_user_id);
					Boolean auth_enable = appInfoObj.getBoolean("auth_enable");
					info.setAuth_enable(auth_enable != null ? appInfoObj.getBoolean("auth_enable") : false);
					List<String> categoryList = new ArrayList<String>();
					JSONArray categoriesJsonArray = appInfoObj.getJSONArray("categories");

					for (int j = 0; j < categoriesJsonArray.size(); j++) {
						String category = categoriesJsonArray.getString(j);
						categoryList.add(category);
					}
					info.setCategories(categoryList);
					info.setApp_order(appInfoObj.getIntValue("display_order"));

					appList.add(info);

				}
				this.mCallBack.success(appList);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}

		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 获取openid的应用广告列表轮转图
	 * 
	 * @param open_id
	 *            请求服务端带上open_id参数，可获取到不同应用的广告列表，可以为空
	 * @param back
	 */
	public void getOcusImages(String open_id, WBViewCallBack back) {
		// open_id is added only when non-empty; without it the request carries no parameters.
		RequestParams rp = new RequestParams();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (!TextUtils.isEmpty(open_id)) {
			pairs.add(new BasicNameValuePair("open_id", open_id));
		}
		rp.setRequestType(MXMethod.GET);
		rp.setParams(pairs);
		rp.setSilent(true);
		rp.setWbinterface(MXInterface.APPCENTER_OCU_BANNER);
		rp.setSilent(true);
		rp.setHeaders(null);
		rp.setFiles(null);
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				// The reply object holds last_timestamps and a data array. Each data element
				// becomes an OcuImgItemInfo with its picture url, title and link url.
				if (response != null) {
					JSONObject indata = (JSONObject) response;
					String last_timestamps = indata.getString("last_timestamps");
					OcuImageInfo ocuIMGInfo = new OcuImageInfo();
					ocuIMGInfo.setLast_timestamps(last_timestamps);
					List<OcuImgItemInfo> image_items = new ArrayList<OcuImgItemInfo>();
					JSONArray dataArray = indata.getJSONArray("data");
					// A missing or empty data array still produces an OcuImageInfo, with an empty
					// item list rather than null.
					if (dataArray == null || dataArray.size() == 0) {
						// image_items is empty.
					} else {
						OcuImgItemInfo ocuItem = null;
						for (int g = 0; g < dataArray.size(); g++) {
							ocuItem = new OcuImgItemInfo();
							JSONObject data = dataArray.getJSONObject(g);
							ocuItem.setPic_url(data.getString("pic_url"));
							ocuItem.setTitle(data.getString("title"));
							ocuItem.setUrl(data.getString("url"));
							image_items.add(ocuItem);
						}
					}
					ocuIMGInfo.setData(image_items);
					this.mCallBack.success(ocuIMGInfo);
					return;
				}
				return;
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);

	}

	/**
	 * 获取小应用更新信息列表
	 * 
	 * @param oids
	 * @param back
	 */
	public void getAppAutoUpdateInfo(String oids, WBViewCallBack back) {
		RequestParams rp = new RequestParams();
		// oids is percent-encoded because it is inserted into the path rather than sent as a query
		// pair; for example 12,34 becomes 12%2C34. If encoding throws, the raw string is used.
		try {
			oids = URLEncoder.encode(oids, "UTF-8");

		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		rp.setRequestType(MXMethod.GET);
		rp.setParams(null);
		rp.setWbinterface(MXInterface.APPSTORE_UPDATE_INFO_LIST.insertParam(oids));
		rp.setHeaders(null);
		rp.setFiles(null);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object response) {
				// A null body is forwarded as null instead of an empty list.
				if (response == null) {
					mCallBack.success(response);
					return;
				}
				JSONArray indata = (JSONArray) response;
				List<AppUpgradeInfo> infos = new ArrayList<AppUpgradeInfo>();
				for (int i = 0; i < indata.size(); i++) {
					JSONObject appInfoObj = indata.getJSONObject(i);
					AppUpgradeInfo info = new AppUpgradeInfo();
					// Every returned entry is marked as needing an upgrade. Unlike
					// getAppUpgradeInfo, no version code is compared here; the smart-upgrade rule
					// is the same.
					info.setNeedUpgrade(true);
					info.setApp_name(appInfoObj.getString("app_name"));
					String updateTime = appInfoObj.getString("created_at");
					// 只记录时间的年月日
					updateTime = SystemDateUtils.iso8601ToCustomerDate(updateTime, "yyyy-M-d");
					info.setUpdateTime(updateTime);
					long size = appInfoObj.getLongValue("size");
					info.setSize(size);
					String fingerprint = appInfoObj.getString("fingerprint");

					info.setFingerprint(fingerprint);
					String version = appInfoObj.getString("version");
					info.setVersion(version);

					info.setVersion_code(appInfoObj.getIntValue("version_code"));
					String description = appInfoObj.getString("description");
					info.setDescription(description);
					String upgrade_url = appInfoObj.getString("upgrade_url");
					info.setUpgrade_url(upgrade_url);
					info.setApp_id(appInfoObj.getString("app_id"));
					boolean mandatory_upgrade = appInfoObj.getBooleanValue("mandatory_upgrade");
					info.setMandatoryUpgrade(mandatory_upgrade);
					// smart upgrdae!
					String smart_url = appInfoObj.getString("smart_url");
					if (smart_url != null && !"".equals(appInfoObj.getString("smart_url"))) {
						info.setSmart_url(appInfoObj.getString("smart_url"));
						info.setSmart_size(appInfoObj.getLongValue("smart_size"));
						info.setSmartUpgrade(true);
					}
					infos.add(info);
				}
				this.mCallBack.success(infos);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};

		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 免授权应用升级检查
	 * 
	 * @param oids
	 * @param back
	 */
	public void getNoauthAppUpdateInfos(String oids, WBViewCallBack back) {
		// Parses the reply the same way as getAppAutoUpdateInfo, but against the no-auth endpoint.
		RequestParams rp = new RequestParams();
		try {
			oids = URLEncoder.encode(oids, "UTF-8");

		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		rp.setRequestType(MXMethod.GET);
		rp.setParams(null);
		rp.setWbinterface(MXInterface.APPSTORE_NOAUTH_UPDATE_INFO_LIST.insertParam(oids));
		// This replaces the null set just above, so client_id from the kit configuration is the
		// only query pair sent.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
		rp.setParams(params);
		rp.setHeaders(null);
		rp.setFiles(null);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object response) {
				if (response == null) {
					mCallBack.success(response);
					return;
				}
				JSONArray indata = (JSONArray) response;
				List<AppUpgradeInfo> infos = new ArrayList<AppUpgradeInfo>();
				for (int i = 0; i < indata.size(); i++) {
					JSONObject appInfoObj = indata.getJSONObject(i);
					AppUpgradeInfo info = new AppUpgradeInfo();
					info.setNeedUpgrade(true);
					info.setApp_name(appInfoObj.getString("app_name"));
					String updateTime = appInfoObj.getString("created_at");
					// 只记录时间的年月日
					updateTime = SystemDateUtils.iso8601ToCustomerDate(updateTime, "yyyy-M-d");
					info.setUpdateTime(updateTime);
					long size = appInfoObj.getLongValue("size");
					info.setSize(size);
					String fingerprint = appInfoObj.getString("fingerprint");

					info.setFingerprint(fingerprint);
					String version = appInfoObj.getString("version");
					info.setVersion(version);

					info.setVersion_code(appInfoObj.getIntValue("version_code"));
					String description = appInfoObj.getString("description");
					info.setDescription(description);
					String upgrade_url = appInfoObj.getString("upgrade_url");
					info.setUpgrade_url(upgrade_url);
					info.setApp_id(appInfoObj.getString("app_id"));
					boolean mandatory_upgrade = appInfoObj.getBooleanValue("mandatory_upgrade");
					info.setMandatoryUpgrade(mandatory_upgrade);
					// smart upgrdae!
					String smart_url = appInfoObj.getString("smart_url");
					if (smart_url != null && !"".equals(appInfoObj.getString("smart_url"))) {
						info.setSmart_url(appInfoObj.getString("smart_url"));
						info.setSmart_size(appInfoObj.getLongValue("smart_size"));
						info.setSmartUpgrade(true);
					}
					infos.add(info);
				}
				this.mCallBack.success(infos);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};

		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);

	}

	/**
	 * 读取全部应用与分类，并同步本地缓存
	 * 
	 * @param back
	 */
	public void loadAllApps(WBViewCallBack back) {
		// Fetches every app and category plus the ids the user has added. It rebuilds both lists,
		// syncs the stored app table and returns all three in an AllAppInfo.
		RequestParams rp = new RequestParams();
		rp.setRequestType(MXMethod.GET);
		rp.setWbinterface(MXInterface.APPSTORE_ALL_APPS);
		rp.setParams(null);
		rp.setHeaders(null);
		rp.setFiles(null);
		// These flags replace the null set above and request hidden apps and nested categories.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("include_hidden_apps", String.valueOf(true)));
		pairs.add(new BasicNameValuePair("multi_level_category", String.valueOf(true)));
		rp.setParams(pairs);
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				if (response != null) {
					UserAccount account = MXCacheManager.getInstance().getCurrentUser();
					// Without a current identity there is no user id for the stored rows, so null
					// is delivered and nothing is written.
					if (account == null || account.getCurrentIdentity() == null) {
						mCallBack.success(null);
						return;
					} else {
						// The reply is an object with three arrays: added holds app ids as
						// strings, apps the installable apps and categories the category entries.
						// The loops below read all three directly.
						JSONObject indata = (JSONObject) response;
						JSONArray addedJsonArray = indata.getJSONArray("added");
						JSONArray appsJsonArray = indata.getJSONArray("apps");
						JSONArray categoriesJsonArray = indata.getJSONArray("categories");
						List<String> addedAppList = new ArrayList<String>();
						for (int i = 0; i < addedJsonArray.size(); i++) {
							addedAppList.add(addedJsonArray.getString(i));
						}

						// construct the category list.
						List<AppInfo> categoryList = new ArrayList<AppInfo>();
						for (int i = 0; i < categoriesJsonArray.size(); i++) {
							AppInfo info = new AppInfo();
							JSONObject appInfoObj = categoriesJsonArray.getJSONObject(i);
							info.setApp_id(appInfoObj.getString("app_id"));
							info.setOid(appInfoObj.getIntValue("id"));
							info.setName(appInfoObj.getString("name"));
							info.setDescription(appInfoObj.getString("description"));

							info.setNetwork_id(appInfoObj.getIntValue("network_id"));
							info.setAvatar_url(appInfoObj.getString("avatar_url"));
							info.setApp_order(appInfoObj.getIntValue("display_order"));

							info.setCurrent_user_id(account.getCurrentIdentity().getId());

							info.setDepth(appInfoObj.getInteger("depth"));
							info.setBundled_install(appInfoObj.getBooleanValue("bundled_install"));

							List<String> smallAppsList = new ArrayList<String>();
							JSONArray appJsonArr = appInfoObj.getJSONArray("apps");
							if (appJsonArr != null) {
								for (int j = 0; j < appJsonArr.size(); j++) {
									String smallApp = appJsonArr.getString(j);
									smallAppsList.add(smallApp);
								}
							}
							info.setApps(smallAppsList);
							categoryList.add(info);
						}

						// construct the all apps list.

						List<AppInfo> appList = new ArrayList<AppInfo>();
						for (int i = 0; i < appsJsonArray.size(); i++) {
							AppInfo info = new AppInfo();
							JSONObject appInfoObj = appsJsonArray.getJSONObject(i);
							int type = appInfoObj.getIntValue("type");
							info.setType(type);
							info.setApp_id(appInfoObj.getString("app_id"));
							info.setOid(appInfoObj.getIntValue("id"));
							// commonUse
							if (!addedAppList.contains(String.valueOf(info.getOid()))) {
								info.setCommonUse("N");
							}

							info.setName(appInfoObj.getString("name"));
							info.setDescription(appInfoObj.getString("description"));

							info.setNetwork_id(appInfoObj.getIntValue("network_id"));
							info.setAvatar_url(appInfoObj.getString("avatar_url"));
							info.setApp_order(appInfoObj.getIntValue("display_order"));

							info.setCurrent_user_id(account.getCurrentIdentity().getId());

							Boolean auth_enable = appInfoObj.getBoolean("auth_enable");
							info.setAuth_enable(auth_enable != null ? appInfoObj.getBoolean("auth_enable") : false);

							info.setAndroid_launcher(appInfoObj.getString("android_launcher"));
							info.setIs_default_install(appInfoObj.getBooleanValue("is_default_install"));
							info.setPackage_name(appInfoObj.getString("package_name"));
							info.setUpgrade_info_url(appInfoObj.getString("upgrade_info_url"));
							info.setUrl(appInfoObj.getString("url"));
							info.setVersion(appInfoObj.getString("version"));
							info.setVersion_code(appInfoObj.getIntValue("version_code"));
							info.setShow_in_flipper(appInfoObj.getIntValue("show_in_flipper"));
							info.setFlipper_avatar_url(appInfoObj.getString("flipper_avatar_url"));
							try {
								boolean hidden = appInfoObj.getBoolean("hidden");
								info.setHidden(hidden);
							} catch (Exception e) {
								MXLog.e("mx_app_warning", e);
							}

							List<String> appCategoryList = new ArrayList<String>();
							JSONArray appCategoriesJsonArray = appInfoObj.getJSONArray("categories");
							if (appCategoriesJsonArray != null) {
								for (int j = 0; j < appCategoriesJsonArray.size(); j++) {
									String category = appCategoriesJsonArray.getString(j);
									appCategoryList.add(category);
								}
								info.setCategories(appCategoryList);
							}

							info.setMax_version_fingerprint(appInfoObj.getString("max_version_fingerprint"));
							String max_version_size_str = appInfoObj.getString("max_version_size");
							if (!TextUtils.isEmpty(max_version_size_str)) {
								long max_version_size = 0;
								try {
									max_version_size = Long.parseLong(max_version_size_str);
									info.setMax_version_size(max_version_size);
								} catch (Exception e) {
									MXLog.e("mx_app_warning", e);
								}
							}

							boolean intranet_enable = true;
							boolean internet_enable = true;
							try {
								intranet_enable = appInfoObj.getBoolean("intranet_enable");
							} catch (Exception e) {
								MXLog.e("mx_app_warning", e);
							}
							try {
								internet_enable = appInfoObj.getBoolean("internet_enable");
							} catch (Exception e) {
								MXLog.e("mx_app_warning", e);

							}

							info.setIntranet_enable(intranet_enable);
							info.setInternet_enable(internet_enable);

							appList.add(info);

						}

						// update the local cache.
						DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
						// mContext comes from the HTTP callback. The list read here is the
						// baseline for the same merge as in loadCurrentNetworkApps: matched items
						// leave mAppList, and the leftovers are the stale ones.
						List<AppInfo> mAppList = dbHelper.queryAppList(account.getCurrentIdentity().getId());
						List<AppInfo> mForCacheAppList = new ArrayList<AppInfo>();
						for (int g = 0; g < appList.size(); g++) {
							AppInfo serverItem = appList.get(g);
							String serverItemAppID = serverItem.getApp_id();
							if (mAppList != null && !mAppList.isEmpty()) {
								for (int l = 0; l < mAppList.size(); l++) {
									AppInfo localItem = mAppList.get(l);
									if (localItem.getApp_id() != null && !"".equals(localItem.getApp_id())
											&& localItem.getApp_id().equals(serverItemAppID)) {
										mAppList.remove(localItem);
										break;
									}
								}
							}
							mForCacheAppList.add(serverItem);
						}

						// update or insert into the cache.
						if (!mForCacheAppList.isEmpty()) {
							AppCenterController.getInstance().updateAppList(mContext, mForCacheAppList);
						}
						// remove apps不存在于服务端的apps
						if (mAppList != null && !mForCacheAppList.isEmpty()) {
							// Stale rows are deleted only when the server returned some apps, so
							// an empty apps array keeps the table as it was.
							DBStoreHelper.getInstance(mContext).deleteAppList(mAppList);
						}
						// Categories are written straight through the helper and only after the
						// stale pass. If the stored list includes category rows, those rows are
						// absent from the apps array and land in the leftover set. They are then
						// deleted above and restored here, so swapping these steps would remove
						// them.
						dbHelper.updateAppList(categoryList);

						// construct return allAppInfo object.
						AllAppInfo allAppInfo = new AllAppInfo();
						allAppInfo.setAddAppOids(addedAppList);
						allAppInfo.setAllCategoryList(categoryList);
						allAppInfo.setAllAppList(appList);
						// The result carries the parsed server lists and the raw added ids, not
						// the merged database contents.
						mCallBack.success(allAppInfo);
						return;
					}
				} else {
					mCallBack.success(null);
					return;
				}
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}

	/**
	 * 按 app_id 读取单个应用信息，并写入本地缓存
	 * 
	 * @param app_id
	 * @param back
	 */
	public void requestAppInfoByAppId(String app_id, WBViewCallBack back) {
		// Fetches one app by app_id, stores it locally and delivers the bean.
		RequestParams rp = new RequestParams();
		rp.setRequestType(MXMethod.GET);
		rp.setHeaders(null);
		rp.setFiles(null);
		rp.setWbinterface(MXInterface.APPSTORE_APPS_INFO.insertParam(app_id));
		MXHttpCallBack callBack = new MXHttpCallBack() {
			@Override
			public void success(Object response) {
				UserAccount account = MXCacheManager.getInstance().getCurrentUser();
				JSONObject appInfoObj = (JSONObject) response;
				AppInfo info = new AppInfo();

				// The single reply object is parsed like the installable-app branch of loadApps.
				// type is copied but not branched on, so only the app fields are read.
				info.setType(appInfoObj.getIntValue("type"));

				info.setApp_id(appInfoObj.getString("app_id"));
				info.setOid(appInfoObj.getIntValue("id"));
				// commonUse is set to N unconditionally; this method reads no added list to
				// compare against.
				info.setCommonUse("N");
				info.setName(appInfoObj.getString("name"));
				info.setDescription(appInfoObj.getString("description"));

				info.setNetwork_id(appInfoObj.getIntValue("network_id"));
				info.setAvatar_url(appInfoObj.getString("avatar_url"));
				info.setApp_order(appInfoObj.getIntValue("display_order"));

				// The row is tagged with the identity that is current when the reply arrives, not
				// when the request was made.
				info.setCurrent_user_id(account.getCurrentIdentity().getId());

				Boolean auth_enable = appInfoObj.getBoolean("auth_enable");
				info.setAuth_enable(auth_enable != null ? appInfoObj.getBoolean("auth_enable") : false);

				info.setAndroid_launcher(appInfoObj.getString("android_launcher"));
				info.setIs_default_install(appInfoObj.getBooleanValue("is_default_install"));
				info.setPackage_name(appInfoObj.getString("package_name"));
				info.setUpgrade_info_url(appInfoObj.getString("upgrade_info_url"));
				info.setUrl(appInfoObj.getString("url"));
				info.setVersion(appInfoObj.getString("version"));
				info.setVersion_code(appInfoObj.getIntValue("version_code"));
				info.setShow_in_flipper(appInfoObj.getIntValue("show_in_flipper"));
				info.setFlipper_avatar_url(appInfoObj.getString("flipper_avatar_url"));
				try {
					boolean hidden = appInfoObj.getBoolean("hidden");
					info.setHidden(hidden);
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}

				List<String> categoryList = new ArrayList<String>();
				JSONArray categoriesJsonArray = appInfoObj.getJSONArray("categories");
				if (categoriesJsonArray != null) {
					for (int j = 0; j < categoriesJsonArray.size(); j++) {
						String category = categoriesJsonArray.getString(j);
						categoryList.add(category);
					}
					info.setCategories(categoryList);
				}

				info.setMax_version_fingerprint(appInfoObj.getString("max_version_fingerprint"));
				String max_version_size_str = appInfoObj.getString("max_version_size");
				if (!TextUtils.isEmpty(max_version_size_str)) {
					long max_version_size = 0;
					try {
						max_version_size = Long.parseLong(max_version_size_str);
						info.setMax_version_size(max_version_size);
					} catch (Exception e) {
						MXLog.e("mx_app_warning", e);
					}
				}

				boolean intranet_enable = true;
				boolean internet_enable = true;
				try {
					intranet_enable = appInfoObj.getBoolean("intranet_enable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);
				}
				try {
					internet_enable = appInfoObj.getBoolean("internet_enable");
				} catch (Exception e) {
					MXLog.e("mx_app_warning", e);

				}

				info.setIntranet_enable(intranet_enable);
				info.setInternet_enable(internet_enable);
				// update the local cache.
				List<AppInfo> mForCacheAppList = new ArrayList<AppInfo>();
				// The single app is upserted through the helper directly, with no stale-row pass,
				// so the other stored apps are untouched.
				mForCacheAppList.add(info);
				DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
				dbHelper.updateAppList(mForCacheAppList);
				this.mCallBack.success(info);
			}

			@Override
			public void failure(MXError mxError) {
				mCallBack.failure(mxError);
			}
		};
		callBack.setViewCallBack(back);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
		httpClient.execute(rp);
	}
}
