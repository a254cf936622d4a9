// Stand-in for Huawei HMS's HuaweiApiAvailability. The stand-in's connections do not fail, so no
// error is one a user could resolve (by installing or updating HMS), and there is nothing to show.
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode) {
    }
}
