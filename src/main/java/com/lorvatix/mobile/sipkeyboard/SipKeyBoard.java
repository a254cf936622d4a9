package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;

/**
 * Ties a keyboard popup (SipKeyboardView) to the field it types into (the SipKeyboardListener)
 * and to the cryptor that keeps the real input. Keys reach the field as mask characters and the
 * cryptor as the characters themselves while encryption is on.
 */
public class SipKeyBoard {

    public enum SIPKeyboardType {
        COMPLETE_KEYBOARD,
        NUMBER_KEYBOARD
    }

    public Activity activity;
    public SipKeyboardView keyboardView;
    public SIPKeyboardType keyboardType;
    public SipCryptor sipCryptor;

    public boolean encryptState;
    public boolean keyAnimation;
    public boolean keyBoardDisorder;
    public boolean outSideDisappear;
    public int minLength;
    public int outputValueType = 1;
    // Characters the cryptor holds (the field's accepted inserts less its deletes).
    public int inputLength;

    SipKeyboardListener callback;
    // The cryptor is fed only while encryption is on; kept in step with encryptState.
    boolean cryptorEnabled;
    boolean clickSoundEnabled;
    boolean touchFeedbackEnabled = true;
    // SipEditText.Algorithm_SM2 or Algorithm_RSA1024, kept for the cryptor's caller.
    private int cipherType;
    private String matchRegex;

    /**
     * Order matters: encryption state is set before the view is made, and the view must exist
     * before setOutSideDisappear wires it. Throws CodeException when the view cannot be made.
     */
    public SipKeyBoard(Activity activity, SipKeyboardListener callback, SIPKeyboardType type,
                       boolean encryptState) throws CodeException {
        this.activity = activity;
        this.callback = callback;
        this.keyboardType = type;
        this.sipCryptor = new SipCryptor();
        setEncryptState(encryptState);
        this.keyboardView = KeyboardViewFactory.create(activity, this, type);
        setOutSideDisappear(false);
    }

    public void setKeyBoardDisorder(boolean keyBoardDisorder) {
        this.keyBoardDisorder = keyBoardDisorder;
        keyboardView.setKeyBoardDisorder(keyBoardDisorder);
    }

    /**
     * Also wires the current popup (it is made anew when the keyboard type changes): a touch
     * outside closes it when asked, and any close is reported to the field.
     */
    public void setOutSideDisappear(boolean outSideDisappear) {
        this.outSideDisappear = outSideDisappear;
        keyboardView.setOutsideTouchable(outSideDisappear);
        // The transparent background goes with outside-touch closing; with false both are turned
        // off again.
        keyboardView.setBackgroundDrawable(outSideDisappear ? new ColorDrawable(0) : null);
        // Every call sets a new dismiss listener, so after a type change this must run again for
        // the new popup.
        keyboardView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onKeyboardDismiss();
            }
        });
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    /**
     * Both flags change together; onDeleteKey reads cryptorEnabled, so setting one alone would put
     * the cryptor out of step with the field.
     */
    public void setEncryptState(boolean encryptState) {
        this.encryptState = encryptState;
        this.cryptorEnabled = encryptState;
    }

    public void setHasButtonClickSound(boolean hasButtonClickSound) {
        this.clickSoundEnabled = hasButtonClickSound;
    }

    public void setServerRandom(String serverRandom) throws CodeException {
        // A nonzero cryptor code becomes a CodeException naming SetServerRandom.
        throwOnError(SipCryptorJni.SetServerRandom(sipCryptor.handle, serverRandom), "SetServerRandom");
    }

    /** The rule the whole input must match; it is checked by isInputMatchedRegex. */
    public void setMatchRegex(String matchRegex) throws CodeException {
        this.matchRegex = matchRegex;
    }

    /** Whether the hidden input matches the rule; with no rule every input does. */
    public boolean isInputMatchedRegex() throws CodeException {
        if (matchRegex == null) {
            return true;
        }
        JniResult result = SipCryptorJni.CheckInputValueRegex(sipCryptor.handle, matchRegex);
        throwOnError(result, "CheckInputValueRegex");
        return result.getBoolResult();
    }

    public SipCryptor getSipCryptor() {
        return sipCryptor;
    }

    public void clear() throws CodeException {
        // inputLength is zeroed only after the cryptor reports success; on failure the exception
        // leaves the count as it was.
        throwOnError(SipCryptorJni.ClearAllCharacters(sipCryptor.handle), "ClearAllCharacters");
        inputLength = 0;
    }

    public void hideKeyboard() {
        keyboardView.dismiss();
    }

    /**
     * Done is passed on to the field; the keyboard is not hidden here.
     */
    void onEnterKey() {
        callback.onClickDone();
    }

    /**
     * Cancel only closes the popup; the field and the cryptor keep their characters.
     */
    void onCancelKey() {
        hideKeyboard();
    }

    void onDeleteKey() throws CodeException {
        // The field decides first: a refused delete, or an empty input, changes nothing. With
        // encryption off only the count drops.
        if (callback.onDeleteCharacters() && inputLength > 0) {
            if (cryptorEnabled) {
                // A cryptor failure throws before the count is lowered, so the count never drops
                // for a delete the cryptor did not make.
                throwOnError(SipCryptorJni.DeleteCharacter(sipCryptor.handle), "DeleteCharacter");
            }
            inputLength--;
        }
    }

    private static void throwOnError(JniResult result, String call) throws CodeException {
        // Any nonzero code throws, carrying the code and a message such as "error in
        // SipCryptor.DeleteCharacter()".
        if (result.getErrorCode() != 0) {
            throw new CodeException(result.getErrorCode(), "error in SipCryptor." + call + "()");
        }
    }
}
