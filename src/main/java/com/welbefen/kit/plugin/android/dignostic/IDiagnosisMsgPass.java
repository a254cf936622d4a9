package com.welbefen.kit.plugin.android.dignostic;

/**
 * Passes the diagnosis checks' messages (tunnel, TUS upload) to the screen showing them.
 */
public interface IDiagnosisMsgPass {

    /**
     * One message from the tunnel check.
     */
    void tunnelMsg(String msg);

    /**
     * One message from the TUS upload check.
     */
    void tusMsg(String msg);
}
