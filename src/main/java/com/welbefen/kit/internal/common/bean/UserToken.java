package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The user's OAuth token with its refresh token and the MQTT password. It is stored as JSON (of
 * its getters) and read back by convert.
 */
public class UserToken implements Serializable {

    private String access_token;
    private String token_type;
    /**
     * In OAuth this is a lifetime in seconds counted from when the token was issued, not a point
     * in time. It is 0 after convert when the key is absent.
     */
    private long expires_in;
    private String refresh_token;
    private String mqtt_password;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getMqtt_password() {
        return mqtt_password;
    }

    public void setMqtt_password(String mqtt_password) {
        this.mqtt_password = mqtt_password;
    }

    /**
     * Fills this token from its stored JSON. Keys that are missing leave their fields unset.
     */
    public void convert(String json) {
        // A null or empty string gives null here. Text that is not valid JSON makes fastjson throw
        // instead.
        JSONObject object = JSON.parseObject(json);
        if (object == null) {
            return;
        }
        // Every field is assigned: an absent key gives null, or 0 for expires_in, and that
        // replaces what the field held before.
        access_token = object.getString("access_token");
        token_type = object.getString("token_type");
        expires_in = object.getLongValue("expires_in");
        refresh_token = object.getString("refresh_token");
        mqtt_password = object.getString("mqtt_password");
    }
}
