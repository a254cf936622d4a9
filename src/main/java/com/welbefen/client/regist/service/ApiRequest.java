/*
 * Wraps each registration and password-recovery endpoint in one method that builds form
 * parameters, sends the request through the MXAPI singleton for the given context, and passes the
 * outcome to the caller's callback. Every method creates its own anonymous MXRequestCallBack that
 * forwards failures unchanged. Most methods also forward the raw response string, but both
 * requestSMSCode overloads first parse the JSON and pass on only its desc field. No method here
 * needs another to have run first, so the order of steps is left to the callers.
 */
package com.welbefen.client.regist.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.regist.AttrsParams;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiRequest {

	/**
	 * HTTP verbs passed to invokeRequest as its first argument: the checks, code sending and
	 * register use POST, setPassWord alone uses PUT, and the attribute and captcha fetches use
	 * GET.
	 */
	public static final String REQUEST_GET = "GET";

	public static final String REQUEST_POST = "POST";

	public static final String REQUEST_PUT = "PUT";

	/**
	 * 发送短信验证码
	 */
	public static final String REGIST_SEND_AUTH_CODE = "/api/v1/registers/send_auth_code";

	/**
	 * 忘记密码发送验证码
	 */
	public static final String FORGET_PASSWORD_SEND_CODE = "/api/v1/forget_password/send_auth_code";

	/**
	 * 检测手机号是否已注册
	 */
	public static final String REGIST_MOBILE_EXISTS = "/api/v1/registers/mobile_exists";

	/**
	 * 检测邮箱是否已注册
	 */
	public static final String REGIST_EMAIL_EXISTS = "/api/v1/registers/mobile_exists";

	/**
	 * 注册验证短信验证码
	 */
	public static final String REGIST_VALIDATE_AUTH_CODE = "/api/v1/registers/validate_auth_code";

	/**
	 * 忘记密码验证验证码
	 */
	public static final String FORGET_PASSWORD_VALIDATE_CODE = "/api/v1/forget_password/validate_auth_code";

	/**
	 * 注册账号
	 */
	public static final String REGIST = "/api/v1/registers";

	/**
	 * 忘记密码设置新密码
	 */
	public static final String FORGET_PASSWORD_RESET = "/api/v1/forget_password/reset_password";

	/**
	 * 获取注册信息
	 */
	public static final String REGIST_FILL_OUT_ATTRS = "/api/v1/registers/fillout_attrs";

	/**
	 * 获取hash和图形验证码
	 */
	public static final String HASH_AND_GRAPHIC_VERIFICATION_CODE = "/captcha/create";

	/**
	 * 判断密码强度
	 */
	public static final String VALIDATE_PASSWORD = "/api/v1/password/strength";

	private List<AttrsParams> attrsParamsList = new ArrayList<AttrsParams>();

	/**
	 * 注册步骤拉取注册信息
	 *
	 * @param context
	 * @param requestCallBack
	 */
	public void getRegistAttrs(Context context, final MXRequestCallBack requestCallBack) {

		// No form parameters are sent, and the body reaches the caller unparsed, so the caller
		// must decode the attribute data itself.
		MXAPI.getInstance(context).invokeRequest(REQUEST_GET, REGIST_FILL_OUT_ATTRS, null, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param context
	 * @param mobile
	 * @param url
	 * @param requestCallBack
	 */
	public void requestSMSCode(Context context, String mobile, String url, final MXRequestCallBack requestCallBack) {

		// url comes from the caller, so the same one-field body can be posted to either send-code
		// path, for example REGIST_SEND_AUTH_CODE or FORGET_PASSWORD_SEND_CODE.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, url, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				// Only the desc string is passed on. If the body parses to null or to an object
				// with no keys, neither onSuccess nor onFailure of the caller's callback runs, so
				// a screen waiting on it gets no answer. A body without desc yields
				// onSuccess(null).
				JSONObject jsonObject = JSONObject.parseObject(result);
				if (jsonObject != null && jsonObject.size() > 0) {
					String desc = jsonObject.getString("desc");
					requestCallBack.onSuccess(desc);
				}
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 发送短信验证码-带图形验证码
	 * 
	 * @param context
	 * @param mobile
	 * @param captchaHash
	 * @param captchaCode
	 * @param url
	 * @param reset_password
	 * @param requestCallBack
	 */
	public void requestSMSCode(Context context, String mobile, String captchaHash, String captchaCode, String url, boolean reset_password,
			final MXRequestCallBack requestCallBack) {

		// captcha_hash and captcha_code are sent together with the mobile field in a single POST.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		nameValuePairs.add(new BasicNameValuePair("captcha_hash", captchaHash));
		// The typed code is lowercased before it is sent, so input "Xy7K" is posted as "xy7k".
		// captchaCode must not be null, or this line throws NullPointerException before any
		// request is made.
		nameValuePairs.add(new BasicNameValuePair("captcha_code", captchaCode.toLowerCase()));
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, url, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				// Same desc-only handling as the shorter overload, including no callback at all
				// for a null or empty parse result.
				JSONObject jsonObject = JSONObject.parseObject(result);
				if (jsonObject != null && jsonObject.size() > 0) {
					String desc = jsonObject.getString("desc");
					requestCallBack.onSuccess(desc);
				}
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 注册时验证手机号是否存在
	 * 
	 * @param context
	 * @param mobile
	 * @param requestCallBack
	 */
	public void checkRegistered(Context context, String mobile, final MXRequestCallBack requestCallBack) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		// The raw response is forwarded, which leaves the caller to read whether the number is
		// already taken.
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, REGIST_MOBILE_EXISTS, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 注册时验证邮箱是否存在
	 * 
	 * @param context
	 * @param email
	 * @param requestCallBack
	 */
	public void checkEmailExists(Context context, String email, final MXRequestCallBack requestCallBack) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", email));
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, REGIST_EMAIL_EXISTS, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 验证短信验证码
	 * 
	 * @param context
	 * @param smsCode
	 * @param mobile
	 * @param url
	 * @param requestCallBack
	 */
	public void checkSMSCode(Context context, String smsCode, String mobile, String url, final MXRequestCallBack requestCallBack) {
		// Posts mobile and auth_code to the url the caller chooses, so REGIST_VALIDATE_AUTH_CODE
		// and FORGET_PASSWORD_VALIDATE_CODE can both be reached through this one method.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		nameValuePairs.add(new BasicNameValuePair("auth_code", smsCode));
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, url, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 设置注册密码
	 * 
	 * @param context
	 * @param mobile
	 * @param password
	 * @param confirmPassword
	 * @param attributeVal
	 * @param requestCallBack
	 */
	public void register(Context context, String mobile, String password, String confirmPassword, Map<String, String> attributeVal, final MXRequestCallBack requestCallBack) {
		// The three fixed fields always come first in the body, and any extra attribute pairs
		// follow them.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("confirm_password", confirmPassword));
		// A null map simply means no extra attributes. Each key becomes one form field, in the
		// map's own iteration order. A key such as "mobile" in the map adds a second field of that
		// name rather than replacing the first, and a null value is sent as a pair with a null
		// value.
		if (attributeVal != null) {
			Set<String> keys = attributeVal.keySet();
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, attributeVal.get(key)));
			}
		}
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, REGIST, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 设置忘记密码
	 * 
	 * @param context
	 * @param mobile
	 * @param password
	 * @param password_confirmation
	 * @param requestCallBack
	 */
	public void setPassWord(Context context, String mobile, String password, String password_confirmation, final MXRequestCallBack requestCallBack) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("confirm_password", password_confirmation));
		// Unlike the other calls this one uses PUT. The password_confirmation argument is sent
		// under the key confirm_password, the same key that register uses.
		MXAPI.getInstance(context).invokeRequest(REQUEST_PUT, FORGET_PASSWORD_RESET, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 判断密码安全强度
	 * 
	 * @param context
	 * @param password
	 * @param requestCallBack
	 */
	public void validatePassword(Context context, String password, final MXRequestCallBack requestCallBack) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("password", password));
		// Only the password is sent, and the strength verdict comes back in the raw response for
		// the caller to interpret.
		MXAPI.getInstance(context).invokeRequest(REQUEST_POST, VALIDATE_PASSWORD, nameValuePairs, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}

	/**
	 * 获取哈希和图形验证码
	 * 
	 * @param context
	 * @param url
	 * @param requestCallBack
	 */
	public void requestGraphicVerificationCode(Context context, String url, final MXRequestCallBack requestCallBack) {

		// An empty list is passed, so this is a GET with no parameters to the url the caller
		// chooses. The response is forwarded untouched.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		MXAPI.getInstance(context).invokeRequest(REQUEST_GET, url, params, null, null, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				requestCallBack.onSuccess(result);
			}

			@Override
			public void onFailure(MXError error) {
				requestCallBack.onFailure(error);
			}
		});
	}
}
