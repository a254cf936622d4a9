package com.welbefen.kit.internal.core.imageloader;

import java.util.Map;

/**
 * The headers image requests to the server carry (the bearer token and the network id), set by
 * WBSysUtils.setHeader2ImageLoader when the user or token changes; ImageLoader.checkModel puts
 * them on each server image it loads.
 */
public class TunnelUrlFetcher {

    /**
     * The field is volatile so loads on any thread see the latest map. Null or empty means no
     * headers are sent.
     */
    public static volatile Map<String, String> requestHeaders;
}
