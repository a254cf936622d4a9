// Stand-in for Apache Cordova's PluginResult: the status and message a plug-in sends back to the
// page's callback. Status numbers are those the page's cordova.js reads.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        /**
         * Four of Cordova's ten statuses; codes match Cordova's ordinals, so 7 and 9 skip the
         * missing ones.
         */
        NO_RESULT(0), OK(1), INVALID_ACTION(7), ERROR(9);

        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private final Status status;
    /** The message as a JavaScript literal (JSON), or null for none. */
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this.status = status;
        this.encodedMessage = null;
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = String.valueOf(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.encodedMessage = String.valueOf(message);
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /** The call that hands this result to the page's callback. */
    String toCallbackJs(String callbackId) {
        boolean success = status == Status.OK || status == Status.NO_RESULT;
        return "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + "," + status.code + ","
                + "[" + (encodedMessage == null ? "" : encodedMessage) + "]," + keepCallback + ");";
    }
}
