// Stand-in for Apache Cordova's bridge: the engine's JavaScript interface hands each exec call of the
// page here. Callbacks belong to the page that made the call: reset (a new page starts) drops them,
// so a late result never reaches the next page.
package org.apache.cordova;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CordovaBridge {

    private final PluginManager pluginManager;
    private final Set<String> openCallbacks = Collections.synchronizedSet(new HashSet<String>());

    CordovaBridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** exec(service, action, args) from the page, answered later on callbackId. */
    public String jsExec(String service, String action, String callbackId, String arguments) {
        // Unlike Cordova's bridge, no bridge secret is taken or checked before exec.
        openCallbacks.add(callbackId);
        pluginManager.exec(service, action, callbackId, arguments);
        return "";
    }

    public void reset() {
        openCallbacks.clear();
    }

    /** Whether a result for callbackId may go to the page; a final result closes the callback. */
    boolean deliverable(String callbackId, boolean keepCallback) {
        return keepCallback ? openCallbacks.contains(callbackId) : openCallbacks.remove(callbackId);
    }
}
