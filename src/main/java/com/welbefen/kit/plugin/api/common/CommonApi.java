/*
 * Serves web-app plugin calls from native services: SSO token lookup, person lookup, generic
 * server requests, phone dialing, a JSON copy of the current user and two configuration values.
 * The asynchronous methods take a generic callback and answer through handleSuccess or
 * handleError. Those two helpers act only when the callback is a CallbackContext, so callbacks of
 * other types are never answered. invokeRequrst turns a JSON request description with url, type,
 * data and headers keys into an MXAPI.invokeRequest call. One shared instance is created lazily.
 */
package com.welbefen.kit.plugin.api.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommonApi {
    private static CommonApi instance;

    private CommonApi() {
    }

    public static CommonApi getInstance() {
        if (instance == null) {
            instance = new CommonApi();
        }

        return instance;
    }

    /**
     * When no user is cached, the method returns at once and the callback is never called.
     */
    public <T> void getSSOToken(final Context context, String appid, final T callBack) {

        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return;
        }
        // The token is requested for the current identity's id, so a different active identity
        // gets a different token request.
        int userId = account.getCurrentIdentity().getId();
        MXUIEngine.getInstance().getAppCenterManager().getAppSSOToken(context, userId, appid, new MXCommonCallBack() {
            @Override
            public void onSuccess(Object obj) {
                // The payload is cast to String and passed on unchanged as the success value.
                handleSuccess((String) obj, callBack);
            }

            @Override
            public void mxError(Object errorString) {
                handleError((String) errorString, callBack);
            }
        });
    }

    public <T> void getPersonInfo(final Context context, String personId, final T callBack) {
        MXAPI.getInstance(context).personInfo(personId, new MXJsonCallBack() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onResult(String result) {
                // A reply that is not valid JSON is only logged, and the callback gets neither
                // success nor error.
                try {
                    JSONObject resultObj = new JSONObject(result);
                    handleSuccess(resultObj, callBack);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }

            @Override
            public void onFail(MXError error) {
                // The server's own error is dropped and replaced by a localized generic message.
                CommonApi.this.handleError(context.getString(R.string.mx_error_js_api_get_user_info_fail), callBack);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Example: {"url":"/api/x","type":"post","data":{"page":2}} sends method "POST" to "/api/x"
     * with the pair page="2". A null object does nothing.
     */
    public <T> void invokeRequrst(final Context context, JSONObject object, boolean addTokenHeader, boolean includeHeaders, final T callback) {
        if (object != null) {
            try {
                String operationUri = object.optString("url");
                if (TextUtils.isEmpty(operationUri) || !operationUri.startsWith("/")) {
                    handleError("Unknowk URL!", callback);
                    return;
                }
                String method = object.optString("type");
                JSONObject dataObject = object.optJSONObject("data");
                Iterator iter;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if (dataObject != null) {
                    iter = dataObject.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        // getString turns non-string values into text, so numbers and booleans go
                        // out as strings.
                        String value = dataObject.getString(key);
                        nameValuePairs.add(new BasicNameValuePair(key, value));
                    }
                }

                // TreeMap keeps the header names in sorted order.
                TreeMap<String, String> headers = new TreeMap<String, String>();

                // The request's "headers" object is copied only when addTokenHeader is true;
                // otherwise it is ignored.
                if (addTokenHeader) {
                    JSONObject headerObj = object.optJSONObject("headers");
                    if (headerObj != null) {
                        Iterator<String> hIter = headerObj.keys();
                        while (hIter.hasNext()) {
                            String key = hIter.next();
                            headers.put(key, headerObj.getString(key));
                        }
                    }
                }

                // optString gives "" for a missing "type", so in that case no request is sent and
                // the callback is not called.
                if (method == null || "".equals(method) || operationUri == null || "".equals(operationUri)) {

                } else {

                    MXAPI mxapiInstance = MXAPI.getInstance(context);
                    // The method is upper-cased, so "get" is sent as "GET".
                    mxapiInstance.invokeRequest(method.toUpperCase(), operationUri, nameValuePairs, headers, null, new MXRequestCallBack(context) {
                        @Override
                        public void onSuccess(String result) {
                            handleSuccess(result, callback);
                        }

                        @Override
                        public void onFailure(MXError error) {
                            handleError(error.getMessage(), callback);
                            // The error is also printed to standard output, besides going to the
                            // callback.
                            System.out.println("error:" + error);
                        }
                    });
                }


            } catch (Exception e) {
                // Any exception while reading the request object is only logged and does not reach
                // the callback.
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * Starts a call with no confirmation screen. On Android, ACTION_CALL needs the CALL_PHONE
     * permission.
     */
    public void callnumber(Context context, String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        // Uri.encode escapes characters such as '#' and spaces, so they survive inside the tel:
        // URI.
        intent.setData(Uri.parse("tel:" + Uri.encode(number)));
        // NEW_TASK lets the activity start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns null when there is no current user. The keys are snake_case, for example "dept_id"
     * and "network_name".
     */
    public JSONObject getCurrentUser(Context context) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        JSONObject json = null;
        if (currentUser != null) {
            try {
                json = new JSONObject();
                json.put("id", currentUser.getId());
                json.put("email", currentUser.getEmail());
                json.put("name", currentUser.getName());
                json.put("login_name", currentUser.getLoginName());
                json.put("avatar_url", currentUser.getAvatarUrl());
                json.put("dept_id", currentUser.getDept_id());
                json.put("dept_code", currentUser.getDept_code());
                json.put("dept_name", currentUser.getDept_name());
                json.put("mobile", currentUser.getMobile());
                json.put("dept_ref_id", currentUser.getDept_ref_id());
                json.put("network_unique_name", currentUser.getNetwork_unique_name());
                json.put("network_id", currentUser.getNetworkID());
                json.put("network_name", currentUser.getNetworkName());
                json.put("id_number", currentUser.getId_number());
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        return json;
    }

    public String getServerUrl() {
        return MXKit.getInstance().getKitConfiguration().getServerHost();
    }

    public String getWaterMarkUrl() {
        return WBSysUtils.getWatermarkBackgroundUrl();
    }

    private <T> void handleError(String errorString, T callBack) {
        if (callBack instanceof CallbackContext) {
            ((CallbackContext) callBack).mxError(errorString);
        }
    }

    private <T> void handleSuccess(String successString, T callBack) {
        if (callBack instanceof CallbackContext) {
            ((CallbackContext) callBack).success(successString);
        }
    }

    /**
     * This overload passes the JSONObject itself to the callback, not a string.
     */
    private <T> void handleSuccess(JSONObject successObject, T callBack) {
        if (callBack instanceof CallbackContext) {
            ((CallbackContext) callBack).success(successObject);
        }
    }
}
