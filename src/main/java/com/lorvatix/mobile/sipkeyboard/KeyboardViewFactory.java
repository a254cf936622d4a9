package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;

import com.lorvatix.mobile.log.CodeException;

/**
 * Makes the keyboard popup of a given type for a SipKeyBoard.
 */
public final class KeyboardViewFactory {

    private KeyboardViewFactory() {
    }

    /**
     * Each call hands on to SipKeyboardView.createKeyBoardView; its CodeException reaches the
     * caller unchanged.
     */
    public static SipKeyboardView create(Activity activity, SipKeyBoard sipKeyBoard,
                                         SipKeyBoard.SIPKeyboardType type) throws CodeException {
        return SipKeyboardView.createKeyBoardView(activity, sipKeyBoard, type);
    }
}
