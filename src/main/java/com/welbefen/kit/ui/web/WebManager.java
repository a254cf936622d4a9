/*
 * Routes URLs a WebView wants to open and holds the listeners and state for one web page.
 * handleUrl sorts a URL by its form. http URLs are reloaded in the same view, mailto goes to a
 * mail composer, and geo/tel go to a system viewer. Anything else is parsed as a native operation,
 * and its later result is returned to the page's script through window.MXBridge.callback.
 * onActivityResult turns contact-picker results into JSON envelopes from generateCallBackResult
 * and passes them to OnUserSelectListener. clearAppCacheFolder uses the context last captured by
 * handleUrl and the path given to setWebViewCacheDatabasePath.
 */
package com.welbefen.kit.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebManager {

    /**
     * Tag for the per-URL log line in handleUrl; other warnings here log under "mx_app_warning"
     * instead.
     */
    private static String LOGTAG = "WebManager";
    private MXJsonCallBack shareJSListener;
    /**
     * Plain flag read and written by callers; no code in this class acts on its value.
     */
    public boolean keyboardShown = false;
    private OnShareClickListener onShareClickListener;
    private OnCollectionClickListener onCollectionClickListener;
    private OnUserSelectListener onUserSelectListener;
    /**
     * Listeners are keyed by a caller-chosen name, so adding under an existing name replaces the
     * earlier listener. Getting an unknown name returns null, and removing one does nothing.
     */
    private HashMap<String, OnWebViewUIChangeListener> onWebViewUIChangeListenerMap = new HashMap<String, OnWebViewUIChangeListener>();
    private OnWebkitStateChangeListener onWebkitStateChangeListener;
    private View headerView;
    private MXWebviewListener mxWebviewListener;

    /**
     * The single listener and the list below are independent: setPopListener does not touch the
     * list, and clearPopListener does not reset this field.
     */
    private WebViewPopListener popListener;
    private List<WebViewPopListener> popListenerList;

    private MXWebActivity mxWebActivity;

    /**
     * As with the pop listeners, the list and the single pageEventListener are kept separately and
     * neither setter affects the other.
     */
    private List<WebViewPageEventListener> webViewPageEventListenerList;
    private WebViewPageEventListener pageEventListener;

    private MXUIEngine.NetworkSwitchListener networkSwitchListener;

    /**
     * 扫码结果回调监听器
     */
    private ScanListener scanListener;

    public ScanListener getScanListener() {

        return scanListener;
    }

    public void setScanListener(ScanListener mxScanListener) {

        scanListener = mxScanListener;
    }

    public MXWebviewListener getMxWebviewListener() {

        return mxWebviewListener;
    }

    public void setMxWebviewListener(MXWebviewListener mxWebviewListener) {

        this.mxWebviewListener = mxWebviewListener;
    }

    public View getHeaderView() {

        return headerView;
    }

    public void setHeaderView(View headerView) {

        this.headerView = headerView;
    }

    public void removeOnWebViewUIChangeListener(String name) {

        this.onWebViewUIChangeListenerMap.remove(name);
    }

    public OnWebViewUIChangeListener getOnWebViewUIChangeListener(String name) {

        return onWebViewUIChangeListenerMap.get(name);
    }

    public void addOnWebViewUIChangeListener(String name, OnWebViewUIChangeListener onWebViewUIChangeListener) {

        this.onWebViewUIChangeListenerMap.put(name, onWebViewUIChangeListener);
    }

    public OnWebkitStateChangeListener getOnWebkitStateChangeListener() {

        return onWebkitStateChangeListener;
    }

    public void setOnWebkitStateChangeListener(OnWebkitStateChangeListener onWebkitStateChangeListener) {

        this.onWebkitStateChangeListener = onWebkitStateChangeListener;
    }

    public OnShareClickListener getOnShareClickListener() {

        return onShareClickListener;
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {

        this.onShareClickListener = onShareClickListener;
    }

    public OnCollectionClickListener getOnCollectionClickListener() {

        return onCollectionClickListener;
    }

    public void setOnCollectionClickListener(OnCollectionClickListener onShareClickListener) {

        this.onCollectionClickListener = onShareClickListener;
    }

    public WebViewPopListener getPopListener() {

        return popListener;
    }

    public void setPopListener(WebViewPopListener popListener) {

        this.popListener = popListener;
    }

    public List<WebViewPopListener> getPopListenerList() {

        return popListenerList;
    }

    /**
     * The list is created on the first add, so getPopListenerList returns null until then. Adding
     * the same listener twice stores it twice.
     */
    public void addPopListenerList(WebViewPopListener popListener) {

        if ( popListenerList == null ) {
            popListenerList = new ArrayList<WebViewPopListener>();
        }
        popListenerList.add(popListener);
    }

    /**
     * Empties the list but keeps it, so after any earlier add the getter returns an empty list
     * rather than null.
     */
    public void clearPopListener() {

        if ( popListenerList != null ) {
            popListenerList.clear();
        }
    }

    public MXJsonCallBack getShareJSListener() {

        return shareJSListener;
    }

    public void setShareJSListener(MXJsonCallBack shareJSListener) {

        this.shareJSListener = shareJSListener;
    }

    public MXWebActivity getMxWebActivity() {

        return mxWebActivity;
    }

    public void setMxWebActivity(MXWebActivity mxWebActivity) {

        this.mxWebActivity = mxWebActivity;
    }

    public void clearWebActivity() {

        mxWebActivity = null;
    }

    /**
     * Captured from the WebView on every handleUrl call and reused later by clearAppCacheFolder;
     * it stays null until handleUrl has run once.
     */
    private Context context;

    /*
     * 加载的连接
     */
    public boolean handleUrl(WebView mWebView, String url) {

        MXLog.e(LOGTAG, "url>>>" + url);
        context = mWebView.getContext();
        Uri uri = Uri.parse(url);
        // A plain prefix test, so both http and https match. The URL is loaded into the same
        // WebView, and true reports that it was handled here.
        if ( url.startsWith("http") ) {
            mWebView.loadUrl(url);
            return true;
        }
        else if ( uri != null && "mailto".equals(uri.getScheme()) ) {
            // Mail branch: the intent is checked against the package manager before launch, so the
            // "install a mail app" toast shows when no activity resolves it.
            PackageManager pm = context.getPackageManager();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            emailIntent.setData(uri);
            // The key matches android.provider.Browser.EXTRA_APPLICATION_ID and carries this app's
            // package name.
            emailIntent.putExtra("com.android.browser.application_id", context.getPackageName());
            if ( pm.resolveActivity(emailIntent, 0) != null ) {
                // The built-in composer is chosen only after a system handler has resolved, and
                // only when both the mail feature and the mail app are enabled. The URI is stored
                // in MXContext as held share content before the intent is retargeted and started.
                if ( MXFeatureEngine.getInstance(context).isMailEnable() && MXMail.isMailAppEnable(context) ) {
                    MXContext.getInstance().setHoldedShareContent(uri);
                    emailIntent.setClass(context, MessageCompose.class);
                }
                context.startActivity(emailIntent);
            }
            else {
                WBSysUtils.toast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
            }
            // True is returned whether or not an activity was launched.
            return true;
        }
        else if ( url.startsWith("geo:") || url.startsWith("tel:") ) {
            // Any exception from startActivity, such as no activity for the geo or tel URI, is
            // logged and swallowed; the branch still returns true.
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(myIntent);
            }
            catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            return true;
        }
        else {
            // Final copies are needed because the anonymous callback below uses the view and the
            // operation after this method returns.
            final WebView view = mWebView;
            // 页面的跳转协议
            final NativeOperation operation = new NativeOperation();
            // construct parses the URL into the operation; the callback index used for the reply
            // is read from it later.
            operation.construct(url);

            // The WebView's context must be an Activity, because the cast here throws
            // ClassCastException otherwise.
            boolean result = NativeOperationInvoker.getInstance().handleNativeInvoke((Activity) context, operation,
                new NativeOperationInvoker.NativeOperationInvokerListener()
                {

                    @Override
                    public void onNativeOperationCallBack(Object result) {

                        // A JSON result (object or array) becomes a success envelope with it under
                        // "data". A String becomes a failure envelope with it as "errorMessage".
                        // Example: "denied" gives {"success":false,"errorMessage":"denied"}.
                        JSONObject callbackResult = null;
                        if ( result instanceof JSON ) {
                            callbackResult = generateCallBackResult(true, null);
                            callbackResult.put("data", result);
                        }
                        else if ( result instanceof String ) {
                            callbackResult = generateCallBackResult(false, (String) result);
                        }
                        callBackJSBridge(view, operation.getCallbackIndex(), callbackResult.toJSONString());
                    }

                    @Override
                    public void onNativeOperationInvoked() {

                    }

                    @Override
                    public void onNativeViewPlugin(View pluginView) {

                    }
                });
            // When the invoker reports the URL as not handled, control falls through to return
            // false.
            if ( result ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null intent returns at once, and request codes other than the two below are ignored.
     */
    public void onActivityResult(int requestCode,int resultCode,final Intent data){
        if (data==null)return;
        switch (requestCode) {
        // Single selection: the picker returns a ContactsResult under "result_for_choice".
        case 18881:
            ContactsResult results = (ContactsResult) data
                    .getSerializableExtra("result_for_choice");

            List<WBPersonPO> wbPersonPOs = results.getPersonResult();
            List<ContactDepartment> contactDepartments = results.getDepartmentResult();
            ContactDepartment department = null;
            WBPersonPO personPO = null;

            // At most one item is picked. A department is taken only when no persons came back,
            // and a person only when no departments came back. If both lists have entries, neither
            // variable is set and no callback fires.
            if ( wbPersonPOs.isEmpty() ) {
                department = contactDepartments.get(0);
            }

            if ( contactDepartments.isEmpty() ) {
                personPO = wbPersonPOs.get(0);
            }

            JSONObject object = new JSONObject();

            // Envelope {"success":true}; the chosen item is put under "data" below.
            JSONObject jsonObject = generateCallBackResult(true, null);

            // In single mode a person object has no "type" field, while the department object
            // below is tagged "department".
            if ( personPO != null ) {
                object.put("id", personPO.getId());
                object.put("email", personPO.getEmail());
                object.put("name", personPO.getName());
                object.put("login_name", personPO.getLogin_name());
                object.put("avatar_url", personPO.getAvatar_url());
                object.put("dept_id", personPO.getDept_id());
                object.put("dept_code", personPO.getDept_code());
                object.put("dept_name", personPO.getDept_name());
                jsonObject.put("data", object);

                // Only the String overload is called. With no listener set, the result is built
                // and dropped.
                if (onUserSelectListener != null) {
                    onUserSelectListener.onSingleSelect(jsonObject.toJSONString());
                }

            }
            else if ( department != null ) {
                JSONObject jsonObject_department = new JSONObject();
                jsonObject_department.put("id", department.getId());
                jsonObject_department.put("full_name", department.getFull_name());
                jsonObject_department.put("short_name", department.getShort_name());
                jsonObject_department.put("dept_id", department.getDept_id());
                jsonObject_department.put("dept_code", department.getDept_code());
                jsonObject_department.put("parent_dept_code", department.getParent_dept_code());
                jsonObject_department.put("parent_dept_id", department.getParentDeptID());
                jsonObject_department.put("type", "department");
                jsonObject.put("data", jsonObject_department);
                if (onUserSelectListener != null) {
                    onUserSelectListener.onSingleSelect(jsonObject.toJSONString());
                }
            }

            break;
        // Multiple selection: all persons are added first, then all departments, each tagged
        // "user" or "department". Example: two persons and one department give an array of three,
        // with users at indexes 0 and 1 and the department at 2.
        case 18882:
            ContactsResult multi_results = (ContactsResult) data
                    .getSerializableExtra("result_for_choice");

            List<WBPersonPO> m_wbPersonPOs = multi_results.getPersonResult();
            List<ContactDepartment> m_contactDepartments = multi_results.getDepartmentResult();
            JSONArray array = new JSONArray();

            for (int i = 0; i < m_wbPersonPOs.size(); i++) {
                WBPersonPO personPO1 = m_wbPersonPOs.get(i);
                JSONObject object1 = new JSONObject();
                object1.put("id", personPO1.getId());
                object1.put("email", personPO1.getEmail());
                object1.put("name", personPO1.getName());
                object1.put("login_name", personPO1.getLogin_name());
                object1.put("avatar_url", personPO1.getAvatar_url());
                object1.put("dept_id", personPO1.getDept_id());
                object1.put("dept_code", personPO1.getDept_code());
                object1.put("dept_name", personPO1.getDept_name());
                object1.put("type", "user");
                array.add(object1);
            }

            for (ContactDepartment contactDepartment : m_contactDepartments) {
                JSONObject jsonObject_department = new JSONObject();
                jsonObject_department.put("id", contactDepartment.getId());
                jsonObject_department.put("full_name", contactDepartment.getFull_name());
                jsonObject_department.put("short_name", contactDepartment.getShort_name());
                jsonObject_department.put("dept_id", contactDepartment.getDept_id());
                jsonObject_department.put("dept_code", contactDepartment.getDept_code());
                jsonObject_department.put("parent_dept_code", contactDepartment.getParent_dept_code());
                jsonObject_department.put("parent_dept_id", contactDepartment.getParentDeptID());
                jsonObject_department.put("type", "department");
                array.add(jsonObject_department);
            }
            // The whole array goes under "data", even when it is empty.
            JSONObject jsonObject2 = generateCallBackResult(true, null);
            jsonObject2.put("data", array);

            if (onUserSelectListener != null) {
                onUserSelectListener.onMutiSelect(jsonObject2.toJSONString());
            }
            break;
        }
    }

    /**
     * 调用JSBridge,实现callback
     */
    private void callBackJSBridge(WebView mWebView, String callbackIndex, String callbackMsg) {

        // A null or empty index sends nothing. Otherwise both values are pasted raw into a
        // javascript: URL, so callbackMsg must be valid script text such as JSON. Example: index
        // "3" with {"success":true} loads javascript:window.MXBridge.callback(3,{"success":true}).
        if ( callbackIndex != null && !"".equals(callbackIndex) ) {
            mWebView.loadUrl("javascript:window.MXBridge.callback(" + callbackIndex + "," + callbackMsg + ")");
        }
    }

    /**
     * Builds the reply envelope, adding "errorMessage" only on failure. Example: (false, "x")
     * gives {"success":false,"errorMessage":"x"}, and (true, anything) gives {"success":true}.
     */
    private JSONObject generateCallBackResult(boolean success, String errorMsg) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", success);
        if ( !success ) {
            jsonObject.put("errorMessage", errorMsg);
        }
        return jsonObject;
    }

    public interface OnShareClickListener {

        public void onShareToChatClick();

        public void onShareToCircleClick();
    }

    public interface OnCollectionClickListener {

        public void onLinkCollection();
    }

    /**
     * These listeners are only stored and looked up in this class; none of their methods is called
     * here.
     */
    public interface OnWebViewUIChangeListener {

        public void setWebViewTitle(String title);

        public void setPopupMenuBgColor(String color);

        public void setHeaderColor(String color);

        public void customHeaderMenu(String menus);

        public void disableBackKey();

        public void showWebViewTitle(String webViewTitle);

        public void showZoomPanel();

        public void closeWindow();

        /**
         * Uses org.json's JSONArray, unlike the fastjson types used elsewhere in this class.
         */
        public void closeWindowForResult(org.json.JSONArray result);

        public void openUrlPage(String urlStr);

        public void showWebViewHeader();

        public void hideWebViewTitle();

        public void showToolbar();

        public void hideToolbar();

        public void showOptionMenu();

        public void hideOptionMenu();

    }

    public interface OnWebkitStateChangeListener {

        public void onProgressChanged(int newProgress);

        public void onPageFinished();

        public void onPageStarted();
    }

    public interface WebViewPopListener {

        public void onPopItemClickListener(String itemText);

    }

    public interface ScanListener {

        /**
         * 扫码需要登录结果的回调
         * 
         * @param result
         */
        public void onScanResult(String result);

        /**
         * 取消扫码的方法回调
         */
        public void onScanCancel();

    }

    /**
     * Only stored and returned here; handleUrl does not consult it.
     */
    public interface MXWebviewListener {

        /**
         * 添加shouldOverrideUrlLoading的回调
         * 
         * @param context
         * @param url
         */
        public boolean shouldOverrideUrlLoading(Context context, String url);

        /**
         * web页面中JS调用时的onMessage回调
         *
         * @param action
         *            调用的method名
         * @param param
         *            调用参数
         */
        public Object onMessage(Context context, String action, Object param);
    }

    /**
     * Each method has an org.json overload and a String overload; onActivityResult calls only the
     * String ones.
     */
    public interface OnUserSelectListener {

        public void onSingleSelect(org.json.JSONObject userJsonObject);

        public void onMutiSelect(org.json.JSONObject userJsonObject);

        public void onSingleSelect(String userJsonObject);

        public void onMutiSelect(String userJsonObject);
    }

    public boolean isKeyboardShown() {

        return keyboardShown;
    }

    public void setKeyboardShown(boolean keyboardShown) {

        this.keyboardShown = keyboardShown;
    }

    /**
     * Empties the configured cache directory, then records in preferences that the web cache is
     * unused. Any exception before that write skips it and is logged.
     */
    public void clearAppCacheFolder() {

        try {
            clearAppCacheFolder(new File(webViewCacheDatabasePath));
            MXSharePreferenceEngine.setWebviewCacheUsed(context, false);
        }
        catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * Directory emptied by clearAppCacheFolder; only its contents are deleted, not the directory
     * itself.
     */
    private String webViewCacheDatabasePath;

    /**
     * Returns the number of entries deleted. Each subdirectory is emptied recursively before its
     * own delete, because File.delete fails on a directory that is not empty. Example: a/x plus
     * file y gives x (1), a (2), y (3), so 3. A null or non-directory argument returns 0, and an
     * exception ends the loop quietly with the partial count.
     */
    private int clearAppCacheFolder(java.io.File dir) {

        int deletedFiles = 0;
        if ( dir != null && dir.isDirectory() ) {
            try {
                for (java.io.File child : dir.listFiles()) {
                    if ( child.isDirectory() ) {
                        deletedFiles += clearAppCacheFolder(child);
                    }
                    if ( child.delete() ) {
                        deletedFiles++;
                    }
                }
            }
            catch (Exception e) {
            }
        }
        return deletedFiles;
    }

    public void setWebViewCacheDatabasePath(String webViewCacheDatabasePath) {

        this.webViewCacheDatabasePath = webViewCacheDatabasePath;
    }

    public String getCurrentAppId() {

        return currentAppId;
    }

    public void setCurrentAppId(String currentAppId) {

        this.currentAppId = currentAppId;
    }

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private String currentAppId;

    public interface WebViewPageEventListener {

        public void onGoBack(String destUrl);

        public void finish();
    }

    /**
     * The list is created on the first add, the same as the pop-listener list, and duplicates are
     * kept.
     */
    public void addWebViewPageEventListener(WebViewPageEventListener listener) {

        if ( webViewPageEventListenerList == null ) {
            webViewPageEventListenerList = new ArrayList<WebViewPageEventListener>();
        }
        webViewPageEventListenerList.add(listener);
    }

    public void clearWebViewPageEventListener() {

        if ( webViewPageEventListenerList != null ) {
            webViewPageEventListenerList.clear();
        }
    }

    public List<WebViewPageEventListener> getWebViewPageEventListenerList() {

        return webViewPageEventListenerList;
    }

    public void setPageEventListener(WebViewPageEventListener pageEventListener) {

        this.pageEventListener = pageEventListener;
    }

    public WebViewPageEventListener getPageEventListener() {

        return pageEventListener;
    }

    public void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {

        this.networkSwitchListener = networkSwitchListener;
    }

    /**
     * Forwards the network type unchanged, and does nothing when no listener has been set.
     */
    public void switchNetwork(int networkType) {

        if ( networkSwitchListener != null ) {
            networkSwitchListener.switchNetwork(networkType);
        }
    }
}
