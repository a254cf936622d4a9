/*
 * Mutable record of an upload outcome: an error flag with its message, a uniqueness string, and an
 * untyped payload object that the receiver must cast itself. Nothing ties errorMsg to isError,
 * because each one is set on its own.
 */
package com.welbefen.kit.internal.pan.object;

public class PanUploadFinishInfo {
    private boolean isError;
    private String errorMsg;
    private String uniqueness;
    /**
     * Typed as Object, so the receiver must know what the sender stored here.
     */
    private Object object;

    public void setObject(Object object) {
        this.object = object;
    }

    public void setUniqueness(String uniqueness) {
        this.uniqueness = uniqueness;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public Object getObject() {
        return object;
    }

    public String getUniqueness() {
        return uniqueness;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isError() {
        return isError;
    }
}
