// Stand-in for Weex's WXModule: the base of native modules the page calls; mWXSDKInstance is the
// page's instance the module serves.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {

    public WXSDKInstance mWXSDKInstance;
}
