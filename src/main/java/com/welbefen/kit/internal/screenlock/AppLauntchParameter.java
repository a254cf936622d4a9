/*
 * Holds one app-open request as a mutable bean: the target app id, an optional parameter string,
 * and the launch and upgrade callbacks from AppCenterManager. The setters store values as given,
 * without checks, so every field may be null.
 */
package com.welbefen.kit.internal.screenlock;

import com.welbefen.kit.ui.appcenter.AppCenterManager;

/**
 * app打开参数记录类
 */
public class AppLauntchParameter {
    private String app_id;

    private AppCenterManager.OnAPPLaunchListener onAPPLaunchListener;

    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;

    /**
     * Opaque parameter string; nothing here parses or validates it.
     */
    private String params;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public AppCenterManager.OnAPPLaunchListener getOnAPPLaunchListener() {
        return onAPPLaunchListener;
    }

    public void setOnAPPLaunchListener(AppCenterManager.OnAPPLaunchListener onAPPLaunchListener) {
        this.onAPPLaunchListener = onAPPLaunchListener;
    }

    public AppCenterManager.OnAPPUpgradeListener getOnAPPUpgradeListener() {
        return onAPPUpgradeListener;
    }

    public void setOnAPPUpgradeListener(AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener) {
        this.onAPPUpgradeListener = onAPPUpgradeListener;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
