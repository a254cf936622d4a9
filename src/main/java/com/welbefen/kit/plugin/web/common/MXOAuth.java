/*
 * Watches page-start URLs for an mxControl query value and, when its lowest bit is set, enables a
 * cookie login step that page script can trigger through initCheckSSOToken. onMessage feeds
 * onPageStarted URLs into the parser, which sets the flag, and execute then calls loginByCookie()
 * in the page. The flag is only ever set to true here, so once set it stays set for the life of
 * the plugin instance.
 */
package com.welbefen.kit.plugin.web.common;

import android.text.TextUtils;

import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 授权信息处理
 * 用于处理WebView授权回调逻辑
 */
public class MXOAuth extends CordovaPlugin {


    private boolean isNeedCookieSSO = false;

    @Override
    public boolean execute(String methodName, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(methodName)) return false;

        // Until a page has set the flag, initCheckSSOToken falls through to false like an unknown
        // action.
        if (methodName.equals("initCheckSSOToken") && isNeedCookieSSO) {//用于登录
            ((CordovaActivity) cordova.getActivity()).sendJavascript("loginByCookie()");
            return true;
        }

        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {

        // Non-string or empty data returns null without reaching the base class.
        if (data != null && data instanceof String) {
            String path = (String) data;
            if (TextUtils.isEmpty(path)) {
                return null;
            } else if ("onPageStarted".equals(id)) {
                handleWebViewControl(path);
            } else if ("onPageFinished".equals(id)) {
                System.out.println("" + id);
            }
        } else {
            return null;
        }
        return super.onMessage(id, data);
    }

    //控制行为，非标准模式下
    private void handleWebViewControl(String path) {
        if (path != null) {
            String dataWithoutPrefix = null;
            try {
                dataWithoutPrefix = URLDecoder.decode(path, "UTF-8");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (dataWithoutPrefix != null) {
                int searchIndex = dataWithoutPrefix.indexOf("?mxControl=");
                // Requiring an index above 0 ignores a match at the very start of the string.
                if (searchIndex < 0) {
                    searchIndex = dataWithoutPrefix.indexOf("&mxControl=");
                }
                if (searchIndex > 0) {
                    // substring(searchIndex + 1) drops the ? or &, and skipping the name plus '='
                    // leaves the value. For ...?a=b&mxControl=3&x=1 the slice is mxControl=3&x=1,
                    // the & sits at 11, and characters 10 to 11 give 3.
                    String mxControlString = dataWithoutPrefix.substring(searchIndex + 1);
                    int mxControlEndIndex = mxControlString.indexOf("&");
                    String mxControlNumString = null;
                    if (mxControlEndIndex != -1) {
                        mxControlNumString = mxControlString.substring("mxControl".length() + 1, mxControlEndIndex);

                    } else {
                        mxControlNumString = mxControlString.substring("mxControl".length() + 1);
                    }
                    try {
                        int mxControlInt = Integer.parseInt(mxControlNumString);

                        // Only bit 0 is tested: 3 or 1 sets the flag, 2 leaves it unchanged.
                        if ((mxControlInt & 0x01) == 1) {// [&mxControl=1] 第一位等于1，标识是cookie级别单点登录
                            isNeedCookieSSO = true;
                        }

                    } catch (NumberFormatException e) {
                        MXLog.e("mx_app_warning", e);
                    }

                }
            }
        }
    }

}
