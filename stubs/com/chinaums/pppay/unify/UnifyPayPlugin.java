// Stand-in for Chinaums UnifyPay's UnifyPayPlugin (billing; the SDK and its wallets are not here).
// No wallet runs on this machine: sendPayRequest opens nothing and answers the listener set with setListener
// that the order is unpaid (any code but "0000").
package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

public class UnifyPayPlugin {

    private static UnifyPayPlugin instance;
    private UnifyPayListener listener;

    private UnifyPayPlugin() {
    }

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        Log.i("UnifyPayPlugin", "pay request on channel " + request.payChannel + ": no wallet here, unpaid");
        if (listener != null) {
            listener.onResult("2003", "unpaid");
        }
    }
}
