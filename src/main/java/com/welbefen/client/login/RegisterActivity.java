/*
 * Runs a phone-number registration screen: the user enters an 11-character phone number, requests
 * an SMS code, types the code and a password twice, then submits. Text listeners on the four
 * fields recompute whether the submit button is enabled, and the phone listener also gates the
 * send-code button. A successful code request locks the phone field and starts a 60-second
 * countdown, and when the countdown ends the button and the field are enabled again. Submitting
 * checks that both passwords match, calls register on AuthCodeApi, and on success passes the
 * phone, the password and the token from the launching Intent to the real-name authentication
 * screen, then finishes.
 */
package com.welbefen.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.util.NotificationUtil;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.client.widget.LoginClearEditText;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class RegisterActivity extends RootActivity implements View.OnClickListener {

	protected TextView tvWelcomeTitle;
	protected LoginClearEditText etPasswordNew;
	protected LoginClearEditText etPasswordRepeat;
	private boolean showPassword = false;

	protected Button btnNext; //登录按钮
	protected LoginClearEditText etPhone; // 手机号
	protected LoginClearEditText etCode; // 验证码
	protected View llPwdContainer;

	/**
	 * Holds whichever dialog was opened last by sendSmsCode or next; dismissProgressDialog
	 * tolerates it still being null.
	 */
	protected ProgressDialog progressDialog = null;
	/**
	 * Kept so startCountDown can cancel a running timer before starting a new one.
	 */
	private CountDownTimer mCountDownTimer;
	private ImageButton cancelButton;

	protected AuthCodeApi authCodeApi;
	private String phone;
	/**
	 * Read from the launching Intent and only passed on unchanged after a successful registration.
	 */
	private UserToken token;
	/**
	 * Separate visibility flags for the two password fields, so each eye toggle works on its own.
	 */
	private boolean showPasswordNew = false;

	private View rlNewPwdPlaintext;
	private View rlNewPwdConfirmPlaintext;
	private ImageView ivNewPwdChange;
	private ImageView ivNewConfirmPwdChange;
	protected TextView tvChangePhoneHint;
	private Button btnSendCode;
	private boolean showPasswordConfirm=false;
	private TextView tvRegistProtocol;
	private TextView tvRegistPrivacyPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must be set before initView looks up views, and
		// initViewData writes into views that initView has just bound.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		NotificationUtil.clearAllNotification(getApplicationContext());
		this.setStatusBarFullTransparent();
		MXStatusBarUtils.setStatusBarMode(this, true);
		getIntentData();
		initView();
		initViewData();
	}

	private void getIntentData() {
		// If there is no Intent, phone and token stay null, and token is then passed on as null
		// after registration.
		if(getIntent()==null){
			return;
		}
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone_number");
		token = (UserToken) intent.getSerializableExtra("register_user_token");
	}

	private void initView() {
		cancelButton = (ImageButton) findViewById(R.id.title_left_button);
		cancelButton.setImageResource(R.drawable.icon_login_cancel);
		tvWelcomeTitle = (TextView) findViewById(R.id.tv_welcome_title);
		tvRegistProtocol = (TextView) findViewById(R.id.tvRegistProtocl);
		tvRegistPrivacyPolicy = (TextView) findViewById(R.id.tvRegistPrivacyPolicy);
		llPwdContainer = findViewById(R.id.ll_password_container);
		etPasswordNew = (LoginClearEditText) findViewById(R.id.et_password_new);
		etPasswordRepeat = (LoginClearEditText) findViewById(R.id.et_password_repeat);
		btnNext = (Button) findViewById(R.id.btn_login);
		rlNewPwdPlaintext= findViewById(R.id.rl_newPwd_plaintext);
		rlNewPwdConfirmPlaintext= findViewById(R.id.rl_newPwdConfirm_plaintext);
		ivNewPwdChange= (ImageView) findViewById(R.id.iv_newPwd_change);
		ivNewConfirmPwdChange= (ImageView) findViewById(R.id.iv_newPwdConfirm_change);
		tvChangePhoneHint= (TextView) findViewById(R.id.tv_change_phone_hint);
		etPhone = (LoginClearEditText) findViewById(R.id.et_phone);
		etCode = (LoginClearEditText) findViewById(R.id.et_verification_sms_code_input);
		btnSendCode = (Button) findViewById(R.id.btn_verification_sms_code_send);
		rlNewPwdPlaintext.setOnClickListener(this);
		rlNewPwdConfirmPlaintext.setOnClickListener(this);

		btnNext.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		btnSendCode.setOnClickListener(this);
		// Created before any click can reach sendSmsCode or next, both of which call it without a
		// null check.
		authCodeApi = new AuthCodeApi();
		addEditTextChangeListener();
	}

	protected void initViewData() {

		tvWelcomeTitle.setText(getString(R.string.login_user_register));
		btnNext.setText(getString(R.string.login_register));
		etPhone.setHint(getString(R.string.regist_phone));
		etPasswordNew.setHint(getString(R.string.regist_set_passwrod));
		tvRegistProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is the configured host with a fixed path appended, so a host value H
				// opens H/agreement.html.
				String registProtocolUrl = ResourceUtil.getConfString(RegisterActivity.this, "client_conf_http_host") + "/agreement.html";
				MXWebActivity.loadUrl(RegisterActivity.this, registProtocolUrl);
			}
		});
		tvRegistPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String privacyUrl = ResourceUtil.getConfString(RegisterActivity.this, "client_conf_http_host") + "/privacy.html";
				MXWebActivity.loadUrl(RegisterActivity.this, privacyUrl);
			}
		});

	}

	private void addEditTextChangeListener() {
		etPhone.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				String phone = s.toString().trim();
				// The phone is valid only if it is exactly 11 characters after trimming. For
				// example, " 1380013800 " trims to 10 characters, which disables both the
				// send-code and the submit buttons.
				if (TextUtils.isEmpty(phone) || phone.length() != 11) {
					setBtnSendCodeState(false);
					btnNext.setEnabled(false);
				} else {
					setBtnSendCodeState(true);
					String input = etCode.getText().toString();
					String passwordNew = etPasswordNew.getText().toString().trim();
					String passwordRepeat = etPasswordRepeat.getText().toString().trim();
					// Submit needs a non-empty code and both passwords at least 6 characters after
					// trimming. The match between the two passwords is checked only later, in
					// next().
					if (TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordNew) || TextUtils.isEmpty(passwordRepeat) || passwordNew.length()<6 || passwordRepeat.length()<6) {
						btnNext.setEnabled(false);
					} else {
						btnNext.setEnabled(true);
					}
				}
			}
		});
		etCode.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				// Each field's listener re-reads all four fields, so the submit state comes out
				// the same whatever order the user fills them in.
				String phone = etPhone.getText().toString().trim();
				String input = etCode.getText().toString();
				String passwordNew = etPasswordNew.getText().toString().trim();
				String passwordRepeat = etPasswordRepeat.getText().toString().trim();
				// Once the emptiness test has failed, the second clause reduces to phone.length()
				// != 11.
				if (TextUtils.isEmpty(phone) || (!TextUtils.isEmpty(phone) && phone.length() != 11)
						|| TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordNew) || TextUtils.isEmpty(passwordRepeat)|| passwordNew.length()<6 || passwordRepeat.length()<6) {
					btnNext.setEnabled(false);
				} else {
					btnNext.setEnabled(true);
				}

			}

		});

		etPasswordNew.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				String phone = etPhone.getText().toString().trim();
				String input = etCode.getText().toString();
				String passwordNew = etPasswordNew.getText().toString().trim();
				String passwordRepeat = etPasswordRepeat.getText().toString().trim();
				if (TextUtils.isEmpty(phone) || (!TextUtils.isEmpty(phone) && phone.length() != 11)
						|| TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordNew) || TextUtils.isEmpty(passwordRepeat)|| passwordNew.length()<6 || passwordRepeat.length()<6) {
					btnNext.setEnabled(false);
				} else {
					btnNext.setEnabled(true);
				}
			}

		});

		etPasswordRepeat.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				String phone = etPhone.getText().toString().trim();
				String input = etCode.getText().toString();
				String passwordNew = etPasswordNew.getText().toString().trim();
				String passwordRepeat = etPasswordRepeat.getText().toString().trim();
				if (TextUtils.isEmpty(phone) || (!TextUtils.isEmpty(phone) && phone.length() != 11)
						|| TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordNew) || TextUtils.isEmpty(passwordRepeat)|| passwordNew.length()<6 || passwordRepeat.length()<6) {
					btnNext.setEnabled(false);
				} else {
					btnNext.setEnabled(true);
				}
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The keyboard is hidden before the network check, so it also closes when the check
			// fails and the method returns.
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(btnNext.getWindowToken(), 0);
			// Without a connection, only a toast is shown and no request or dialog is started.
			if (!Utils.checkConnectState(this)) {
				Utils.toast(this, getString(R.string.error_no_network), Toast.LENGTH_SHORT);
				return;
			} else
				next();

			break;
		case R.id.btn_verification_sms_code_send:
			if (!Utils.checkConnectState(this)) {
				Utils.toast(this, getString(R.string.error_no_network), Toast.LENGTH_SHORT);
				return;
			} else
				sendSmsCode();

			break;
		case R.id.title_left_button:
			quitValicate();
			break;

		case R.id.rl_newPwd_plaintext:
			// The flag is flipped first, and its new value decides whether the field shows or
			// masks its text.
			this.showPasswordNew =!this.showPasswordNew;
			swichSeePswShow(etPasswordNew,ivNewPwdChange,showPasswordNew);
			break;
		case R.id.rl_newPwdConfirm_plaintext:
			this.showPasswordConfirm =!this.showPasswordConfirm;
			swichSeePswShow(etPasswordRepeat,ivNewConfirmPwdChange,showPasswordConfirm);
			break;
		}

	}

	/**
	 * 获取短信验证码
	 */
	protected void sendSmsCode() {

		// The dialog is indeterminate and cannot be cancelled, so it blocks the screen until a
		// callback dismisses it.
		progressDialog = ProgressDialog.show(this, getString(R.string.alert), getString(R.string.login_loading),
				true, false);
		final String phone = etPhone.getText().toString().trim();
		MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] phone: " + phone);

		authCodeApi.sendRegisterAuthCode(RegisterActivity.this, phone, new MXRequestCallBack(this) {
			@Override
			public void onSuccess(String data) {
				dismissProgressDialog();
				// If the response is empty, the dialog is closed but the phone field stays
				// editable and no countdown starts, so the user can request again.
				if (TextUtils.isEmpty(data)) {
					return;
				}
				// The phone field stays locked until the countdown's onFinish unlocks it through
				// setBtnSendCodeState(true, ...).
				etPhone.setEnabled(false);
				etPhone.setFocusable(false);
				etPhone.setFocusableInTouchMode(false);
				startCountDown();
				Utils.toast(RegisterActivity.this, getString(R.string.login_verification_send_code_succeed),
						Toast.LENGTH_SHORT);
			}

			@Override
			public void onFailure(MXError errorResult) {
				MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] errorResult: " + errorResult.getErrorCode()+"  message="+errorResult.getMessage());
				dismissProgressDialog();
				// The dialog is dismissed before the base callback handles the failure.
				super.onFailure(errorResult);
			}
        });
	}


	/**
	 * 设置密码并注册
	 */
	protected void next() {

		final String pwdNew = etPasswordNew.getText().toString().trim();
		final String passwordRepeat = etPasswordRepeat.getText().toString().trim();

		// When the passwords differ, only a toast is shown. No dialog is opened and no request is
		// sent.
		if (!pwdNew.equals(passwordRepeat)) {
			Utils.toast(this, getString(R.string.two_input_password_does_not_match), Toast.LENGTH_SHORT);
			return;
		} else {
            final String phone = etPhone.getText().toString().trim();
            String code = etCode.getText().toString().trim();

            progressDialog = ProgressDialog.show(this, getString(R.string.alert), getString(R.string.login_registing),
					true, false);
            MXLog.log("mxdebug", "[RegisterActivity] [setPassword]");

			// The phone, code and password are all sent trimmed. On success, the same trimmed
			// password is passed to the next screen.
			authCodeApi.register(RegisterActivity.this, phone, code, pwdNew, new MXRequestCallBack(this) {
                @Override
                public void onSuccess(String data) {
                    dismissProgressDialog();
                    IntentUtil.startRealNameAuthenticationActivity(RegisterActivity.this, phone, pwdNew, token);
                    // Finishing here removes the registration screen, so Back from the next screen
                    // does not return to it.
                    finish();
                }

                @Override
                public void onFailure(MXError errorResult) {
                    dismissProgressDialog();
                    super.onFailure(errorResult);
                }
            });

		}

	}

	/**
	 * 验证码发送后，倒计时
	 */
	protected void startCountDown() {
		// Cancelling first stops two timers from writing to the button label at the same time.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		// The timer runs 60000 ms with 1000 ms ticks, and the button stays disabled for the whole
		// run. onTick receives the remaining milliseconds, and dividing by 1000 truncates, so
		// 59999 is shown as 59.
		mCountDownTimer = new CountDownTimer(60 * 1000
                , 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				setBtnSendCodeState(false,
						String.format(getString(R.string.login_verification_code_resend), millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// Enabling the button through the two-argument overload also restores the default
				// label and unlocks the phone field.
				setBtnSendCodeState(true, getString(R.string.login_verification_send_code));
			}
		}.start();
	}

	/**
	 * This overload only changes whether the button is enabled. It leaves the label and the phone
	 * field as they are, which is why the phone listener uses it.
	 */
	protected void setBtnSendCodeState(boolean enabled) {
		btnSendCode.setEnabled(enabled);
	}

	private void setBtnSendCodeState(boolean enabled, String title) {
		btnSendCode.setEnabled(enabled);
		// A null or empty title falls back to the default send-code label.
		if (TextUtils.isEmpty(title)) {
			btnSendCode.setText(getString(R.string.login_verification_send_code));
		} else {
			btnSendCode.setText(title);
		}
		if (enabled) {
			etPhone.setEnabled(true);
			etPhone.setFocusable(true);
			etPhone.setFocusableInTouchMode(true);
			// After the phone field is unlocked, the cursor is moved to the end of any existing
			// number.
			if (!TextUtils.isEmpty(etPhone.getText().toString())) {
				etPhone.setSelection(etPhone.getText().toString().length());
			}
		}
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the quit confirmation. Returning true consumes the key, so the activity is
		// not closed directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitValicate();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void quitValicate() {

		// Only the confirming button has a listener, and it ends the screen with the exit
		// animation.
		Utils.showSystemDialog(this, getString(R.string.alert), getString(R.string.login_quit_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithAnimation();
					}
				}, null, true);
	}

	private boolean isUseSafeKeyBoard() {
		// Reads a boolean flag from the app configuration resources.
		return ResourceUtil.getConfBoolean(getApplicationContext(), "client_enable_safe_keyboard");
	}

	private boolean isServerErrorCode(MXError error) {
		if (error == null)
			return false;
		// Returns true for a negative error code or for code 1001, and false for a null error.
		return error.getErrorCode() < 0 || error.getErrorCode() == 1001;
	}

	private void swichSeePswShow(EditText passwordEdittext, ImageView seePsw,boolean showPassword ) {

		if(showPassword){
			seePsw.setSelected(true);
			// A plain text input type together with HideReturnsTransformationMethod shows the
			// characters. The masked branch pairs the password variation with
			// PasswordTransformationMethod.
			passwordEdittext.setInputType(InputType.TYPE_CLASS_TEXT);     //显示密码
			TransformationMethod method = HideReturnsTransformationMethod
					.getInstance();
			passwordEdittext.setTransformationMethod(method);
		}else{
			seePsw.setSelected(false);
			passwordEdittext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); //设置密码不显示
			TransformationMethod method = PasswordTransformationMethod.getInstance();
			passwordEdittext.setTransformationMethod(method);
		}
		// 光标移动到最后面
		passwordEdittext.setSelection(passwordEdittext.getText().length());
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

}
