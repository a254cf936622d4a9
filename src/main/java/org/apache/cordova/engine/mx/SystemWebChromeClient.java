/*
 * Passes WebView chrome events on: the page title and each progress value go to the engine's
 * plug-in manager, and full progress also calls the engine's onPageLoaded. Console messages are
 * sent to the Wi-Fi debug listener only while its socket service runs and a listener is set.
 */
package org.apache.cordova.engine.mx;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncManager;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WebSocketService;

/**
 * Tells the plug-ins of the page's title ("onReceivedTitle", a String) and load progress
 * ("onProgressChanged", an Integer). While a Wi-Fi debug server is connected, the page's console
 * lines go to it.
 */
public class SystemWebChromeClient extends WebChromeClient {

    /**
     * pluginManager is read from the engine at each callback, so the engine's init must have run
     * before the page loads.
     */
    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        parentEngine.pluginManager.postMessage("onReceivedTitle", title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        parentEngine.pluginManager.postMessage("onProgressChanged", newProgress);
        // Progress 100 counts as loaded; it may arrive more than once per load, but onPageLoaded
        // clears its flag, so history is cleared once.
        if (newProgress == 100) {
            parentEngine.onPageLoaded();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        WFSyncListener listener = WFSyncManager.getInstance().getWfSyncListener();
        // Both conditions are needed; otherwise the message is not forwarded.
        if (WebSocketService.WebSocketRunning && listener != null) {
            listener.sendLog(WFSyncManager.getInstance().mendLogInfo(consoleMessage.message(), consoleMessage.messageLevel()));
        }
        // The default result is returned either way, so forwarding does not change console
        // handling.
        return super.onConsoleMessage(consoleMessage);
    }
}
