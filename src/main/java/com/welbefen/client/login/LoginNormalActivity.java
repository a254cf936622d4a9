/*
 * Runs a login screen with two modes, username/password and phone number plus SMS code; loginFlag
 * picks the mode and notifyUI shows the matching layout. Text-change listeners and
 * setBtnNextEnabled enable the send-code and login buttons only when the visible mode's fields
 * pass the length checks. Password login goes to MXKit.loginMXKit. Phone login first requests a
 * code through AuthCodeApi and starts a 60-second resend countdown, then posts phone and code and
 * turns the JSON reply into a UserToken. Both paths can end in LoginListener, which launches the
 * app and checks for upgrades on success, or on failure opens real-name authentication or shows a
 * toast; the shared progressDialog is opened before each request and closed by the callbacks.
 */
package com.welbefen.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.service.UpgradeService;
import com.welbefen.client.service.ViewCallBack;
import com.welbefen.client.util.NotificationUtil;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.client.widget.LoginClearEditText;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.lang.ref.WeakReference;

/**
 * A single onClick handles every view that initView registers, dispatching on the view id.
 */
public class LoginNormalActivity extends RootActivity implements View.OnClickListener {
   private static int CLICK_NUM = 0;

   private ImageButton cancelButton;
   private Button titleRightRegisterBtn;
   private LoginClearEditText etPhone, etCode, etUsername, etPassword;
   private Button btnSendCode, btnNext;
   private TextView tvForgetPwd, tvLoginType;
   private View llLoginWithPassword, llLoginWithPhone;
   private View rlPlaintText;
   private ImageView mIvPlaintText;

   /**
    * Every branch tests for 0 or 1, and the toggle in onClick keeps the value within those two.
    */
   private int loginFlag = 0; // 0: 账号密码登陆 1：动态密码
   /**
    * Flipped on each tap of the plaintext row and passed to swichSeePswShow to pick masked or
    * visible text.
    */
   private boolean showPassword = false;
   /**
    * Password login, code sending and phone login each reassign this field, so
    * dismissProgressDialog closes only the dialog created most recently.
    */
   private ProgressDialog progressDialog = null;
   /**
    * Kept so that startCountDown can cancel a timer that is still running before it starts a new
    * one.
    */
   private CountDownTimer mCountDownTimer;
   private AuthCodeApi authCodeApi;
   private boolean isAlreadySendCode = false; //是否已经发送验证码,默认没有

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_login);
      NotificationUtil.clearAllNotification(this.getApplicationContext());
      setStatusBarFullTransparent();
      MXStatusBarUtils.setStatusBarMode(this, true);
      // Must run after setContentView, because findViewById only finds views in the inflated
      // layout.
      initView();
   }

   private void initView() {
      cancelButton = (ImageButton) findViewById(R.id.title_left_button);
      cancelButton.setImageResource(R.drawable.icon_login_cancel);
      titleRightRegisterBtn = (Button) findViewById(R.id.title_right_text_button);
      titleRightRegisterBtn.setText(getString(R.string.login_register));
      titleRightRegisterBtn.setVisibility(View.VISIBLE);
      etPhone = (LoginClearEditText) findViewById(R.id.et_phone);
      etCode = (LoginClearEditText) findViewById(R.id.et_verification_sms_code_input);
      btnSendCode = (Button) findViewById(R.id.btn_verification_sms_code_send);
      etUsername = (LoginClearEditText) findViewById(R.id.et_username);
      etPassword = (LoginClearEditText) findViewById(R.id.et_password);
      llLoginWithPassword = findViewById(R.id.ll_login_with_password);
      llLoginWithPhone = findViewById(R.id.ll_login_with_phone);
      rlPlaintText = findViewById(R.id.rl_password_plaintext);
      mIvPlaintText = (ImageView) findViewById(R.id.iv_plainttext_change);
      btnNext = (Button) findViewById(R.id.btn_login);
      tvLoginType = (TextView) findViewById(R.id.tv_login_type);
      tvForgetPwd = (TextView) findViewById(R.id.tv_forget_password);

      cancelButton.setOnClickListener(this);
      titleRightRegisterBtn.setOnClickListener(this);
      btnSendCode.setOnClickListener(this);
      btnNext.setOnClickListener(this);
      tvLoginType.setOnClickListener(this);
      rlPlaintText.setOnClickListener(this);
      tvForgetPwd.setOnClickListener(this);

      // One instance serves both the code request and the phone login.
      authCodeApi = new AuthCodeApi();
      // Attached after all four fields are looked up, because each listener reads fields other
      // than its own.
      addEditTextChangeListener();
   }

   private void addEditTextChangeListener() {
      etPhone.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {
         @Override
         public void afterTextChanged(Editable s) {
            // The phone must be exactly 11 characters after trimming: "13800000000" enables
            // send-code, while 10 or 12 characters disables both send-code and login.
            String phone = s.toString().trim();
            if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
               setBtnSendCodeState(true);
               // Login also needs a code. Here the code field's raw text is tested, while the code
               // listener tests its trimmed text.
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
            String code = s.toString().trim();
            String phone = etPhone.getText().toString().trim();

            // Mirrors the phone listener, so editing either field re-evaluates the same rule from
            // both values.
            if (!TextUtils.isEmpty(code)) {
               if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                  btnNext.setEnabled(true);
               } else {
                  btnNext.setEnabled(false);
               }
            } else {
               btnNext.setEnabled(false);
            }
         }
      });

      etUsername.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {
         @Override
         public void afterTextChanged(Editable s) {
            String username = etUsername.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            //判断用户名密码长度,给下一步按钮设置状态
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && password.length() >= 6) {
               btnNext.setEnabled(true);
            } else {
               btnNext.setEnabled(false);
            }
         }
      });
      etPassword.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {
         @Override
         public void afterTextChanged(Editable s) {
            String username = etUsername.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            //判断用户名密码长度,给下一步按钮设置状态
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && password.length() >= 6) {
               btnNext.setEnabled(true);
            } else {
               btnNext.setEnabled(false);
            }
         }
      });
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.title_right_text_button:
            IntentUtil.startRegisterActivity(LoginNormalActivity.this);
            break;
         case R.id.btn_verification_sms_code_send://获取验证码
            // Checks connectivity first, so no dialog or request starts while offline.
            if (!Utils.checkConnectState(this)) {
               Utils.toast(this, getString(R.string.error_no_network), Toast.LENGTH_SHORT);
            } else {
               sendSmsCode();
            }
            break;
         case R.id.rl_password_plaintext://显示密文
            showPassword = !showPassword;
            swichSeePswShow(etPassword, mIvPlaintText, showPassword);
            break;
         case R.id.btn_login:
            // The keyboard is hidden before the network check, so it closes even when only the
            // offline toast follows.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(btnNext.getWindowToken(), 0);
            if (!Utils.checkConnectState(this)) {
               Utils.toast(this, getString(R.string.error_no_network), Toast.LENGTH_SHORT);
            } else {
               login();
            }
            break;
         case R.id.title_left_button:
            quitValicate();
            break;

         case R.id.tv_login_type:
            // Alternates 0 → 1 → 0.
            loginFlag = (loginFlag + 1) % 2;
            // Swaps the layouts and recomputes the button states from the fields that are now
            // visible.
            notifyUI();
            break;
         case R.id.tv_forget_password:
            IntentUtil.startForgetPasswordActivity(LoginNormalActivity.this);
            break;
         default:
            break;
      }
   }

   private void login() {
      if (loginFlag == 1) {
         loginWithPhone();
      } else {
         final String username = etUsername.getText().toString().trim();
         final String password = etPassword.getText().toString().trim();
         // Indeterminate and not cancelable (last argument false), so only a callback can close
         // it.
         progressDialog = ProgressDialog.show(LoginNormalActivity.this, getString(R.string.alert),
               getString(R.string.login_loading), true, false);
         // The credentials are also handed to the listener, so an unverified account can be
         // forwarded to real-name authentication with them.
         MXKit.getInstance().loginMXKit(LoginNormalActivity.this, false, username, password, new LoginListener(LoginNormalActivity.this,
               username, password));
      }
   }

   /**
    * Receives the result of password login, and also of phone login after the identity fetch,
    * where pwd is an empty string. It reaches the activity through a WeakReference.
    */
   protected class LoginListener implements MXKit.MXKitLoginListener {
      private WeakReference<LoginNormalActivity> weakActivity;
      private String loginName;
      private String pwd;

      public LoginListener(LoginNormalActivity ctx, String loginName, String pwd) {
         this.weakActivity = new WeakReference<LoginNormalActivity>(ctx);
         this.loginName = loginName;
         this.pwd = pwd;
      }

      @Override
      public void onSuccess() {
         MXLog.log("mxdebug", "[LoginNormalActivity] [LoginListener] Success   phone=" + etPhone.getText()
               .toString());
         WBSysUtils.sendDispatchUnseen(weakActivity.get(), false);
         PreferenceUtils.saveLoginName(weakActivity.get(), loginName);
         //授权成功，启动组件
         weakActivity.get().launchAppByAppTYpe();
         //升级检查
         UpgradeService upgradeService = new UpgradeService();
         // The client id comes from the config key and is sent with the current version code to
         // the upgrade check.
         String clientId = ResourceUtil.getConfString(weakActivity.get(), "client_app_client_id");

         upgradeService.checkUpgrade(weakActivity.get(), clientId, ResourceUtil.getVerCode(weakActivity.get()), true, new ViewCallBack(weakActivity.get()) {
         });
         // The dialog is closed only after the app launch and the upgrade check have been started.
         weakActivity.get().progressDialog.dismiss();
      }

      @Override
      public void onFail(final MXError error) {
         if (error != null) {
            // Handled before the generic path: it closes the dialog, opens real-name
            // authentication with the stored name and password, finishes this screen and returns,
            // so no toast is shown.
            if (error.getErrorCode() == -333) {
               //-333 用户未实名认证
               weakActivity.get().progressDialog.dismiss();
               IntentUtil.startRealNameAuthenticationActivity(weakActivity.get(), loginName, pwd, null);
               weakActivity.get().finish();
               return;
            }

            final String message = error.getMessage();
            MXLog.log("mxdebug", "[LoginNormalActivity] [LoginListener] Error loginFlag = " + error.getErrorCode()
                  + "  message=" + message);
            // Negative codes and 1001 are replaced by the timeout hint. For example, -1 shows the
            // hint and 401 shows the server's message.
            final String content = LoginNormalActivity.this.isServerErrorCode(error) ?
                  LoginNormalActivity.this.getString(R.string.login_server_timeout_hint) : message;
            // Shows the toast through runOnUiThread and checks the weak reference again before
            // showing it.
            weakActivity.get().runOnUiThread(new Runnable() {
               public void run() {
                  if (weakActivity.get() != null) {
                     Utils.toast(weakActivity.get(), content, Toast.LENGTH_SHORT);
                  }
               }
            });
         }
         // Reached for a null error as well, so the dialog closes on every failure except -333,
         // which has already returned.
         weakActivity.get().progressDialog.dismiss();
      }


      @Override
      public void onSMSVerify() {

      }
   }


   /**
    * Only the values 0 and 1 change the layout; setBtnNextEnabled then reapplies the rules for the
    * shown mode.
    */
   private void notifyUI() {
      if (loginFlag == 0) { // 账号密码登陆
         llLoginWithPassword.setVisibility(View.VISIBLE);
         llLoginWithPhone.setVisibility(View.GONE);
         tvLoginType.setText(getString(R.string.login_type_with_phone));
      } else if (loginFlag == 1) {
         llLoginWithPassword.setVisibility(View.GONE);
         llLoginWithPhone.setVisibility(View.VISIBLE);
         tvLoginType.setText(getString(R.string.login_type_with_password));
      }
      setBtnNextEnabled();
   }

   /**
    * A focused input line takes the theme color; otherwise it takes the fixed login line color.
    */
   private void setInputEditTextBg(View v, boolean isFocus) {
      if (isFocus) {
         v.setBackgroundColor(MXThemeSkinPreferenceUtil.getThemeColor(this));
      } else {
         v.setBackgroundColor(getResources().getColor(R.color.login_line_bg_color));
      }
   }

   //发送验证码点击按钮显示
   private void setBtnSendCodeState(boolean enabled) {
      btnSendCode.setEnabled(enabled);
   }

   //发送验证码
   private void sendSmsCode() {
      // Shown before the request; both callbacks close it first.
      progressDialog = ProgressDialog.show(LoginNormalActivity.this, getString(R.string.alert),
            getString(R.string.login_loading), true, false);
      final String phone = etPhone.getText().toString().trim();
      MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] phone: " + phone);
      this.authCodeApi.sendLoginAuthCode(LoginNormalActivity.this, phone, new MXRequestCallBack(LoginNormalActivity.this) {
         @Override
         public void onSuccess(final String response) {
            // Closed before parsing, so an empty reply still releases the dialog.
            dismissProgressDialog();
            if (TextUtils.isEmpty(response)) {
               return;
            }
            SendCodeInfo sendCodeInfo = JSON.parseObject(response, SendCodeInfo.class);
            // Only status 200 locks the phone field and starts the countdown, so the number that
            // received the code can't change until the timer ends. Other statuses close the dialog
            // without a message.
            if (sendCodeInfo != null && sendCodeInfo.getStatus() == 200) {
               etPhone.setEnabled(false);
               etPhone.setFocusable(false);
               etPhone.setFocusableInTouchMode(false);
               startCountDown();
               Utils.toast(LoginNormalActivity.this, sendCodeInfo.getDesc(), Toast.LENGTH_SHORT);
            }
         }

         @Override
         public void onFailure(MXError errorResult) {
            MXLog.log("mxdebug", "[LoginNormalActivity] [sendSmsCode] errorResult: " + errorResult.getErrorCode() + "  message=" + errorResult.getMessage());
            dismissProgressDialog();
            // After logging and closing the dialog, the base callback's own failure handling runs.
            super.onFailure(errorResult);
         }
      });
   }


   /**
    * On success the dialog stays open. handleLoginResult closes it on each branch except the
    * bound-identity one, where LoginListener closes it.
    */
   private void loginWithPhone() {
      progressDialog = ProgressDialog.show(LoginNormalActivity.this, getString(R.string.alert),
            getString(R.string.login_loading), true, false);
      final String phone = etPhone.getText().toString().trim();
      final String code = etCode.getText().toString().trim();
      MXLog.log("mxdebug", "[LoginNormalActivity] [loginWithPhone]  phone=" + phone);
      this.authCodeApi.loginWithPhone(LoginNormalActivity.this, phone, code,
            new MXRequestCallBack(LoginNormalActivity.this) {
               @Override
               public void onSuccess(final String response) {
                  handleLoginResult(response, phone);
               }

               @Override
               public void onFailure(MXError errorResult) {
                  MXLog.log("mxdebug", "[LoginNormalActivity] [loginWithPhone] Error:" + errorResult.getErrorCode()
                        + "  message=" + errorResult.getMessage());
                  dismissProgressDialog();
                  super.onFailure(errorResult);
               }
            });
   }

   //处理验证码登录结果
   private void handleLoginResult(final String response, String phone) {
      // An empty reply just closes the dialog, with no message.
      if (TextUtils.isEmpty(response)) {
         dismissProgressDialog();
         return;
      }
      // Each token field is copied from the top level of the reply into a new UserToken.
      JSONObject jsonObject = JSONObject.parseObject(response);
      UserToken userToken = new UserToken();
      userToken.setAccess_token(jsonObject.getString("access_token"));
      userToken.setToken_type(jsonObject.getString("token_type"));
      userToken.setExpires_in(jsonObject.getLongValue("expires_in"));
      userToken.setRefresh_token(jsonObject.getString("refresh_token"));
      userToken.setMqtt_password(jsonObject.getString("mqtt_password"));
      JSONObject userInfoObject = jsonObject.getJSONObject("user_info");
      if (userInfoObject != null) {
         // A bound ID number saves the token and fetches identities, with the result going to
         // LoginListener. Otherwise the token goes to real-name authentication, with no password,
         // and this screen finishes.
         if (userInfoObject.getBooleanValue("bind_id_number")) {
            MXAPI.getInstance(LoginNormalActivity.this).saveUserToken(LoginNormalActivity.this, userToken);
            MXKit.getInstance().getUserAllIdentify(LoginNormalActivity.this, new LoginListener(LoginNormalActivity.this, phone, ""));
         } else {
            dismissProgressDialog();
            IntentUtil.startRealNameAuthenticationActivity(LoginNormalActivity.this, phone, null, userToken);
            LoginNormalActivity.this.finish();
         }
      } else {
         // A reply without user_info closes the dialog and does nothing else.
         dismissProgressDialog();
      }
   }

   private void startCountDown() {
      // Cancelling first keeps two timers from writing to the same button.
      if (mCountDownTimer != null) {
         mCountDownTimer.cancel();
      }
      // 60000 ms total with 1000 ms ticks. Each tick shows the whole seconds left, so
      // millisUntilFinished = 45300 shows 45, and the button stays disabled.
      mCountDownTimer = new CountDownTimer(60000, 1000) {
         @Override
         public void onTick(long millisUntilFinished) {
            setBtnSendCodeState(false, String.format(LoginNormalActivity.this.getString
                  (R.string.login_verification_code_resend), millisUntilFinished / 1000));
         }

         @Override
         public void onFinish() {
            // The two-argument overload restores the default label and, because enabled is true,
            // also unlocks the phone field.
            setBtnSendCodeState(true, getString(R.string.login_verification_send_code));
         }
      }.start();
   }

   /**
    * An empty text falls back to the default send-code label. Enabling also makes the phone field
    * editable again and puts the cursor at the end of any existing number.
    */
   private void setBtnSendCodeState(boolean enabled, String text) {
      btnSendCode.setEnabled(enabled);
      if (TextUtils.isEmpty(text)) {
         btnSendCode.setText(getString(R.string.login_verification_send_code));
      } else {
         btnSendCode.setText(text);
      }
      if (enabled) {
         etPhone.setEnabled(true);
         etPhone.setFocusable(true);
         etPhone.setFocusableInTouchMode(true);
         if (!TextUtils.isEmpty(etPhone.getText().toString())) {
            etPhone.setSelection(etPhone.getText().toString().length());
         }
      }
   }

   /**
    * Uses the same rules as the text listeners, applied only to the fields of the current mode.
    */
   private void setBtnNextEnabled() {
      if (loginFlag == 0) {//账号密码登录
         String username = etUsername.getText().toString().trim();
         String password = etPassword.getText().toString().trim();
         if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && password.length() >= 6) {
            btnNext.setEnabled(true);
         } else {
            btnNext.setEnabled(false);
         }
      } else {
         String phone = etPhone.getText().toString().trim();
         if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            setBtnSendCodeState(true);
            String code = etCode.getText().toString().trim();
            if (!TextUtils.isEmpty(code)) {
               btnNext.setEnabled(true);
            } else {
               btnNext.setEnabled(false);
            }
         } else {
            setBtnSendCodeState(false);
            btnNext.setEnabled(false);
         }
      }

   }

   private void dismissProgressDialog() {
      // The field stays null until the first request creates a dialog.
      if (progressDialog != null) {
         progressDialog.dismiss();
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back opens the quit confirmation instead of closing the screen; returning true consumes
      // the key.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         quitValicate();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onPointerCaptureChanged(boolean hasCapture) {

   }

   /**
    * The positive button finishes with an animation; the null listener leaves the other button
    * without a handler.
    */
   private void quitValicate() {
      Utils.showSystemDialog(this, getString(R.string.alert), getString(R.string.login_quit_hint),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  LoginNormalActivity.this.finishWithAnimation();
               }
            }, null, true);
   }

   private boolean isUseSafeKeyBoard() {
      // Reads a boolean flag from the client configuration.
      return ResourceUtil.getConfBoolean(LoginNormalActivity.this.getApplicationContext(), "client_enable_safe_keyboard");
   }

   private boolean isServerErrorCode(MXError error) {
      // Any negative code or 1001 counts as a server error, and a null error never does.
      return error != null && (error.getErrorCode() < 0 || error.getErrorCode() == 1001);
   }

   /**
    * 切换密码试图
    *
    * @param edit   密码框
    * @param btn    button
    * @param isShow 是否显示（true：密码显示 false：密码不显示或隐藏）
    */
   private void swichSeePswShow(EditText edit, ImageView btn, boolean isShow) {
      if (isShow) {
         btn.setSelected(true);
         // Plain text with HideReturnsTransformationMethod shows the characters. The else branch
         // adds the password variation and PasswordTransformationMethod to mask them again.
         edit.setInputType(InputType.TYPE_CLASS_TEXT);
         edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      } else {
         btn.setSelected(false);
         edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
      // Moves the cursor back to the end of the text after the input type and transformation
      // change.
      edit.setSelection(edit.getText().length());
   }

}
