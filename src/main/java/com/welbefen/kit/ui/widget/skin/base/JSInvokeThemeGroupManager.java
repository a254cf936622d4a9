/*
 * Collects six theme colors, looked up by the keys group-1 to group-6, into a JSThemeGroup; any
 * lookup that comes back empty is filled from a default color resource. Each output method builds
 * on the one before it. The group becomes a fastjson string, which then becomes either an org.json
 * JSONObject or a UTF-8 URL-encoded string. The encoded string is finally inserted into a URL as a
 * query parameter. Nothing is cached, so every call reads the current theme again.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.bean.JSThemeGroup;
import com.welbefen.kit.utils.ThemeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSInvokeThemeGroupManager {
    public static final String DEFAULT_CHARACTER = "UTF-8";
    private static final String sThemeGroupParameterKey = "mxSkinColor";
    private Context mContext;

    private JSInvokeThemeGroupManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a new instance on every call; the given Context is kept and used for each color
     * lookup.
     */
    public static JSInvokeThemeGroupManager getInstance(Context context){
        return new JSInvokeThemeGroupManager(context);
    }

    public JSThemeGroup parseThemeGroupToObject() {
        // 1. 解析颜色代码，缺失时使用默认颜色。
        String headerContentColor = ThemeUtils.getThemeGroupColorString(mContext, "group-1");
        String menuContentColor = ThemeUtils.getThemeGroupColorString(mContext, "group-2");
        String headerBGColor = ThemeUtils.getThemeGroupColorString(mContext, "group-3");
        String themeColor = ThemeUtils.getThemeGroupColorString(mContext, "group-4");
        String bubblesColor = ThemeUtils.getThemeGroupColorString(mContext, "group-5");
        String addressListColor = ThemeUtils.getThemeGroupColorString(mContext, "group-6");
        // TextUtils.isEmpty treats null and "" alike. Each of the six colors falls back on its
        // own, so a theme may set some colors and leave the rest to the default resources.
        if (TextUtils.isEmpty(headerContentColor))
            headerContentColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_header_content_color);
        if (TextUtils.isEmpty(menuContentColor))
            menuContentColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_menu_content_color);
        if (TextUtils.isEmpty(headerBGColor)){
            headerBGColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_header_bg_color);
        }
        if (TextUtils.isEmpty(themeColor)){
            themeColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_theme_color);
        }
        if (TextUtils.isEmpty(bubblesColor)){
            bubblesColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_bubbles_color);
        }
        if (TextUtils.isEmpty(addressListColor)){
            addressListColor = ThemeUtils.getFullColorString(mContext, R.color.mx_default_js_addressList_color);
        }

        // 2. 封装成主题色组对象
        return new JSThemeGroup(headerContentColor, menuContentColor, headerBGColor, themeColor, bubblesColor, addressListColor);
    }

    /**
     * 将配置好的主题色组封装成 JSON 字符串。
     */
    public String parseThemeGroupObjectToJson() {
        return JSON.toJSONString(parseThemeGroupToObject());
    }

    /**
     * Parses the fastjson output a second time with org.json. On a JSONException it prints the
     * stack trace and returns null, so callers must check for null.
     */
    public JSONObject parseThemeGroupObjectToJSONObject() {
        try {
            return new JSONObject(parseThemeGroupObjectToJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将配置好的主题色组 JSON 字符串进行 UTF-8 编码。
     */
    public String encodeThemeGroupJson() {
        try {
            // URL encoding stops the JSON's braces, quotes and colons from breaking the query
            // string. On failure this method returns an empty string, which gives an empty
            // mxSkinColor value in the URL.
            return URLEncoder.encode(parseThemeGroupObjectToJson(), DEFAULT_CHARACTER);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将配置好的主题色组 JSON 字符串附加到给定的 URL 中。<br>
     * <li>判断在给定的URL中是否已经含有参数判断分隔符："?"。
     * <li>如果没有则在末尾直接拼接参数；
     * <li>如果已存在，则在该分隔符之后插入参数。
     *
     * @param url 目标 URL 地址。
     */
    public String jointThemeGroupParameterIntoUrl(String url) {
        // url must not be null, since the StringBuilder constructor throws NullPointerException
        // for it.
        StringBuilder sb = new StringBuilder(url);
        // 获取问号位置
        int paramIdx = url.indexOf('?');
        String themeGroupParameter = sThemeGroupParameterKey + "=" + encodeThemeGroupJson();
        // Inserting right after the '?' puts the new parameter first. Example: host/p?a=1 has an
        // '=' after its '?', so it becomes host/p?mxSkinColor=V&a=1. host/p? becomes
        // host/p?mxSkinColor=V, and host/p gets ?mxSkinColor=V appended.
        if (paramIdx != -1 && url.indexOf('=', paramIdx) != -1) {
            // 若已经存在其他参数。
            sb.insert(paramIdx + 1, themeGroupParameter + "&");
        } else if (paramIdx != -1) {
            // 若不存在任何参数。
            sb.insert(paramIdx + 1, themeGroupParameter);
        } else {
            // 若不存在任何 URL 参数分隔符。
            sb.append('?').append(themeGroupParameter);
        }
        return sb.toString();
    }
}
