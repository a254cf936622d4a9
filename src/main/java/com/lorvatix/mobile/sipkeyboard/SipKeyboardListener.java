package com.lorvatix.mobile.sipkeyboard;

/**
 * The field a SipKeyBoard types into. The insert and delete calls return true when the keyboard
 * should also pass the change on to its cryptor (encrypting mode).
 */
public interface SipKeyboardListener {

    boolean onInsertCharacters(String s);

    /**
     * Returning false makes the keyboard leave both its cryptor and its character count unchanged.
     */
    boolean onDeleteCharacters();

    void onClickDone();

    void onKeyboardDismiss();

    void onReset();
}
