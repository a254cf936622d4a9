package com.welbefen.kit;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context for code that has none at hand. It is the running application, found
 * through the platform's ActivityThread the first time it is asked for.
 */
public final class ContextProvider {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context context;

    private ContextProvider() {
    }

    public static Context getContext() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    context = ((Context) app).getApplicationContext();
                }
            } catch (Exception ignored) {
                // no application yet: callers get null
            }
        }
        return context;
    }
}
