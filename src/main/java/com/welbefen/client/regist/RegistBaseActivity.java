/*
 * Keeps a network state code for registration screens: NetUtil reads it once in onCreate, and
 * onNetChange updates it from connectivity broadcasts. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.welbefen.client.regist;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.receiver.NetStateBroadcastReceiver;
import com.welbefen.client.regist.util.NetUtil;

public class RegistBaseActivity extends RootActivity
        implements NetStateBroadcastReceiver.NetStateChangeListener
{

    private final NetStateBroadcastReceiver mNetStateReceiver = new NetStateBroadcastReceiver();

    private int netMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The listener is set before registration, so the first broadcast already reaches
        // onNetChange.
        mNetStateReceiver.setNetStateChangeListener(this);
        inspectNet();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetStateReceiver, mFilter);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        unregisterReceiver(mNetStateReceiver);
    }

    /**
     * inspect if net is connected.
     */
    public boolean inspectNet() {

        this.netMobile = NetUtil.getNetWorkState(RegistBaseActivity.this);
        return isNetConnect();
    }

    @Override
    public void onNetChange(int netMobile) {

        this.netMobile = netMobile;
        isNetConnect();
    }

    public boolean isNetConnect() {

        // Only codes 0 and 1 count as connected. Code -1 and any other value return false.
        if (netMobile == 1) {
            return true;
        } else if (netMobile == 0) {
            return true;
        } else if (netMobile == -1) {
            return false;
        }
        return false;
    }
}
