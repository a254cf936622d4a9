/*
 * Wraps the client's login, verification-code, password, registration and device-check endpoints
 * as asynchronous calls through the MXAPI singleton for the given context. Each method follows the
 * same path: it fills a list of form name/value pairs, picks an HTTP verb and one of the path
 * constants, and hands invokeRequest an anonymous MXRequestCallBack that relays the outcome to the
 * caller's callback. Success handling differs by method. Most forward the raw response. Some parse
 * it into SendCodeInfo and forward only when its status is 200. A few reduce one JSON field to the
 * text "true" or "false". Failures are relayed unchanged, and in two methods the base handler runs
 * first. The object has no fields beyond static constants, so any instance behaves the same.
 */
package com.welbefen.client.login;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用来获取验证码的工具类
 */

public class AuthCodeApi {
    /**
     * Endpoint paths carry no host part; each is passed unchanged as the second argument of
     * invokeRequest, paired with the verb chosen by the method that uses it.
     */
    private static final String REQUEST_AUTH_CODE = "/api/v1/auth_code";

    private static final String REQUEST_AUTH_CODE_LOGIN_WITH_PHONE = "/api/v1/auth_code/login/send";

    private static final String REQUEST_AUTH_CODE_VALIDATE_LOGIN_WITH_PHONE = "/api/v1/auth_code/login";

    private static final String REQUEST_AUTH_CODE_VALIDATE_FIRST_LOGIN_WITH_PHONE = "/api/v1/auth_code/login/validate";

    private static final String REQUEST_AUTH_CODE_SEND_FORGET_PASSWORD = "/api/v1/auth_code/login/forget_password/send";

    private static final String REQUEST_AUTH_CODE_VALIDATE_FORGET_PASSWORD = "/api/v1/auth_code/login/forget_password/validate";

    private static final String REQUEST_AUTH_CODE_RESET_PASSWORD = "/api/v1/password/reset";

    private static final String REQUEST_AUTH_CODE_VALIDATE_CHANGE_MOBILE = "/api/v1/auth_code/change_mobile/validate_and_save";

    private static final String REQUEST_AUTH_CODE_SEND_CHANGE_MOBILE = "/api/v1/auth_code/change_mobile/send";

    private static final String REQUEST_AUTH_CODE_CHECK_PASSWORD = "/api/v1/users/check/account_accessible";

    /**
     * Public, unlike most paths here, so code outside this class can reference it; inside the
     * class, sendForgetPasswordAuthCode posts to it.
     */
    public static final String REQUEST_FORGET_PASSWORD_SEND_CODE = "/api/v1/forget_password/send_auth_code";

    private static final String REQUEST_AUTH_CODE_SEND_FIRST_LOGIN = "/api/v1/auth_code/send/first_login";

    private static final String REQUEST_AUTH_CODE_VALIDATE_FIRST_LOGIN = "/api/v1/auth_code/validate/first_login";

    private static final String REQUEST_AUTH_CODE_SEND_FIRST_DEVICE = "/api/v1/auth_code/send/first_device";

    private static final String REQUEST_AUTH_CODE_VALIDATE_FIRST_DEVICE = "/api/v1/auth_code/validate/first_device";

    private static final String REQUEST_FIEST_LOGIN_RESET_PASSWROD = "/api/v1/first_login/password/reset";

    private static final String REQUEST_FIRST_LOGIN_VALIDATE_CHECK_EMAIL = "/api/v1/users/check/email/unique";

    private static final String REQUEST_FIRST_LOGIN_VALIDATE_SET_PASSWORD_VERIFY = "/api/v1/password/validation";

    private static final String REQUEST_FIRST_LOGIN_VALIDATE_REAL_NAME = "/api/v1/users/check/login_name";

    private static final String REQUEST_AUTH_USERS_CHECK_CURRENT_ACCOUNT = "/api/v1/users/check/current_account";

    private static final String REQUEST_AUTH_USERS_CHECK_DEVICE = "/api/v1/users/check/device";

    /**
     * Uses a different prefix from the /api/v1 paths; only checkMDMDeviceRegister posts to it.
     */
    private static final String REQUEST_AUTH_MDM_DEVICE_REGISER = "/mxmdm/Device/deviceRegist/verify";

    /**
     * Public path used by register with POST.
     */
    public static final String REQUEST_REGISTER = "/api/v1/registers";

    /**
     * Public path, and the only one here sent with PUT, by setPassWord.
     */
    public static final String FORGET_PASSWORD_RESET = "/api/v1/forget_password/reset_password";

    /**
     * Public path used by sendRegisterAuthCode to request a code for a new account.
     */
    public static final String REQUEST_REGISTER_SEND_CODE = "/api/v1/registers/send_auth_code";

    private static final String REQUEST_REAL_NAME_AUTHENTICATION = "/api/v1/user_infos/bind_real_name";

    /**
     * 请求成功后返回码
     */
    public static final int REQUEST_RESULT_SUCCESS_CODE = 200;


    /**
     * Posts the device uuid to the MDM registration check, identified by at most one of user name
     * or phone, and relays both outcomes to the caller without changing them.
     */
    public void checkMDMDeviceRegister(Context context, String userName, String mobile, String uuid, final MXRequestCallBack mxRequestCallBack) {

        List<NameValuePair> params = new ArrayList<>();
        // User name takes priority. If both values are given, the phone is not sent. If both are
        // null or empty, the request carries only uuid. For example, an empty userName with a
        // filled mobile yields the pairs phone and uuid.
        if (!TextUtils.isEmpty(userName)) {
            params.add(new BasicNameValuePair("user_name", userName));
        } else if (!TextUtils.isEmpty(mobile)) {
            params.add(new BasicNameValuePair("phone", mobile));
        }
        // Added unconditionally after the identity pair, so uuid is always the last field in the
        // request.
        params.add(new BasicNameValuePair("uuid", uuid));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_MDM_DEVICE_REGISER, params, null, null, new MXRequestCallBack(context) {

            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);

            }

            @Override
            public void onFailure(MXError mxError) {
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }

    /**
     * 检查账户用户能否登录
     *
     * @param context
     * @param loginName
     * @param mxRequestCallBack
     */
    public void checkCurrentAccount(Context context, String loginName, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login_name", loginName));
        // String.valueOf(true) produces the text "true", so this flag is sent the same way as the
        // quoted "true" literals elsewhere in the class.
        params.add(new BasicNameValuePair("no_phone_validation", String.valueOf(true)));
        MXAPI.getInstance(context).invokeRequest("POST",
                REQUEST_AUTH_USERS_CHECK_CURRENT_ACCOUNT, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });

    }

    /**
     * 检查设备是否注册
     *
     * @param context
     * @param loginName
     * @param uuid
     * @param mxRequestCallBack
     */
    public void checkDevice(Context context, String loginName, String uuid, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login_name", loginName));
        // The device id goes under the key device_uuid here, while checkMDMDeviceRegister sends it
        // as uuid; keep each key matched to its own endpoint.
        params.add(new BasicNameValuePair("device_uuid", uuid));
        // Success is forwarded to the caller. Failure runs the base callback bound to the context
        // and is then forwarded to mxRequestCallBack.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_USERS_CHECK_DEVICE, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                super.onFailure(mxError);
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }

    /**
     * 根据手机号获取验证码
     *
     * @param context
     * @param phone
     * @param mxRequestCallBack
     */
    public void sendLoginAuthCode(Context context, String phone, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("phone", phone));
        // The login code request sends the number under the key phone and passes the raw response
        // through unchanged.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_LOGIN_WITH_PHONE, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }

    /**
     * @param context
     * @param phone
     * @param mxRequestCallBack
     */
    public void sendRegisterAuthCode(Context context, String phone, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("mobile", phone));
        // The register flow sends the number under the key mobile, not phone as in
        // sendLoginAuthCode; the two keys must not be swapped between methods.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_REGISTER_SEND_CODE, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }

    /**
     * 根据手机号验证码验证 mobile phone
     *
     * @param context           主上下文
     * @param phone             手机号
     * @param authCode          验证码
     * @param mxRequestCallBack
     */
    public void loginWithPhone(Context context, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        // The client id is read from the kit configuration at call time, and the chain is
        // dereferenced without a check, so MXKit must already be configured before this method
        // runs.
        params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
        // Sent as the fixed text "true" with every phone login; callers cannot turn it off through
        // this method.
        params.add(new BasicNameValuePair("include_register", "true"));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_LOGIN_WITH_PHONE, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }

    /**
     * 首次登陆检验手机验证码
     *
     * @param context
     * @param phone
     * @param authCode
     * @param mxRequestCallBack
     */
    public void firstLoginWithPhoneVerifyCode(Context context, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_FIRST_LOGIN_WITH_PHONE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        // Converts the body to SendCodeInfo and compares its status with
                        // REQUEST_RESULT_SUCCESS_CODE. A body with status 200 is forwarded whole.
                        // For any other status, this wrapper invokes neither of the caller's
                        // methods.
                        SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
                        if (sendCodeInfo.getStatus() == REQUEST_RESULT_SUCCESS_CODE) {
                            mxRequestCallBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 发送第一次登陆验证码
     *
     * @param context
     * @param mxRequestCallBack
     */
    public void sendFirstLogin(Context context, String phone, String loginName, String uuid, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("login_name", loginName));
        // Request fields are login_name, device_uuid and phone, in that order. Each value is added
        // as given, with no empty check.
        params.add(new BasicNameValuePair("device_uuid", uuid));
        params.add(new BasicNameValuePair("phone", phone));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_SEND_FIRST_LOGIN, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        // Unlike firstLoginWithPhoneVerifyCode, the caller receives only the
                        // description text from SendCodeInfo, not the full response, and only when
                        // the status equals 200.
                        SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
                        if (sendCodeInfo.getStatus() == REQUEST_RESULT_SUCCESS_CODE) {
                            mxRequestCallBack.onSuccess(sendCodeInfo.getDesc());
                        }
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 设备受控
     *
     * @param context
     * @param loginName
     * @param uuid
     * @param mxRequestCallBack
     */
    public void sendFirstDevice(Context context, String loginName, String uuid, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("device_uuid", uuid));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_SEND_FIRST_DEVICE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        // Uses the same gating as sendFirstLogin: the status must equal 200 before
                        // the description alone reaches the caller. The request carries login name
                        // and device uuid but no phone.
                        SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
                        if (sendCodeInfo.getStatus() == REQUEST_RESULT_SUCCESS_CODE) {
                            mxRequestCallBack.onSuccess(sendCodeInfo.getDesc());
                        }
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 获取忘记密码验证码
     *
     * @param context
     * @param phone
     * @param mxRequestCallBack
     */
    public void sendForgetPasswordAuthCode(Context context, String phone, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("mobile", phone));
        // Posts to the public forget-password path with the number under mobile. The raw response
        // is forwarded without any status check, unlike the change-mobile send.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_FORGET_PASSWORD_SEND_CODE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 获取修改手机号验证码
     *
     * @param context
     * @param mobile
     * @param mxRequestCallBack
     */
    public void sendChangeMobileAuthCode(Context context, String mobile, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        //get auth-code
        params.add(new BasicNameValuePair("phone", mobile));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_SEND_CHANGE_MOBILE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        // The change-mobile send reduces a status-200 reply to its description
                        // string. Other statuses produce no callback from this wrapper.
                        SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
                        if (sendCodeInfo.getStatus() == REQUEST_RESULT_SUCCESS_CODE) {
                            mxRequestCallBack.onSuccess(sendCodeInfo.getDesc());
                        }
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 首次登陆验证
     *
     * @param context
     * @param loginName
     * @param phone
     * @param authCode
     * @param mxRequestCallBack
     */
    public void validateFirstLogin(Context context, String loginName, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        // Alongside login name, phone and code, this request sends no_phone_validation as "true",
        // the same flag used by checkCurrentAccount and firstLoginResetPassword.
        params.add(new BasicNameValuePair("no_phone_validation", String.valueOf(true)));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_FIRST_LOGIN, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 检验首次设备验证码
     *
     * @param context
     * @param loginName
     * @param phone
     * @param authCode
     * @param mxRequestCallBack
     */
    public void validateFirstDevice(Context context, String loginName, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        // The fields match validateFirstLogin except that no no_phone_validation flag is sent. The
        // response reaches the caller raw, without SendCodeInfo parsing.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_FIRST_DEVICE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 检验忘记密码
     *
     * @param context
     * @param phone
     * @param authCode
     * @param mxRequestCallBack
     */
    public void validateForgetPassword(Context context, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        // Forget-password validation posts only phone and code and relays both outcomes unchanged.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_FORGET_PASSWORD, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 验证修改手机号
     *
     * @param context
     * @param phone
     * @param authCode
     * @param mxRequestCallBack
     */
    public void validateChangeMobile(Context context, String phone, String authCode, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        // Each change-mobile validation also sends change_login_name as the fixed text "true".
        params.add(new BasicNameValuePair("change_login_name", "true"));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_VALIDATE_CHANGE_MOBILE, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        // The base failure handling runs before the caller is told, as in
                        // checkDevice; the caller's onFailure receives the same MXError object.
                        super.onFailure(mxError);
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 发送检验完成，重置密码
     *
     * @param context
     * @param phone
     * @param authCode
     * @param newPassword
     * @param mxRequestCallBack
     */
    public void resetPassword(Context context, String phone, String authCode, String loginName, String newPassword, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        // One nonce string is passed to encryptString and is also sent in the nonce field.
        // Fetching it once keeps the two values identical, so it must be obtained before the
        // password field is built.
        String nonce = MXAPI.getInstance(context).getRawKeyByTime();
        params.add(new BasicNameValuePair("nonce", nonce));
        // The new password is added only in the form returned by encryptString with that nonce,
        // never as the raw argument.
        params.add(new BasicNameValuePair("password", MXAPI.getInstance(context).encryptString(nonce, newPassword)));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("auth_code", authCode));
        params.add(new BasicNameValuePair("login_name", loginName));
        // As in loginWithPhone, this reads the client id from the kit configuration, so MXKit must
        // be configured first.
        params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_RESET_PASSWORD, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        // The full response is forwarded only when the parsed SendCodeInfo status
                        // equals 200; otherwise this wrapper calls nothing on the caller's
                        // callback.
                        SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
                        if (sendCodeInfo.getStatus() == REQUEST_RESULT_SUCCESS_CODE) {
                            mxRequestCallBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 忘记密码重置密码
     *
     * @param context
     * @param phone
     * @param verity
     * @param password
     * @param requestCallBack
     */
    public void setPassWord(Context context, String phone, String password, String verity, final MXRequestCallBack requestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", phone));
        // The signature order is phone, password, verity, while the comment above lists verity
        // first. The third argument becomes password and the fourth becomes confirm_password. Both
        // are sent as given, with no nonce step.
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("confirm_password", verity));
        // PUT is used here, unlike every other request in the class, which posts.
        MXAPI.getInstance(context).invokeRequest("PUT", FORGET_PASSWORD_RESET, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                requestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                requestCallBack.onFailure(mxError);
            }
        });
    }

    /**
     * 注册
     *
     * @param context
     * @param phone
     * @param verify
     * @param password
     * @param requestCallBack
     */
    public void register(Context context, String phone, String verify, String password, final MXRequestCallBack requestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        // The arguments arrive as phone, verify, password. Verify is sent under auth_code and
        // phone under mobile, so swapping the last two arguments would send the code as the
        // password.
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("auth_code", verify));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_REGISTER, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                requestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError mxError) {
                requestCallBack.onFailure(mxError);
            }
        });
    }

    /**
     * 首次登陆重置密码
     *
     * @param context
     * @param password
     * @param nonce
     * @param phone
     * @param loginName
     * @param mxRequestCallBack
     */
    public void firstLoginResetPassword(Context context, String password, String nonce, String phone, String loginName, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        // The nonce comes from the caller rather than from getRawKeyByTime. The same value must
        // both encrypt the password and fill the nonce field, as this method does.
        params.add(new BasicNameValuePair("password", MXAPI.getInstance(context).encryptString(nonce, password)));
        params.add(new BasicNameValuePair("nonce", nonce));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("client_id", MXKit.getInstance().getKitConfiguration().getAppClientId()));
        // Two flags are sent as "true": no_phone_validation written via String.valueOf and
        // no_new_password_validation as a literal.
        params.add(new BasicNameValuePair("no_phone_validation", String.valueOf(true)));
        params.add(new BasicNameValuePair("no_new_password_validation", "true"));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_FIEST_LOGIN_RESET_PASSWROD, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String response) {
                        mxRequestCallBack.onSuccess(response);
                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 首次登陆验证核验密码
     *
     * @param context
     * @param newPassworld
     * @param loginName
     * @param mxRequestCallBack
     */
    public void firstLoginValidateSetPassword(Context context, String newPassworld, String loginName, final MXRequestCallBack mxRequestCallBack) {
        // The nonce is fetched before the list is built because the first field, the encrypted
        // password, already depends on it; the same value is added again as nonce.
        String nonce = MXAPI.getInstance(context).getRawKeyByTime();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("password", MXAPI.getInstance(context).encryptString(nonce, newPassworld)));
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("nonce", nonce));
        params.add(new BasicNameValuePair("no_new_password_validation", "true"));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_FIRST_LOGIN_VALIDATE_SET_PASSWORD_VERIFY, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String result) {
                        // A null or empty body yields "false" without parsing. Otherwise
                        // getBooleanValue returns false for a missing key, so {"validated":true}
                        // gives "true" and {} gives "false".
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            boolean validated = jsonObject.getBooleanValue("validated");
                            mxRequestCallBack.onSuccess(String.valueOf(validated));
                        } else {
                            mxRequestCallBack.onSuccess("false");
                        }

                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 检验密码
     *
     * @param context
     * @param password
     * @param loginName
     * @param biomectic
     * @param mxRequestCallBack
     */
    public void checkPassword(Context context, String password, String nonce, String loginName, boolean biomectic, final MXRequestCallBack mxRequestCallBack) {

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("password", MXAPI.getInstance(context).encryptString(nonce, password)));
        params.add(new BasicNameValuePair("nonce", nonce));
        params.add(new BasicNameValuePair("login_name", loginName));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_AUTH_CODE_CHECK_PASSWORD, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String result) {
                        // Only null is screened here, unlike the empty-string check in
                        // firstLoginValidateSetPassword. A non-null body is parsed and its
                        // accessible field drives the result.
                        if (result != null) {
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            // The key read is accessible, even though the local variable is called
                            // validated. A body such as {"accessible":true} reaches the caller as
                            // "true".
                            boolean validated = jsonObject.getBooleanValue("accessible");
                            mxRequestCallBack.onSuccess(String.valueOf(validated));
                        } else {
                            mxRequestCallBack.onSuccess("false");
                        }

                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * Posts a name with login name and phone to the login-name check and reduces the reply to
     * "true" or "false" from its checked field.
     */
    public void firstLoginValidateRealName(Context context, String name, String loginName, String phone, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("phone", phone));
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_FIRST_LOGIN_VALIDATE_REAL_NAME, params, null, null,
                new MXRequestCallBack(context) {
                    @Override
                    public void onSuccess(String result) {
                        // A null or empty body yields "false". Otherwise a missing checked key
                        // also gives false through getBooleanValue, so only an explicit true is
                        // forwarded as "true".
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            boolean checked = jsonObject.getBooleanValue("checked");
                            mxRequestCallBack.onSuccess(String.valueOf(checked));
                        } else {
                            mxRequestCallBack.onSuccess("false");
                        }

                    }

                    @Override
                    public void onFailure(MXError mxError) {
                        mxRequestCallBack.onFailure(mxError);
                    }
                });
    }

    /**
     * 实名认证
     *
     * @param context
     * @param phone
     * @param realName
     * @param idNumberType
     * @param idNumber
     * @param mxRequestCallBack
     */
    public void realNameAuthentication(Context context, String phone, String realName, int idNumberType, String idNumber, final MXRequestCallBack mxRequestCallBack) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("real_name", realName));
        // The numeric type is sent as its decimal text, so an idNumberType of 2 becomes "2". The
        // other three values are added as given.
        params.add(new BasicNameValuePair("id_number_type", String.valueOf(idNumberType)));
        params.add(new BasicNameValuePair("id_number", idNumber));
        // A plain relay: the raw response or the MXError reaches the caller unchanged, with no
        // status parsing.
        MXAPI.getInstance(context).invokeRequest("POST", REQUEST_REAL_NAME_AUTHENTICATION, params, null, null, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);

            }

            @Override
            public void onFailure(MXError mxError) {
                mxRequestCallBack.onFailure(mxError);
            }
        });

    }
}
