package com.welbefen.client.host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fix for Robolectric: the platform makes a toast with no text yet (the kit's toast helper
 * makes one and sets its text afterwards); Robolectric's toast fails on it.
 */
@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A null text becomes an empty one. A later setText still replaces it, as on the platform.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
