package com.welbefen.kit.internal.core;

/**
 * HTTP method of a request; getMethod() gives the name sent on the wire.
 */
public enum MXMethod {
    /**
     * Each wire name equals its constant's name; POST sends "POST".
     */
    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

    private final String method;

    MXMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
