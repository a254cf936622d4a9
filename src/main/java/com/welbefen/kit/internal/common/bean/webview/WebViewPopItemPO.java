package com.welbefen.kit.internal.common.bean.webview;

/**
 * An item of the web page's top-right menu: its key, title and icon.
 */
public class WebViewPopItemPO {

    /**
     * Public fields, filled directly; key tells the items apart.
     */
    public String key;
    public String title;
    public String icon;
}
