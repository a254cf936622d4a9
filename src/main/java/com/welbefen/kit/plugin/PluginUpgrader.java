/*
 * Copies plugin web apps bundled in the APK assets into the app store folder on disk, then fetches
 * and installs server updates for a resource-listed set of required apps. upgrade runs the local
 * steps first. It may move an old app store folder from the SD card location, it wipes the folder
 * when reinstalling, and it copies each bundled app whose installed version is 0 or older unless
 * its properties mark it as an assets app. It then runs the launcher task. When that completes, it
 * asks the server for update info on the required apps and installs them one at a time, each
 * install completion starting the next. The listener gets onProcessing when work starts and
 * onComplete or onFail when a run ends.
 */
package com.welbefen.kit.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.startup.MXAppLauncher;
import com.welbefen.kit.internal.upgrade.SmartWebUpgradeHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 用于升级插件和安装预置的默认插件
 *
 * 需要名单插件的版本有更新的时候，放入sdk中的平台升级机制会检测到，并且下载新的插件进行安装
 */
public class PluginUpgrader {

    /**
     * Created on the first getInstance call and reused after that, so the pending list below is
     * shared across calls.
     */
    public static PluginUpgrader instance;
    /**
     * Set from the context at the start of upgrade. copyPreInstallApp and isAppCopyNeeded read it,
     * so they only work after upgrade has set it.
     */
    private AssetManager assetManager;
    /**
     * Required apps still to install in the current run. The head is the app being installed and
     * is removed when its install completes.
     */
    List<AppUpgradeInfo> needNoauthUpgradelist = new ArrayList<>();

    public static PluginUpgrader getInstance() {
        if (instance == null) {
            instance = new PluginUpgrader();
        }
        return instance;
    }

    /**
     * Exceptions from the local copy steps are logged and do not stop the launcher step, so the
     * server-driven required-app upgrade still runs.
     */
    public void upgrade(final boolean isReInstall, final Context context, final MXKit.MXKitPluginUpgradeListener listener) {

        try {
            assetManager = context.getAssets();
            // Read from resource configuration, false when absent. When true, the SD card move
            // below is skipped.
            boolean isExternalStorage = ResourceUtil.getConfBoolean(context, "mx_appcenter_storage_external", false);

            final String dirPath = MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore";
            File appstoreDir = new File(dirPath);

            //移动存储卡上的插件到内部存储
            if (!isReInstall && !isExternalStorage) {
                String oldDirPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + "appstore";
                File oldAppStoreDir = new File(oldDirPath);
                // Moves only when the old folder exists and the new one does not, so an existing
                // internal folder is never overwritten by the old copy.
                if (oldAppStoreDir.exists() && !appstoreDir.exists()) {
                    appstoreDir.mkdir();
                    FileUtils.copyFileOrDir(oldAppStoreDir, appstoreDir);
                    // The old folder is removed by a shell command and then again through
                    // FileUtils.
                    Runtime.getRuntime().exec("rm -rf " + oldDirPath);
                    FileUtils.deleteFileOrDirectory(oldAppStoreDir);
                }

            }

            // Because the folder is created here, a call that is not a reinstall normally takes
            // the first branch below and copies over what is already installed.
            if (!appstoreDir.exists()) {
                appstoreDir.mkdir();
            }

            //非重装时只做升级，重装时先清空目录再拷贝预置插件
            if (!isReInstall && appstoreDir.exists()) {
                copyPreInstallApp(context, listener);
            } else {
                if (appstoreDir.exists()) {
                    // waitFor makes the shell delete finish before fresh assets are copied into
                    // the same path.
                    Process process = Runtime.getRuntime().exec("rm -rf " + dirPath);
                    process.waitFor();
                    MXLog.i("PluginUpgrader", "process:" + process);
                    FileUtils.deleteFileOrDirectory(appstoreDir);
                }
                copyPreInstallApp(context, listener);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        try {
            // Runs after the local steps whether or not they succeeded. Exceptions thrown while
            // starting the task are ignored.
            MXAppLauncher.getInstance().execute(context, new MXAppLauncher.MXTaskExecuteListener() {
                @Override
                public void onComplete() {
                    //升级完成后触发“必装免登陆”的下载安装流程
                    upgradeNoauthApps(context, listener);
                }

                @Override
                public void onFail(MXError error) {
                    // A launcher failure goes to the listener, and the required-app step is not
                    // started.
                    listener.onFail(error);
                }
            });
        } catch (Exception e) {
        }

    }

    //install preinstall apps
    private void copyPreInstallApp(Context context, MXKit.MXKitPluginUpgradeListener listener) {
        // Asset folder holding the bundled apps. Each child entry is an app folder named by its
        // id.
        String path = "appstore" + File.separator + "plugin" + File.separator + "apps";
        MXLog.e("PluginUpgrader", "path:" + path);

        try {
            String[] assets = assetManager.list(path);
            MXLog.e("PluginUpgrader", "assets:" + assets);
            if (assets != null) {
                MXLog.e("PluginUpgrader", "assets.length:" + assets.length);
                for (String as : assets) {
                    MXLog.e("PluginUpgrader", "as:" + as);
                }
            }

            // Keeps only the bundled apps that isAppCopyNeeded accepts, in listing order.
            ArrayList<String> needUpdateApps = getUpdateApps(context, assets);
            if (needUpdateApps != null && !needUpdateApps.isEmpty()) {
                // onProcessing is sent once, and only when at least one app will be copied.
                listener.onProcessing("");
            }

            for (String appId :
                    needUpdateApps) {
                MXLog.e("PluginUpgrader", "needUpdateApps app:" + appId);
                File dir = new File(MXKit.getInstance().getKitConfiguration().getAppStoreHome() + "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + appId);
                // The installed copy is deleted first because copyWebAppResource skips copying
                // when the target folder already exists.
                FileUtils.deleteFileOrDirectory(dir);
                copyWebAppResource(context, "appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + appId);
            }


        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    //找到需要更新的插件
    private ArrayList<String> getUpdateApps(Context context, String[] apps) throws IOException {
        ArrayList<String> needUpdateApps = new ArrayList<>();
        // An IOException for any app, such as a missing plugin.properties, ends the whole scan and
        // is caught in copyPreInstallApp, so no app is copied in that run.
        for (String appId : apps) {
            if (isAppCopyNeeded(context, appId))
                needUpdateApps.add(appId);
        }

        return needUpdateApps;
    }

    private boolean isAppCopyNeeded(Context context, String appName) throws IOException {
        // Reads the bundled app's own plugin.properties to learn its version and whether it is an
        // assets app.
        InputStream inputStream = assetManager.open("appstore" + File.separator + "plugin" + File.separator + "apps" + File.separator + appName + "/plugin.properties");
        Properties prop = new Properties();
        prop.load(inputStream);
        String expectedVersionCode = (String) prop.get("version_code");
        String assetsApp = (String) prop.get("assets_app");
        int versionCode = 0;
        if (!TextUtils.isEmpty(expectedVersionCode))
            versionCode = Integer.parseInt(expectedVersionCode.replace(";", ""));
        int installedVersion = AppcenterUtils.getAPPVsrsionCode(context, appName);
        boolean isNeedUpdate = false;
        // An installed version of 0 always triggers a copy. Otherwise the bundled version must be
        // higher: bundled 5 over installed 3 copies, bundled 3 over installed 5 does not.
        if (installedVersion == 0)
            isNeedUpdate = true;
        else if (versionCode > installedVersion)
            isNeedUpdate = true;
        boolean isAssertApp = false;
        if (!TextUtils.isEmpty(assetsApp))
            isAssertApp = Boolean.valueOf(assetsApp.replace(";", ""));
        if (inputStream != null)
            inputStream.close();
        return isNeedUpdate && !isAssertApp;
    }

    /**
     * Copy the APP resource files
     *
     * @param context
     * @param resPath: the resource path in Asserts
     */
    public static void copyWebAppResource(Context context, String resPath) {
        // Copies only when the target path is missing, so an existing folder is left as it is.
        String restoreLocationDir = MXKit.getInstance().getKitConfiguration().getAppStoreHome();
        String assetsResPath = restoreLocationDir + "/" + resPath;
        File fullFilePath = new File(assetsResPath);
        if (!fullFilePath.exists()) {
            copyAssets(context, resPath, restoreLocationDir);
        }
    }

    /**
     * Copy all resources from Assets into the working path
     *
     * @param context
     * @param copyFromPlace: the resource path in Asserts
     * @param restoredLocationDir
     */
    public static void copyAssets(Context context, String copyFromPlace, String restoredLocationDir) {
        List<String> fileNames = new ArrayList<>();
        // Flattens the asset path into a list of file paths, then copies each one to the same
        // relative path under restoredLocationDir.
        List<String> assetPathes = getAssetList(context, copyFromPlace);
        for (String assetPath : assetPathes) {
            copyFile(context, assetPath, restoredLocationDir);
        }
    }

    private static List<String> getAssetList(Context context, String resPath) {
        AssetManager assetManager = context.getAssets();
        String[] assetNames;
        List<String> assetPathes = new ArrayList<>();
        try {
            assetNames = assetManager.list(resPath);
            // AssetManager.list returns no entries for a file, so the path itself is recorded.
            // Otherwise each child is walked recursively, depth first.
            if (assetNames.length == 0) { // it's file, not directory
                assetPathes.add(resPath);
            } else {
                for (int i = 0; i < assetNames.length; ++i) {
                    List<String> tempPathes = getAssetList(context, resPath + "/" + assetNames[i]);
                    assetPathes.addAll(tempPathes);
                }
            }
        } catch (IOException e) {
            // A listing error is logged, and the paths gathered so far at this level are still
            // returned.
            MXLog.e("mx_app_warning", e);
        }
        return assetPathes;
    }

    private static void copyFile(Context context, String assetsResPath, String restoreLocationDir) {
        AssetManager asset = context.getAssets();
        InputStream resIS = null;
        FileOutputStream resOS = null;

        try {
            // The target path repeats the asset path under the restore folder, so
            // "appstore/x/a.js" lands at restoreDir + "/appstore/x/a.js".
            String fullFileName = restoreLocationDir + "/" + assetsResPath; //with file name
            resIS = asset.open(assetsResPath);

            File fullFile = new File(fullFileName);
            // Parent folders are created first because createNewFile fails when the folder does
            // not exist.
            if (fullFile.getParentFile() != null) {
                fullFile.getParentFile().mkdirs();
            }
            // An existing file is deleted and recreated. If either step fails, the method logs and
            // returns without writing.
            if (fullFile.exists()) {
                if (!fullFile.delete()) {
                    MXLog.e("copyAssets", "[copyFile]Can't delete existing file");
                    return;
                }
            }
            if (!fullFile.createNewFile()) {
                MXLog.e("copyAssets", "Can't create file: " + fullFile.getName());
                return;
            } else {
                MXLog.i("copyAssets", "Create file: " + fullFileName);
            }

            resOS = new FileOutputStream(fullFile);
            // Copies in 1 KB chunks, writing only the bytes each read returned, until read gives
            // -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int byteCount;
            // Read data and write to the target file in loop.
            while ((byteCount = resIS.read(buffer)) != -1) {
                resOS.write(buffer, 0, byteCount);
            }
            resOS.flush();
        } catch (Exception e) {
            MXLog.e("copyAssets", e.getMessage());
            return;
        } finally {
            // Both streams are closed in finally, including on the early returns above. A close
            // error is only logged.
            if (resIS != null) {
                try {
                    resIS.close();
                } catch (IOException e) {
                    MXLog.e("copyAssets", e.getMessage());
                }
            }
            if (resOS != null) {
                try {
                    resOS.close();
                } catch (IOException e) {
                    MXLog.e("copyAssets", e.getMessage());
                }
            }
        }
    }

    /**
     * Install all the -Noauth- apps
     *
     * @param context
     */
    private void upgradeNoauthApps(final Context context, final MXKit.MXKitPluginUpgradeListener listener) {
        // Required app ids come from a string array resource. An empty array ends the run with
        // onComplete and no server request.
        String[] apps = context.getResources().getStringArray(R.array.mx_necessary_apps);
        if (apps == null || apps.length == 0) {
            listener.onComplete();
        } else {
            JSONArray appList = new JSONArray();
            for (String appId : apps) {
                // Sends each app's local version code, producing JSON such as
                // [{"app_id":"x","version_code":3}].
                int versionCode = AppcenterUtils.getAPPVsrsionCode(context, appId);
                JSONObject appInfo = new JSONObject();
                appInfo.put("app_id", appId);
                appInfo.put("version_code", versionCode);
                appList.add(appInfo);
            }

            AppCenterController.getInstance().getNoauthAppUpdateInfos(appList.toJSONString(), new WBViewCallBack(context) {
                @Override
                public void success(Object result) {
                    super.success(result);
                    needNoauthUpgradelist.clear();
                    // The server result is cast to a list of AppUpgradeInfo without checking.
                    for (AppUpgradeInfo info :
                            (List<AppUpgradeInfo>) result) {
                        // When the lookup by app id gives 0, the version is looked up again by app
                        // name.
                        int versionCode = AppcenterUtils.getAPPVsrsionCode(context, info.getApp_id());
                        if (versionCode == 0) {
                            versionCode = AppcenterUtils.getAPPVsrsionCode(context, info.getApp_name());
                        }

                        // Skips apps the server has no newer version of: server 4 against local 4
                        // is skipped, server 5 against local 4 is kept.
                        if (info.getVersion_code() <= versionCode) {
                            continue;
                        }
                        // Skips entries with neither an upgrade URL nor a smart URL, since there
                        // is nothing to download.
                        if (TextUtils.isEmpty(info.getUpgrade_url())
                                && TextUtils.isEmpty(info.getSmart_url())) {
                            continue;
                        }

                        // The list is a field and is cleared at the start of each run, so
                        // nothing is left from an earlier run.
                        needNoauthUpgradelist.add(info);
                    }

                    // If every entry was filtered out, the run ends with onComplete.
                    if (needNoauthUpgradelist.isEmpty()) {
                        listener.onComplete();
                    } else {
                        listener.onProcessing("");
                        AppCenterManager.OnAPPUpgradeListener upgradeListener = new AppCenterManager.OnAPPUpgradeListener() {

                            @Override
                            public void onStart(String appId) {

                            }

                            @Override
                            public void onGetUpdateInfoSuccess(AppUpgradeInfo appUpgradeInfo) {
                                MXLog.i("needNoauthUpgrade", "[onGetUpdateInfoSuccess]");
                            }

                            @Override
                            public void onUpdateFail(String appName, MXError error) {
                                MXLog.i("needNoauthUpgrade", "[onUpdateFail]");
                                for (AppUpgradeInfo info :
                                        needNoauthUpgradelist) {
                                    if (appName.equals(info.getApp_id())) {
                                        error.setErrorCode(1001);
                                    }
                                }
                                listener.onFail(error);
                            }

                            @Override
                            public void onDownloadComplete(String appName) {
                                MXLog.i("needNoauthUpgrade", "[onDownloadComplete]");
                            }

                            @Override
                            public void onStartInstall(String appName) {
                                MXLog.i("needNoauthUpgrade", "[onStartInstall]");
                            }

                            @Override
                            public void onInstallComplete(String appName) {
                                MXLog.i("needNoauthUpgrade", "[onInstallComplete]");

                                // Removes the finished head and passes this same listener to the
                                // next app, so installs run one after another until the list is
                                // empty.
                                needNoauthUpgradelist.remove(0);
                                if (needNoauthUpgradelist.isEmpty()) {
                                    listener.onComplete();
                                } else {
                                    upgradeSingleApp(context, needNoauthUpgradelist.get(0), this);
                                }
                            }

                            @Override
                            public void onProgressUpdate(int percent, String appName) {

                            }
                        };

                        // Starts the chain with the first pending app. Later apps are started from
                        // onInstallComplete.
                        upgradeSingleApp(context, needNoauthUpgradelist.get(0), upgradeListener);

                    }
                }

                @Override
                public void failure(MXError error) {
                    // A server request failure goes straight to the listener, and no app is
                    // installed.
                    super.failure(error);
                    listener.onFail(error);
                }
            });
        }
    }

    /**
     * Update single APP
     *
     * @param upgradeListener
     * @param appUpgradeInfo
     * @param context
     */
    private void upgradeSingleApp(Context context, AppUpgradeInfo appUpgradeInfo, AppCenterManager.OnAPPUpgradeListener upgradeListener) {
        String app_id = appUpgradeInfo.getApp_id();
        int versionCode = AppcenterUtils.getAPPVsrsionCode(context, app_id);

        // The temp zip is named after the currently installed version code, so version 3 gives
        // "3.zip" under the app's path.
        String appTempPath = AppcenterUtils.getAppPath(app_id) + File.separator + versionCode + ".zip";

        SmartWebUpgradeHelper helper = new SmartWebUpgradeHelper(context, appUpgradeInfo, appTempPath);
        helper.startDownload(false, upgradeListener);
    }
}
