/*
 * Fetches an attendance policy from the server, uploads punch records, and checks a fetched policy
 * against the device's current location, clock and Wi-Fi MAC address. getPolicyFromServer and
 * uploadAttendance each build an MXHttpRequestInfo from the configured server host and send it
 * through MXAPI. They report back through MXCommonCallBack from inside the MXRequestCallBack
 * success handler. The three validate methods are synchronous checks on the PolicyInfo.Policy that
 * a fetched PolicyInfo carries, so they can run only once a policy has arrived. Every method is
 * static and no state is shared between calls.
 */
package com.welbefen.kit.attendance.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXHttpRequestInfo;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.attendance.model.bean.AttendInfo;
import com.welbefen.kit.attendance.model.bean.PolicyInfo;
import com.welbefen.kit.attendance.util.AttendUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AttendModel {
    private static final String TAG = "attendance";

    public AttendModel() {
    }

    /**
     * Sends a GET with an empty parameter list to the state endpoint and hands the caller a
     * PolicyInfo built from the response body. The callback is reached only from onSuccess, so
     * failures are left to MXRequestCallBack's own handling.
     */
    public static void getPolicyFromServer(final Context context, final MXCommonCallBack callback) {
        String url = MXKit.getInstance().getKitConfiguration().getServerHost() + "/api/v2/attendance/state";
        MXLog.d(TAG, url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        MXHttpRequestInfo httpRequestInfo = new MXHttpRequestInfo();
        httpRequestInfo.setRequestUrl(url);
        httpRequestInfo.setMethod("GET");
        httpRequestInfo.setParams(params);
        httpRequestInfo.setSilent(true);//是否显示错误提示对话框

        // The callback gets null for an empty body or a body with an "errors" key, and the parsed
        // PolicyInfo when "msg" equals "ok" in any case. Any other body produces no callback.
        MXAPI.getInstance(context).invokeRequest(httpRequestInfo, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String result) {
                MXLog.d(TAG, "获取考勤策略: result = [" + result + "]");
                if (TextUtils.isEmpty(result)) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }

                // This first parse only inspects the "msg" and "errors" keys; the full body is
                // parsed a second time into PolicyInfo below, where "data" maps onto its policy
                // field.
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);

                if (jsonObject.containsKey("msg")) {
                    if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                        PolicyInfo policyInfo = com.alibaba.fastjson.JSONObject.parseObject(result, PolicyInfo.class);
                        if (callback != null) {
                            callback.onSuccess(policyInfo);
                        }
                    }
                } else if (jsonObject.containsKey("errors")) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }


    /**
     * Posts one punch built from attendInfo as form parameters. On success it passes the server's
     * "punchDate" string to the callback, or null for an empty body or an "errors" response.
     */
    public static void uploadAttendance(final Context context, AttendInfo attendInfo, final MXCommonCallBack callback) {
        String url = MXKit.getInstance().getKitConfiguration().getServerHost() + "/api/v2/attendance/punch";
        MXLog.d(TAG, url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Every value is already a string in AttendInfo: isAutomatic() yields "1" or "0", and the
        // coordinates were stored with String.valueOf. A MAC address that was never set is sent as
        // null.
        params.add(new BasicNameValuePair("isAutomatic", attendInfo.isAutomatic()));
        params.add(new BasicNameValuePair("longitude", attendInfo.getLongitude()));
        params.add(new BasicNameValuePair("latitude", attendInfo.getLatitude()));
        params.add(new BasicNameValuePair("wifiMacAddress", attendInfo.getWifiMacAddress()));

        MXHttpRequestInfo httpRequestInfo = new MXHttpRequestInfo();
        httpRequestInfo.setRequestUrl(url);
        httpRequestInfo.setMethod("POST");
        httpRequestInfo.setParams(params);
        // Unlike the policy request, this one does not call setSilent, so it keeps whatever
        // default MXHttpRequestInfo has.
        MXAPI.getInstance(context).invokeRequest(httpRequestInfo, new MXRequestCallBack(context) {
            @Override
            public void onSuccess(String result) {
                MXLog.d(TAG, "上传打卡信息: result = [" + result + "]");
                if (TextUtils.isEmpty(result)) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
                if (jsonObject.containsKey("msg")) {
                    if ("ok".equalsIgnoreCase(jsonObject.getString("msg"))) {
                        // punchDate is read as a raw string. If the key is absent, getString
                        // returns null, so the callback receives null even though "msg" was ok.
                        String punchDate = jsonObject.getString("punchDate");
                        if (callback != null) {
                            callback.onSuccess(punchDate);
                        }
                    }
                } else if (jsonObject.containsKey("errors")) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }


    /**
     * Returns true as soon as any configured place contains the location. A null policy or
     * location, or a null or empty place list, gives false.
     */
    public static boolean validateLocation(PolicyInfo.Policy policy, MXLocationData locationData) {
        if (policy == null || locationData == null) {
            return false;
        }
        if (policy.getPlaceList() != null && !policy.getPlaceList().isEmpty()) {
            for (PolicyInfo.Place place : policy.getPlaceList()) {
                double range = place.getRange();
                // Place coordinates come first and the device's second. The distance's unit is
                // whatever AttendUtils.getDistance returns, and range is compared with it
                // directly.
                double distance = AttendUtils
                        .getDistance(place.getLat(), place.getLon(), locationData.getMXLatitude(), locationData.getMXLongitide());
                MXLog.d(TAG, "range = " + range + ", distance = " + distance);
                // Inclusive check: with range 200 and distance 200.0 the place matches, while
                // distance 200.1 falls through to the next place.
                if (range >= distance) {
                    return true;
                } else {
                    MXLog.d(TAG, "不在打卡范围内 --> " + distance);
                }
            }
        }
        return false;
    }


    /**
     * Checks whether the current wall-clock time lies in the policy's auto check-in window. Both
     * bounds are converted by AttendUtils.str2millis and compared with System.currentTimeMillis().
     */
    public static boolean validateTime(PolicyInfo.Policy policy) {
        if (policy == null) {
            return false;
        }
        long curTime = System.currentTimeMillis();
        long endTime = AttendUtils.str2millis(policy.getAutoCheckInTimeEnd());
        long staTime = AttendUtils.str2millis(policy.getAutoCheckInTimeStart());
        MXLog.d(TAG, "staTime:" + staTime);
        MXLog.d(TAG, "curTime:" + curTime);
        MXLog.d(TAG, "endTime:" + endTime);
        // Both ends are inclusive: a curTime equal to endTime or to staTime passes. When staTime
        // is later than endTime, no time passes.
        boolean result = curTime <= endTime && curTime >= staTime;
        if (!result) {
            MXLog.d(TAG, "不在打卡时间内 --> " + AttendUtils.millis2str(curTime));
        }
        return result;
    }


    /**
     * Returns true only when the given MAC equals one listed in the policy. A null policy, a
     * missing or empty Wi-Fi list, or an empty or null macAddress returns false before any
     * comparison.
     */
    public static boolean validateMacAddress(PolicyInfo.Policy policy, String macAddress) {
        if (policy == null || policy.getWifiInfoList() == null || policy.getWifiInfoList().isEmpty() ||
                TextUtils.isEmpty(macAddress)) {
            return false;
        }
        for (PolicyInfo.WifiInfo wifiInfo : policy.getWifiInfoList()) {
            // The case-insensitive comparison makes "AA:BB" match "aa:bb". An entry with a null
            // MAC simply fails to match.
            if (macAddress.equalsIgnoreCase(wifiInfo.getMacAddress())) {
                return true;
            }
        }
        return false;
    }
}
