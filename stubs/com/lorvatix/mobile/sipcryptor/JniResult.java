// Stand-in for the secure keyboard's native JniResult: a cryptor call's error code (0 for none) and
// its string or boolean answer.
package com.lorvatix.mobile.sipcryptor;

public class JniResult {

    private final int errorCode;
    private final String stringResult;
    private final boolean boolResult;

    JniResult(int errorCode, String stringResult, boolean boolResult) {
        this.errorCode = errorCode;
        this.stringResult = stringResult;
        this.boolResult = boolResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getStringResult() {
        return stringResult;
    }

    public boolean getBoolResult() {
        return boolResult;
    }
}
