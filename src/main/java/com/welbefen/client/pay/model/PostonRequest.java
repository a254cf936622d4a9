package com.welbefen.client.pay.model;

import com.alibaba.fastjson.JSON;

/**
 * The order request handed to the Chinaums payment for Alipay and the posted (UnionPay) route; its
 * text form is the JSON the payment takes.
 */
public class PostonRequest {

    /**
     * The field names are the JSON keys, so renaming one changes the request sent.
     */
    public String tid;
    public String msgSrc;
    public String notifyUrl;
    public String requestTimestamp;
    public String merOrderId;
    public String mid;
    public String msgType;
    public String msgId;
    public String totalAmount;
    public String instMid;
    public String sign;
    public String secureTransaction;
    public String srcReserve;
    public String merchantUserId;
    public String orderSource;
    public String mobile;

    /**
     * The set fields as a JSON object; fields left null are not written.
     */
    @Override
    public String toString() {
        // Whatever sends this takes toString as the payload, so it must stay plain JSON.
        return JSON.toJSONString(this);
    }
}
