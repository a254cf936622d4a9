/*
 * Reuses the inherited registration screen to reset a forgotten password with an SMS code.
 * initViewData only relabels the title, the button and two hints, leaving the inherited layout and
 * listeners as they are. sendSmsCode requests a code for the typed number, and a non-empty reply
 * locks the phone field and starts the countdown. next first checks locally that both password
 * entries match, then sends the phone, code and new password. A success reply shows a toast and
 * closes the screen.
 */
package com.welbefen.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

public class ForgetPasswordActivity extends RegisterActivity {

    protected void initViewData() {
        tvWelcomeTitle.setText(getString(R.string.find_passwrod));
        btnNext.setText(getString(R.string.commit));
        etPhone.setHint(getString(R.string.forget_pwd_regist_phone));
        etPasswordNew.setHint(getString(R.string.forget_pwd_set_passwrod));
    }

    protected void sendSmsCode() {
        progressDialog = ProgressDialog.show(this, getString(R.string.alert),
                getString(R.string.login_sending), true, false);
        String phone = etPhone.getText().toString().trim();
        MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] phone: " + phone);
        // Follows the same flow as the change-number screen, but asks the service for a
        // password-reset code.
        authCodeApi.sendForgetPasswordAuthCode(this, phone, new MXRequestCallBack(this) {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                // An empty reply leaves the phone editable and starts no countdown.
                if (TextUtils.isEmpty(result)) {
                    return;
                }

                // The phone field is locked so the reset is submitted for the same number the code
                // was sent to.
                etPhone.setEnabled(false);
                etPhone.setFocusable(false);
                etPhone.setFocusableInTouchMode(false);

                startCountDown();
                Utils.toast(ForgetPasswordActivity.this, getString(R.string.login_verification_send_code_succeed), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(MXError error) {
                MXLog.log(
                        "mxdebug",
                        "[LoginNormalActivity] [sendSmsCode] errorResult: " + error.getErrorCode() + "  message="
                                + error.getMessage());
                dismissProgressDialog();
                super.onFailure(error);
            }
        });
    }

    protected void next() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnNext.getWindowToken(), 0); // 强制隐藏键盘
        String newPassword = etPasswordNew.getText().toString().trim();
        String repeatPassword = etPasswordRepeat.getText().toString().trim();
        // Both entries are compared after trimming, so "abc " and "abc" match, and two empty
        // entries also match and go on to the request. A mismatch returns before any dialog opens
        // or any request is sent.
        if (!newPassword.equals(repeatPassword)) {
            Utils.toast(ForgetPasswordActivity.this, getString(R.string.two_input_password_does_not_match),
                    Toast.LENGTH_SHORT);
            return;
        }

        String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        progressDialog = ProgressDialog.show(ForgetPasswordActivity.this, getString(R.string.alert),
                getString(R.string.login_commiting), true, false);

        // The phone number serves as the username, so the same value is passed twice below.
        String username = phone;

        // The arguments are in the order username, code, phone, new password.
        authCodeApi.resetPassword(ForgetPasswordActivity.this, username, code, phone, newPassword, new MXRequestCallBack(
                ForgetPasswordActivity.this) {

            @Override
            public void onSuccess(String result) {
                // The reply body is not inspected, so any successful reply closes the screen.
                dismissProgressDialog();
                Utils.toast(ForgetPasswordActivity.this, getString(R.string.change_phone_number_success), Toast.LENGTH_SHORT);
                finishWithAnimation();
            }

            @Override
            public void onFailure(MXError error) {
                MXLog.log("mxdebug", "[VerificationCodeActivity] [onNext-isChangeBindPhone] Error="
                        + error.getErrorCode() + ", message=" + error.getMessage());
                dismissProgressDialog();
                super.onFailure(error);
            }

        });
    }

    /**
     * Closes the screen without setting a result.
     */
    protected void quitValicate() {
        finishWithAnimation();
    }
}
