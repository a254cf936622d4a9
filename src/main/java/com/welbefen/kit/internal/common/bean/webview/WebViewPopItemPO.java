package com.welbefen.kit.internal.common.bean.webview;

public class WebViewPopItemPO {
}
