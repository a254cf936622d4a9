// Stand-in for the maker's Android core utility library (com.welbefen.android.core), which no registry serves:
// the application context, found the way such libraries find it, through the framework's current application.
package com.welbefen.android.core.common.utils;

import android.app.ActivityThread;
import android.content.Context;

public class App {

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
