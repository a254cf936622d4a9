/*
 * Implements BaseFingerprint on the platform FingerprintManager. The manager is fetched once in
 * the constructor and may stay null, and every platform call is wrapped so that a throwable goes
 * to the exception listener and reads as "not available". doIdentify starts one authenticate call
 * per session with its own CancellationSignal and turns the platform callbacks into the base
 * class's onSucceed, onNotMatch and onFailed. doCancelIdentify cancels the current signal. The
 * base class decides whether those reports reach the listener.
 */
package com.welbefen.kit.internal.screenlock.fingerprintidentify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;

/**
 * The device's fingerprint reader through the platform's FingerprintManager. Without the hardware
 * (or the permission) it reports not available and identify fails at once.
 */
@SuppressWarnings("deprecation")
public class FingerprintIdentify extends BaseFingerprint {

    private final FingerprintManager fingerprintManager;

    private CancellationSignal cancellationSignal;

    public FingerprintIdentify(Context context, FingerprintIdentifyExceptionListener exceptionListener) {
        super(exceptionListener);
        FingerprintManager manager = null;
        try {
            // Any throwable here leaves the manager null, so both availability checks below return
            // false.
            manager = context.getSystemService(FingerprintManager.class);
        } catch (Throwable e) {
            onCatchException(e);
        }
        fingerprintManager = manager;
    }

    @Override
    public boolean isHardwareEnable() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (Throwable e) {
            onCatchException(e);
            return false;
        }
    }

    @Override
    public boolean isRegisteredFingerprint() {
        try {
            // isHardwareEnable runs first, so hasEnrolledFingerprints is never called on a null
            // manager.
            return isHardwareEnable() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Throwable e) {
            onCatchException(e);
            return false;
        }
    }

    @Override
    protected void doIdentify() {
        if (!isRegisteredFingerprint()) {
            // Failing at once with the hardware-unavailable code ends the session through the base
            // class, which marks it cancelled.
            onFailed(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "fingerprint not available");
            return;
        }
        // The callback below checks this local signal, not the field, because a later session may
        // already have replaced the field.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        try {
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    onSucceed();
                }

                @Override
                public void onAuthenticationFailed() {
                    onNotMatch();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // A cancelled session's error comes late, perhaps after the next session started.
                    if (signal.isCanceled()) {
                        return;
                    }
                    onFailed(errorCode, errString == null ? "" : errString.toString());
                }
            }, null);
        } catch (Throwable e) {
            onCatchException(e);
            // If authenticate throws, the session is reported as failed. String.valueOf turns a
            // null message into the text "null".
            onFailed(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void doCancelIdentify() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second cancel call do nothing.
            cancellationSignal = null;
        }
    }
}
