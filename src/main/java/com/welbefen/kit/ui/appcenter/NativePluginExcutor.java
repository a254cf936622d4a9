/*
 * Runs native app-center apps through plugin classes chosen by configuration. For each app id it
 * reads the "native" plugin config, loads the launcher class named there by reflection and hands
 * an MXAppInfo built from the AppInfo to that plugin, to start it, uninstall it, handle its
 * settings entry or initialize it. Every call makes a new plugin instance, and only the executor
 * itself is kept between calls. When a plugin cannot be created, launch shows a toast and logs the
 * error; the other operations only log it and return.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.exception.MXException;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.plugin.android.MXPlugin;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class NativePluginExcutor {
    
    /**
     * Created on the first getInstance call and reused from this static field after that.
     */
    private static NativePluginExcutor instance = null;
    
    public static NativePluginExcutor getInstance() {
        if (instance == null) {
            instance = new NativePluginExcutor();
        }
        
        return instance;
    }
    
    public void launch(Context context, AppInfo app, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener, String fromScanResult) {
        
        // The config supplies the launcher class name, the launcher parameters and the unsupported
        // type used below.
        AppPluginConfig config = AppcenterUtils.getAPPConfig(context, "native", app.getApp_id(), false);
        
        String pluginName = config.getLauncher();
        String launcherParams = config.getLauncher_params();
        String unsupportedType = config.getUnsupportType();
        
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(pluginName);
        } catch (MXException e) {
            WBSysUtils.toast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), android.widget.Toast.LENGTH_SHORT);
            MXLog.e("mx_app_warning", e);
        }
        
        // instantiatePlugin never returns null, so plugin is null here only after the catch above,
        // which has already shown the failure toast.
        if (plugin == null) {
            return;
        }
        
        MXAppInfo appInfo = new MXAppInfo();
        appInfo.setId(app.getId());
        appInfo.setAppID(app.getApp_id());
        appInfo.setName(app.getName());
        appInfo.setAvatarUrl(app.getAvatarUrlForCopy());
        appInfo.setUnsupportType(unsupportedType);
        
        // Surrounding quotes are removed, so the stored value "\"abc\"" becomes abc; an empty or
        // null id leaves ocu_id unset.
        String ocuId = MXUIEngine.getInstance().getAppCenterManager().appPluginOcuId(context, app);

        if (!TextUtils.isEmpty(ocuId)) {
            ocuId = ocuId.replaceAll("\\\"", "");
            appInfo.setOcu_id(ocuId);
        }
        String newsApi = MXUIEngine.getInstance().getAppCenterManager().appPluginNewsApi(context, app);
        if (!TextUtils.isEmpty(newsApi)) {
            newsApi = newsApi.replaceAll("\\\"", "");
            appInfo.setNews_api(newsApi);
        }

        // Unlike ocu_id and news_api, the banner flag is set every time, with no emptiness check.
        appInfo.setNeed_banner(MXUIEngine.getInstance().getAppCenterManager().appPluginNewsNeedBanner(context, app));
        
        // The launcher parameters and the scan result go to the plugin unchanged.
        plugin.start(context, appInfo, launcherParams, fromScanResult);
    }
    
    public void uninstallNativeApp(Context context, AppInfo app) {
        
        AppPluginConfig config = AppcenterUtils.getAPPConfig(context, "native", app.getApp_id(), false);
        
        String pluginName = config.getLauncher();
        
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(pluginName);
        } catch (MXException e) {
            MXLog.e("mx_app_warning", e);
            return;
        }
        
        // Only the four identity fields are filled here; the unsupported type, ocu id and news
        // fields that launch sets are left out.
        MXAppInfo appInfo = new MXAppInfo();
        appInfo.setId(app.getId());
        appInfo.setAppID(app.getApp_id());
        appInfo.setName(app.getName());
        appInfo.setAvatarUrl(app.getAvatarUrlForCopy());
        
        plugin.uninstall(context, appInfo);
    }
    
    public boolean handleSettingLauncher(Context context, AppInfo app, int publicUser) {
        
        AppPluginConfig config = AppcenterUtils.getAPPConfig(context, "native", app.getApp_id(), false);
        
        String pluginName = config.getLauncher();
        
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(pluginName);
        } catch (MXException e) {
            MXLog.e("mx_app_warning", e);
            return false;
        }
        
        MXAppInfo appInfo = new MXAppInfo();
        appInfo.setId(app.getId());
        appInfo.setAppID(app.getApp_id());
        appInfo.setName(app.getName());
        appInfo.setAvatarUrl(app.getAvatarUrlForCopy());
        
        // The plugin's own answer is returned; false also comes back when the plugin class cannot
        // be created.
        return plugin.handleSettingLauncher(context, appInfo, publicUser);
        
    }
    
    public void handleAppInit(Context context, String appId) {
        
        AppPluginConfig config = AppcenterUtils.getAPPConfig(context, "native", appId, false);
        
        String pluginName = config.getLauncher();
        
        MXPlugin plugin = null;
        try {
            plugin = instantiatePlugin(pluginName);
            // init runs inside the try, so it is reached only after the plugin was created.
            plugin.init(context);
        } catch (MXException e) {
            MXLog.e("mx_app_warning", e);
            return;
        }
    }
    
    /**
     * Needs a non-empty class name for a class that implements MXPlugin and has an accessible
     * no-argument constructor. Any reflection failure is logged and turned into the same
     * MXException. For example, a name for a class that is not an MXPlugin leaves ret null, and
     * the method throws.
     */
    private MXPlugin instantiatePlugin(String className) throws MXException {
        MXPlugin ret = null;
        try {
            Class<?> c = null;
            if ((className != null) && !"".equals(className)) {
                c = Class.forName(className);
            }
            if (c != null && MXPlugin.class.isAssignableFrom(c)) {
                ret = (MXPlugin) c.newInstance();
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            MXLog.d("NativePluginExcutor", "Error adding plugin " + className + ".");
        }
        if (ret == null) {
            throw new MXException("Plugin not found");
        }
        return ret;
    }
}
