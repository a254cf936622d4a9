/*
 * Reacts to pushed messages of type "action" and, for an "upload_logs" action, sends the app's
 * logs to a URL carried in the message. handleMessage accepts a message only when a user is logged
 * in, its timestamp was not seen recently, and its "object_id" equals this device's identifier.
 * Only then does it record the timestamp and call uploadLog. uploadLog builds a zip path under the
 * kit's SD-card folder and hands it to LogUploader, whose completion callback deletes that zip and
 * the contents of the log directory.
 */
package com.welbefen.kit.internal.core.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.push.handle.PushDataHandler;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.LogConfigurator;
import com.welbefen.kit.utils.logutils.LogUploader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.HashSet;

public class ActionDataHandler implements PushDataHandler {

    private static String ACTION_TYPE_UPLOAD_LOGS = "upload_logs";
    /**
     * Timestamps of recently accepted actions, used to drop repeats of the same push; being
     * static, the set is shared by all instances.
     */
    private static HashSet<String> actionSet = new HashSet<>();

    /**
     * Written by uploadLog and read back by the onComplete callback to delete the zip after the
     * upload.
     */
    private String zipFileFullPath;

    @Override
    public boolean handleMessage(Context context, JSONObject mpushDataJson, PushDataReceiver.PushDataHandleListener pushDataHandleListener) {
        if (mpushDataJson == null) return false;
        JSONObject pushDataJson = mpushDataJson.getJSONObject("data");
        if (pushDataJson == null) return false;

        // 只有在已登录时才响应
        if (MXCacheManager.getInstance().getCurrentUser() == null) {
            return false;
        }

        String timestampStr = pushDataJson.getString("timestamp");
        // A missing or empty timestamp skips the duplicate check, so such messages are never
        // treated as repeats.
        if (!TextUtils.isEmpty(timestampStr) && actionSet.contains(timestampStr)) {
            return false;
        }

        //如果不是同一台机器则不处理
        String objectIdentifier = pushDataJson.getString("object_id");
        String androidId = WBSysUtils.getUniqueIdentifierByPre(context);
        // A missing object_id is rejected as well as one that differs from this device's
        // identifier.
        if (TextUtils.isEmpty(objectIdentifier) || !objectIdentifier.equals(androidId)) {
            return false;
        }

        String action_type = pushDataJson.getString("action_type");
        // With more than 20 stored timestamps the set is emptied before the new one is added, so
        // 21 entries become 1 and older repeats are no longer caught.
        if (actionSet.size() > 20) {
            actionSet.clear();
        }
        // The timestamp is recorded, and true returned, for every action that passed the checks,
        // even one whose action_type is not handled here.
        actionSet.add(timestampStr);
        if (ACTION_TYPE_UPLOAD_LOGS.equals(action_type)) {
            // 上传日志到指定的URL
            uploadLog(context, pushDataJson.getString("url"));
        }
        return true;
    }

    @Override
    public String getMessageType() {
        return "action";
    }

    protected void uploadLog(Context context, String urlString) {
        String fileName;
        try {
            String userAccount = MXCacheManager.getInstance().getCurrentUser().getLogin_name();
            PackageInfo packageInfo = WBSysUtils.getCurrentPackageInfo(context);
            String packageName = packageInfo.packageName;
            // E.g. package com.example.app and login name user1 give com.example.app_user1.zip.
            fileName = packageName + "_" + userAccount + ".zip";

            zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
        } catch (Exception e) {
            MXLog.log("error", "[ActionDataHandler][uploadLog]  upload fail error is {}", e);
            return;
        }

        LogUploader.getInstance().uploadLog(context, urlString, zipFileFullPath, fileName, new HttpFileUploader.UploadCallback() {
            @Override
            public void onSingleComplete(UploadFileWrapper fileWrapper, String responseStr) {
                MXLog.i("ActionDataHandler", "[onSingleComplete]");
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
                MXLog.i("ActionDataHandler", "[onReupload]");
            }

            @Override
            public void onProgress(UploadFileWrapper fileWrapper) {
                MXLog.i("ActionDataHandler", "[onProgress]");
            }

            @Override
            public void onFail(UploadFileWrapper fileWrapper, MXError error) {
                MXLog.i("ActionDataHandler", "[onFail]");
                MXLog.log("error", "[ActionDataHandler][uploadLog] [onFail] upload fail error is {}", error.getMessage());
            }

            @Override
            public void onComplete(UploadFileWrapper fileWrapper) {
                MXLog.i("ActionDataHandler", "[fileInfo]");
                // After an upload completes, the uploaded zip is removed and then the files under
                // the log directory are deleted; failures here are logged rather than thrown.
                try {
                    File file = new File(zipFileFullPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    String logPath = LogConfigurator.getLogPath();
                    File logDir = new File(logPath);

                    if (logDir.exists()) {
                        FileUtils.deleteSubFileOrDirectory(logDir, false);
                    }
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }

            }
        });
    }
}
