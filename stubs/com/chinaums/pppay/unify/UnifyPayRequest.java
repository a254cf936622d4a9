// Stand-in for Chinaums UnifyPay's UnifyPayRequest: a payment request for one wallet channel.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {

    /** "01" WeChat, "02" Alipay, "03" UnionPay wallet. */
    public String payChannel;
    /** The prepay order as the business server returned it. */
    public String payData;
}
