/*
 * Reads the settings of app-center plugin apps from properties files and XML found under the
 * install, debug or asset folders, and turns them into an AppPluginConfig, a version, a type or a
 * launch path. Most readers first resolve the app folder with getAppPath, then load a properties
 * file with loadConfig and strip every ';' from the values they read. getAPPConfig picks the
 * html5, weex or native reader by type, and html5, weex and debug configs all go through
 * parseAppPluginConfig. The class keeps no state of its own, and most readers log errors and
 * return a default instead of throwing.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Xml;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;

public class AppcenterUtils {

    /**
     * Matches the type case-insensitively, so "HTML5" also works. Weex always passes isAsset
     * false, so its config is only read from installed files. Any other type, including null,
     * gives null rather than an empty config.
     */
    public static AppPluginConfig getAPPConfig(Context context, String type, String appName, boolean isAsset) {
        if ("html5".equalsIgnoreCase(type)) {
            return AppcenterUtils.getWebPluginAPPConfig(context, appName, "html5", isAsset);
        } else if ("weex".equalsIgnoreCase(type)) {
            return AppcenterUtils.getWebPluginAPPConfig(context, appName, "weex", false);
        } else if ("native".equalsIgnoreCase(type)) {
            return AppcenterUtils.getNativeAPPConfig(context, appName);
        }
        return null;
    }

    /**
     * Any type other than "weex" reads from the "www" folder, for example
     * "html5/www/config.properties". If the installed file is missing or reading fails, the caller
     * gets an empty config with default values rather than null.
     */
    public static AppPluginConfig getWebPluginAPPConfig(Context context, String appName, String type, boolean isAsset) {
        AppPluginConfig webPluginAPPConfig = new AppPluginConfig();
        String wwwPath = "www";
        if (TextUtils.equals(type, "html5")) {
            wwwPath = "www";
        } else if (TextUtils.equals(type, "weex")) {
            wwwPath = "bundlejs";
        }
        try {
            Properties properties;
            if (isAsset) {
                AssetManager assetMgr = context.getAssets();
                // The asset path is built from File.separator, which is '/' on Android, matching
                // the folder layout inside the APK assets.
                InputStream input = assetMgr.open(
                        "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + appName
                                + File.separator + wwwPath + File.separator + "config.properties");
                properties = new Properties();
                properties.load(input);
                input.close();
            } else {
                String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + wwwPath + File.separator + "config.properties";
                File configfile = new File(configFileName);
                // Checking for the file first returns quietly, where loadConfig would throw
                // FileNotFoundException and write a warning log.
                if (!configfile.exists()) {
                    return webPluginAPPConfig;
                }

                properties = AppcenterUtils.loadConfig(context, configFileName);
            }

            // The config object is filled in place and also returned, so the assignment keeps the
            // same instance.
            webPluginAPPConfig = parseAppPluginConfig(context, webPluginAPPConfig, properties);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return webPluginAPPConfig;
    }

    /**
     * Every value has all ';' removed, since configs may end lines with it, and is then matched
     * case-insensitively against "true". For example "True;" becomes true, while "yes" or a
     * missing key becomes false.
     */
    private static AppPluginConfig parseAppPluginConfig(Context context, AppPluginConfig webPluginAPPConfig, Properties properties) {
        String hideWebViewTitleStr = (String) properties.get("hideWebViewTitle");
        if (hideWebViewTitleStr != null) {
            hideWebViewTitleStr = hideWebViewTitleStr.replace(";", "").trim();
        }

        String hideOtionMenuStr = (String) properties.get("hideOptionMenu");
        if (hideOtionMenuStr != null) {
            hideOtionMenuStr = hideOtionMenuStr.replace(";", "").trim();
        }

        String hideToolbarStr = (String) properties.get("hideToolbar");
        if (hideToolbarStr != null) {
            hideToolbarStr = hideToolbarStr.replace(";", "").trim();
        }

        String hideProgressbarStr = (String) properties.get("hideProgressbar");
        if (hideProgressbarStr != null) {
            hideProgressbarStr = hideProgressbarStr.replace(";", "").trim();
        }

        String navBarColorStr = (String) properties.get("navBarColor");
        // Colour values have ';' removed but are not trimmed, and are passed on as written, or as
        // null if the key is absent.
        if (!TextUtils.isEmpty(navBarColorStr)) {
            navBarColorStr = navBarColorStr.replace(";", "");
        }

        String popUpMenuBgColor = (String) properties.get("popUpMenuBgColor");
        if (!TextUtils.isEmpty(popUpMenuBgColor)) {
            popUpMenuBgColor = popUpMenuBgColor.replace(";", "");
        }

        // When the file does not set autoScreenOrientation, the app-wide setting is used: the
        // screen orientation stored for the current user, or for account id 0 when nobody is
        // logged in, turned into a string and compared with "true" below.
        String autoScreenOrientationStr = (String) properties.get("autoScreenOrientation");
        if (autoScreenOrientationStr != null) {
            autoScreenOrientationStr = autoScreenOrientationStr.replace(";", "").trim();
        } else {
            UserAccount account = MXCacheManager.getInstance().getCurrentUser();
            int account_id = 0;
            if (account != null) {
                account_id = account.getAccount_id();
            }
            autoScreenOrientationStr = String.valueOf(MXAPI.getInstance(context).getScreenOrientation(context, account_id));
        }

        String enableZoomStr = (String) properties.get("enableZoom");
        // An empty or missing enableZoom falls back to "false", so zoom is off unless the file
        // enables it.
        if (!TextUtils.isEmpty(enableZoomStr)) {
            enableZoomStr = enableZoomStr.replace(";", "").trim();
        } else {
            enableZoomStr = "false";
        }

        String watermarkStr = (String) properties.get("watermark");
        if (!TextUtils.isEmpty(watermarkStr)) {
            watermarkStr = watermarkStr.replace(";", "").trim();
        } else {
            watermarkStr = "false";
        }

        String launchUrl = (String) properties.get("launchUrl");
        // The launch URL is only set when present, so the default in AppPluginConfig stays in
        // place otherwise. It is not trimmed.
        if (!TextUtils.isEmpty(launchUrl)) {
            launchUrl = launchUrl.replace(";", "");
            webPluginAPPConfig.setLaunchUrl(launchUrl);
        }

        boolean isHideWebViewTitle = "true".equalsIgnoreCase(hideWebViewTitleStr) ? true : false;
        boolean isHideOptionMenu = "true".equalsIgnoreCase(hideOtionMenuStr) ? true : false;
        boolean isHideToolbar = "true".equalsIgnoreCase(hideToolbarStr) ? true : false;
        boolean isHideProressbar = "true".equalsIgnoreCase(hideProgressbarStr) ? true : false;
        boolean isAutoScreenOrientationOn = "true".equalsIgnoreCase(autoScreenOrientationStr) ? true : false;
        boolean isEnableZoom = "true".equalsIgnoreCase(enableZoomStr) ? true : false;

        webPluginAPPConfig.setHideOptionMenu(isHideOptionMenu);
        webPluginAPPConfig.setHideToolbar(isHideToolbar);
        webPluginAPPConfig.setHideWebViewTitle(isHideWebViewTitle);
        webPluginAPPConfig.setHideProgressbar(isHideProressbar);
        webPluginAPPConfig.setNavBarColor(navBarColorStr);
        webPluginAPPConfig.setPopUpMenuBgColor(popUpMenuBgColor);
        webPluginAPPConfig.setAutoScreenOrientation(isAutoScreenOrientationOn);
        webPluginAPPConfig.setEnableZoom(isEnableZoom);
        webPluginAPPConfig.setWaterMarkEnabled("true".equalsIgnoreCase(watermarkStr) ? true : false);
        return webPluginAPPConfig;
    }

    /**
     * Reads android/config.properties under the installed app folder, then adds any matching keys
     * from the app's plugin.properties. A missing android config returns an empty config, and the
     * plugin.properties step is then skipped.
     */
    public static AppPluginConfig getNativeAPPConfig(Context context, String appName) {
        AppPluginConfig nativePluginAPPConfig = new AppPluginConfig();
        try {
            String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + "android" + File.separator + "config.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return nativePluginAPPConfig;
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            String launcher = (String) properties.get("launcher");
            if (!TextUtils.isEmpty(launcher)) {
                launcher = launcher.replace(";", "");
            }
            // The launcher is set even when empty or null, while launcher_params below is only set
            // when it has a value.
            nativePluginAPPConfig.setLauncher(launcher);
            String launcher_params = (String) properties.get("launcher_params");
            if (!TextUtils.isEmpty(launcher_params)) {
                launcher_params = launcher_params.replace(";", "");
            }
            if (!TextUtils.isEmpty(launcher_params)) {
                nativePluginAPPConfig.setLauncher_params(launcher_params);
            }

            // Runs after the android config is read, so a launcher_params value in
            // plugin.properties replaces the one from android/config.properties.
            AppcenterUtils.guessOuterCustomAttribute(context, appName, nativePluginAPPConfig);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return nativePluginAPPConfig;
    }

    /**
     * Finds the installed folder of an app in three steps. First the install root plus appName, if
     * it holds plugin.properties. Next, any direct child folder holding plugin.properties. Last,
     * the first entry listed in the folder, whatever it is. It returns null when the folder is
     * missing or empty.
     */
    public static String getAppPath(String appName) {

        String parentpath = AppcenterUtils.getWebAppInstallRoot() + appName;
        String propertiesFileStr = parentpath + File.separator + "plugin.properties";
        File propertiesFile = new File(propertiesFileStr);
        if (propertiesFile.exists()) {
            return parentpath;
        }

        // Apps may be packaged one folder deeper; look for plugin.properties in the subfolders
        File parentFilePath = new File(parentpath);
        if (parentFilePath.exists() && parentFilePath.isDirectory()) {
            File[] files = parentFilePath.listFiles();

            if (files != null) {
                for (File singlePath : files) {
                    String singleSubPropertiesFileStr = singlePath.getAbsolutePath() + File.separator + "plugin.properties";
                    File singleSubPropertiesFile = new File(singleSubPropertiesFileStr);
                    if (singleSubPropertiesFile.exists()) {
                        return singlePath.getAbsolutePath();
                    }
                }
            }
        }

        // The first listed entry is used because no child holds plugin.properties. File.listFiles
        // gives no guaranteed order, so with several entries the choice may differ between
        // devices.
        File nestedSubPath = new File(parentpath);

        if (nestedSubPath.exists() && nestedSubPath.isDirectory()) {
            File[] nestedSubFiles = nestedSubPath.listFiles();
            if (nestedSubFiles != null && nestedSubFiles.length > 0) {
                return nestedSubFiles[0].getPath();
            }
        }


        return null;
    }

    /**
     * Throws IOException when the file cannot be opened or read, so each caller wraps it in its
     * own try block or exists check. The context argument is not used.
     */
    public static Properties loadConfig(Context context, String path) throws IOException {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(path);
        props.load(in);
        in.close();
        return props;
    }

    /**
     * Takes launcher_params and unsupported_type from the app's plugin.properties and sets each on
     * the config only when it is non-empty after removing ';' and trimming. Errors are logged and
     * leave the config as it was.
     */
    private static void guessOuterCustomAttribute(Context context, String appName, AppPluginConfig nativePluginAPPConfig) {
        try {
            String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + "plugin.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return;
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            String launcher_params = null;
            // Checking containsKey and isEmpty before the cast and replace avoids calling replace
            // on null.
            if (properties.containsKey("launcher_params") && !TextUtils.isEmpty((String) properties.get("launcher_params")))
                launcher_params = ((String) properties.get("launcher_params")).replace(";", "").trim();
            if (!TextUtils.isEmpty(launcher_params)) {
                nativePluginAPPConfig.setLauncher_params(launcher_params);
            }

            String unsupportedType = null;
            if (properties.containsKey("unsupported_type") && !TextUtils.isEmpty((String) properties.get("unsupported_type")))
                unsupportedType = ((String) properties.get("unsupported_type")).replace(";", "").trim();
            if (!TextUtils.isEmpty(unsupportedType)) {
                nativePluginAPPConfig.setUnsupportType(unsupportedType);
            }

        } catch (Exception e) {
            MXLog.log("error", "[AppCenterUtils] [guessOuterCustomAttribute] e {} ", e);
        }
    }

    /**
     * Ends with a separator, so callers append appName directly, for example root + "demo".
     */
    public static String getWebAppInstallRoot() {
        return MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator;
    }

    /**
     * Debug apps live under the SD card folder in debug_apps, apart from installed apps, and are
     * read by the getDebug* methods.
     */
    public static String getWebAppDebugRoot() {
        return MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + "appstore" + File.separator + "plugin" + File.separator + "debug_apps" + File.separator;
    }

    /**
     * Builds the text shown before install or update. A positive installedVersion means an update,
     * and zero or less means a first install. An empty description is replaced by a default text:
     * the update text with the new version name, or the install warning. The file size is always
     * appended, for example an update with no description becomes the default update text followed
     * by the update size text.
     */
    public static String handleDescription(Context context, int installedVersion, String originalDescription, String fileSize, String latestVersionName) {
        if (TextUtils.isEmpty(originalDescription)) {
            if (installedVersion > 0) {
                //单纯的升级
                return
                        context.getString(R.string.mx_contacts_app_update_descript_default, "" + latestVersionName)
                                +
                                context.getString(R.string.mx_contacts_app_update_descript_update_file_size, "" + fileSize);

            } else {
                //第一次安装
                return
                        context.getString(R.string.mx_app_store_app_install_warning)
                                +
                                context.getString(R.string.mx_contacts_app_update_descript_install_file_size, "" + fileSize);
            }
        } else {
            if (installedVersion > 0) {
                //单纯的升级
                return
                        originalDescription
                                +
                                context.getString(R.string.mx_contacts_app_update_descript_update_file_size, "" + fileSize);

            } else {
                //第一次安装
                return
                        originalDescription
                                +
                                context.getString(R.string.mx_contacts_app_update_descript_install_file_size, "" + fileSize);
            }
        }
    }


    /**
     * Returns 0 when plugin.properties is missing, has no version_code, or holds a value that is
     * not an integer, because parseInt's NumberFormatException is caught and logged. For example
     * "12;" gives 12.
     */
    public static int getAPPVsrsionCode(Context context, String appName) {
        int version = 0;
        try {
            String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + "plugin.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return version;
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            String versions = (String) properties.get("version_code");
            if (!TextUtils.isEmpty(versions)) {
                versions = versions.replace(";", "").trim();
            }

            // Checked again because a value made of only ';' or spaces becomes empty after
            // stripping.
            if (!TextUtils.isEmpty(versions)) {
                version = Integer.parseInt(versions);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return version;
    }

    /**
     * Returns null when plugin.properties is missing, the key is absent, or the value is empty
     * once ';' and spaces are removed.
     */
    public static String getAPPVsrsionName(Context context, String appName) {
        try {
            String configFileName = getAppPath(appName) + File.separator + "plugin.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return null;
            }

            Properties properties = loadConfig(context, configFileName);
            String versionName = (String) properties.get("version_name");
            if (!TextUtils.isEmpty(versionName)) {
                versionName = versionName.replace(";", "").trim();
            }

            if (!TextUtils.isEmpty(versionName)) {
                return versionName;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return null;
    }

    /**
     * Returns "" when plugin.properties does not exist, but null when the key is missing or
     * reading fails. Callers comparing with TextUtils.equals treat both as "not APICloud or weex".
     */
    public static String getAPPType(Context context, String appName) {
        String appType = null;
        try {
            String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + "plugin.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return "";
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            appType = (String) properties.get("type");
            if (!TextUtils.isEmpty(appType)) {
                appType = appType.replace(";", "").trim();
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return appType;
    }

    /**
     * Returns a file URL to the folder pages load from. APICloud apps use "widget", weex apps use
     * "bundlejs" (installed apps only), and all others use "www". The APICloud paths have no
     * trailing separator, while the others end with one.
     */
    public static String getWebPluginLaunchBasePath(Context context, String appName, boolean isAssetApp) {

        if (isAssetApp) {
            // The type comes from getAPPType, which reads the installed plugin.properties, not the
            // asset copy, so an asset app is only treated as APICloud when an installed copy says
            // so.
            if (TextUtils.equals(AppcenterUtils.getAPPType(context, appName), "APICloud")) {
                return "file:///android_asset/appstore/plugin/apps/" + appName + File.separator + "widget";
            } else {
                return "file:///android_asset/appstore/plugin/apps/" + appName + File.separator + "www" + File.separator;
            }
        } else {
            String appType = AppcenterUtils.getAPPType(context, appName);
            if (TextUtils.equals(appType, "APICloud")) {
                return "file://" + AppcenterUtils.getAppPath(appName) + File.separator + "widget";
            } else if (TextUtils.equals(appType, "weex")) {
                return "file://" + AppcenterUtils.getAppPath(appName) + File.separator + "bundlejs" + File.separator;
            } else {
                return "file://" + AppcenterUtils.getAppPath(appName) + File.separator + "www" + File.separator;
            }
        }


    }

    /**
     * Reads assets_app from the bundled plugin.properties. Boolean.valueOf gives true only for
     * "true" in any case, so "TRUE;" is true and "1" is false. A missing asset file gives false.
     */
    public static boolean isAssetApp(Context context, String appName) {
        AssetManager assetMgr = context.getAssets();
        try {
            InputStream input = assetMgr.open("appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + appName + "/plugin.properties");
            Properties properties = new Properties();
            properties.load(input);
            String assetStr = (String) properties.get("assets_app");
            boolean isAsset = false;
            if (!TextUtils.isEmpty(assetStr)) {
                assetStr = assetStr.replace(";", "");
                isAsset = Boolean.valueOf(assetStr).booleanValue();
            }
            // The stream is only closed on the success path, after the value has been read.
            input.close();
            return isAsset;
        } catch (IOException e) {
            MXLog.i("PluginUpgrader", "could not open config file from asset!");
            return false;
        }
    }

    public static String getAndroidAppInstallRoot() {
        return getAndroidRoot() + "apps" + File.separator;
    }

    public static String getAndroidRoot() {
        return MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + "appstore" + File.separator + "android" + File.separator;
    }

    /**
     * Treats an app as installed only when its plugin.properties gives a version_code above zero.
     * A missing file, missing key or bad number all read as not installed.
     */
    public static boolean isPluginAppInstalled(Context context, String appName) {
        int versionCode = AppcenterUtils.getAPPVsrsionCode(context, appName);
        return versionCode > 0;
    }

    /**
     * Like getAPPType but reads from the debug root and gives null, not "", when the file is
     * missing.
     */
    public static String getDebugAppType(Context context, String appName) {
        String appType = null;
        try {
            String configFileName = AppcenterUtils.getWebAppDebugRoot() + appName + File.separator + "plugin.properties";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return null;
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            appType = (String) properties.get("type");
            if (!TextUtils.isEmpty(appType)) {
                appType = appType.replace(";", "").trim();
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return appType;
    }

    /**
     * Scans the debug APICloud widget/config.xml and returns the src attribute of the first
     * content element, without a namespace. It returns null if the file is missing, no content tag
     * exists, the attribute is absent, or parsing fails.
     */
    public static String getDebugAPICloudLaunchUrl(String appName) {
        try {
            String configFileName = AppcenterUtils.getWebAppDebugRoot() + appName + File.separator + "widget" + File.separator + "config.xml";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return null;
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new FileInputStream(configfile), "UTF-8");
            // Only START_TAG events are checked, and the loop returns on the first match, so later
            // content tags are never read.
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if (xmlPullParser.getName().equals("content")) {
                            return xmlPullParser.getAttributeValue("", "src");
                        }
                    }
                }
            }


        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return null;
    }

    /**
     * Same scan as the debug version, but on widget/config.xml under the folder getAppPath finds
     * for the installed app.
     */
    public static String getApiCloudLaunchUrl(String appName) {
        try {
            String configFileName = AppcenterUtils.getAppPath(appName) + File.separator + "widget" + File.separator + "config.xml";
            File configfile = new File(configFileName);
            if (!configfile.exists()) {
                return null;
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new FileInputStream(configfile), "UTF-8");
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if (xmlPullParser.getName().equals("content")) {
                            return xmlPullParser.getAttributeValue("", "src");
                        }
                    }
                }
            }


        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return null;
    }

    /**
     * Reads www/config.properties from the debug root through the same parser as installed html5
     * apps. A missing file or a read error returns a config with default values, never null.
     */
    public static AppPluginConfig getDebugAppPluginConfig(Context context, String appName) {
        AppPluginConfig webPluginAPPConfig = new AppPluginConfig();
        String configFileName = AppcenterUtils.getWebAppDebugRoot() + appName + File.separator + "www" + File.separator + "config.properties";
        File configfile;
        try {
            configfile = new File(configFileName);
            if (!configfile.exists()) {
                return webPluginAPPConfig;
            }

            Properties properties = AppcenterUtils.loadConfig(context, configFileName);
            webPluginAPPConfig = parseAppPluginConfig(context, webPluginAPPConfig, properties);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return webPluginAPPConfig;
    }
}
