package com.welbefen.kit.api.bean;

import android.content.Context;
import com.welbefen.kit.internal.startup.MXAppLauncher;

/**
 * A step the host app asks the kit to run while starting up (e.g. bringing up a VPN); it tells the
 * listener when it is done or failed.
 */
public interface MXLaunchTask {

    void execute(Context context, MXAppLauncher.MXTaskExecuteListener listener);
}
