/*
 * Decides the six theme colors and stores them through MXThemeSkinPreferenceUtil under the keys
 * group-1 to group-6. requestRemoteTheme checks the mx_change_skin_enabled setting, which defaults
 * to true. When it is off, the packaged R.array.mx_theme_groups colors are saved and
 * callBack.success(null) runs before the method returns. When it is on, the method starts a GET on
 * REMOTE_THEME with the caller's callback attached through setViewCallBack. On success it parses a
 * RemoteTheme, records the switches and saves either the first remote group's colors or the
 * default colors. On failure it marks the request as failed and saves the packaged colors only if
 * getUsedChangeSkin is false.
 */
package com.welbefen.kit.ui.widget.skin.service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;
import com.welbefen.kit.ui.widget.skin.bean.RemoteTheme;
import com.welbefen.kit.ui.widget.skin.bean.RemoteThemeGroup;
import com.welbefen.kit.ui.widget.skin.bean.RemoteThemeInfo;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.ThemeUtils;

public class ThemeService {
    public ThemeService() {
    }

    /**
     * 初始化远程主题配置
     *
     * @param context  上下文
     * @param callBack 初始化主题独立回调函数
     */
    public void requestRemoteTheme(Context context, ThemeCallBack callBack) {
        // 开关没打开直接回调使用默认的主题配置
        if (!ResourceUtil.getConfBoolean(context, "mx_change_skin_enabled", true)) {
            // This is the same packaged array the failure handler falls back to, so both offline
            // paths store identical colors.
            String[] groups = context.getResources().getStringArray(R.array.mx_theme_groups);//取的配置文件中的主题颜色
            // 直接使用配置的默认值
            setFlavorThemeGroups(context, groups);
            // No network call happens on this path, and the callback receives null rather than a
            // response object.
            callBack.success(null);
            return;
        }

        // The request carries no parameters beyond method, silence and the interface constant.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setSilent(true);
        params.setWbinterface(MXInterface.REMOTE_THEME);

        MXHttpCallBack back = new MXHttpCallBack() {
            @Override
            public void success(Object o) {
                if (o != null) {
                    // The response must be a fastjson JSONObject. It is turned back into a string
                    // so that the @JSONField key names on RemoteTheme apply during parsing.
                    JSONObject entity = (JSONObject) o;
                    String jsonStr = entity.toJSONString();

                    RemoteTheme theme = JSON.parseObject(jsonStr, RemoteTheme.class);

                    // The array is null when the response lacks skinArr, which leads to the else
                    // branch below.
                    RemoteThemeInfo[] themeInfoList = theme.getRemoteThemeInfoArray();

                    // Reads false when managmentEditSwitch is absent, which also leads to the else
                    // branch.
                    boolean isRemoteThemeEnabled = theme.getIsRemoteThemeEnabled();

                    // 标示请求已成功开关
                    MXThemeSkinPreferenceUtil.saveThemeEnabled(context, true);
                    // 标示用过新版主题
                    MXThemeSkinPreferenceUtil.setUsedChangeSkin(context);
                    // 是否开启主题

                    MXThemeSkinPreferenceUtil.saveRemoteIsUseChangeSkin(context, isRemoteThemeEnabled);
                    // 开启主题有数据
                    if (isRemoteThemeEnabled && themeInfoList != null && themeInfoList.length > 0) {
                        // Parse it
                        RemoteThemeGroup group = themeInfoList[0].getThemeGroup();
                        // 保存主题颜色
                        // 标题文字色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-1", group.getHeaderWord());
                        // 标题菜单色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-2", group.getMenuWord());
                        // 标题栏背景色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-3", group.getHeaderBackground());
                        // 主题色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-4", group.getThemeColor());
                        // 对话色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-5", group.getChatBubble());
                        // 通讯录/动态底色
                        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context,
                                "group-6", group.getAddressList());
                        // 默认使用皮肤配置返回第一个主题组的标题样式
                        MXThemeSkinPreferenceUtil.saveThemeTitlebarStyle(context, 0);
                        // 开关开启，默认返回第一份主题，使用第一份主题配置
                    } else {
                        // 主题开关关闭或没有主题数据，判断是否使用过皮肤配置，如果没有使用则使用默认配置
                        if (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(context) == ThemeStyle.DEFAULT_MODE) {
                            // 没有使用过，则初始化默认配置
                            setDefaultThemeGroup(context);
                        }
                        // 已使用过皮肤配置，可以不用处理
                    }
                }//end if(o != null)

                // The raw response is forwarded even when it was null. In that case no preference
                // was written.
                mCallBack.success(o);
            }

            // Any colors saved by earlier successful requests are kept unless getUsedChangeSkin
            // returns false.
            @Override
            public void failure(MXError error) {
                // 请求失败
                // 标示请求失败开关
                MXThemeSkinPreferenceUtil.saveThemeEnabled(context, false);

                // 没用用过新版主题，则使用编译包使用的默认主题配置

                if (!MXThemeSkinPreferenceUtil.getUsedChangeSkin(context)) {
                    // Reached only when getUsedChangeSkin is false; otherwise the colors already
                    // in preferences stay untouched.
                    String[] groups = context.getResources().getStringArray(R.array.mx_theme_groups);//取的配置文件中的主题颜色
                    // 直接使用配置的默认值
                    setFlavorThemeGroups(context, groups);
                }

                // 网络请求失败返回
                mCallBack.failure(error);
            }
        };

        // The callback must be attached before execute, so that the handlers above can pass
        // results to it through mCallBack.
        back.setViewCallBack(callBack);

        // Results reach the caller only through back's success or failure handlers, never through
        // a return value of requestRemoteTheme.
        new MXHttpClientAsync(back).execute(params);
    }

    /**
     * 网络请求失败 || 开关关闭的状态 使用其他flavor默认的六个主题配置
     *
     * @param context Context
     * @param groups  String... 六个主题色
     */
    private void setFlavorThemeGroups(Context context, String[] groups) {
        // A null or empty array saves nothing and leaves the remote-use flag unchanged. A
        // non-empty array must hold at least six entries, because indices 0 to 5 are read in order
        // into group-1 to group-6. Even on these offline paths the remote-use flag is set to true.
        if (groups != null && groups.length > 0) {
            // 标示使用远程配置
            MXThemeSkinPreferenceUtil.saveRemoteIsUseChangeSkin(context, true);
            // 标题文字色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-1", groups[0]);
            // 标题菜单色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-2", groups[1]);
            // 标题栏背景色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-3", groups[2]);
            // 主题色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-4", groups[3]);
            // 对话色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-5", groups[4]);
            // 通讯录/动态底色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-6", groups[5]);
        }
    }

    /**
     * 使用默认的主题配置
     *
     * @param context 上下文
     */
    private void setDefaultThemeGroup(Context context) {
        // The title text and title menu (group-1, group-2) get white, and the four remaining
        // groups all get mx_default_theme_color. The values are stored in the same string form as
        // the remote and packaged colors.
        String themeColor = ThemeUtils.colorToHexStringValue(context, R.color.mx_default_theme_color);
        String menuWord = ThemeUtils.colorToHexStringValue(context, R.color.mx_white);//白色
        //----------修改主题默认色---------
        // 标题文字色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-1", menuWord);
        // 标题菜单色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-2", menuWord);
        // 标题栏背景色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-3", themeColor);
        // 主题色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-4", themeColor);
        // 对话色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-5", themeColor);
        // 通讯录/动态底色
        MXThemeSkinPreferenceUtil.saveThemeGroupColor(context, "group-6", themeColor);
    }

}
