/*
 * Exposes device settings to web pages as a Cordova plugin and turns on fingerprint unlock for the
 * signed-in user. execute matches the action string. Each setter here reads args[0] as a boolean
 * and saves it without calling back, and each getter returns the stored flag as the text "true" or
 * "false". setFingerPrint stores its callback, the login name and a FingerprintIdentify in fields,
 * because the dialog listeners and onActivityResult finish the flow later, after execute has
 * returned. When the user's password entry type is 1, the gesture password must first be cancelled
 * through GesturePasswordActivity, and onActivityResult then resumes at the fingerprint step.
 */
package com.welbefen.kit.plugin.web.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.screenlock.GesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerprintIdentify;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MXSetting extends CordovaPlugin {
    /**
     * Passed to cordova.startActivityForResult and matched in onActivityResult to pick out the
     * result of the cancel-gesture screen.
     */
    private static final int REQUEST_CANCEL_GESTURE_PASSWORD = 9902;

    /**
     * Set by setFingerPrint and read later by the dialog listeners and onActivityResult, so those
     * act on the user from the most recent setFingerPrint call; it stays null until a call finds a
     * current user.
     */
    private String loginName;

    /**
     * Replaced on every setFingerPrint call that finds a user; onActivityResult checks it for null
     * before asking about enrolled fingerprints.
     */
    private FingerprintIdentify fingerprintIdentify;
    /**
     * Kept so the asynchronous fingerprint dialog can report to the page after execute has already
     * returned true.
     */
    private CallbackContext fingerCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A null or empty action returns false, which Cordova reports to the page as an invalid
        // action.
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if (action.equals("setCrossDomain")) {
            // getBoolean throws JSONException when args has no first element or it is not a
            // boolean, and the exception leaves execute.
            boolean enable = args.getBoolean(0);
            MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).saveCrossDomainEnable(enable);
            return true;
        }

        if (action.equals("getCrossDomain")) {
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            callbackContext.success(String.valueOf(MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isCrossDomainEnable()));
            return true;
        }

        if (action.equals("setLogEnable")) {
            boolean enable = args.getBoolean(0);
            // The debug flag is stored through the static MXSharePreferenceEngine with the
            // activity, not through the MXPreferenceEngine instance used by the other flags.
            MXSharePreferenceEngine.setDebugEnable(cordova.getActivity(), enable);
            return true;
        }

        if (action.equals("getLogEnable")) {
            callbackContext.success(String.valueOf(MXSharePreferenceEngine.isDebugEnable(cordova.getActivity())));
            return true;
        }

        if (action.equals("setDialWaitCallEnable")) {
            boolean enable = args.getBoolean(0);
            MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).saveDialWaitCallEnable(enable);
            return true;
        }

        if (action.equals("getDialWaitCallEnable")) {
            callbackContext.success(
                    String.valueOf(MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isDialWaitCallEnable()));
            return true;
        }

        if (action.equals("setWebContentsDebuggingEnabled")) {
            boolean enable = args.getBoolean(0);
            MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).saveWebContentDebugEnable(enable);
            return true;
        }

        if (action.equals("getWebContentsDebuggingEnabled")) {
            callbackContext.success(
                    String.valueOf(MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).isWebContentDebugEnable()));
            return true;
        }

        if (action.equals("showAuthCenter")) {

            Intent authIntent = new Intent(cordova.getActivity(), SystemSettingGesturePasswordActivity.class);
            cordova.getActivity().startActivity(authIntent);
            // Success is reported as soon as the activity is started, not when the user leaves it.
            callbackContext.success("success!");
            return true;
        }

        if (action.equals("setFingerPrint")) {

            // Stored before the user check, so a later dialog result goes to the newest caller's
            // callback.
            fingerCallbackContext = callbackContext;
            MXCurrentUser currentUser = MXAPI.getInstance(cordova.getActivity()).currentUser();
            if (currentUser != null) {
                loginName = currentUser.getLoginName();
            } else {
                callbackContext.error("no current user!");
                return false;
            }

            // Exceptions raised during fingerprint work are only logged, so the page gets no error
            // from them.
            fingerprintIdentify = new FingerprintIdentify(cordova.getActivity(), new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                @Override
                public void onCatchException(Throwable exception) {
                    Log.d("MX_SETTING_FINGER", exception.toString());
                }
            });

            if (!fingerprintIdentify.isHardwareEnable()) {
                callbackContext.error("finger print identify not available!");
                return false;
            }

            // For entry type 1, the dialog's confirm button opens GesturePasswordActivity with
            // is_cancel_password set. Because it uses cordova.startActivityForResult with this
            // plugin, the result arrives in this class's onActivityResult. The cancel button does
            // nothing, so the callback then gets no result.
            if (PasswordEntryHelper.getInstance().getPwdEntryType(cordova.getActivity(), loginName) == 1) {
                // Dialogs are posted to the UI thread because execute may be called on another
                // thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.showSystemDialog(cordova.getActivity(), cordova.getActivity().getString(R.string.mx_system_setting),
                                cordova.getActivity().getString(R.string.mx_finger_pass_only),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(cordova.getActivity(), GesturePasswordActivity.class);
                                        //取消手势密码
                                        intent.putExtra("is_cancel_password", true);
                                        cordova.startActivityForResult(MXSetting.this, intent,
                                                REQUEST_CANCEL_GESTURE_PASSWORD);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, false);
                    }
                });
                // Returns true with the callback still open; the outcome, if any, arrives from
                // onActivityResult or the fingerprint dialog.
                return true;
            } else if (!fingerprintIdentify.isRegisteredFingerprint()) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.showSystemOnlyOkDialog(cordova.getActivity(),
                                cordova.getActivity().getString(R.string.mx_system_setting),
                                cordova.getActivity().getString(R.string.mx_fingerprint_none_tip),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, false);
                    }
                });
                return true;
            } else {
                // Hardware is present, entry type is not 1 and a fingerprint is enrolled, so the
                // setup dialog opens at once.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFingerPrintDialog(FingerIdentifyDialog.DialogType.FROM_SETTING_OPEN);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Only FROM_SETTING_OPEN builds a dialog; any other type returns without doing anything.
     */
    private void showFingerPrintDialog(FingerIdentifyDialog.DialogType type) {
        if (type == FingerIdentifyDialog.DialogType.FROM_SETTING_OPEN) {
            final FingerIdentifyDialog fingerIdentifyDialog = new FingerIdentifyDialog(cordova.getActivity());
            fingerIdentifyDialog.setmCurrentType(type);
            fingerIdentifyDialog.setFingerIdentifyListener(new FingerIdentifyDialog.FingerIdentifyDialogListener() {
                @Override
                public void success() {
                    // On success the dialog is dismissed, the fingerprint flag is saved as true
                    // for loginName, and the stored callback gets a success.
                    fingerIdentifyDialog.dismiss();
                    MXSharePreferenceEngine.reSetFingerPrintIdentify(cordova.getActivity(), loginName, true);
                    if (fingerCallbackContext != null) {
                        fingerCallbackContext.success("set finger success!");
                    }
                }

                @Override
                public void fail() {
                    // On failure the flag is saved as false and the page gets an error; this
                    // listener does not dismiss the dialog.
                    MXSharePreferenceEngine.reSetFingerPrintIdentify(cordova.getActivity(), loginName, false);
                    if (fingerCallbackContext != null) {
                        fingerCallbackContext.error("set finger fail!");
                    }
                }

                // Cancelling the dialog or choosing password login sends no result, leaving the
                // page's callback open.
                @Override
                public void dialogcancel() {

                }

                @Override
                public void usepasslogin() {

                }
            });
            fingerIdentifyDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, such as the user backing out, is ignored, and the
        // gesture password stays on.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CANCEL_GESTURE_PASSWORD) {
            // The gesture password is off for this user, so the same enrollment check as in
            // execute runs again. This runs on the UI thread, so the dialogs are shown directly
            // without runOnUiThread.
            MXSharePreferenceEngine.disableGesturePwd(cordova.getActivity(), loginName);

            if (fingerprintIdentify != null && !fingerprintIdentify.isRegisteredFingerprint()) {
                WBSysUtils.showSystemOnlyOkDialog(cordova.getActivity(),
                        cordova.getActivity().getString(R.string.mx_system_setting),
                        cordova.getActivity().getString(R.string.mx_fingerprint_none_tip),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, false);
            } else {
                showFingerPrintDialog(FingerIdentifyDialog.DialogType.FROM_SETTING_OPEN);
            }
        }
    }
}
