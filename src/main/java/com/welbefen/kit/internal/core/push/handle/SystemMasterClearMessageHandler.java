/*
 * Carries out a pushed wipe of local state. A wipe aimed at a device is ignored unless its
 * object_id matches this device's identifier, while a wipe with no data or another object applies
 * here. The steps run in order: stop the push connection, clear the kit's session, delete every
 * database listed for the app, delete the configured folders, then notify the host.
 */
package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXKitConfiguration;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;

/**
 * A remote wipe ("master_clear"). When it names a device ("object" "device") it must be this one
 * (its "object_id" is the device identifier). The session ends, push stops, the kit's databases
 * and folders are deleted and the host is told through MXKit's master-clear listener.
 */
public class SystemMasterClearMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        JSONObject data = message.getJSONObject("data");
        // For example, object "device" with another device's object_id returns early, while an
        // absent or different object falls through to the wipe.
        if (data != null && Constant.MQTT_PUSH_DATA_SYSTEMCLEAR_TARGET_DEVICE.equals(data.getString("object"))
                && !TextUtils.equals(data.getString("object_id"), WBSysUtils.getUniqueIdentifierByPre(context))) {
            MXLog.log("mxpush", "[SystemMasterClearMessageHandler] another device, ignored");
            listener.onFinish();
            return true;
        }
        MXLog.log("mxpush", "[SystemMasterClearMessageHandler] master clear");
        PushConnectService.startServiceToStopMqtt(context);
        MXKit.getInstance().clear(context);
        // databaseList covers every database in the app's private storage, not only ones the kit
        // created.
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        MXKitConfiguration config = MXKit.getInstance().getKitConfiguration();
        if (config != null) {
            for (String folder : new String[]{config.getSdCardFolder(), config.getCacheRoot(), config.getAppRomCache()}) {
                // Null or empty folder paths are skipped, so no File is built from them.
                if (!TextUtils.isEmpty(folder)) {
                    FileUtils.deleteFileOrDirectory(new File(folder));
                }
            }
        }
        // The host is told only after the databases and folders have been deleted.
        MXKit.getInstance().callbackKitMasterClear();
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_MASTER_CLEAR;
    }
}
