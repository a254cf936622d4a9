// Stand-in for Weex's WXSDKInstance (the Weex SDK and its JavaScript engine are not served here).
// With no JavaScript engine on this machine a bundle cannot run: render and renderByUrl tell the
// render listener so through onException, on the main thread.
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.common.WXRenderStrategy;

import java.util.Map;

public class WXSDKInstance {

    /** Error code of a render without a JavaScript engine. */
    public static final String ERR_NO_JS_ENGINE = "wx_no_js_engine";

    private final Context context;
    private IWXRenderListener renderListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData,
                       int width, int height, WXRenderStrategy flag) {
        fail("No Weex JavaScript engine to run page " + pageName);
    }

    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData,
                            int width, int height, WXRenderStrategy flag) {
        fail("No Weex JavaScript engine to run page " + pageName + " from " + url);
    }

    private void fail(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (renderListener != null) {
                    renderListener.onException(WXSDKInstance.this, ERR_NO_JS_ENGINE, message);
                }
            }
        });
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    /**
     * This drops only the listener, so a failure posted before destroy goes unreported. Weex also
     * destroys the instance.
     */
    public void onActivityDestroy() {
        renderListener = null;
    }
}
