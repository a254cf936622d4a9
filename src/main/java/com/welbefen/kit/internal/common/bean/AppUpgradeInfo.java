/*
 * Holds the server's description of an available app version. It is filled through setters and
 * read back through getters, with no logic of its own. Every field is a String or a primitive, so
 * default Java serialization covers the whole object when it is stored or passed between
 * components.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * What the server says about a newer version of an app: where to get it, its size and whether the
 * upgrade is forced or smart (a patch).
 */
public class AppUpgradeInfo implements Serializable {

    private String app_id;
    private String app_name;
    private String description;
    /**
     * Fingerprint text as the server sends it; nothing in this class checks it against a
     * downloaded file.
     */
    private String fingerprint;
    /**
     * Size of the full package; a long, so sizes past 2,147,483,647 bytes still fit.
     */
    private long size;
    /**
     * smart_size and smart_url describe the smart (patch) package and are kept apart from size and
     * upgrade_url, so a caller can hold both the full package and the patch at once.
     */
    private long smart_size;
    private String smart_url;
    private String upgrade_url;
    /**
     * version is display text. version_code is a separate int that a caller can compare
     * numerically.
     */
    private String version;
    private int version_code;
    /**
     * Kept as the server's text, not parsed into a date.
     */
    private String updateTime;
    /**
     * Three independent flags that nothing here ties together. Any combination can arrive, and
     * each reads false until it is set.
     */
    private boolean needUpgrade;
    private boolean mandatoryUpgrade;
    private boolean smartUpgrade;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSmart_size() {
        return smart_size;
    }

    public void setSmart_size(long smart_size) {
        this.smart_size = smart_size;
    }

    public String getSmart_url() {
        return smart_url;
    }

    public void setSmart_url(String smart_url) {
        this.smart_url = smart_url;
    }

    public String getUpgrade_url() {
        return upgrade_url;
    }

    public void setUpgrade_url(String upgrade_url) {
        this.upgrade_url = upgrade_url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public boolean isMandatoryUpgrade() {
        return mandatoryUpgrade;
    }

    public void setMandatoryUpgrade(boolean mandatoryUpgrade) {
        this.mandatoryUpgrade = mandatoryUpgrade;
    }

    public boolean isSmartUpgrade() {
        return smartUpgrade;
    }

    public void setSmartUpgrade(boolean smartUpgrade) {
        this.smartUpgrade = smartUpgrade;
    }
}
