// Stand-in for Huawei HMS's HuaweiPush, the push service of this machine. A token request of a
// connected client answers 0 and then broadcasts the app's token (one per installation, kept in
// the app's preferences) to the app's PushReceiver; an unconnected client's request answers -1.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.huawei.hms.api.HuaweiApiClient;

import java.util.UUID;

public class HuaweiPush {

    /** The push API, for HuaweiApiClient.Builder.addApi. */
    public static final Object PUSH_API = new Object();

    private static final int NOT_CONNECTED = -1;

    public static final class HuaweiPushApi {
        private HuaweiPushApi() {
        }

        public static TokenRequest getToken(HuaweiApiClient client) {
            return new TokenRequest(client);
        }
    }

    public static final class TokenRequest {
        private final HuaweiApiClient client;

        TokenRequest(HuaweiApiClient client) {
            this.client = client;
        }

        public TokenResult await() {
            if (!client.isConnected()) {
                return new TokenResult(NOT_CONNECTED);
            }
            Context context = client.getContext();
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token(context));
            intent.putExtra("belongId", appId(context));
            context.sendBroadcast(intent);
            return new TokenResult(0);
        }
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("huawei_push", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }

    private static String appId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : String.valueOf(info.metaData.get("com.huawei.hms.client.appid"));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
