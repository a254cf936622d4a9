/*
 * Serves as the fastjson binding target for one theme group's six color strings. The @JSONField
 * names map lowercase keys onto fields, for example headerword to headerWord and addmenuword to
 * menuWord. Any missing key leaves its field null. ThemeService writes these values to preferences
 * in the order headerWord, menuWord, headerBackground, themeColor, chatBubble, addressList, as
 * group-1 through group-6.
 */
package com.welbefen.kit.ui.widget.skin.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 主题组实体类
 */

public class RemoteThemeGroup {

    /**
     * 标题文字
     */
    @JSONField(name = "headerword")
    private String headerWord;

    /**
     * 标题栏背景
     */
    @JSONField(name = "header")
    private String headerBackground;

    /**
     * 对话气泡
     */
    @JSONField(name = "chatbubble")
    private String chatBubble;
    /**
     * 主题色
     */
    @JSONField(name = "theme")
    private String themeColor;

    /**
     * 标题菜单
     */
    @JSONField(name = "addmenuword")
    private String menuWord;
    /**
     * 通讯录，动态
     */
    @JSONField(name = "addresslisticon")
    private String addressList;

    /**
     * Saved as group-1, the title text color, when a remote theme is applied.
     */
    public String getHeaderWord() {
        return headerWord;
    }

    public void setHeaderWord(String headerWord) {
        this.headerWord = headerWord;
    }

    /**
     * Saved as group-3, the title bar background color.
     */
    public String getHeaderBackground() {
        return headerBackground;
    }

    public void setHeaderBackground(String headerBackground) {
        this.headerBackground = headerBackground;
    }

    public String getChatBubble() {
        return chatBubble;
    }

    public void setChatBubble(String chatBubble) {
        this.chatBubble = chatBubble;
    }

    /**
     * Saved as group-4, the main theme color.
     */
    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    /**
     * Bound from the JSON key addmenuword and saved as group-2, the title menu color.
     */
    public String getMenuWord() {
        return menuWord;
    }

    public void setMenuWord(String menuWord) {
        this.menuWord = menuWord;
    }

    /**
     * Bound from addresslisticon and saved as group-6, the address list/dynamic background color.
     */
    public String getAddressList() {
        return addressList;
    }

    public void setAddressList(String addressList) {
        this.addressList = addressList;
    }
}
