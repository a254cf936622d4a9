/*
 * Holds six color strings for the title text, title menu, title bar background, theme color, chat
 * bubble and address list/dynamic backgrounds. The constructor sets all six at once, and each
 * setter replaces one afterwards. equals, hashCode and toString all read the values through the
 * getters and treat the same six fields in the same order. Two instances are therefore equal, and
 * hash alike, exactly when every field pair is equal or both are null. canEqual lets a subclass
 * that adds state refuse equality with plain instances, which keeps equals symmetric.
 */
package com.welbefen.kit.ui.widget.skin.bean;

/**
 * 此处将配置颜色转论成了具体的颜色值
 */
public class JSThemeGroup {

    /**
     * 标题文字
     */
    private String titleWord;

    /**
     * 标题菜单
     */
    private String titleMenu;

    /**
     * 标题栏背景
     */
    private String titleBackground;

    /**
     * 主题色
     */
    private String theme;

    /**
     * 对话气泡
     */
    private String bubbles;

    /**
     * 通讯录，动态
     */
    private String addressList;

    /**
     * 重写比较方法
     */
    @Override
    public boolean equals(Object obj) {
        // Identity short-circuit: an instance always equals itself, without comparing any fields.
        if (obj == this) return true;
        // The instanceof test also returns false for a null argument.
        if (!(obj instanceof JSThemeGroup)) return false;
        JSThemeGroup other = (JSThemeGroup) obj;
        // The check asks the other object whether it accepts this one. A subclass overriding
        // canEqual to require its own type then makes both a.equals(b) and b.equals(a) false.
        if (!other.canEqual((Object) this)) return false;
        Object this$titleWord = getTitleWord();
        Object other$titleWord = other.getTitleWord();

        // Null-safe comparison: two nulls count as a match, while exactly one null means the
        // objects differ. Every later field repeats this pattern.
        if (this$titleWord == null ? other$titleWord != null : !this$titleWord.equals(other$titleWord)) return false;
        Object this$titleMenu = getTitleMenu();
        Object other$titleMenu = other.getTitleMenu();
        if (this$titleMenu == null ? other$titleMenu != null : !this$titleMenu.equals(other$titleMenu)) return false;
        Object this$titleBackground = getTitleBackground();
        Object other$titleBackground = other.getTitleBackground();
        if (this$titleBackground == null ? other$titleBackground != null : !this$titleBackground.equals(other$titleBackground))
            return false;
        Object this$theme = getTheme();
        Object other$theme = other.getTheme();

        if (this$theme == null ? other$theme != null : !this$theme.equals(other$theme)) return false;
        Object this$bubbles = getBubbles();
        Object other$bubbles = other.getBubbles();

        if (this$bubbles == null ? other$bubbles != null : !this$bubbles.equals(other$bubbles)) return false;
        Object this$addressList = getAddressList();
        Object other$addressList = other.getAddressList();
        if (this$addressList == null ? other$addressList != null : !this$addressList.equals(other$addressList))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields must override this together with equals and hashCode, or its
     * instances could equal plain JSThemeGroup objects.
     */
    protected boolean canEqual(Object other) {
        return other instanceof JSThemeGroup;
    }

    /**
     * 重写hash值
     */
    @Override
    public int hashCode() {
        // Starting from 1, each field in declared order multiplies the running value by 59 and
        // adds the field's hash, or 43 when it is null. With all fields null, the first two steps
        // give 1*59+43=102 and then 102*59+43=6061. Overflow wraps silently, which is acceptable
        // for a hash. The field order must stay the same as in equals.
        int result = 1;
        Object $titleWord = getTitleWord();
        result = result * 59 + ($titleWord == null ? 43 : $titleWord.hashCode());
        Object $titleMenu = getTitleMenu();
        result = result * 59 + ($titleMenu == null ? 43 : $titleMenu.hashCode());
        Object $titleBackground = getTitleBackground();
        result = result * 59 + ($titleBackground == null ? 43 : $titleBackground.hashCode());
        Object $theme = getTheme();
        result = result * 59 + ($theme == null ? 43 : $theme.hashCode());
        Object $bubbles = getBubbles();
        result = result * 59 + ($bubbles == null ? 43 : $bubbles.hashCode());
        Object $addressList = getAddressList();
        result = result * 59 + ($addressList == null ? 43 : $addressList.hashCode());
        return result;
    }

    public void setAddressList(String addressList) {
        this.addressList = addressList;
    }

    public void setBubbles(String bubbles) {
        this.bubbles = bubbles;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setTitleBackground(String titleBackground) {
        this.titleBackground = titleBackground;
    }

    public void setTitleMenu(String titleMenu) {
        this.titleMenu = titleMenu;
    }

    public void setTitleWord(String titleWord) {
        this.titleWord = titleWord;
    }

    @Override
    public String toString() {
        // Fields are concatenated in declared order, and a null field prints as the text null.
        return "JSThemeGroup(titleWord=" + getTitleWord() + ", titleMenu=" + getTitleMenu() + ", titleBackground=" + getTitleBackground() + ", theme=" + getTheme() + ", bubbles=" + getBubbles() + ", addressList=" + getAddressList() + ")";
    }

    /**
     * The constructor accepts null for any argument and does no validation or color conversion.
     */
    public JSThemeGroup(String titleWord, String titleMenu, String titleBackground, String theme, String bubbles, String addressList) {
        this.titleWord = titleWord;
        this.titleMenu = titleMenu;
        this.titleBackground = titleBackground;
        this.theme = theme;
        this.bubbles = bubbles;
        this.addressList = addressList;
    }

    public String getTitleWord() {
        return this.titleWord;
    }

    public String getTitleMenu() {
        return this.titleMenu;
    }

    public String getTitleBackground() {
        return this.titleBackground;
    }

    public String getTheme() {
        return this.theme;
    }

    public String getBubbles() {
        return this.bubbles;
    }

    public String getAddressList() {
        return this.addressList;
    }
}
