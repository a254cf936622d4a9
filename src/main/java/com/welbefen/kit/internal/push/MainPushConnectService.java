/*
 * PushConnectService subclass that only adds log lines to its create and start callbacks. It
 * passes onCreate and onStartCommand to the parent.
 */
package com.welbefen.kit.internal.push;

import android.content.Intent;

import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.utils.logutils.MXLog;

public class MainPushConnectService extends PushConnectService {


    @Override
    public void onCreate() {
        MXLog.log("mxpush", "[MainPushConnectService][onCreate]");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Does not call super.onStart, so whatever the parent does in onStart is skipped here.
        MXLog.log("mxpush", "[MainPushConnectService][onStart]");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MXLog.log("mxpush", "[MainPushConnectService][onStartCommand]");
        // Returns the parent's result, so the parent alone decides the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
