package com.welbefen.kit.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The kit's base of its screens (under RootActivity): a FragmentActivity, so screens can hold
 * support fragments.
 */
public class PlaceholderActivity extends FragmentActivity {
}
