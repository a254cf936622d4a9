// Stand-in for the APICloud engine's UZResourcesIDFinder: the app's resource ids by name (0 when
// there is no such resource).
package com.uzmap.pkg.uzcore;

import android.app.AppGlobals;
import android.app.Application;

public class UZResourcesIDFinder {

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    private static int find(String name, String type) {
        Application app = AppGlobals.getInitialApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
