package com.welbefen.kit.internal.takephoto.model;

import android.app.Activity;
import android.app.Fragment;

/**
 * Where a picture is taken from: the activity (and a fragment, when one asks) that receives the
 * result.
 */
public class TContextWrap {

    private Activity activity;
    /**
     * No code here sets the fragment, so getFragment returns null for every wrap made by of.
     */
    private Fragment fragment;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
