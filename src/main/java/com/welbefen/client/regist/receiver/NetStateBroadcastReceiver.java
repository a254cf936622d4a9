/*
 * Turns connectivity broadcasts into one int callback: each CONNECTIVITY_ACTION broadcast reads
 * NetUtil's current state and hands it to the single registered listener, and broadcasts that
 * arrive before a listener is set are dropped.
 */
package com.welbefen.client.regist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welbefen.client.regist.util.NetUtil;

/**
 * Passes each connectivity change on as NetUtil's state (-1 none, 0 mobile, 1 Wi-Fi).
 */
public class NetStateBroadcastReceiver extends BroadcastReceiver {

    private NetStateChangeListener listener;

    public interface NetStateChangeListener {
        void onNetChange(int netMobile);
    }

    public void setNetStateChangeListener(NetStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and with no listener the network state is not read at all.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && listener != null) {
            listener.onNetChange(NetUtil.getNetWorkState(context));
        }
    }
}
