/*
 * Serializable bean describing one device entry: OS version, UUID, last-login time, numeric id,
 * device name and client type. It declares no serialVersionUID, so the JVM computes one from the
 * class shape, and changing the fields changes that id.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class DeviceManager implements Serializable {
    private String device_os_version;
    private String device_uuid;
    /**
     * Kept as raw text; nothing here parses or formats it.
     */
    private String last_login_at;
    private int id;
    private String device_name;
    /**
     * A plain int whose codes are not defined in this class.
     */
    private int app_client_type;

    public String getDevice_os_version() {
        return device_os_version;
    }

    public void setDevice_os_version(String device_os_version) {
        this.device_os_version = device_os_version;
    }


    public String getDevice_uuid() {
        return device_uuid;
    }

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
    }

    public String getLast_login_at() {
        return last_login_at;
    }

    public void setLast_login_at(String last_login_at) {
        this.last_login_at = last_login_at;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public int getApp_client_type() {
        return app_client_type;
    }

    public void setApp_client_type(int app_client_type) {
        this.app_client_type = app_client_type;
    }

}
