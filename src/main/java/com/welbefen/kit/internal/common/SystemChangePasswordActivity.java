/*
 * Collects the old password, the new password and its confirmation, then asks for the change. The
 * screen uses either plain EditText fields or SafeKeyBoardEditText fields, chosen by the
 * "client_enable_safe_keyboard" config flag. initView shows one set of three fields and hides the
 * other, and onClick toggles each field's visibility through swichSeePswShow. saveChangePassword
 * validates the input, then hands the values to a listener registered on MXKit or, if none is set,
 * calls WBUserService.resetPassword. On service success the activity sets RESULT_OK and finishes.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.safeKeyboard.SafeKeyBoardEditText;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.ResourceUtil;

public class SystemChangePasswordActivity extends BaseActivity implements
        View.OnClickListener {

	/**
	 * Plain input fields, shown and read only when the safe keyboard flag is off.
	 */
	private EditText oldPwd = null, newPwd = null, newPwdConfirm = null;

    /**
     * Safe keyboard counterparts of the plain fields, whose values are read through getSafeText
     * rather than getText.
     */
    private SafeKeyBoardEditText oldPwdSafeKeyboard = null,newPwdSafeKeyboard = null,
        newPwdConfirmSafeKeyboard = null;

	private ImageButton leftbutton = null;

	private TextView system_titleName = null;

	private MXThemeTitleBarButton title_right_save_button = null;

	/**
	 * Per-field visibility flags. They start false (masked) and flip on each click of the matching
	 * plaintext area, whichever set of fields is shown.
	 */
	private boolean showPasswordOld = false, showPasswordNew = false,
			showPasswordConfirm = false;

    /**
     * Clickable areas that toggle visibility; the matching icons below have their selected state
     * set to mirror the flags.
     */
    private View rlOldPwdPlaintext,rlNewPwdPlaintext,rlNewPwdConfirmPlaintext;
    private ImageView ivOldPwdChange,ivNewPwdChange,ivNewConfirmPwdChange;

	private TextView password_rule_view;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * All view lookups must follow setContentView, otherwise findViewById finds nothing to return.
     */
    private void initView() {
        setContentView(R.layout.mx_system_change_password);
        system_titleName = (TextView) findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_setting_change_password);
        oldPwd = (EditText) findViewById(R.id.oldPwd);
        newPwd = (EditText) findViewById(R.id.newPwd);
        newPwdConfirm = (EditText) findViewById(R.id.newPwdConfirm);

        oldPwdSafeKeyboard = (SafeKeyBoardEditText) findViewById(R.id.oldPwd_safe_keyboard);
        newPwdSafeKeyboard = (SafeKeyBoardEditText) findViewById(R.id.newPwd_safe_keyboard);
        newPwdConfirmSafeKeyboard = (SafeKeyBoardEditText) findViewById(R.id.newPwdConfirm_safe_keyboard);

        rlOldPwdPlaintext = findViewById(R.id.rl_oldPwd_plaintext);
        rlNewPwdPlaintext = findViewById(R.id.rl_newPwd_plaintext);
        rlNewPwdConfirmPlaintext = findViewById(R.id.rl_newPwdConfirm_plaintext);

        ivOldPwdChange = (ImageView) findViewById(R.id.iv_oldPwd_change);
        ivNewPwdChange = (ImageView) findViewById(R.id.iv_newPwd_change);
        ivNewConfirmPwdChange = (ImageView) findViewById(R.id.iv_newPwdConfirm_change);

        rlOldPwdPlaintext.setOnClickListener(this);
        rlNewPwdPlaintext.setOnClickListener(this);
        rlNewPwdConfirmPlaintext.setOnClickListener(this);
        // onClick and saveChangePassword re-read the same flag, so these branches assume it does
        // not change while the screen is open.
        if (isUseSafeKeyBoard()) {// show the safe keyboard fields instead of the plain ones
            oldPwd.setVisibility(View.GONE);
            newPwd.setVisibility(View.GONE);
            newPwdConfirm.setVisibility(View.GONE);
            oldPwdSafeKeyboard.setVisibility(View.VISIBLE);
            newPwdSafeKeyboard.setVisibility(View.VISIBLE);
            newPwdConfirmSafeKeyboard.setVisibility(View.VISIBLE);
        } else {
            oldPwd.setVisibility(View.VISIBLE);
            newPwd.setVisibility(View.VISIBLE);
            newPwdConfirm.setVisibility(View.VISIBLE);
            oldPwdSafeKeyboard.setVisibility(View.GONE);
            newPwdSafeKeyboard.setVisibility(View.GONE);
            newPwdConfirmSafeKeyboard.setVisibility(View.GONE);
        }
        // Text watchers are attached only to the safe keyboard fields; the plain fields get none.
        addTextChangeListener();
        title_right_save_button = (MXThemeTitleBarButton) findViewById(R.id.title_right_save_button);
        password_rule_view = (TextView) findViewById(R.id.password_rule);
        title_right_save_button.setVisibility(View.VISIBLE);
        title_right_save_button.setText(getResources().getString(
                R.string.mx_save));
        title_right_save_button.setOnClickListener(this);

        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(this);

        String passwordRule = ResourceUtil.getConfString(this,
                "mx_setting_new_password_rule_tip");
        // A null or empty config string hides the rule hint entirely.
        if (TextUtils.isEmpty(passwordRule)) {
            password_rule_view.setVisibility(View.GONE);
        } else {
            password_rule_view.setVisibility(View.VISIBLE);
            password_rule_view.setText(passwordRule);
        }
    }

    /**
     * The three watchers behave the same way: after each edit, non-empty trimmed text moves the
     * cursor to the trimmed length, and empty text resets the input type to masked password. For
     * example, "ab " trims to "ab", so the cursor lands at index 2, before the trailing space.
     */
    private void addTextChangeListener() {
        oldPwdSafeKeyboard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = oldPwdSafeKeyboard.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    oldPwdSafeKeyboard.setSelection(content.length());
                } else {
                    // Only the input type is reset here; the transformation method, the icon state
                    // and showPasswordOld keep their values.
                    oldPwdSafeKeyboard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        newPwdSafeKeyboard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = newPwdSafeKeyboard.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    newPwdSafeKeyboard.setSelection(content.length());
                } else {
                    newPwdSafeKeyboard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        newPwdConfirmSafeKeyboard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = newPwdConfirmSafeKeyboard.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    newPwdConfirmSafeKeyboard.setSelection(content.length());
                } else {
                    newPwdConfirmSafeKeyboard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    /**
     * Back finishes the screen and consumes the event; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_button) {
            this.finish();

        } else if (id == R.id.title_right_save_button) {
            saveChangePassword();

        } else if (id == R.id.rl_oldPwd_plaintext) {
            // The flag is flipped before it is applied, so the first click reveals the text.
            showPasswordOld = !showPasswordOld;
            if (isUseSafeKeyBoard()) {
                // When the visible content is non-empty, it is replaced with getSafeText().trim()
                // before the display mode is switched.
                if (!TextUtils.isEmpty(oldPwdSafeKeyboard.getText().toString().trim())) {
                    oldPwdSafeKeyboard.setText(oldPwdSafeKeyboard.getSafeText().trim());
                }
                swichSeePswShow(oldPwdSafeKeyboard, ivOldPwdChange, showPasswordOld);
            } else {
                swichSeePswShow(oldPwd, ivOldPwdChange, showPasswordOld);
            }

        } else if (id == R.id.rl_newPwd_plaintext) {
            showPasswordNew = !showPasswordNew;
            if (isUseSafeKeyBoard()) {
                if (!TextUtils.isEmpty(newPwdSafeKeyboard.getText().toString().trim())) {
                    newPwdSafeKeyboard.setText(newPwdSafeKeyboard.getSafeText().trim());
                }
                swichSeePswShow(newPwdSafeKeyboard, ivNewPwdChange, showPasswordNew);
            } else {
                swichSeePswShow(newPwd, ivNewPwdChange, showPasswordNew);
            }

        } else if (id == R.id.rl_newPwdConfirm_plaintext) {
            showPasswordConfirm = !showPasswordConfirm;
            if (isUseSafeKeyBoard()) {
                if (!TextUtils.isEmpty(newPwdConfirmSafeKeyboard.getText().toString().trim())) {
                    newPwdConfirmSafeKeyboard.setText(newPwdConfirmSafeKeyboard.getSafeText().trim());
                }
                swichSeePswShow(newPwdConfirmSafeKeyboard, ivNewConfirmPwdChange, showPasswordConfirm);
            } else {
                swichSeePswShow(newPwdConfirm, ivNewConfirmPwdChange, showPasswordConfirm);
            }
        }
    }

    /**
     * Reads the config through the application context on every call rather than caching the
     * result.
     */
    private boolean isUseSafeKeyBoard() {
        return ResourceUtil.getConfBoolean(getApplicationContext(),"client_enable_safe_keyboard");
    }

    /**
     * A selected icon means the text is shown. Plain text input type with
     * HideReturnsTransformationMethod displays the characters, while the password variation with
     * PasswordTransformationMethod masks them.
     */
    private void swichSeePswShow(final EditText editText,ImageView imageView,boolean showPassword){
        if (showPassword) {
            imageView.setSelected(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        } else {
            imageView.setSelected(false);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // keep the cursor at the end after changing the input type
        editText.setSelection(editText.getText().length());
    }

    /**
     * Checks run in a fixed order (old, new, confirm, then match). The first failure shows a short
     * toast and stops, so at most one message appears per tap.
     */
    private void saveChangePassword() {
        // Uses the plain old-password field's window token in both modes.
        WindowUtils.hideKeyboard(this,
                oldPwd.getWindowToken());
        String oldPassword = null, newPassword = null, confirmPassword = null;
        // Values are taken from whichever set of fields is currently shown.
        if (isUseSafeKeyBoard()) {
            oldPassword = oldPwdSafeKeyboard.getSafeText();
            newPassword = newPwdSafeKeyboard.getSafeText();
            confirmPassword = newPwdConfirmSafeKeyboard.getSafeText();
        } else {
            oldPassword = oldPwd.getText().toString();
            newPassword = newPwd.getText().toString();
            confirmPassword = newPwdConfirm.getText().toString();
        }
        if (oldPassword == null || TextUtils.isEmpty(oldPassword.trim())) {
            WBSysUtils.toast(this,
                    getString(R.string.mx_toast_please_input_old_pwd),
                    Toast.LENGTH_SHORT);
        } else if (newPassword == null || TextUtils.isEmpty(newPassword.trim())) {
            WBSysUtils.toast(this,
                    getString(R.string.mx_toast_please_input_new_pwd),
                    Toast.LENGTH_SHORT);
        } else if (confirmPassword == null || TextUtils.isEmpty(confirmPassword.trim())) {
            WBSysUtils.toast(this,
                    getString(R.string.mx_label_please_input_new_pwd_again),
                    Toast.LENGTH_SHORT);

        } else if (!confirmPassword.trim().equals(newPassword.trim())) {
            WBSysUtils.toast(this,
                    getString(R.string.mx_toast_please_input_pwd_not_same),
                    Toast.LENGTH_SHORT);
        } else {

            // When a listener is registered, it receives the raw old and new passwords and this
            // activity. This method does nothing further, so closing the screen is left to that
            // listener.
            MXKit.ChangeLoginPassWordlistener listener = MXKit.getInstance().getChangeLoginPassWordlistener();
            if(listener != null){
           	 listener.onSaveButtonClick(oldPassword, newPassword, this);
           }else{
           	 // The callback is built with the activity, a true flag, and the warning title and
           	 // in-progress strings.
           	 new WBUserService().resetPassword(oldPassword, newPassword, new WBViewCallBack(
                     this, true, getResources().getString(
                     R.string.mx_warning_dialog_title), getResources()
                     .getString(R.string.mx_warning_dialog_in_progress)) {
                 @Override
                 public void success(Object data) {
                     WBSysUtils.toast(SystemChangePasswordActivity.this,
                             getString(R.string.mx_toast_please_pwd_change_success),
                             Toast.LENGTH_SHORT);
                     // The result carries an empty intent, so a caller started for result only
                     // learns that the change succeeded.
                     Intent intent = new Intent();
                     SystemChangePasswordActivity.this.setResult(RESULT_OK, intent);
                     SystemChangePasswordActivity.this.finish();
                 }

                 @Override
                 public void failure(MXError error) {
                     // Failure is left to WBViewCallBack's own handling, and the screen stays open
                     // so the user can retry.
                     super.failure(error);

                 }
             });
           }

        }

    }

    /**
     * Empty override with no behaviour.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
