package com.welbefen.client.plugin.web.pay;

import lombok.Data;

/**
 * The order the page hands to the pay plugin (JSON, read with Gson), and the channel and message
 * type the plugin sets on it before asking for the prepay id.
 */
@Data public class PayModel {
    /** Where the prepay request is posted. */
    private String url;
    /**
     * Field names are the page's JSON keys; keys the page leaves out stay null.
     */
    private String paychannel;
    private String msgType;
    private String msgId;
    private String msgSrc;
    private String instMid;
    private String merOrderId;
    private String totalAmount;
    private String requestTimestamp;
    private String tradeType;
    private String srcReserve;
    private String notifyUrl;
    private String md5SecretKey;
    private String orderSource;
    private String merchantUserId;
    private String mobile;
    /** Merchant ids, one per pay channel. */
    private ChannelIds mid;
    /** Terminal ids, one per pay channel. */
    private ChannelIds tid;

    /**
     * In the page's JSON, mid and tid are objects keyed wechat, alipay and unionpay.
     */
    @Data public static class ChannelIds {
        private String wechat;
        private String alipay;
        private String unionpay;
    }
}
