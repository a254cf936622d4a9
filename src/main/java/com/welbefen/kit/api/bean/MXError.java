/*
 * Serializable carrier for an error: a numeric code, a message and a silent flag, with no
 * behaviour beyond the accessors. The negative constants name client-side network exception kinds;
 * the positive ones are separate codes, such as a failed mandatory app upgrade.
 */
package com.welbefen.kit.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class MXError implements Serializable {

    public static final int MX_ERROR_CODE_UNKNOWN_EXCEPTION = -1000;
    public static final int MX_ERROR_CODE_NETWORK_CONNECT_TIMEOUT_EXCEPTION = -1001;
    public static final int MX_ERROR_CODE_NETWORK_SOCKET_TIMEOUT_EXCEPTION = -1002;
    public static final int MX_ERROR_CODE_NETWORK_HTTP_HOST_CONNECT_EXCEPTION = -1004;
    public static final int MX_ERROR_CODE_NETWORK_NO_ROUTE_TO_HOST_EXCEPTION = -1005;
    public static final int MX_ERROR_CODE_NETWORK_UNKNOWN_HOST_EXCEPTION = -1006;
    public static final int MX_ERROR_CODE_NETWORK_NO_HTTP_RESPONSE_EXCEPTION = -1011;
    public static final int MX_ERROR_CODE_NETWORK_INTERRUPTED_IO_EXCEPTION = -1012;
    public static final int MX_ERROR_CODE_NETWORK_IO_EXCEPTION = -1013;
    public static final int MX_ERROR_CODE_NETWORK_SOCKET_EXCEPTION = -1014;
    public static final int MX_ERROR_CODE_NETWORK_CONNECT_EXCEPTION = -1015;
    public static final int MX_ERROR_CODE_NETWORK_CLIENTPROTOCOL_EXCEPTION = -1016;

    public static final int MX_ERROR_CODE_NETWORK_SSL_PROTOCOL_EXCEPTION = -1018;

    public static final int MX_ERROR_CODE_NETWORK_SSL_EXCEPTION = -1020;
    public static final int MX_ERROR_CODE_NETWORK_SSL_HANDSHAKE_EXCEPTION = -1021;
    public static final int MX_ERROR_NOAUTH_MANDATORY_APP_UPGRADE_FAIL = 1001;

    public static final int MX_ERROR_CODE_TUS_NOT_SUPPORT = 1004;

    /**
     * Fixed so that serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -4709234314340568565L;
    private int errorCode;

    private String message;

    /**
     * Only stored and returned; nothing in this class acts on it.
     */
    private boolean silent;

    /**
     * Returns the same value as getErrorCode().
     */
    @Deprecated
    public int getErrors() {
        return errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Never returns null: a null message comes back as the string "null" through concatenation,
     * and an empty one as "".
     */
    public String getMessage() {
        if (TextUtils.isEmpty(message)) {
            return "" + message;
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

}
