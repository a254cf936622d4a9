/*
 * Wraps each health-related server call in the same steps. Each call builds a RequestParams with
 * the method, endpoint and any form fields or files, then creates an anonymous MXHttpCallBack that
 * turns the reply into a bean or passes it on unchanged. It then attaches the caller's
 * WBViewCallBack and starts an MXHttpClientAsync. Each method returns at once; results and MXError
 * failures arrive later through the inherited mCallBack. The class keeps no state of its own, so
 * one instance can serve any number of calls.
 */
package com.welbefen.kit.health.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.bean.HealthAppInfo;
import com.welbefen.kit.health.bean.HealthMainPageInfo;
import com.welbefen.kit.health.bean.HealthPraiseMePO;
import com.welbefen.kit.health.bean.HealthSettingPO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HealthService {

	/**
	 * Get application information
	 * 
	 * @param app_id
	 * @param back
	 */
	public void getAppInfo(String app_id, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setHeaders(null);
		params.setFiles(null);
		// insertParam places app_id into the APPSTORE_APPS_INFO endpoint, so the id is sent as
		// part of the interface and not as a form field.
		params.setWbinterface(MXInterface.APPSTORE_APPS_INFO.insertParam(app_id));

		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				// The reply is cast straight to a JSONObject, and only these four keys reach
				// HealthAppInfo; a key that is missing leaves that string null.
				JSONObject jsonObject = (JSONObject) o;
				HealthAppInfo info = new HealthAppInfo();
				info.setApp_id(jsonObject.getString("app_id"));
				info.setAvatar_url(jsonObject.getString("avatar_url"));
				info.setDescription(jsonObject.getString("description"));
				info.setName(jsonObject.getString("name"));
				mCallBack.success(info);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		// The view callback is attached before execute, so it is in place before the asynchronous
		// request can finish.
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * Get personal setting information
	 * 
	 * @param back
	 */
	public void getSettingInfo(WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setHeaders(null);
		params.setFiles(null);
		params.setWbinterface(MXInterface.HEALTH_GET_SETTING_INFO);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				JSONObject object = (JSONObject) o;
				HealthSettingPO po = new HealthSettingPO();
				po.setAccount_id(object.getInteger("account_id"));
				po.setImage_url(object.getString("image_url"));
				po.setJoin_ranking(object.getBoolean("join_ranking"));
				po.setRev_like(object.getBoolean("rev_like"));
				po.setRev_ranking(object.getBoolean("rev_ranking"));
				mCallBack.success(po);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * Whether to join the list
	 * 
	 * @param is_join
	 *            Whether to join the list
	 * @param back
	 */
	public void postJoinRanking(boolean is_join, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setHeaders(null);
		params.setFiles(null);
		params.setWbinterface(MXInterface.HEALTH_JOIN_RANKING.insertParam(is_join));
		// An empty parameter list is set, so no form fields go with this POST; the flag itself
		// travels in the endpoint through insertParam.
		params.setParams(new ArrayList<NameValuePair>());
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				// The raw reply passes through unparsed, so the caller gets whatever object the
				// HTTP layer produced.
				mCallBack.success(o);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * Whether to receive the list
	 * 
	 * @param is_rev_ranking
	 *            Whether to receive the list
	 * @param back
	 */
	public void postRevRanking(boolean is_rev_ranking, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(new ArrayList<NameValuePair>());
		params.setWbinterface(MXInterface.HEALTH_REV_RANKING.insertParam(is_rev_ranking));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				mCallBack.success(o);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * 是否接收点赞通知
	 * 
	 * @param is_rev_like
	 * @param back
	 */
	public void postRevLike(boolean is_rev_like, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(new ArrayList<NameValuePair>());
		// Same shape as postRevRanking, differing only in the HEALTH_REV_LIKE endpoint.
		params.setWbinterface(MXInterface.HEALTH_REV_LIKE.insertParam(is_rev_like));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				mCallBack.success(o);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * 获取收到赞的人员列表
	 * 
	 * @param date
	 *            日期
	 * @param back
	 */
	public void getPraiseMeData(String date, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setHeaders(null);
		params.setFiles(null);
		params.setWbinterface(MXInterface.HEALTH_GET_PRAISE_ME.insertParam(date));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				// A null reply is forwarded as a success with null, so callers must treat null as
				// no data, distinct from an empty list.
				if (o == null) {
					mCallBack.success(null);
					return;
				}
				List<HealthPraiseMePO> list = new ArrayList<HealthPraiseMePO>();
				HealthPraiseMePO po;
				// A non-null reply must be a JSON array. Each element becomes one HealthPraiseMePO
				// in array order, with avatar_url stored as the image URL and user_name stored as
				// the name.
				JSONArray jsonObjects = (JSONArray) o;
				for (int i = 0; i < jsonObjects.size(); i++) {
					JSONObject object = jsonObjects.getJSONObject(i);
					po = new HealthPraiseMePO();
					po.setDate(object.getString("running_date"));
					po.setAccount_id(object.getInteger("account_id"));
					po.setImage_url(object.getString("avatar_url"));
					po.setName(object.getString("user_name"));
					po.setTime(object.getLong("time"));
					list.add(po);
				}
				mCallBack.success(list);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * 向某个人指定日期点赞
	 *
	 * @param userId
	 *            用户id
	 * @param date
	 *            日期
	 * @param back
	 */
	public void postPraisePeople(int userId, String date, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setHeaders(null);
		params.setFiles(null);
		params.setParams(new ArrayList<NameValuePair>());
		// The user id is turned into a string and, together with date, placed into the
		// HEALTH_POST_PRAISE endpoint; the form list stays empty.
		params.setWbinterface(MXInterface.HEALTH_POST_PRAISE.insertParam(String.valueOf(userId), date));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				mCallBack.success(o);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * Appends a query string to ranking_user from whichever of step and userId are non-empty, then
	 * fetches the ranking data with it.
	 */
	public void getRankingPoly(String ranking_user, String step, String userId, boolean half, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setHeaders(null);
		params.setFiles(null);
		String value = "";
		// There are four cases, chosen by whether step and userId are empty, and both empty falls
		// back to step=0. For example, ranking_user "r", step "500" and userId "" give
		// "r?step=500".
		if (!TextUtils.isEmpty(step) && !TextUtils.isEmpty(userId)) {
			value = ranking_user + "?step=" + step + "&user_id=" + userId;
		} else if (TextUtils.isEmpty(step) && !TextUtils.isEmpty(userId)) {
			value = ranking_user + "?user_id=" + userId;
		} else if (!TextUtils.isEmpty(step) && TextUtils.isEmpty(userId)) {
			value = ranking_user + "?step=" + step;
		} else {
			value = ranking_user + "?step=0";
		}
		// Every branch above leaves a question mark in value, so half is appended with an
		// ampersand: the example becomes "r?step=500&half_past_ten=true".
		if (half) {
			value += value.contains("?") ? "&half_past_ten=true" : "?half_past_ten=true";
		}
		// The whole composed string, query included, goes through insertParam into
		// HEALTH_GET_RANKING_POLY.
		params.setWbinterface(MXInterface.HEALTH_GET_RANKING_POLY.insertParam(value));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				if (o == null) {
					mCallBack.success(null);
					return;
				}
				// The reply is not parsed here; both branches hand the raw value, null or not, to
				// the caller.
				mCallBack.success(o);
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * 获取主页数据
	 * 
	 * @param user_id
	 *            要查看的用户id
	 * @param range
	 *            范围
	 * @param back
	 *            回调函数
	 */
	public void getMainPageInfos(int user_id, String range, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.GET);
		params.setHeaders(null);
		params.setFiles(null);
		List<NameValuePair> param = new ArrayList<>();
		// range is the only named parameter, while user_id goes into the endpoint through
		// insertParam.
		param.add(new BasicNameValuePair("range", range));
		params.setParams(param);
		params.setWbinterface(MXInterface.HEALTH_MAIN_PAGE.insertParam(String.valueOf(user_id)));
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				JSONObject jsonObject = (JSONObject) o;
				// A null reply becomes a success with null, and the mCallBack check keeps a
				// missing callback from throwing.
				if (jsonObject == null) {
					if (mCallBack != null) {
						mCallBack.success(null);
					}
					return;
				}
				HealthMainPageInfo po = new HealthMainPageInfo();
				// getIntValue yields 0 for an absent key, so a reply without ids still builds a
				// bean.
				po.setAccount_id(jsonObject.getIntValue("account_id"));
				po.setUser_id(jsonObject.getIntValue("user_id"));
				po.setAvatar_url(jsonObject.getString("avatar_url"));
				po.setImage_url(jsonObject.getString("image_url"));
				JSONArray array = jsonObject.getJSONArray("steps");
				List<Integer> steps = new ArrayList<>();
				// A missing or empty steps array leaves an empty list, so setSteps always receives
				// a list, never null.
				if (array != null && !array.isEmpty()) {
					for (int i = 0; i < array.size(); i++) {
						steps.add(array.getInteger(i).intValue());
					}
				}
				po.setSteps(steps);
				if (mCallBack != null) {
					mCallBack.success(po);
				}
			}

			@Override
			public void failure(MXError error) {
				if (mCallBack != null) {
					mCallBack.failure(error);
				}
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

	/**
	 * 上传步数排名榜封面图片
	 * 
	 * @param path
	 *            图片地址
	 * @param back
	 *            回调函数
	 */
	public void uploadMainPageBg(String path, WBViewCallBack back) {
		RequestParams params = new RequestParams();
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.HEALTH_MAIN_PAGE_AVATAR);
		params.setHeaders(null);
		List<UploadFile> files = new ArrayList<>();
		File file = new File(path);
		// The file at path, wrapped in UploadFile, is the only payload; no form parameters are set
		// for this POST.
		files.add(new UploadFile(file));
		params.setFiles(files);
		MXHttpCallBack callBack = new MXHttpCallBack() {

			@Override
			public void success(Object o) {
				// Both success and failure check mCallBack for null before forwarding the raw
				// reply or the error.
				if (mCallBack != null) {
					mCallBack.success(o);
				}
			}

			@Override
			public void failure(MXError error) {
				if (mCallBack != null) {
					mCallBack.failure(error);
				}
			}
		};
		callBack.setViewCallBack(back);
		new MXHttpClientAsync(callBack).execute(params);
	}

}
