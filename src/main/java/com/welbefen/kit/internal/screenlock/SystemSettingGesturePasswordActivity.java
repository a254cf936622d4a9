/*
 * Lets the signed-in user turn the gesture lock and the fingerprint lock on or off and change the
 * gesture, storing each choice under the user's login name through MXSharePreferenceEngine.
 * Gesture actions open GesturePasswordActivity for a result, and a boolean extra on that intent
 * picks the cancel or reset flow. Only a RESULT_OK in onActivityResult writes gesture state.
 * Fingerprint actions go through FingerIdentifyDialog and write the fingerprint flag only from its
 * success callback. refresh() runs after every change and in onResume; it redraws both switches
 * and rewrites the apk verify flag from the two states, so the stored flag follows what the screen
 * last showed.
 */
package com.welbefen.kit.internal.screenlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerprintIdentify;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * The authentication centre: turns the gesture password on (drawing a new one) or off (after
 * drawing the current one), changes it, and turns the fingerprint lock on or off after a
 * fingerprint check. Gesture and fingerprint exclude each other; the lock screen is asked for
 * (apk verify flag) while either is on.
 */
public class SystemSettingGesturePasswordActivity extends BaseActivity {

    /**
     * The request codes let onActivityResult tell which gesture flow has returned.
     */
    private static final int REQUEST_SET_GESTURE = 1;

    private static final int REQUEST_CANCEL_GESTURE = 2;

    /**
     * Modify has no branch of its own in onActivityResult, so its OK result only leads to refresh.
     */
    private static final int REQUEST_MODIFY_GESTURE = 3;

    /**
     * This is the key that every gesture and fingerprint setting on this screen is read and
     * written under. It stays null only when onCreate found no user and returned early.
     */
    private String loginName;

    private CheckBox gestureSwitch;

    private View gestureModify;

    private CheckBox fingerprintSwitch;

    private FingerprintIdentify fingerprintIdentify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_system_setting_gesture_password);
        MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
        // With no signed-in user there is no key for the settings, so the screen closes before any
        // view is wired. loginName stays null, and onResume checks for that.
        if (currentUser == null) {
            finish();
            return;
        }
        loginName = currentUser.getLoginName();
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_auth_center);
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gestureSwitch = (CheckBox) findViewById(R.id.gesture_password_switch);
        gestureModify = findViewById(R.id.gesture_password_modify);
        fingerprintSwitch = (CheckBox) findViewById(R.id.fingerprint_switch);
        // Exceptions from the fingerprint platform calls are only logged here; the checks that
        // threw then read as false.
        fingerprintIdentify = new FingerprintIdentify(this, new BaseFingerprint.FingerprintIdentifyExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
                MXLog.d("MX_SETTING_FINGER", exception.toString());
            }
        });
        // The fingerprint row is hidden when no reader is detected or the manager could not be
        // obtained. In that case onFingerprintClick is never reached.
        findViewById(R.id.fingerprint_item).setVisibility(fingerprintIdentify.isHardwareEnable() ? View.VISIBLE : View.GONE);

        findViewById(R.id.gesture_password_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the gesture off means drawing the current pattern first. The stored
                // pattern is only cleared once that flow returns RESULT_OK.
                if (isGestureOn()) {
                    startGesture(REQUEST_CANCEL_GESTURE, "is_cancel_password");
                } else {
                    // A new pattern is drawn twice; an old one would make the screen check it instead.
                    MXSharePreferenceEngine.resetGesturePwd(SystemSettingGesturePasswordActivity.this, loginName);
                    startGesture(REQUEST_SET_GESTURE, null);
                }
            }
        });
        gestureModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGesture(REQUEST_MODIFY_GESTURE, "is_reset_password");
            }
        });
        findViewById(R.id.fingerprint_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFingerprintClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loginName is null only when onCreate found no user. refresh would then read and write
        // settings under a null name.
        if (loginName != null) {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This stops any fingerprint session once the screen leaves the foreground. cancelIdentify
        // returns at once when no session is running, and the null check covers the early return
        // in onCreate.
        if (fingerprintIdentify != null) {
            fingerprintIdentify.cancelIdentify();
        }
    }

    /**
     * The gesture counts as on only when a pattern has been set and is also enabled. Either flag
     * alone leaves the switch unchecked and the modify row hidden.
     */
    private boolean isGestureOn() {
        return MXSharePreferenceEngine.isInitGesturePwd(this, loginName) && MXSharePreferenceEngine.isGesturePwdEnable(this, loginName);
    }

    private boolean isFingerprintOn() {
        return MXSharePreferenceEngine.isInitFingerPrintIdentify(this, loginName);
    }

    /**
     * Besides redrawing the switches, this writes the apk verify flag as the string "true" or
     * "false". For example, gesture off and fingerprint on gives "true", and both off gives
     * "false".
     */
    private void refresh() {
        boolean gestureOn = isGestureOn();
        gestureSwitch.setChecked(gestureOn);
        gestureModify.setVisibility(gestureOn ? View.VISIBLE : View.GONE);
        fingerprintSwitch.setChecked(isFingerprintOn());
        MXSharePreferenceEngine.setApkVerity(this, loginName, String.valueOf(gestureOn || isFingerprintOn()));
    }

    /**
     * flag names a boolean extra that is set to true on the intent. The set flow passes null and
     * sends no such extra. The title-bar extra is always set.
     */
    private void startGesture(int requestCode, String flag) {
        Intent intent = new Intent(this, GesturePasswordActivity.class);
        intent.putExtra(GesturePasswordActivity.INTENT_SHOW_TITLE_BAR_KEY, true);
        if (flag != null) {
            intent.putExtra(flag, true);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * The checks run in order. A fingerprint lock that is already on can always be closed.
     * Otherwise an active gesture blocks opening with a notice, and a reader with no enrolled
     * fingerprint gets the enrol hint. Only after that does the opening dialog run.
     */
    private void onFingerprintClick() {
        if (isFingerprintOn()) {
            showFingerprintDialog(FingerIdentifyDialog.DialogType.FROM_SETTING_CLOSE, false);
        } else if (isGestureOn()) {
            WBSysUtils.showSystemOnlyOkDialog(this, getString(R.string.mx_system_setting), getString(R.string.mx_finger_pass_only), null, false);
        } else if (!fingerprintIdentify.isRegisteredFingerprint()) {
            WBSysUtils.showSystemOnlyOkDialog(this, getString(R.string.mx_system_setting), getString(R.string.mx_fingerprint_none_tip), null, false);
        } else {
            showFingerprintDialog(FingerIdentifyDialog.DialogType.FROM_SETTING_OPEN, true);
        }
    }

    /**
     * open is the value stored on success: true turns the fingerprint lock on and false turns it
     * off. The fail, cancel and password callbacks leave the stored state as it was.
     */
    private void showFingerprintDialog(FingerIdentifyDialog.DialogType type, final boolean open) {
        final FingerIdentifyDialog dialog = new FingerIdentifyDialog(this);
        dialog.setmCurrentType(type);
        dialog.setFingerIdentifyListener(new FingerIdentifyDialog.FingerIdentifyDialogListener() {
            @Override
            public void success() {
                dialog.dismiss();
                MXSharePreferenceEngine.reSetFingerPrintIdentify(SystemSettingGesturePasswordActivity.this, loginName, open);
                refresh();
            }

            @Override
            public void fail() {
            }

            @Override
            public void dialogcancel() {
            }

            @Override
            public void usepasslogin() {
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gesture flow changes nothing here; onResume still redraws the screen on
        // return.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SET_GESTURE) {
            // Setting a gesture also writes the fingerprint flag off, so the two locks are never
            // stored as on together from this path.
            MXSharePreferenceEngine.enableGesturePwd(this, loginName);
            MXSharePreferenceEngine.reSetFingerPrintIdentify(this, loginName, false);
        } else if (requestCode == REQUEST_CANCEL_GESTURE) {
            // Cancelling clears the stored pattern and then the enabled flag, so isGestureOn reads
            // false on either count.
            MXSharePreferenceEngine.resetGesturePwd(this, loginName);
            MXSharePreferenceEngine.disableGesturePwd(this, loginName);
        }
        refresh();
    }
}
