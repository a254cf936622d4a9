/*
 * Applies commands from page JavaScript to the hosting screen's title bar, toolbar, option menu
 * and header, and relays page-load events back to that screen. Both execute and onMessage get the
 * WebManager from the current activity only when it is a CordovaActivity. They then look up the UI
 * listener under the activity's hashCode as a string, so every call made while the same activity
 * is showing reaches the same listener. When a page starts, an mxLayout query parameter in its URL
 * can show or hide three parts of the UI in one step.
 */
package com.welbefen.kit.plugin.web.webui;

import android.app.Activity;
import android.text.TextUtils;

import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.widget.skin.base.JSInvokeThemeGroupManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.mx.MXCordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WebUi extends MXCordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        // Stays null when the activity is not a CordovaActivity; every later branch then has no
        // listener to call.
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }

        // The lookup key is the activity's hashCode as a decimal string, the same key that
        // onMessage and handleWebViewLayout use.
        WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener = webManager != null
                ? webManager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode())) : null;
        // Returning false here happens before the action is matched, so when no listener is
        // registered even unknown actions never reach super.execute.
        if (TextUtils.isEmpty(action)) {
            return false;
        } else if (onWebViewUIChangeListener == null) {
            return false;
        }
        if (action.equals("hideWebViewTitle")) {
            onWebViewUIChangeListener.hideWebViewTitle();
            callbackContext.success();
        } else if (action.equals("showWebViewTitle")) {
            // args.getString(0) throws JSONException when args is empty, so that exception leaves
            // execute without calling the listener.
            onWebViewUIChangeListener.showWebViewTitle(args.getString(0));
            callbackContext.success();
        } else if (action.equals("setWebViewTitle")) {
            onWebViewUIChangeListener.setWebViewTitle(args.getString(0));
            callbackContext.success();
        } else if (action.equals("hideOptionMenu")) {
            onWebViewUIChangeListener.hideOptionMenu();
            callbackContext.success();
        } else if (action.equals("showOptionMenu")) {
            onWebViewUIChangeListener.showOptionMenu();
            callbackContext.success();
        } else if (action.equals("hideToolbar")) {
            onWebViewUIChangeListener.hideToolbar();
            callbackContext.success();
        } else if (action.equals("showToolbar")) {
            onWebViewUIChangeListener.showToolbar();
            callbackContext.success();
        } else if (action.equals("closeWindow")) {
            onWebViewUIChangeListener.closeWindow();
            callbackContext.success();
        } else if (action.equals("disableBackKey")) {
            onWebViewUIChangeListener.disableBackKey();
            callbackContext.success();
        } else if (action.equals("setNavBgColor")) {
            // This branch, showZoomPanel and setPopupMenuBgColor return true without calling
            // success or error on the callback.
            onWebViewUIChangeListener.setHeaderColor(args.getString(0));
        } else if (action.equals("setCustomHeaderMenu")) {
            onWebViewUIChangeListener.customHeaderMenu(args.getString(0));
            // Each call adds one more pop listener. Every pop item click then sends the clicked
            // item's string through mxSuccess with true. onMessage calls clearPopListener when the
            // next page starts.
            webManager.addPopListenerList(new WebManager.WebViewPopListener() {
                @Override
                public void onPopItemClickListener(String s) {
                    callbackContext.mxSuccess(s, true);
                }
            });
        } else if (action.equals("showZoomPanel")) {
            onWebViewUIChangeListener.showZoomPanel();
        } else if (action.equals("setPopupMenuBgColor")) {
            onWebViewUIChangeListener.setPopupMenuBgColor(args.getString(0));
        } else if ("getSkinColor".equals(action)) {
            // When the activity is null no result is sent, but true is still returned.
            Activity activity = cordova.getActivity();
            if (activity != null) {
                callbackContext.success(JSInvokeThemeGroupManager.getInstance(activity).parseThemeGroupObjectToJSONObject());
            }
            return true;
        } else {
            // Reached only for a non-empty action while a UI listener exists.
            return super.execute(action, args, callbackContext);
        }
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        WebManager webManager = null;

        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }

        // Returns null without calling super.onMessage, so no event is passed on while no
        // WebManager is available.
        if (webManager == null) {
            return null;
        } else if ("onReceivedTitle".equals(id)) {
            // The cast throws ClassCastException if the event carries something other than a
            // String.
            String title = (String) data;
            WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener = webManager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode()));
            if (onWebViewUIChangeListener != null) {
                onWebViewUIChangeListener.setWebViewTitle(title);
            }
        } else if ("onProgressChanged".equals(id)) {
            // Unboxing throws NullPointerException on null data and ClassCastException on a
            // non-Integer.
            int newProgress = (Integer) data;
            WebManager.OnWebkitStateChangeListener onWebkitStateChangeListener = webManager.getOnWebkitStateChangeListener();
            if (onWebkitStateChangeListener != null) {
                onWebkitStateChangeListener.onProgressChanged(newProgress);
            }
        } else if ("onPageStarted".equals(id)) {
            // clearPopListener runs before the new page's layout is applied and before the state
            // listener is told the page started.
            webManager.clearPopListener();
            if (webManager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode())) != null) {
                handleWebViewLayout(data, webManager);
            }
            WebManager.OnWebkitStateChangeListener onWebkitStateChangeListener = webManager.getOnWebkitStateChangeListener();
            if (onWebkitStateChangeListener != null) {
                onWebkitStateChangeListener.onPageStarted();
            }
        } else if ("onPageFinished".equals(id)) {
            WebManager.OnWebkitStateChangeListener onWebkitStateChangeListener = webManager.getOnWebkitStateChangeListener();
            if (onWebkitStateChangeListener != null) {
                onWebkitStateChangeListener.onPageFinished();
            }
        }
        return super.onMessage(id, data);
    }

    /**
     * Reads mxLayout from the starting page's URL and shows or hides the title, toolbar and option
     * menu. It does nothing when data is not a non-empty String, when no UI listener exists, or
     * when decoding fails.
     */
    private void handleWebViewLayout(Object data, WebManager webManager) {
        if (data != null && data instanceof String) {
            String url = (String) data;
            if (TextUtils.isEmpty(url)) {
                return;
            }

            WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener = webManager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode()));
            if (onWebViewUIChangeListener == null) {
                return;
            }
            String decodedURL = null;
            try {
                // The URL is decoded first, so an encoded parameter such as %26mxLayout%3D5 is
                // also found.
                decodedURL = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (decodedURL != null) {
                String layout = null;
                // A leading ?mxLayout= is tried first, then &mxLayout= anywhere in the URL.
                int start = decodedURL.indexOf("?mxLayout=");
                if (start < 0) {
                    start = decodedURL.indexOf("&mxLayout=");
                }

                if (start > 0) {
                    String key = "mxLayout";
                    // Skips the ? or & so that layoutStr begins at mxLayout=.
                    start = start + 1;
                    String layoutStr = decodedURL.substring(start);
                    int end = layoutStr.indexOf("&");
                    if (end != -1) {
                        layout = layoutStr.substring(key.length() + 1, end);
                    } else {
                        layout = layoutStr.substring(key.length() + 1);
                    }

                    // Bit flags: 1 = title bar, 2 = toolbar, 4 = option menu
                    try {
                        // Example: 5 is 1 plus 4, so the header is shown, the toolbar is hidden
                        // and the option menu is shown. An empty or non-numeric value such as
                        // mxLayout=& throws NumberFormatException, which is logged, and the UI is
                        // left as it was.
                        int layoutVal = Integer.parseInt(layout);
                        if ((layoutVal & 1) == 0) {
                            onWebViewUIChangeListener.hideWebViewTitle();
                        } else {
                            onWebViewUIChangeListener.showWebViewHeader();
                        }
                        if ((layoutVal & 2) == 0) {
                            onWebViewUIChangeListener.hideToolbar();
                        } else {
                            onWebViewUIChangeListener.showToolbar();
                        }
                        if ((layoutVal & 4) == 0) {
                            onWebViewUIChangeListener.hideOptionMenu();
                        } else {
                            onWebViewUIChangeListener.showOptionMenu();
                        }
                    } catch (NumberFormatException e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
            }
        }
    }
}
