/*
 * Reuses the inherited registration screen to change the account's phone number. initViewData
 * relabels the screen, hides the password area and adds text listeners: the send-code button is
 * enabled only for an 11-character number, and the submit button only when a code is also present.
 * sendSmsCode asks for a verification code for the typed number. On a non-empty reply it locks the
 * phone field and starts the countdown. next submits the phone and code together, and a reply with
 * status 200 returns RESULT_OK to the caller and closes the screen.
 */
package com.welbefen.client.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.welbefen.client.R;
import com.welbefen.client.util.Utils;
import com.welbefen.client.widget.LoginClearEditText;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

public class ChangePhoneNumberActivity extends RegisterActivity {
    protected void initViewData() {
        tvWelcomeTitle.setText(getString(R.string.change_phone_number_title));
        btnNext.setText(getString(R.string.commit));
        etPhone.setHint(getString(R.string.regist_phone));
        llPwdContainer.setVisibility(View.GONE);
        tvChangePhoneHint.setVisibility(View.VISIBLE);
        // Both listeners recompute the submit button state, because either field can be edited
        // last; only the phone listener also drives the send-code button.
        etPhone.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString().trim();
                // Only the length is checked after trimming, so any 11 characters pass, while "
                // 1380013800 " trims to 10 characters and keeps both buttons disabled.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                    setBtnSendCodeState(true);
                    if (!TextUtils.isEmpty(etCode.getText().toString())) {
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                } else {
                    setBtnSendCodeState(false);
                    btnNext.setEnabled(false);
                }

            }

        });
        etCode.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

            @Override
            public void afterTextChanged(Editable s) {
                // The phone is trimmed here but the code is not, so any non-empty code text
                // enables submit.
                String phone = etPhone.getText().toString().trim();
                String code = etCode.getText().toString();
                if (!TextUtils.isEmpty(phone) && phone.length() == 11 && !TextUtils.isEmpty(code)) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }

            }

        });
    }

    protected void sendSmsCode() {
        // The dialog is indeterminate and not cancelable, so it stays up until one of the
        // callbacks below dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.alert),
                getString(R.string.login_sending), true, false);
        String phone = etPhone.getText().toString().trim();
        MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] phone: " + phone);
        authCodeApi.sendChangeMobileAuthCode(this, phone, new MXRequestCallBack(this) {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                // An empty reply only dismisses the dialog: the phone stays editable and no
                // countdown starts.
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                // Locking the phone field keeps the number the code was sent to from being edited
                // before the code is submitted.
                etPhone.setEnabled(false);
                etPhone.setFocusable(false);
                etPhone.setFocusableInTouchMode(false);

                startCountDown();
                Utils.toast(ChangePhoneNumberActivity.this, getString(R.string.login_verification_send_code_succeed), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(MXError error) {
                MXLog.log(
                        "mxdebug",
                        "[LoginNormalActivity] [sendSmsCode] errorResult: " + error.getErrorCode() + "  message="
                                + error.getMessage());
                dismissProgressDialog();
                // The dialog is dismissed first, then the error is handed to the base callback's
                // own handling.
                super.onFailure(error);
            }

        });
    }

    protected void next() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnNext.getWindowToken(), 0); // 强制隐藏键盘

        String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        // The phone and code are read before the dialog opens and are passed to the request
        // unchanged.
        progressDialog = ProgressDialog.show(this, getString(R.string.alert),
                getString(R.string.login_commiting), true, false);
        authCodeApi.validateChangeMobile(ChangePhoneNumberActivity.this, phone, code, new MXRequestCallBack(
                ChangePhoneNumberActivity.this) {

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                if (!TextUtils.isEmpty(result)) {
                    MXLog.log("mxdebug", "[ChangePhoneNumberActivity] [onNext-isChangeBindPhone] Success Result=" + result);
                    // The reply is parsed as SendCodeInfo JSON, and only status 200 counts as
                    // success. Any other status, or an empty reply, leaves the screen open with
                    // the dialog already dismissed.
                    SendCodeInfo info = JSON.parseObject(result, SendCodeInfo.class);
                    int status = info.getStatus();
                    if (status == 200) {
                        Utils.toast(ChangePhoneNumberActivity.this, getString(R.string.change_phone_number_success), Toast.LENGTH_SHORT);
                        // The intent carries no extras, so the caller receives only RESULT_OK.
                        Intent intent = new Intent();
                        ChangePhoneNumberActivity.this.setResult(Activity.RESULT_OK, intent);
                        finishWithAnimation();
                    }
                }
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
