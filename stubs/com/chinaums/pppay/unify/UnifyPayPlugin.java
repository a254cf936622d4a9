// Stand-in for Chinaums UnifyPay's UnifyPayPlugin (billing; the SDK and its wallets are not here).
// No wallet runs on this machine: sendPayRequest opens nothing and the order stays unpaid.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

public class UnifyPayPlugin {

    private static UnifyPayPlugin instance;

    private UnifyPayPlugin() {
    }

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        Log.i("UnifyPayPlugin", "pay request on channel " + request.payChannel + ": no wallet here, unpaid");
    }
}
