/*
 * Holds security settings that init reads from configuration: whether circle and web content may
 * be copied and whether certain networks should prompt the user to leave the app. When the config
 * flag "mx_is_wifi_exit_app" is true, init registers a connectivity receiver. That receiver opens
 * SafeDialogActivity when the device connects over Wi-Fi or over an APN that is not in the
 * apn_name array. init must run before the copy flag reflects the configuration, and before
 * unregisterWifiReceiver, which uses the context that init stores.
 */
package com.welbefen.kit.SafeConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbefen.kit.R;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.Arrays;
import java.util.List;

public class SafeConfig {

    /**
     * Stays true until init reads the configured value.
     */
    private boolean isAllowCircleAndWebCopyMessage = true;

    private BroadcastReceiver wifiReceiver;
    /**
     * The context passed to init; the receiver starts the dialog with it and
     * unregisterWifiReceiver unregisters through it.
     */
    private Context mContext;

    private static SafeConfig safeConfig;

    private SafeConfig() {
    }

    /**
     * The instance is created under the class lock, and the second null check inside stops two
     * threads racing on the first call from creating two objects.
     */
    public static SafeConfig getInstance() {
        if (safeConfig == null) {
            synchronized (SafeConfig.class) {
                if (safeConfig == null) {
                    safeConfig = new SafeConfig();
                }
            }
        }
        return safeConfig;
    }

    public void init(Context context) {
        mContext = context;
        // register wifiReceiver to watch network status changes
        if (ResourceUtil.getConfBoolean(context, "mx_is_wifi_exit_app", false)) {
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {// connect network
                            // The active network's extra info is treated as the APN name; a Wi-Fi
                            // connection opens the dialog whether or not that name is listed,
                            // while a mobile connection opens it only when the name is missing
                            // from the list.
                            String[] apn_names = context.getResources().getStringArray(R.array.apn_name);
                            List<String> list = Arrays.asList(apn_names);
                            String apnName = networkInfo.getExtraInfo();
                            boolean isValid = list.contains(apnName);
                            int mNetWorkType = networkInfo.getType();
                            if (mNetWorkType == ConnectivityManager.TYPE_WIFI || !isValid) {
                                // on WIFI or an APN not in the allowed list, prompt the user to exit the app
                                Intent dialogIntent = new Intent(mContext, SafeDialogActivity.class);
                                // NEW_TASK is needed because mContext may not be an Activity, and
                                // Android requires this flag to start an activity from a
                                // non-Activity context.
                                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(dialogIntent);
                            }

                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(wifiReceiver, intentFilter);
        }

        // Read on every init, whether or not the Wi-Fi receiver was registered.
        isAllowCircleAndWebCopyMessage = ResourceUtil.getConfBoolean(context, "mx_is_allow_circle_and_web_copy_message", true);
    }

    public boolean isAllowCircleAndWebCopyMessageEnabled() {
        return isAllowCircleAndWebCopyMessage;
    }

    /**
     * Does nothing if init never registered a receiver.
     */
    public void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            mContext.unregisterReceiver(wifiReceiver);
        }
    }


}
