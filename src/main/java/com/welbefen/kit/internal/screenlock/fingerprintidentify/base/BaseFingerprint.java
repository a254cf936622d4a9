package com.welbefen.kit.internal.screenlock.fingerprintidentify.base;

/**
 * A fingerprint reader: whether it is there and has fingerprints enrolled, and one identify
 * session at a time whose outcome goes to a listener. Once a session is cancelled, nothing more
 * of it is reported. Errors of the platform go to the exception listener.
 */
public abstract class BaseFingerprint {

    public interface FingerprintIdentifyListener {
        void onSucceed();

        /** A finger was read but matches no enrolled fingerprint; the session goes on. */
        void onNotMatch();

        /** The session ended without success (e.g. code 5 when it was cancelled, 7 when locked out). */
        void onFailed(int errorCode, String msg);
    }

    public interface FingerprintIdentifyExceptionListener {
        void onCatchException(Throwable exception);
    }

    private final FingerprintIdentifyExceptionListener exceptionListener;

    private FingerprintIdentifyListener identifyListener;

    /**
     * The flag starts true because no session is running yet. A cancel before the first start does
     * nothing, and callbacks that arrive then are dropped.
     */
    private boolean cancelled = true;

    protected BaseFingerprint(FingerprintIdentifyExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public abstract boolean isHardwareEnable();

    public abstract boolean isRegisteredFingerprint();

    /**
     * Implementations report the outcome through onSucceed, onNotMatch or onFailed. They may do so
     * before returning.
     */
    protected abstract void doIdentify();

    /**
     * This is called after the cancelled flag is set, so anything the cancel causes the platform
     * to report is not passed on.
     */
    protected abstract void doCancelIdentify();

    public void startIdentify(FingerprintIdentifyListener listener) {
        // A running session is cancelled before the listener is replaced.
        if (!cancelled) {
            cancelIdentify();
        }
        identifyListener = listener;
        // The flag must be cleared before doIdentify, which may call onFailed at once.
        cancelled = false;
        doIdentify();
    }

    public void cancelIdentify() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        doCancelIdentify();
    }

    protected void onSucceed() {
        if (!cancelled && identifyListener != null) {
            // Success ends the session before the listener runs. A listener that calls
            // startIdentify from here gets a fresh session without another cancel.
            cancelled = true;
            identifyListener.onSucceed();
        }
    }

    protected void onNotMatch() {
        if (!cancelled && identifyListener != null) {
            // A mismatch leaves the session running, so the flag is not set.
            identifyListener.onNotMatch();
        }
    }

    protected void onFailed(int errorCode, String msg) {
        if (!cancelled && identifyListener != null) {
            // Failure also ends the session, so later reports from it are dropped.
            cancelled = true;
            identifyListener.onFailed(errorCode, msg);
        }
    }

    protected void onCatchException(Throwable exception) {
        // With no exception listener, errors are dropped silently.
        if (exceptionListener != null) {
            exceptionListener.onCatchException(exception);
        }
    }
}
