/*
 * Converts failures into MXError objects that carry a numeric code and a localized message. A
 * caught exception maps to a fixed negative code chosen by its type, and an HTTP status code maps
 * to that status plus 100000. Both overloads put the code into a formatted string resource.
 */
package com.welbefen.kit.api;

import android.content.Context;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorHandler {
    private static Object lock = new Object();
    private static ErrorHandler instance;

    public static MXError handleException(Context context, Exception exception) {
        MXError error = new MXError();
        // The checks run top to bottom and the first match wins, so subclasses must come before
        // their parents. HttpHostConnectException precedes ConnectException, the two SSL subtypes
        // precede SSLException, and the timeouts precede InterruptedIOException. For example, a
        // SocketTimeoutException is also an InterruptedIOException, yet it gets -1002.
        if (exception instanceof HttpHostConnectException) {
            error.setErrorCode(-1004);
        } else if (exception instanceof UnknownHostException) {// 没有网络
            error.setErrorCode(-1006);
        } else if (exception instanceof ConnectTimeoutException) {
            error.setErrorCode(-1001);
        } else if (exception instanceof SocketTimeoutException) {
            error.setErrorCode(-1002);
        } else if (exception instanceof NoRouteToHostException) {
            error.setErrorCode(-1005);
        } else if (exception instanceof SSLHandshakeException) {
            error.setErrorCode(-1021);
        } else if (exception instanceof SSLProtocolException) {
            error.setErrorCode(-1018);
        } else if (exception instanceof SSLException) {
            error.setErrorCode(-1020);
        } else if (exception instanceof NoHttpResponseException) {
            error.setErrorCode(-1011);
        } else if (exception instanceof InterruptedIOException) {
            error.setErrorCode(-1012);
        } else if (exception instanceof ConnectException) {
            error.setErrorCode(-1015);
        } else if (exception instanceof SocketException) {
            error.setErrorCode(-1014);
        } else if (exception instanceof ClientProtocolException) {
            error.setErrorCode(-1016);
        } else if (exception instanceof IOException) {
            // Any IOException not matched above gets -1013, and any exception that is not an
            // IOException falls through to -1000.
            error.setErrorCode(-1013);
        } else {
            error.setErrorCode(-1000);
        }
        // The code is inserted into the network error resource as a string; UnknownHostException,
        // for example, puts "-1006" into the message.
        error.setMessage(String.format(
                context.getString(R.string.mx_error_network), String.valueOf(error.getErrorCode())));

        return error;
    }

    public static MXError handleException(Context context, int statusCode) {
        MXError error = new MXError();
        // For example, status 404 becomes 100404, which can never clash with the negative codes
        // from the exception overload.
        error.setErrorCode(100000 + statusCode);
        error.setMessage(String.format(
                context.getString(R.string.mx_error_server), String.valueOf(error.getErrorCode())));
        return error;
    }
}
