package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * An app of the app center as the kit hands it to the host app (and back).
 */
public class MXAppInfo implements Serializable {

    private int id;
    private String appID;
    private int oid;
    private String name;
    private String avatarUrl;
    private int type;
    private int version_code;
    private int chatDisplayOrder;
    private String upgrade_info_url;
    private String package_name;
    private String android_launcher;
    private String url;
    private boolean auth_enable;
    private boolean is_default_install;
    private String ocu_id;
    private String news_api;
    private boolean need_banner;
    private String unsupportType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public int getChatDisplayOrder() {
        return chatDisplayOrder;
    }

    public void setChatDisplayOrder(int chatDisplayOrder) {
        this.chatDisplayOrder = chatDisplayOrder;
    }

    public String getUpgrade_info_url() {
        return upgrade_info_url;
    }

    public void setUpgrade_info_url(String upgrade_info_url) {
        this.upgrade_info_url = upgrade_info_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getAndroid_launcher() {
        return android_launcher;
    }

    public void setAndroid_launcher(String android_launcher) {
        this.android_launcher = android_launcher;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAuth_enable() {
        return auth_enable;
    }

    public void setAuth_enable(boolean auth_enable) {
        this.auth_enable = auth_enable;
    }

    public void setIs_default_install(boolean is_default_install) {
        this.is_default_install = is_default_install;
    }

    public String getOcu_id() {
        return ocu_id;
    }

    public void setOcu_id(String ocu_id) {
        this.ocu_id = ocu_id;
    }

    public String getNews_api() {
        return news_api;
    }

    public void setNews_api(String news_api) {
        this.news_api = news_api;
    }

    public boolean isNeed_banner() {
        return need_banner;
    }

    public void setNeed_banner(boolean need_banner) {
        this.need_banner = need_banner;
    }

    public String getUnsupportType() {
        return unsupportType;
    }

    public void setUnsupportType(String unsupportType) {
        this.unsupportType = unsupportType;
    }

    public boolean is_default_install() {
        return is_default_install;
    }
}
