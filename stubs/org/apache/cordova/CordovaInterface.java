// Stand-in for Apache Cordova's CordovaInterface (the cordova-android framework is not served by any
// registry): what a plug-in gets from the activity hosting the web view.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * Cordova's interface also has getContext, onMessage and the permission methods.
 */
public interface CordovaInterface {

    Activity getActivity();

    /** Threads for plug-in work that must leave the web view's bridge thread. */
    ExecutorService getThreadPool();

    /** Starts an activity whose result goes back to the given plug-in's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** Sends the results of activities that the plug-in starts itself to its onActivityResult. */
    void setActivityResultCallback(CordovaPlugin plugin);
}
