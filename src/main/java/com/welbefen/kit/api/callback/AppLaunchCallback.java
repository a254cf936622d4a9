package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXAppInfo;

/**
 * Follows an app launch: onLoading when it starts, onFail when it cannot, and the two hooks when
 * the app must first be installed or upgraded.
 */
public interface AppLaunchCallback extends MXApiCallback {

    void onAppNeedInstall(MXAppInfo appInfo);

    void onAppNeedUpgrade(MXAppInfo appInfo);
}
