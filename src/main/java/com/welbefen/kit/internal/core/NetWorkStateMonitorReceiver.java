/*
 * On each broadcast it receives, it may save a forced-refresh mark, always rebroadcasts a
 * network-status action, and sends the launch-alarm action to PushReceiver when an active network
 * is connected.
 */
package com.welbefen.kit.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.push.PushReceiver;

public class NetWorkStateMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The mark is saved only when a kit configuration exists and asks for forced refresh.
        if (MXKit.getInstance().getKitConfiguration() != null && MXKit.getInstance().getKitConfiguration().isAppForceRefresh()) {
            MXContext.getInstance().saveAppForceRefreshMark();
        }
        // Sent on every receive, whether or not a network is connected.
        context.sendBroadcast(new Intent("com.welbefen.action.network.status"));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null with no network, so the launch is requested only
        // for an active, connected network.
        if (networkInfo != null && networkInfo.isConnected()) {
            Intent serviceLaunchIntent = new Intent(context, PushReceiver.class);
            serviceLaunchIntent.setAction("com.welbefen.kit.push.service.launch.alarm");
            context.sendBroadcast(serviceLaunchIntent);
        }
    }
}
