// Stand-in for Chinaums UnifyPay's UnifyPayListener: the wallet's answer to a pay request ("0000" paid).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {

    void onResult(String resultCode, String resultInfo);
}
