// Stand-in for Weex's JSCallback: a module's answer to the page's call.
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);
}
