/*
 * Parses an operation URL into its parts. The text before '?' becomes the operation, an optional
 * '$$' tail and '#' fragment are split off first, and each '&'-separated query piece is routed by
 * key into call arguments, a callback index, extra parameters or plain URL parameters. construct
 * does all parsing and fills these fields in place; the getters read them afterwards, while
 * isFromJs and messageId are only set from outside. getExtParamForUrl turns the extra parameters
 * back into a query string.
 */
package com.welbefen.kit.api.internal;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.util.CommonUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NativeOperation {
    private String operation;// 完整的operation
    /**
     * Call arguments as a JSON array, taken from the args key or from a bare query piece; the last
     * such piece parsed wins.
     */
    private JSONArray param;
    private String callbackIndex;
    private String appLaunchPath;
    /**
     * Only conversation_id values end up here, URL-decoded.
     */
    private Map<String, String> extParamMap = new HashMap<String, String>();
    /**
     * Every other key/value pair, stored URL-decoded under its raw key.
     */
    private Map<String, String> urlParamMap = new HashMap<String, String>();
    private boolean isFromJs;
    /**
     * Raw text after the first '$$', still including any '#' route.
     */
    private String h5Parameters;
    /**
     * Text after the first '#' in the query, up to any second '#'.
     */
    private String routeUrl;
    private int messageId;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public JSONArray getParam() {
        return param;
    }

    public void setParam(JSONArray param) {
        this.param = param;
    }

    public String getCallbackIndex() {
        return callbackIndex;
    }

    public void setCallbackIndex(String callbackIndex) {
        this.callbackIndex = callbackIndex;
    }

    public Map<String, String> getExtParamMap() {
        return extParamMap;
    }

    public void setExtParamMap(Map<String, String> extParamMap) {
        this.extParamMap = extParamMap;
    }

    public Map<String, String> getUrlParamMap() {
        return urlParamMap;
    }

    public void setUrlParamMap(Map<String, String> urlParamMap) {
        this.urlParamMap = urlParamMap;
    }

    public String getH5Parameters() {
        return h5Parameters;
    }

    public boolean isFromJs() {
        return isFromJs;
    }

    public void setFromJs(boolean fromJs) {
        isFromJs = fromJs;
    }

    /**
     * Joins the extra parameters as key=value pairs separated by '&', in HashMap iteration order
     * and without re-encoding; for example {conversation_id=42} gives conversation_id=42, and an
     * empty map gives the empty string.
     */
    public String getExtParamForUrl() {
        StringBuilder sb = null;
        String extParamsStr = "";
        if (!extParamMap.isEmpty()) {
            sb = new StringBuilder();
            for (Map.Entry<String, String> entry : extParamMap.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }
        } else {
            return extParamsStr;
        }

        extParamsStr = sb.toString();

        // Each entry appended a trailing '&', so one is always found and the last character is
        // dropped.
        if (extParamsStr.indexOf("&") != -1) {
            extParamsStr = extParamsStr.substring(0, extParamsStr.length() - 1);
        }

        return extParamsStr;
    }

    public String getAppLaunchPath() {
        return appLaunchPath;
    }

    public void setAppLaunchPath(String appLaunchPath) {
        this.appLaunchPath = appLaunchPath;
    }

    /**
     * A null or empty query leaves every field untouched; calling this twice adds to the maps and
     * overwrites the single-valued fields.
     */
    public void construct(String query) {

        if (TextUtils.isEmpty(query)) {
            return;
        } else {
            // For op?args=%5B1%5D$$page#home, h5Parameters becomes page#home, routeUrl becomes
            // home (taken from the whole query split at '#'), and query shrinks to
            // op?args=%5B1%5D.
            if (query.contains("$$")) {
                String split1[] = query.split("\\$\\$", -1);
                // An empty part is kept when nothing follows "$$".
                h5Parameters = split1[1];
                if (h5Parameters.contains("#")) {
                    routeUrl = query.split("#", -1)[1];
                }
                query = split1[0];
            } else if (query.contains("#")) {
                String split1[] = query.split("#", -1);
                routeUrl = split1[1];
                query = split1[0];
            }
        }
        // Trailing empty pieces are dropped, so op? yields just op; with two or more '?' the array
        // is longer than 2 and no parameters are parsed at all.
        String temp[] = query.split("\\?");

        // 获取到operation
        operation = temp[0];
        String paramStr = null;
        if (temp.length == 2) {
            paramStr = temp[1];
        }
        if (paramStr != null && !"".equals(paramStr)) {
            String[] paramArray = paramStr.split("&");
            handleParmaArray(paramArray);
        }

        //for apicloud url schems with params like:
        //launchApp://APP_ID?type=report
        if (null != query && query.split("\\?").length > 0) {
            String[] split1 = query.split("\\?");
            //handle apicloud
            if (split1[0].startsWith("launchApp://")) {
                int index = "launchApp://".length();
                String appInfo = split1[0].substring(index);
                if (!TextUtils.isEmpty(appInfo)) {
                    String splits[] = appInfo.split("/");
                    if (null != splits && splits.length > 1) {
                        appLaunchPath = appInfo.replace(splits[0], "");
                    }
                }
            }
        }
    }

    /**
     * Classifies each piece by how many parts splitting on '=' gives: one part is a bare value,
     * two a key/value pair, and more (a value containing '=') is skipped. Trailing empty parts are
     * dropped, so key= counts as the bare value key, while =v gives an empty key that
     * handleKVParameter ignores.
     */
    private void handleParmaArray(String[] paramArray) {
        for (String param : paramArray) {
            String[] temp = param.split("=");
            if (temp.length == 1) {
                if (temp[0] != null && !"".equals(temp[0])) {
                    String jsonString = null;
                    try {
                        JSONObject json = null;
                        // A bare piece that decodes to a JSON object is spread into key/value
                        // pairs; anything else, including text fastjson cannot parse, becomes the
                        // argument array. Failures are logged per piece, so later pieces are still
                        // parsed.
                        jsonString = URLDecoder.decode(temp[0], "UTF-8");
                        try {
                            json = JSON.parseObject(jsonString);
                        } catch (Exception e) {
                            MXLog.e("mx_app_warning", e);
                        }
                        if (json != null) {
                            handleJsonParameters(json);
                        } else {
                            handleSingleParameter(jsonString);
                        }
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }

                }
            } else if (temp.length == 2) {
                handleKVParameter(temp[0], temp[1]);
            }
        }
    }

    /**
     * Each entry's value is stringified and routed exactly like a query pair, so
     * {"callbackIndex":"7","args":"[1]"} sets the same fields as callbackIndex=7&args=[1]; nested
     * objects arrive as JSON text and may be spread again.
     */
    private void handleJsonParameters(JSONObject json) {
        Set<Map.Entry<String, Object>> entries = json.entrySet();
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            // A null JSON value gives a null value, which handleKVParameter ignores.
            Object rawValue = entry.getValue();
            String value = rawValue == null ? null : rawValue.toString();
            handleKVParameter(key, value);
        }
    }

    /**
     * Wraps the text in brackets to make a JSON array; numeric text, as CommonUtils.isNumeric
     * judges it, is also quoted, so 23 becomes ["23"] with a string element while 1,"a" becomes
     * [1,"a"]. A parse failure throws to the caller's catch and leaves param unchanged.
     */
    private void handleSingleParameter(String jsonString) throws UnsupportedEncodingException {
        String quotationMark = "";
        //如果是数字，需要在数字前后添加“，例如“23”
        if (CommonUtils.isNumeric(jsonString)) {
            quotationMark = "\"";
        }
        String argsString = "[" + quotationMark + URLDecoder.decode(jsonString, "UTF-8") + quotationMark + "]";
        param = JSONArray.parseArray(argsString);
    }

    private void handleKVParameter(String key, String value) {
        // Pairs with an empty key or value, including null JSON values, change nothing.
        if (key == null || "".equals(key) || value == null || "".equals(value)) return;
        if ("args".equals(key)) {
            try {
                String quotationMark = "";
                if (CommonUtils.isNumeric(URLDecoder.decode(value, "UTF-8"))) {
                    quotationMark = "\"";
                }
                // args must already be a JSON array unless it is numeric; a bare number is wrapped
                // in quotes and brackets so it parses as a one-element array.
                param = JSONArray.parseArray(quotationMark.isEmpty() ? URLDecoder.decode(value, "UTF-8")
                        : "[" + quotationMark + URLDecoder.decode(value, "UTF-8") + quotationMark + "]");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        } else if ("callbackIndex".equals(key)) {
            try {
                callbackIndex = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MXLog.e("mx_app_warning", e);
            }
        } else if ("conversation_id".equals(key)) {
            try {
                extParamMap.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        } else {
            //有另外一种case只传一个操作标识，通过下面的参数进行扩展
            //例如:minxingsso://// showMessageDetail?minxingsso://// showMessageDetail? {"csId":"29617195275264","messageId":"29928930749464"} ||true
            //{"csId":"29617195275264","messageId":"29928930749464"}作为extParamString
            JSONObject json = null;
            try {
                try {
                    json = JSON.parseObject(value);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
                // A JSON-object value is both spread into its own keys and kept whole under this
                // key; if it does not parse, the failure is logged and the value is stored as
                // plain text.
                if (json != null) {
                    handleJsonParameters(json);
                }
                urlParamMap.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getRouteUrl() {
        return routeUrl;
    }

    public void setRouteUrl(String routeUrl) {
        this.routeUrl = routeUrl;
    }

    @Override
    public String toString() {
        return "NativeOperation{" +
                "operation='" + operation + '\'' +
                ", param=" + param +
                ", callbackIndex='" + callbackIndex + '\'' +
                ", extParamMap=" + extParamMap +
                ", urlParamMap=" + urlParamMap +
                ", isFromJs=" + isFromJs +
                ", h5Parameters='" + h5Parameters + '\'' +
                ", routeUrl='" + routeUrl + '\'' +
                ", messageId=" + messageId +
                ", appLaunchPath='" + appLaunchPath + '\'' +
                '}';
    }
}
