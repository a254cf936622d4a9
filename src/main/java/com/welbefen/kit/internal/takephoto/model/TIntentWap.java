package com.welbefen.kit.internal.takephoto.model;

import android.content.Intent;

/**
 * An intent to start for a result, with its request code.
 */
public class TIntentWap {

    private Intent intent;
    private int requestCode;

    /**
     * The request code is the one the result comes back with in onActivityResult.
     */
    public TIntentWap(Intent intent, int requestCode) {
        this.intent = intent;
        this.requestCode = requestCode;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
