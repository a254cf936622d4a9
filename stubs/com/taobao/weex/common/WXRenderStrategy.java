// Stand-in for Weex's WXRenderStrategy: how a page is rendered.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    /**
     * Weex also has APPEND_ONCE; this stub has only APPEND_ASYNC.
     */
    APPEND_ASYNC
}
