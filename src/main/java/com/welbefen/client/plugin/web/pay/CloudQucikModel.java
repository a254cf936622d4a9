package com.welbefen.client.plugin.web.pay;

import lombok.Data;

/**
 * The answer of the UnionPay cloud quick pay order request; responseCode "80000" means data.tn
 * holds the transaction number.
 */
@Data public class CloudQucikModel {
    /**
     * Field names must match the answer's JSON keys to be read.
     */
    private String responseCode;
    private TnData data;

    @Data public static class TnData {
        private String tn;
    }
}
