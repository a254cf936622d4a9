/*
 * Plain mutable holder for an MQTT Java client's push server URI and client id, both null until
 * their setters are called.
 */
package com.welbefen.kit.internal.core.push;

/**
 * MQTT Java Client 配置数据结构
 */
public class MXMQTTClientConfig {
    private String pushServerURI;
    private String clientId;

    public String getPushServerURI() {
        return pushServerURI;
    }

    public void setPushServerURI(String pushServerURI) {
        this.pushServerURI = pushServerURI;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
