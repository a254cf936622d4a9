package com.lorvatix.mobile.sipedit;

/**
 * Lets the screen that holds a SipEditText follow its keyboard: told the keyboard's height before
 * it shows and after it hides, and told when the done key was pressed.
 */
public interface SipEditTextDelegator {

    /**
     * The height is passed before the popup appears, so the screen can make room for it first.
     */
    void beforeKeyboardShow(SipEditText sipEditText, int keyboardHeight);

    void afterKeyboardHidden(SipEditText sipEditText, int keyboardHeight);

    void afterClickDown(SipEditText sipEditText);
}
