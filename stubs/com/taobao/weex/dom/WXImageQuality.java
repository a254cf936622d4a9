// Stand-in for Weex's WXImageQuality: the quality an image is loaded in (no quality is named here).
package com.taobao.weex.dom;

public enum WXImageQuality {
}
