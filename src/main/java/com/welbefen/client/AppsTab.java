package com.welbefen.client;

import android.content.Context;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

/**
 * What the host gives the kit's app center tab: its back-key listener. The tab ends its editing (saving the grid's
 * order) and leaves the key to the main screen (false: not handled here).
 */
public final class AppsTab {

    private AppsTab() {
    }

    /**
     * The listener keeps no state, so installing it again changes nothing.
     */
    static void install() {
        MXUIEngine.getInstance().getAppCenterManager().setBackListener(new AppCenterManager.HomeScreenBackListener() {
            @Override
            public boolean onBack(Context context) {
                return false;
            }
        });
    }
}
