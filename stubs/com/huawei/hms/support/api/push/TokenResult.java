// Stand-in for Huawei HMS's TokenResult: the answer to a token request. The token itself comes
// later, to the app's PushReceiver.onToken.
package com.huawei.hms.support.api.push;

public class TokenResult {

    public static class TokenResp {
        private final int retCode;

        TokenResp(int retCode) {
            this.retCode = retCode;
        }

        public int getRetCode() {
            return retCode;
        }
    }

    private final TokenResp tokenRes;

    TokenResult(int retCode) {
        tokenRes = new TokenResp(retCode);
    }

    public TokenResp getTokenRes() {
        return tokenRes;
    }
}
