package com.welbefen.kit.health;

import android.os.Bundle;
import android.view.Window;

/**
 * Base of the screens that draw their own header bar (health, video, message record screens):
 * the window has no title bar of its own.
 */
public class BaseActivity extends com.welbefen.kit.internal.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
