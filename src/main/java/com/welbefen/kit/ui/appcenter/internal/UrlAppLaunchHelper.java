package com.welbefen.kit.ui.appcenter.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.MXAppLoadingActivity;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.upgrade.SmartWebUpgradeHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.Map;

public class UrlAppLaunchHelper {
  /**
   * Lazily created singleton, so every launch shares the instance fields below.
   */
  private static UrlAppLaunchHelper instance;

  /**
   * Prefix every accepted operation must start with; its length is cut off to reach the app id or
   * the target scheme.
   */
  public final static String NATIVE_LAUNCH_APP = "launchApp://";


  /**
   * App found by the latest inspectOperation or server lookup; the listeners read this field when
   * they fire, not when they are built, so a later launch changes what an earlier listener sees.
   */
  private AppInfo appInfo;

  /**
   * Set by downloadWebUpgradeFile before the download starts; the progress dialog's cancel button
   * uses it to find the task, and silent mode hands it to MXAppLoadingActivity.
   */
  private String currentDownloadUrl;

  /**
   * Most recently built upgrade listener; onGetUpdateInfoSuccess passes this field, not its own
   * reference, to the dialog and download helpers.
   */
  private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;

  /**
   * Most recently built launch listener, handed to the download prompt so its "launch anyway"
   * button can start the app.
   */
  private AppCenterManager.OnAPPLaunchListener onAPPLaunchListener;

  private static Object lock = new Object();

  /**
   * Returns the shared instance, creating it on first call.
   */
  public static UrlAppLaunchHelper getInstance() {
    if (instance == null) {
      synchronized (lock) {
        instance = new UrlAppLaunchHelper();
      }

    }
    return instance;
  }

  /**
   * Returns true only when the app was found locally and handed to the controller. False covers
   * both a rejected operation and the case where the app is being fetched from the server, in
   * which case the launch may still happen later from that callback.
   */
  public boolean launch(final Context mContext, final NativeOperation operation, final AppLaunchCallback launchCallback) {
    if (inspectOperation(mContext, operation, launchCallback)) {
      AppCenterController.getInstance().launch(mContext, appInfo, getOnAPPLaunchListener(mContext, operation, launchCallback),
              getOnAPPUpgradeListener(mContext, true, operation, launchCallback), getFullParametersByNativeOperation(operation));

      return true;
    }
    return false;
  }

  /**
   * 跳转云盘App
   *
   * @param context
   * @param fileId
   */
  public void launchCloudDriveApp(Context context, int fileId) {
    NativeOperation nativeOperation = new NativeOperation();
    nativeOperation.construct(NATIVE_LAUNCH_APP + "cloud_drive://");
    // Ext params end up both as separate intent extras in handleIntent and in the URL parameter
    // string; with a null callback, install or upgrade needs are reported as toasts.
    nativeOperation.getExtParamMap().put("fileId", String.valueOf(fileId));
    nativeOperation.getExtParamMap().put("normal_model", "false");
    launch(context, nativeOperation, null);
  }

  /**
   * Returns null unless a user identity exists, the URL starts with the launch prefix and names an
   * HTML5 app. Otherwise the result is the plugin base path, then the launch path, then an
   * optional "#route" and the parameters.
   */
  public static String generateH5PluginUrlByAppLauncher(Context context, String appLaunchUrl) {
    if (TextUtils.isEmpty(appLaunchUrl)) {
      return null;
    }
    NativeOperation nativeOperation = new NativeOperation();
    nativeOperation.construct(appLaunchUrl);

    UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
    if (currentUser == null || currentUser.getCurrentIdentity() == null) {
      return null;
    }
    if (nativeOperation.getOperation() == null || "".equals(nativeOperation.getOperation())) {
      return null;
    }

    if (!nativeOperation.getOperation().startsWith(NATIVE_LAUNCH_APP)) {
      return null;
    }
    int orgId = currentUser.getCurrentIdentity().getId();

    String operation = nativeOperation.getOperation();

    String routePath = null;
    // The route is kept only when the URL has a fragment and the operation yields non-empty H5
    // parameters.
    if (!TextUtils.isEmpty(appLaunchUrl) && appLaunchUrl.contains("#")) {
      String h5PluginParams = nativeOperation.getH5Parameters();
      if (!TextUtils.isEmpty(h5PluginParams)) {
        routePath = nativeOperation.getRouteUrl();
      }
    }
    operation = operation.substring(NATIVE_LAUNCH_APP.length());

    String appId = operation;
    if (TextUtils.isEmpty(appId)) {
      return null;
    }
    // Only apps whose type is "html5" (compared ignoring case) get a plugin URL.
    String appType = AppcenterUtils.getAPPType(context, appId);
    if (!"html5".equalsIgnoreCase(appType)) {
      return null;
    }
    AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(orgId, appId);
    AppConfig appConfig = null;
    String appLaunchPath = null;
    if (appInfo != null) {
      appConfig = AppCenterController.getInstance().getAppconfig(context, appInfo.getApp_id(), currentUser.getCurrentIdentity().getId());
      appLaunchPath = appConfig.getAppPluginConfig().getLaunchUrl();
    }

    // Falls back to "/index.html" when the app is not in the local store or its plugin config has
    // no launch URL.
    if (TextUtils.isEmpty(appLaunchPath)) {
      appLaunchPath = File.separator + "index.html";
    }

    String latestPLPath = AppcenterUtils.getWebPluginLaunchBasePath(context, appId, AppcenterUtils.isAssetApp(context, appId))
            + appLaunchPath;
    if (!TextUtils.isEmpty(routePath)) {
      latestPLPath += "#" + routePath;
    }

    String params = getFullParametersByNativeOperation(nativeOperation);
    // A "#" is always present before parameters are appended. For example, a path ending in
    // "/index.html" with params "a=1" becomes "/index.html#?a=1", and "/index.html?v=2" with
    // params "a=1" becomes "/index.html?v=2#&a=1".
    if (latestPLPath.indexOf("#") == -1) {
      latestPLPath += "#";
    }
    if (!TextUtils.isEmpty(params) && latestPLPath.indexOf("?") != -1) {
      latestPLPath += "&" + params;
    } else if (!TextUtils.isEmpty(params)) {
      latestPLPath += "?" + params;
    }
    return latestPLPath;
  }

  private boolean inspectOperation(final Context mContext, final NativeOperation operation, final AppLaunchCallback launchCallback) {
    UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
    if (currentUser == null || currentUser.getCurrentIdentity() == null) {
      return false;
    }
    if (operation == null) {
      return false;
    }
    if (operation.getOperation() == null || "".equals(operation.getOperation())) {
      return false;
    }

    if (!operation.getOperation().startsWith(NATIVE_LAUNCH_APP)) {
      return false;
    }
    int orgId = currentUser.getCurrentIdentity().getId();

    if (!operation.getOperation().endsWith("://")) {
      String operationPath = operation.getOperation().substring(NATIVE_LAUNCH_APP.length());

      String[] paths = operationPath.split("/");
      String appId = paths[0];
      if (TextUtils.isEmpty(appId)) {
        return false;
      }
      appInfo = DBStoreHelper.getInstance(mContext).queryAppById(orgId, appId);
      // When the app is not stored locally, it is requested from the server with a progress
      // dialog. Success stores the app and launches it from the callback, and failure shows the
      // install alert toast.
      if (appInfo == null) {
        AppCenterService appCenterService = new AppCenterService();
        appCenterService.requestAppInfoByAppId(
                appId,
                new WBViewCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext
                        .getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                  @Override
                  public void success(Object result) {
                    super.success(result);
                    appInfo = (AppInfo) result;
                    AppCenterController.getInstance().launch(mContext, appInfo, getOnAPPLaunchListener(mContext, operation, launchCallback),
                            getOnAPPUpgradeListener(mContext, true, operation, launchCallback), getFullParametersByNativeOperation(operation));
                  }

                  @Override
                  public void failure(MXError error) {
                    super.failure(error);
                    WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                  }
                });
        // Returns false because any launch happens in the callback, so launch() must not start it
        // a second time.
        return false;
      } else {
        return true;
      }

    } else {
      String operationSheme = operation.getOperation();
      String[] paths = operationSheme.split("://");
      if (paths == null || paths.length < 2) {
        return false;
      }
      String sheme = paths[1];
      if (TextUtils.isEmpty(sheme)) {
        return false;
      }
      sheme += "://";
      AppConfig appConfig = AppCenterController.getInstance().getAppConfigByScheme(mContext, sheme, currentUser.getCurrentIdentity().getId());
      if (appConfig == null) {
        return false;
      }
      // A config may exist while the app itself is missing from the local store; that case falls
      // through to return false.
      appInfo = DBStoreHelper.getInstance(mContext).queryAppById(orgId, appConfig.getAppID());
      if (appInfo != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a fresh listener on each call and also stores it in onAPPLaunchListener, replacing the
   * previous one.
   */
  private AppCenterManager.OnAPPLaunchListener getOnAPPLaunchListener(final Context mContext, final NativeOperation operation,
                                                                      final AppLaunchCallback launchCallback) {
    onAPPLaunchListener = new AppCenterManager.OnAPPLaunchListener() {

      @Override
      public boolean handleInstall() {
        if (launchCallback != null) {
          MXAppInfo mxAppInfo = new MXAppInfo();
          mxAppInfo.setName(appInfo.getName());
          mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
          mxAppInfo.setId(appInfo.getId());
          mxAppInfo.setAppID(appInfo.getApp_id());
          launchCallback.onAppNeedInstall(mxAppInfo);
        } else {
          if (appInfo.getType() == 3) {
            return false;
          }
          WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
        }
        return true;
      }

      @Override
      public boolean handleUpgrade() {
        if (launchCallback != null) {
          MXAppInfo mxAppInfo = new MXAppInfo();
          mxAppInfo.setName(appInfo.getName());
          mxAppInfo.setAvatarUrl(appInfo.getAvatar_url());
          mxAppInfo.setId(appInfo.getId());
          mxAppInfo.setAppID(appInfo.getApp_id());
          launchCallback.onAppNeedUpgrade(mxAppInfo);
        } else {
          if (appInfo.getType() == 3) {
            return false;
          }
          if (AppcenterUtils.isPluginAppInstalled(mContext, appInfo.getApp_id())) {
            return false;
          }
          WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_app_store_app_upgrade_alert), Toast.LENGTH_SHORT);
        }
        return true;
      }

      @Override
      public void onStartFail() {
        if (launchCallback != null) {
          MXError mxError = new MXError();
          mxError.setMessage("Launch Fail.");
          launchCallback.onFail(mxError);
        }
      }

      @Override
      public void onStart() {
        if (launchCallback != null) {
          launchCallback.onLoading();
        }
      }

      @Override
      public void handleIntent(Intent intent) {
        String strParams = null;
        if (TextUtils.isEmpty(operation.getH5Parameters())) {
          if (!operation.getUrlParamMap().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : operation.getUrlParamMap().entrySet()) {
              builder.append(entry.getKey());
              builder.append("=");
              builder.append(entry.getValue());
              builder.append("&");
            }
            strParams = builder.toString();
            // A non-empty map always leaves a trailing "&", so this check always passes here and
            // removes that last character; pair order follows the map's iteration order.
            if (strParams.indexOf("&") != -1) {
              strParams = strParams.substring(0, strParams.length() - 1);
            }
            intent.putExtra("mx_data", strParams);
          }

        }

        if (!TextUtils.isEmpty(operation.getRouteUrl())) {
          intent.putExtra("mx_route_url", operation.getRouteUrl());
        }
        if (operation.getExtParamMap() != null && !operation.getExtParamMap().isEmpty()) {
          for (Map.Entry<String, String> entry : operation.getExtParamMap().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
          }

          if (strParams != null && !"".equals(strParams)) {
            strParams += "&" + operation.getExtParamForUrl();
          } else {
            strParams = operation.getExtParamForUrl();
          }
        }

        if (strParams != null && !"".equals(strParams))
          intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", strParams);

        // For HTML5 apps, setFlags replaces any flags already on the intent with NEW_TASK only,
        // and the H5 parameters and launch path are added as extras.
        if ("html5".equalsIgnoreCase(AppcenterUtils.getAPPType(mContext, appInfo.getApp_id()))) {
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS", operation.getH5Parameters());
          intent.putExtra("MXKIT_WEB_APP_LAUNCH_HOME_PATH", operation.getAppLaunchPath());
        }
      }
    };
    return onAPPLaunchListener;
  }

  /**
   * Each call builds a listener with its own dialog, silent flag and size, and stores it in
   * onAPPUpgradeListener; every caller in this file passes true for showAlertDialog.
   */
  private AppCenterManager.OnAPPUpgradeListener getOnAPPUpgradeListener(final Context mContext, final boolean showAlertDialog,
                                                                        final NativeOperation operation, final AppLaunchCallback launchCallback) {
    onAPPUpgradeListener = new AppCenterManager.OnAPPUpgradeListener() {
      // Created only in non-silent mode, so a null dialog means silent mode or not started.
      ProgressDialog myDialog = null;

      boolean isSilent = false;

      // Filled in by onGetUpdateInfoSuccess and shown by the loading activity in onStart; it stays
      // 0 if no update info arrived first.
      long fileSize = 0l;

      @Override
      public void onStart(String taskId) {
        // UI work is posted to the main looper so dialogs and the activity start run on the UI
        // thread, whichever thread reports the event.
        new Handler(mContext.getMainLooper()).post(new Runnable() {

          @Override
          public void run() {
            // Marks the app for relaunch after install; onInstallComplete reads this flag and
            // onUpdateFail clears it.
            SmartWebUpgradeHelper.appAutoLaunch.put(appInfo.getApp_id(), true);
            // silent loading
            if (ResourceUtil.getConfBoolean(mContext, "mx_app_loading_is_silent", false)) {
              // In silent mode, a loading activity with the formatted size and download URL
              // replaces the progress dialog.
              MXAppLoadingActivity.start(mContext, appInfo, FileUtils.bytesToHuman(fileSize), currentDownloadUrl);
            } else {
              myDialog = new ProgressDialog(mContext);
              myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              myDialog.setTitle(mContext.getString(R.string.mx_warning_dialog_title));
              myDialog.setMessage(mContext.getString(R.string.mx_dialog_attachment_load_inprogress_please_wait));
              myDialog.setIndeterminate(false);
              myDialog.setCancelable(false);
              myDialog.setCanceledOnTouchOutside(false);
              myDialog.setButton(Dialog.BUTTON_NEGATIVE,
                      mContext.getResources().getString(R.string.mx_dialog_button_download_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Cancels the download task keyed by the URL chosen in
                          // downloadWebUpgradeFile, then closes the dialog.
                          if (currentDownloadUrl != null) {
                            DownloaderManager.getInstance(mContext).cancelTask(currentDownloadUrl);
                          }
                          myDialog.dismiss();
                        }
                      });

              myDialog.show();
            }
          }
        });

      }

      @Override
      public void onProgressUpdate(final int percent, String taskId) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // In silent mode there is no dialog, so progress updates are dropped here.
            if (myDialog != null) {
              myDialog.setProgress(percent);
            }
          }
        });
      }

      @Override
      public void onDownloadComplete(String taskId) {

      }

      @Override
      public void onStartInstall(String taskId) {

      }

      @Override
      public void onInstallComplete(String taskId) {
        // Closes the dialog and notifies the app loading listener. When the auto-launch flag is
        // set, it launches again with newly built listeners, which replace both listener fields.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (myDialog != null) {
              myDialog.dismiss();
            }

            AppCenterManager.OnAppLoadingListener onAppLoadingListener = MXUIEngine.getInstance().getAppCenterManager().getOnAppLoadingListener();
            if (onAppLoadingListener != null) {
              onAppLoadingListener.onFinish();
            }

            // The flag is looked up twice; the null check keeps the Boolean from being unboxed
            // when no entry exists.
            if (SmartWebUpgradeHelper.appAutoLaunch.get(appInfo.getApp_id()) != null && SmartWebUpgradeHelper.appAutoLaunch.get(appInfo.getApp_id())) {
              AppCenterController.getInstance().launch(mContext, appInfo, getOnAPPLaunchListener(mContext, operation, launchCallback),
                      getOnAPPUpgradeListener(mContext, true, operation, launchCallback), getFullParametersByNativeOperation(operation));
            }
          }
        });

      }

      @Override
      public void onUpdateFail(String errMsg, MXError error) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (myDialog != null) {
              myDialog.dismiss();
            }

            AppCenterManager.OnAppLoadingListener onAppLoadingListener = MXUIEngine.getInstance().getAppCenterManager().getOnAppLoadingListener();
            if (onAppLoadingListener != null) {
              onAppLoadingListener.onFinish();
            }

            // Removing the flag means a later install completion for this app does not trigger an
            // automatic launch.
            SmartWebUpgradeHelper.appAutoLaunch.remove(appInfo.getApp_id());

            WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_app_store_upgrade_fail), Toast.LENGTH_SHORT);
          }
        });
      }

      @Override
      public void onGetUpdateInfoSuccess(final AppUpgradeInfo upgradeInfo) {
        if (upgradeInfo == null) {
          return;
        }
        if (appInfo.getType() == 3) {
          new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              isSilent = ResourceUtil.getConfBoolean(mContext, "mx_app_loading_is_silent", false);
              long limitSize = ResourceUtil.getConfLOng(mContext, "mx_app_loading_warn_dialog_limit", 0);
              // The smart (smaller) size is used only when the zip for the installed version
              // exists, for example "<appPath>/5.zip" for version code 5; otherwise the full size
              // is used.
              if (upgradeInfo.isSmartUpgrade()) {
                int appVersionCode = AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id());
                String filePath = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + appVersionCode + ".zip";
                File file = new File(filePath);
                if (file.exists()) {
                  fileSize = upgradeInfo.getSmart_size();
                } else {
                  fileSize = upgradeInfo.getSize();
                }
              } else {
                fileSize = upgradeInfo.getSize();
              }
              ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
              NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              // Checks run in order. With no network, only a toast appears. Off Wi-Fi with a size
              // at or above the limit, a prompt appears; the default limit 0 makes any size
              // qualify, so 2 MB on mobile data prompts. Otherwise, a non-silent setup with alerts
              // enabled prompts, and anything else downloads at once; hidden apps always skip the
              // prompt.
              if (!WBSysUtils.isNetworkConnected(mContext)) {
                WBSysUtils.toast(mContext, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
              } else if (!(wifiNetInfo.isAvailable() && wifiNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                      && (limitSize <= fileSize)) {

                // not on Wi-Fi and the package reaches the limit size: ask before downloading
                if (!appInfo.isHidden()) {
                  // Passes the listener fields, which hold whatever was built most recently for
                  // this helper.
                  showWebUpgradeDialog(mContext, upgradeInfo, onAPPUpgradeListener, appInfo, onAPPLaunchListener);
                } else {
                  downloadWebUpgradeFile(mContext, upgradeInfo, onAPPUpgradeListener);
                }
              } else if (!isSilent && showAlertDialog) {
                if (!appInfo.isHidden()) {
                  showWebUpgradeDialog(mContext, upgradeInfo, onAPPUpgradeListener, appInfo, onAPPLaunchListener);
                } else {
                  downloadWebUpgradeFile(mContext, upgradeInfo, onAPPUpgradeListener);
                }
              } else {
                downloadWebUpgradeFile(mContext, upgradeInfo, onAPPUpgradeListener);
              }
            }
          });

        } else {
          // Non-type-3 apps get no download here, just the informational dialog offering to close
          // it or launch the current version.
          if (AppcenterUtils.isPluginAppInstalled(mContext, upgradeInfo.getApp_id())) {
            showWebUpgradeDialog(mContext, upgradeInfo, appInfo, getOnAPPLaunchListener(mContext, operation, launchCallback), operation);
          }
        }
      }
    };
    return onAPPUpgradeListener;
  }

  /**
   * Informational variant: the positive button only closes the dialog, and nothing is downloaded.
   * The description gets an extra line, built from a format string and the app-center name.
   */
  private void showWebUpgradeDialog(final Context mContext, final AppUpgradeInfo upgradeInfo, final AppInfo appInfo, final AppCenterManager.OnAPPLaunchListener launchListener, final NativeOperation operation) {
    MXDialog.Builder dialogBuilder = new MXDialog.Builder(mContext);
    String dialogTitle = mContext.getResources().getString(R.string.mx_system_tip);
    dialogBuilder.setTitle(dialogTitle);
    String description = upgradeInfo.getDescription();
    long fileSize = 0;
    // Uses the same size rule as the upgrade listener, so the size shown matches the one chosen
    // for download.
    if (upgradeInfo.isSmartUpgrade()) {
      int appVersionCode = AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id());
      String filePath = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + appVersionCode + ".zip";
      File file = new File(filePath);
      if (file.exists()) {
        fileSize = upgradeInfo.getSmart_size();
      } else {
        fileSize = upgradeInfo.getSize();
      }
    } else {
      fileSize = upgradeInfo.getSize();
    }
    String strFileSize = FileUtils.bytesToHuman(fileSize);
    description = AppcenterUtils.handleDescription(mContext, AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id()), description, strFileSize, upgradeInfo.getVersion());
    description += String.format(mContext.getResources().
            getString(R.string.mx_contacts_app_update_descript_install_upgrade_warnning), mContext.getResources().getString(R.string.mx_app_center));
    String positiveString = mContext.getResources().getString(R.string.mx_close);
    dialogBuilder.setMessage(description);
    dialogBuilder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // "Launch anyway" is offered only for optional upgrades, and it passes the operation's full
    // parameter string to the launch.
    if (!upgradeInfo.isMandatoryUpgrade()) {
      dialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          MXUIEngine.getInstance().getAppCenterManager().launchPluginApp(mContext, appInfo, null, launchListener, true, getFullParametersByNativeOperation(operation));
        }
      });
    }
    // A failure to create or show the dialog is logged instead of thrown.
    try {
      AlertDialog alertDialog = dialogBuilder.create();
      alertDialog.show();
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }
  }

  /**
   * Builds the query string in a fixed order: URL params (only when there are no H5 parameters),
   * then getExtParamForUrl(), then the first element of getParam(). For example, {a=1}, ext
   * "fileId=7" and param ["x=y"] give "a=1&fileId=7&x=y"; it returns null when none apply.
   */
  private static String getFullParametersByNativeOperation(NativeOperation operation) {
    String params = null;
    if (TextUtils.isEmpty(operation.getH5Parameters())) {
      if (!operation.getUrlParamMap().isEmpty()) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : operation.getUrlParamMap().entrySet()) {
          builder.append(entry.getKey());
          builder.append("=");
          builder.append(entry.getValue());
          builder.append("&");
        }
        params = builder.toString();
        if (params.indexOf("&") != -1) {
          params = params.substring(0, params.length() - 1);
        }
      }

    }
    // Each later part is joined with "&" only when earlier text exists, so the string never starts
    // with "&".
    if (operation.getExtParamMap() != null && !operation.getExtParamMap().isEmpty()) {
      if (params != null && !"".equals(params)) {
        params += "&" + operation.getExtParamForUrl();
      } else {
        params = operation.getExtParamForUrl();
      }
    }
    // Only element 0 of the param collection is used; any others are ignored.
    if (operation.getParam() != null && !operation.getParam().isEmpty()) {
      if (params != null && !"".equals(params)) {
        params += "&" + operation.getParam().getString(0);
      } else {
        params = operation.getParam().getString(0);
      }
    }
    return params;
  }


  /**
   * 应用升级弹框
   *
   * @param upgradeInfo
   * @param appInfo
   */
  private void showWebUpgradeDialog(final Context mContext, final AppUpgradeInfo upgradeInfo, final AppCenterManager.OnAPPUpgradeListener upgradeListener, final AppInfo appInfo, final AppCenterManager.OnAPPLaunchListener launchListener) {

    // Download prompt variant: the positive button starts downloadWebUpgradeFile. For mandatory
    // upgrades, the other button only cancels. For optional ones, it offers "launch anyway" when
    // the plugin is installed and cancel otherwise.
    MXDialog.Builder dialogBuilder = new MXDialog.Builder(mContext);
    String dialogTitle = mContext.getResources().getString(R.string.mx_system_tip);
    dialogBuilder.setTitle(dialogTitle);
    String description = upgradeInfo.getDescription();
    long fileSize = 0;
    if (upgradeInfo.isSmartUpgrade()) {
      int appVersionCode = AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id());
      String filePath = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + appVersionCode + ".zip";
      File file = new File(filePath);
      if (file.exists()) {
        fileSize = upgradeInfo.getSmart_size();
      } else {
        fileSize = upgradeInfo.getSize();
      }
    } else {
      fileSize = upgradeInfo.getSize();
    }
    String strFileSize = FileUtils.bytesToHuman(fileSize);
    description = AppcenterUtils.handleDescription(mContext, AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id()), description, strFileSize, upgradeInfo.getVersion());
    String positiveString = mContext.getResources().getString(R.string.mx_ok);
    // A version code above 0 means a version is already installed, so the button reads "upgrade"
    // instead of "ok".
    if (AppcenterUtils.getAPPVsrsionCode(mContext, appInfo.getApp_id()) > 0) {
      positiveString = mContext.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_upgrade);
    }
    dialogBuilder.setMessage(description);
    // Both branches download with the same positive button; they differ only in the negative
    // button.
    if (upgradeInfo.isMandatoryUpgrade()) {
      dialogBuilder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          downloadWebUpgradeFile(mContext, upgradeInfo, upgradeListener);
          dialog.dismiss();
        }
      });
      dialogBuilder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
    } else {
      dialogBuilder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          downloadWebUpgradeFile(mContext, upgradeInfo, upgradeListener);
          dialog.dismiss();
        }
      });
      if (AppcenterUtils.isPluginAppInstalled(mContext, upgradeInfo.getApp_id())) {
        dialogBuilder.setNegativeButton(mContext.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            MXUIEngine.getInstance().getAppCenterManager().launchPluginApp(mContext, appInfo, null, launchListener, true);
          }
        });
      } else {
        dialogBuilder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
      }
    }
    try {
      AlertDialog alertDialog = dialogBuilder.create();
      // The dialog has just been created, so it is normally not showing and is then shown.
      if (!alertDialog.isShowing()) {
        alertDialog.show();
      }
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }

  }

  /**
   * 应用升级下载
   *
   * @param upgradeInfo
   */
  private void downloadWebUpgradeFile(final Context context, final AppUpgradeInfo upgradeInfo, final AppCenterManager.OnAPPUpgradeListener upgradeListener) {

    // The local zip path uses the installed version code, for example "<appPath>/3.zip" for
    // version 3, and is given to SmartWebUpgradeHelper.
    String appId = upgradeInfo.getApp_id();
    int appVersionCode = AppcenterUtils.getAPPVsrsionCode(context, appId);
    String filePath = AppcenterUtils.getAppPath(appId) + File.separator + appVersionCode + ".zip";
    SmartWebUpgradeHelper smartWebUpgradeHelper = new SmartWebUpgradeHelper(context, upgradeInfo,
            filePath);
    File file = new File(filePath);
    // The smart URL is chosen under the same condition as the smart size, so the download matches
    // the size shown to the user.
    if (upgradeInfo.isSmartUpgrade() && file.exists()) {
      currentDownloadUrl = upgradeInfo.getSmart_url();
    } else {
      currentDownloadUrl = upgradeInfo.getUpgrade_url();
    }
    // currentDownloadUrl is set before this call so the cancel button and loading activity can
    // find the task once the listener's onStart fires.
    smartWebUpgradeHelper.startDownload(false, upgradeListener);
  }

}
