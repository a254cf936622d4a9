// Stand-in for UnionPay's UPPayAssistEx (billing; the UnionPay payment control is not here). No
// payment control runs on this machine: startPay opens nothing and answers UNPAID.
package com.unionpay;

import android.content.Context;
import android.util.Log;

public class UPPayAssistEx {

    /** Nothing was paid. */
    public static final int UNPAID = -1;

    public static int startPay(Context context, String spId, String sysProvide, String orderInfo, String mode) {
        Log.i("UPPayAssistEx", "pay order in mode " + mode + ": no payment control here, unpaid");
        return UNPAID;
    }
}
