package com.welbefen.kit.internal.common.bean.appstore;

/**
 * What an app's plugin declares: its version, whether it needs a login, and for news plugins the
 * news address, public account and banner.
 */
public class PluginInfo {

    /**
     * 0 when the plugin does not declare a version, the int default.
     */
    private int versionCode;
    /**
     * Both flags are false when not declared.
     */
    private boolean need_login;
    /**
     * These three are null unless the plugin declares them, which the class comment ties to news
     * plugins.
     */
    private String news_api;
    private String ocu_id;
    private boolean need_banner;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isNeed_login() {
        return need_login;
    }

    public void setNeed_login(boolean need_login) {
        this.need_login = need_login;
    }

    public String getNews_api() {
        return news_api;
    }

    public void setNews_api(String news_api) {
        this.news_api = news_api;
    }

    public String getOcu_id() {
        return ocu_id;
    }

    public void setOcu_id(String ocu_id) {
        this.ocu_id = ocu_id;
    }

    public boolean isNeed_banner() {
        return need_banner;
    }

    public void setNeed_banner(boolean need_banner) {
        this.need_banner = need_banner;
    }
}
