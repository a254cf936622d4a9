package com.welbefen.kit.mail.k9.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.mail.k9.activity.misc.SwipeGestureDetector;

/**
 * A common base class for the mail activities that hold fragments.
 */
public class K9FragmentActivity extends BaseActivity implements K9ActivityCommon.K9ActivityMagic {
    private K9ActivityCommon mBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBase = K9ActivityCommon.newInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mBase.preDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener) {
        mBase.setupGestureDetector(listener);
    }

    /**
     * Sets up the action bar; the screens that use one do so themselves.
     */
    protected void initActionBar() {
    }
}
