package com.lorvatix.mobile.log;

/**
 * An error of the secure keyboard library that carries the numeric error code of the failing
 * call (for example a nonzero code returned by the cryptor).
 */
public class CodeException extends Exception {

    private final int code;

    /**
     * The code is stored as given and returned unchanged by getCode; this class itself does not
     * check it for zero.
     */
    public CodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
