// Stand-in for Xiaomi MiPush's MiPushClient, the push service of this machine. registerPush answers
// the app's PushMessageReceiver with a "register" command result: code 0 and the app's reg id (one
// per installation and app id, kept in the app's preferences), or code 1 when app id or key is empty.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage("register", Collections.<String>emptyList(), 1, "app id or app key is empty");
        } else {
            // A random local id takes the place of the reg id that Xiaomi's push servers assign.
            result = new MiPushCommandMessage("register", Collections.singletonList(regId(context, appId)), 0, null);
        }
        Logger.log("register " + context.getPackageName() + ": result " + result.getResultCode());
        Intent intent = new Intent(PushMessageReceiver.ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
        context.sendBroadcast(intent);
    }

    private static synchronized String regId(Context context, String appId) {
        SharedPreferences preferences = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = preferences.getString("regId." + appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("regId." + appId, regId).apply();
        }
        return regId;
    }
}
