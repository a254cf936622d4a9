/*
 * Serves as the fastjson binding target for the remote theme response. The JSON key
 * managmentEditSwitch fills the boolean switch and skinArr fills the array of theme infos. When
 * the switch key is absent the field stays false, and when skinArr is absent the array stays null.
 */
package com.welbefen.kit.ui.widget.skin.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 功能：主题皮肤开关实体类
 */

public class RemoteTheme {

    /**
     * 开关 true 开启
     */
    @JSONField(name = "managmentEditSwitch")
    private boolean isRemoteThemeEnabled;

    /**
     * 远程主题配置信息
     */
    @JSONField(name = "skinArr")
    private RemoteThemeInfo[] remoteThemeInfoArray;

    /**
     * 获得皮肤开关状态
     *
     * @return boolean
     */
    public boolean getIsRemoteThemeEnabled() {
        // Returns false when the response carried no managmentEditSwitch key, because that is the
        // default value of a Java boolean field.
        return this.isRemoteThemeEnabled;
    }

    /**
     * 设置皮肤开关状态
     */
    public void setRemoteThemeEnabled(boolean isRemoteThemeEnabled) {
        this.isRemoteThemeEnabled = isRemoteThemeEnabled;
    }

    /**
     * 获得远程主题配置信息
     *
     * @return RemoteThemeInfo[]
     */
    public RemoteThemeInfo[] getRemoteThemeInfoArray() {
        // Returns the stored array itself rather than a copy. It can be null, so callers must
        // check before indexing.
        return remoteThemeInfoArray;
    }

    /**
     * 设置远程主题配置信息
     */
    public void setRemoteThemeInfoArray(RemoteThemeInfo[] remoteThemeInfoArray) {
        this.remoteThemeInfoArray = remoteThemeInfoArray;
    }
}
