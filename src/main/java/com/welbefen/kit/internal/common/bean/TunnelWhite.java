/*
 * Serializable host-and-port pair; both start unset (null and 0) until their setters run, and
 * neither setter checks its value.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * A host and port the tunnel lets through.
 */
public class TunnelWhite implements Serializable {

    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
