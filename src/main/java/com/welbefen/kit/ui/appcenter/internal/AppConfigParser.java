/*
 * parse(appInfo) delegates to parse(appID) and attaches the AppInfo to the result. parse(appID)
 * prefers the installed plugin.properties and falls back to the assets copy only when
 * AppcenterUtils reports an asset app. It then fills the plugin config, plugin info, scheme and
 * display location through value(). It returns null for an empty id or when neither copy loads.
 * Read and parse failures are logged, not thrown.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppDetailConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.appstore.DisplayLocation;
import com.welbefen.kit.internal.common.bean.appstore.PluginInfo;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds an app's config from its plugin package: plugin.properties of the installed copy, or of
 * the copy bundled in assets, plus the type's launch config (config.properties). An app with no
 * plugin package has no config.
 */
public class AppConfigParser {

    public AppConfig parse(Context context, AppInfo appInfo) {
        // appInfo must be non-null. When no config is found, nothing is attached and null is
        // returned.
        AppConfig appConfig = parse(context, appInfo.getApp_id());
        if (appConfig != null) {
            appConfig.setAppInfo(appInfo);
        }
        return appConfig;
    }

    public AppConfig parse(Context context, String appID) {
        if (TextUtils.isEmpty(appID)) {
            return null;
        }
        boolean isAsset = false;
        Properties properties = loadInstalled(context, appID);
        // isAsset later tells getAPPConfig which copy of the package to read.
        if (properties == null && AppcenterUtils.isAssetApp(context, appID)) {
            isAsset = true;
            properties = loadAsset(context, appID);
        }
        if (properties == null) {
            return null;
        }
        AppConfig appConfig = new AppConfig();
        // The "type" value selects the launch config. A missing one is replaced by an empty
        // config, so the app id is always set.
        AppPluginConfig appPluginConfig = AppcenterUtils.getAPPConfig(context, value(properties, "type"), appID, isAsset);
        if (appPluginConfig == null) {
            appPluginConfig = new AppPluginConfig();
        }
        appPluginConfig.setAppID(appID);
        appConfig.setAppPluginConfig(appPluginConfig);

        PluginInfo pluginInfo = new PluginInfo();
        String versionCode = value(properties, "version_code");
        try {
            // A missing or empty version code gives 0. An unparsable one such as "12a" is logged
            // and leaves PluginInfo's default.
            pluginInfo.setVersionCode(TextUtils.isEmpty(versionCode) ? 0 : Integer.parseInt(versionCode));
        } catch (NumberFormatException e) {
            MXLog.e("mx_app_warning", e);
        }
        // Only "true", in any case, requires login. A missing key gives false.
        pluginInfo.setNeed_login("true".equalsIgnoreCase(value(properties, "need_login")));
        pluginInfo.setNews_api(value(properties, "news_api"));
        pluginInfo.setOcu_id(value(properties, "ocu_id"));
        // A news plugin shows its banner unless it says otherwise.
        pluginInfo.setNeed_banner(!"false".equalsIgnoreCase(value(properties, "need_banner")));
        appConfig.setPluginInfo(pluginInfo);

        appConfig.setScheme_url(value(properties, "scheme"));

        String location = value(properties, "display_location");
        if (!TextUtils.isEmpty(location)) {
            try {
                AppDetailConfig detailConfig = new AppDetailConfig();
                // display_location holds JSON mapped onto DisplayLocation. Malformed JSON leaves
                // no AppDetailConfig, so AppCenterController.getAppsByLocation skips the app.
                detailConfig.setDisplayLocation(JSON.parseObject(location, DisplayLocation.class));
                appConfig.setAppDetailConfig(detailConfig);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        return appConfig;
    }

    private Properties loadInstalled(Context context, String appID) {
        String fileName = AppcenterUtils.getAppPath(appID) + File.separator + "plugin.properties";
        // A missing file returns null without logging, so the asset fallback can run.
        if (!new File(fileName).exists()) {
            return null;
        }
        try {
            return AppcenterUtils.loadConfig(context, fileName);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return null;
        }
    }

    private Properties loadAsset(Context context, String appID) {
        try {
            // The bundled copy lives at appstore/plugin/apps/<appID>/plugin.properties in the
            // assets.
            InputStream input = context.getAssets().open("appstore" + File.separator + "plugin" + File.separator + "apps"
                    + File.separator + appID + File.separator + "plugin.properties");
            try {
                Properties properties = new Properties();
                properties.load(input);
                return properties;
            } finally {
                // The stream is closed even when load throws. The outer catch then turns the
                // failure into null.
                input.close();
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return null;
        }
    }

    /** Values may end with the packaging format's ';', which is dropped like everywhere else. */
    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key);
        // Every ';' is removed, not only a trailing one, and the value is trimmed. For example, "
        // 1.2; " becomes "1.2".
        return value == null ? null : value.replace(";", "").trim();
    }
}
