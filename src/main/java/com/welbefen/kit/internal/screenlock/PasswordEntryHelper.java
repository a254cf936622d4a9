/*
 * Picks which lock-screen check to show for a network and sends the request there. getPwdEntryType
 * reads the stored gesture and fingerprint settings, and the show methods use its result to open
 * the gesture activity, the fingerprint activity or a fingerprint dialog, or do nothing when
 * neither is set up. The auth variants store the caller's listener in a map under the string form
 * of its hash code. They pass that key on to the gesture screen, so the listener can later be
 * looked up with getAppAuthRequestListener and dropped with removeAppAuthRequestListener. A shared
 * instance comes from getInstance, though the constructor is public as well.
 */
package com.welbefen.kit.internal.screenlock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

import java.util.HashMap;
import java.util.Map;

public class PasswordEntryHelper {

    /**
     * Lazily created shared instance; it is only created and read under lock in getInstance, so
     * two threads cannot each build one.
     */
    private static PasswordEntryHelper instance;

    private static final Object lock = new Object();

    public static final int PASS_TYPE_NONE = 0;

    public static final int PASS_TYPE_GESTURE = 1;

    public static final int PASS_TYPE_FINGER = 2;

    /**
     * Listeners for pending auth requests, keyed by String.valueOf(listener.hashCode()); an entry
     * stays until removeAppAuthRequestListener is called with the same listener. It is a plain
     * HashMap with no locking of its own.
     */
    private Map<String, AppCenterManager.AppAuthRequestListener> appAuthRequestListenerMap;

    public PasswordEntryHelper() {
        appAuthRequestListenerMap = new HashMap<>();
    }

    /**
     * Takes the lock on every call, not only on first creation, and returns the same object from
     * then on.
     */
    public static PasswordEntryHelper getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new PasswordEntryHelper();
            return instance;
        }
    }

    /**
     * Returns null for a key that was never stored or has already been removed.
     */
    public AppCenterManager.AppAuthRequestListener getAppAuthRequestListener(String appRequestUUID) {
        return appAuthRequestListenerMap.get(appRequestUUID);
    }

    public void removeAppAuthRequestListener(AppCenterManager.AppAuthRequestListener listener) {
        // listeners are keyed by their hash code
        if (listener != null) {
            // Rebuilds the key the same way the show methods do, so a listener whose hash code is
            // 42 is stored and removed under "42".
            appAuthRequestListenerMap.remove(String.valueOf(listener.hashCode()));
        }
    }

    /**
     * Shorthand with no verify request after entry, status -999 and no encrypted JSON.
     */
    public void showPasswordEntry(Context context, String networkId, int requestCode, int showTypeFlag) {
        showPasswordEntry(context, networkId, requestCode, showTypeFlag, false, -999, null);
    }

    public void showPasswordEntry(Context context, String networkId, int requestCode, int showTypeFlag, boolean shouldStartVerifyRequestAfterEntry, int appRequestStatus, String encryptedJson) {
        // The password check is marked active before a screen is chosen, so it is set even when
        // the type is PASS_TYPE_NONE and nothing is shown here.
        BackgroundDetector.getInstance().setPasswordCheckActive(true);
        switch (getPwdEntryType(context, networkId)) {
            case PASS_TYPE_GESTURE: {
                GesturePasswordActivity.display(context, requestCode, showTypeFlag, shouldStartVerifyRequestAfterEntry, appRequestStatus, encryptedJson);
                break;
            }
            case PASS_TYPE_FINGER: {
                FingerPrintIdentifyActivity.display(context, requestCode, showTypeFlag, shouldStartVerifyRequestAfterEntry, appRequestStatus, encryptedJson);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Decides whether an entry is needed at all, from the value
     * MXSharePreferenceEngine.getApkVerity holds for this network; getPwdEntryType separately
     * decides which kind.
     */
    public boolean needShowPwdEntry(Context context, String networkId) {
        return MXSharePreferenceEngine.getApkVerity(context, networkId);
    }

    /**
     * Gesture wins only when it is both initialised and enabled, and fingerprint is used only when
     * gesture does not qualify. For example, gesture initialised but disabled, with fingerprint
     * initialised, gives PASS_TYPE_FINGER.
     */
    public int getPwdEntryType(Context context, String networkId) {
        /***
         * Only Include two login mode currently, GuesturePass and Fingerprint
         */
        if (MXSharePreferenceEngine.isInitGesturePwd(context, networkId) && MXSharePreferenceEngine.isGesturePwdEnable(context, networkId)) {
            return PASS_TYPE_GESTURE;
        } else if (MXSharePreferenceEngine.isInitFingerPrintIdentify(context, networkId)) {
            return PASS_TYPE_FINGER;
        } else {
            return PASS_TYPE_NONE;
        }
    }

    public void showAppAuthPasswordEntry(Context context, String networkId, int requestCode, int showTypeFlag, AppCenterManager.AppAuthRequestListener appAuthRequestListener) {
        // appAuthRequestListener must not be null, since hashCode is called on it before any
        // check. Two listeners with the same hash code share a key, so the later one replaces the
        // earlier in the map.
        String appRequestUUID = String.valueOf(appAuthRequestListener.hashCode());
        appAuthRequestListenerMap.put(appRequestUUID, appAuthRequestListener);
        switch (getPwdEntryType(context, networkId)) {
            case PASS_TYPE_GESTURE: {
                // The gesture screen gets the map key rather than the listener, so the listener
                // can be found through getAppAuthRequestListener.
                GesturePasswordActivity.display(context, requestCode,
                                                showTypeFlag,
                                                appRequestUUID,
                                                false,
                                                -999,
                                                null);
                break;
            }
            case PASS_TYPE_FINGER: {
                final FingerIdentifyDialog fingerIdentifyDialog = new FingerIdentifyDialog(context);
                // Checks for enrolled fingerprints before showing the dialog; without any, a
                // one-button notice is shown instead and the listener is never called.
                boolean isavailable = fingerIdentifyDialog.isFingerPrintAvailable(context);

                if (isavailable) {
                    fingerIdentifyDialog.setmCurrentType(FingerIdentifyDialog.DialogType.FROM_APPCENTER);
                    fingerIdentifyDialog.setFingerIdentifyListener(new FingerIdentifyDialog.FingerIdentifyDialogListener() {

                        @Override
                        public void success() {
                            // On a match, clears the active-check flag and the gesture start flag,
                            // reports success, then closes the dialog. The fail, cancel and
                            // use-password callbacks below are empty, so this listener only ever
                            // hears about success.
                            BackgroundDetector.getInstance().setPasswordCheckActive(false);
                            MXKit.getInstance().setStartGesturePsd(false);
                            if (appAuthRequestListener != null) {
                                appAuthRequestListener.onSuccess();
                            }
                            if (fingerIdentifyDialog != null && fingerIdentifyDialog.isShowing()) {
                                fingerIdentifyDialog.dismiss();
                            }
                        }

                        @Override
                        public void fail() {
                            // do nothing
                        }

                        @Override
                        public void dialogcancel() {
                            // do nothing
                        }

                        @Override
                        public void usepasslogin() {
                            // do nothing
                        }
                    });
                    fingerIdentifyDialog.show();
                } else {
                    // The notice's only button just dismisses it; no listener callback follows.
                    WBSysUtils.showSystemOnlyOkDialog(context, context.getString(R.string.mx_system_setting), context.getString(R.string.mx_fingerprint_dialogtip_none_appcenter), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same flow as showAppAuthPasswordEntry, but the caller picks the dialog title through type.
     * The listener here also gets onFailure on non-matches, errors and cancel.
     */
    public void showCommonAuthPasswordEntry(Context context, String networkId, int requestCode, int showTypeFlag,
            FingerIdentifyDialog.DialogType type, AppCenterManager.AppAuthRequestListener appAuthRequestListener) {
        String appRequestUUID = String.valueOf(appAuthRequestListener.hashCode());
        appAuthRequestListenerMap.put(appRequestUUID, appAuthRequestListener);
        switch (getPwdEntryType(context, networkId)) {
            case PASS_TYPE_GESTURE: {
                GesturePasswordActivity.display(context, requestCode, showTypeFlag, appRequestUUID, false, -999, null);
                break;
            }
            case PASS_TYPE_FINGER: {
                final FingerIdentifyDialog fingerIdentifyDialog = new FingerIdentifyDialog(context);
                boolean isavailable = fingerIdentifyDialog.isFingerPrintAvailable(context);

                if (isavailable) {
                    fingerIdentifyDialog.setmCurrentType(type);
                    fingerIdentifyDialog.setFingerIdentifyListener(new FingerIdentifyDialog.FingerIdentifyDialogListener() {

                        @Override
                        public void success() {
                            BackgroundDetector.getInstance().setPasswordCheckActive(false);
                            MXKit.getInstance().setStartGesturePsd(false);
                            appAuthRequestListener.onSuccess();
                            if (fingerIdentifyDialog.isShowing()) {
                                fingerIdentifyDialog.dismiss();
                            }
                        }

                        @Override
                        public void fail() {
                            // Runs on each rejected or failed attempt, so onFailure can fire
                            // several times before a success or a cancel.
                            appAuthRequestListener.onFailure();
                        }

                        @Override
                        public void dialogcancel() {
                            appAuthRequestListener.onFailure();
                        }

                        @Override
                        public void usepasslogin() {
                            // do nothing
                        }
                    });
                    fingerIdentifyDialog.show();
                } else {
                    WBSysUtils.showSystemOnlyOkDialog(context, context.getString(R.string.mx_system_setting),
                            context.getString(R.string.mx_fingerprint_dialogtip_none_appcenter),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Broadcasts the FINISH_AUTH_ACTIVITY action, and only receivers holding the permission from
     * getAppSignaturePermission get it, so listening auth screens can close themselves.
     */
    public void finishAppAuthActivity(@NonNull Context context) {
        Intent intent = new Intent();
        intent.setAction("com.welbefen.action.FINISH_AUTH_ACTIVITY");
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
    }
}
