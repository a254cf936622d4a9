// Stand-in for Weex's WXImageStrategy: extra instructions for an image load (none are used here).
package com.taobao.weex.common;

public class WXImageStrategy {
}
