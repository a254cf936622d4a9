/*
 * Runs the password step shared by account registration and password reset. The mode, phone number
 * and attribute list come from the launching intent, and the next button is enabled as the two
 * fields are filled. On tap, the two entries must match before the server is asked to validate the
 * password. After validation the screen either opens the attribute-settings screen (registration
 * with a non-empty attribute list) or registers or sets the password, then logs in through MXKit
 * and opens the tab activity. Back and the title button both go through a confirmation dialog
 * whose text depends on the mode.
 */
package com.welbefen.client.regist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.ClientTabActivity;
import com.welbefen.client.R;
import com.welbefen.client.regist.service.ApiRequest;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;

import java.util.List;

public class PasswordActivity extends RegistBaseActivity implements View.OnClickListener {
    private ImageButton backButton;
    private MXVariableEditText setPassWord;
    private MXVariableEditText setPassWordAgain;
    private MXThemeButton nextButton;
    private ProgressBar progress;
    private TextView registPage;
    private boolean isResetPassword;
    private MXVariableTextView noNetWork;
    private MXVariableTextView inputPassword;
    private MXVariableTextView titleName;
    /**
     * Message for the quit dialog. initView sets it to the quit-registration or quit-reset text
     * depending on isRegist.
     */
    private String showText;
    private int rightCount = 0;
    private ProgressDialog progressDialog;
    private boolean isRegisted = false;
    private boolean isRegist;
    private boolean registByPhone;
    private boolean registByEmail;
    /**
     * Attribute parameters passed by the previous screen. A non-empty list in registration mode
     * relabels the next button and sends a validated password to the attribute screen instead of
     * to registration.
     */
    private List<AttrsParams> params;
    private TextView password_rule_view;
    /**
     * Starts empty but getIntentData overwrites it with the phone_number extra, which is null when
     * that extra is absent.
     */
    private String phoneNumber = "";
    /**
     * Whether each field currently shows plain text. Each tap on the matching eye area flips it,
     * and the new value is passed to swichSeePswShow.
     */
    private boolean showPasswordNew = false;
    private boolean showPasswordConfirm = false;
    private View rlNewPwdPlaintext;
    private View rlNewPwdConfirmPlaintext;
    private ImageView ivNewPwdChange;
    private ImageView ivNewConfirmPwdChange;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        this.setContentView(R.layout.regist_set_password_layout);
        titleName = (MXVariableTextView) findViewById(R.id.title_name);
        noNetWork = (MXVariableTextView) findViewById(R.id.no_network);
        inputPassword = (MXVariableTextView) findViewById(R.id.input_password);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        nextButton = (MXThemeButton) findViewById(R.id.next_btn);
        setPassWord = (MXVariableEditText) findViewById(R.id.set_password);
        setPassWordAgain = (MXVariableEditText) findViewById(R.id.set_password_again);
        progress = (ProgressBar) findViewById(R.id.progress_bar);
        registPage = (TextView) findViewById(R.id.regist_page);
        password_rule_view = (TextView) findViewById(R.id.password_rule);
        rlNewPwdPlaintext = findViewById(R.id.rl_newPwd_plaintext);
        rlNewPwdConfirmPlaintext = findViewById(R.id.rl_newPwdConfirm_plaintext);
        ivNewPwdChange = (ImageView) findViewById(R.id.iv_newPwd_change);
        ivNewConfirmPwdChange = (ImageView) findViewById(R.id.iv_newPwdConfirm_change);

        rlNewPwdPlaintext.setOnClickListener(this);
        rlNewPwdConfirmPlaintext.setOnClickListener(this);
        // Must run before the mode branches below, which read isRegist, registByPhone,
        // registByEmail and params.
        getIntentData();

        if (isRegist) {
            showText = getString(R.string.quit_regist);
            setPassWord.setHint(getString(R.string.set_login_password));
            // The phone registration title is also used when neither the phone flag nor the email
            // flag is set.
            if(registByPhone){
                titleName.setText(getResources().getString(R.string.regist_by_phone));
            }else if(registByEmail){
                titleName.setText(R.string.regist_by_email);
            }else{
                titleName.setText(getResources().getString(R.string.regist_by_phone));
            }
            // Only registration mode looks at the attribute list here. In reset mode the list is
            // never read, because validatePassword tests isRegist first.
            if (params.size() > 0) {
                nextButton.setText(getString(R.string.mx_button_next));
            }
        } else {
            setPassWord.setHint(getString(R.string.set_new_password));
            titleName.setText(getString(R.string.reset_password));
            inputPassword.setText(R.string.reset_intput_password);
            showText = getString(R.string.quit_reset_password);
        }

        // The rule tip comes from a configuration string. When it is empty or missing, the rule
        // view is hidden so no blank line takes up space.
        String password_rule = ResourceUtil.getConfString(this, "mx_setting_new_password_rule_tip");
        if(!TextUtils.isEmpty(password_rule)){
            password_rule_view.setText(password_rule);
            password_rule_view.setVisibility(View.VISIBLE);
        }else{
            password_rule_view.setVisibility(View.GONE);
        }

        // The banner visibility is set twice, first from isNetConnect and then from
        // isNetworkAvailable. The second result is the one left showing, and onNetChange updates
        // it later as connectivity changes.
        if (isNetConnect()) {
            noNetWork.setVisibility(View.GONE);
        } else {
            noNetWork.setVisibility(View.VISIBLE);
        }

        // Installs the watchers that control the next button. Until the first text change fires,
        // the button keeps whatever enabled state the layout gives it.
        handleNextBtnStation();
        if (isNetworkAvailable(this)) {
            noNetWork.setVisibility(View.GONE);
        } else {
            noNetWork.setVisibility(View.VISIBLE);
        }
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Asks the server to validate the password before any account or password change is made. The
     * flow continues only from onSuccess. On failure, the base callback's handling runs and the
     * user stays on this screen to edit the fields.
     */
    private void validatePassword(final String passwordText, final String passwordAgainText) {

        new ApiRequest().validatePassword(this, passwordText, new MXRequestCallBack(PasswordActivity.this) {

            @Override
            public void onSuccess(String response) {
                progress.setVisibility(View.VISIBLE);
                // With attributes still to collect, the phone number, both password entries and
                // the list are handed to the attribute screen. This activity then finishes, so
                // back from there does not return here.
                if (isRegist && params.size() > 0) {
                    IntentUtil.startAttrsSettingActivity(PasswordActivity.this, phoneNumber, passwordText,
                            passwordAgainText, params);
                    finish();
                } else {
                    loginAfterRegisted(phoneNumber, passwordText, passwordAgainText);
                }
            }

            @Override
            public void onFailure(MXError error) {
                super.onFailure(error);
            }
        });
    }

    /**
     * Reads every extra the screen depends on. Missing boolean extras default to false, so a
     * launch without is_register runs in reset mode.
     */
    private void getIntentData() {
        this.phoneNumber = getIntent().getStringExtra("phone_number");
        this.registByPhone = getIntent().getBooleanExtra("phone_register", false);
        this.registByEmail = getIntent().getBooleanExtra("email_register", false);
        this.isResetPassword = getIntent().getBooleanExtra("reset_password", false);
        this.isRegist = getIntent().getBooleanExtra("is_register", false);
        this.params = (List<AttrsParams>) getIntent().getSerializableExtra("register_attrs_params");
    }

    /**
     * In registration mode this creates the account; otherwise it sets the new password for the
     * number. Both success paths then log in with the same number and password, so the user ends
     * up signed in either way.
     */
    private void loginAfterRegisted(final String numberText, final String passwordText, final String passwordAgainText) {
        if (isRegist) {
            new ApiRequest().register(this, numberText, passwordText, passwordAgainText, null,new MXRequestCallBack(PasswordActivity.this) {

                @Override
                public void onSuccess(String response) {
                    // Hides the progress bar before the login dialog appears, so the two
                    // indicators are not shown together.
                    progress.setVisibility(View.GONE);
                    login(PasswordActivity.this, numberText, passwordText);
                }

                @Override
                public void onFailure(MXError error) {
                    progress.setVisibility(View.GONE);
                    super.onFailure(error);
                }
            });

        } else {
            new ApiRequest().setPassWord(this, numberText, passwordText, passwordAgainText,new MXRequestCallBack(PasswordActivity.this) {

                @Override
                public void onSuccess(String response) {
                    login(PasswordActivity.this, numberText, passwordText);
                }

                @Override
                public void onFailure(MXError error) {
                    progress.setVisibility(View.GONE);
                    super.onFailure(error);
                }
            });
        }
    }



    /**
     * Shows an indeterminate, non-cancelable dialog while MXKit logs in. Each of the three
     * listener outcomes dismisses it, so it never outlives a result.
     */
    private void login(final Context context, final String loginName, final String password) {

        progressDialog = ProgressDialog.show(this, getString(R.string.alert), getString(R.string.login_loading), true, false);

        MXKit.getInstance().loginMXKit(context, false, loginName, password, new MXKit.MXKitLoginListener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // Stores the activity's phone number as the remembered login name. It holds the
                // same value that loginAfterRegisted passed in as loginName.
                PreferenceUtils.saveLoginName(context, phoneNumber);
                // Starts the tab activity without finishing this one.
                Intent activity = new Intent(context, ClientTabActivity.class);
                context.startActivity(activity);
            }

            @Override
            public void onSMSVerify() {
                // An SMS verification request only closes the dialog; this screen takes no further
                // step.
                progressDialog.dismiss();
            }

            @Override
            public void onFail(MXError error) {
                progressDialog.dismiss();
                // Shows the kit's error message as a short toast; the fields keep their text so
                // the user can retry.
                Utils.toast(context, error.getMessage(), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onNetChange(int netWorkState) {
        super.onNetChange(netWorkState);
        // Per the inline notes, -1 means the network is unavailable and shows the banner; any
        // other state hides it.
        if (netWorkState == -1) {
            //不可用
            noNetWork.setVisibility(View.VISIBLE);
        } else {
            //可用
            noNetWork.setVisibility(View.GONE);
        }
    }


    /**
     * Adds one watcher per field. Each reacts to changes in its own field and reads the other
     * field's current text, so the button state reflects whichever field changed last.
     */
    private void handleNextBtnStation() {

        setPassWord.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing in the first field enables the button when that field has at least 6
                // characters and the confirm field is not empty. No upper length limit is applied
                // on this path.
                if (s.length() >= 6) {
                    String confirmPassword = setPassWordAgain.getText().toString();
                    if (confirmPassword.length() == 0) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                } else {
                    nextButton.setEnabled(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setPassWordAgain.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {

                    String password = setPassWord.getText().toString();
                    int passwordLength = password.length();
                    // Typing in the confirm field enables the button only when the first field has
                    // 6 to 18 characters. For example, with a 20-character first entry and a
                    // non-empty confirm field, typing in the first field enables the button, but a
                    // later keystroke in the confirm field disables it.
                    if (passwordLength >= 6 && passwordLength <= 18) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                } else {
                    nextButton.setEnabled(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns true only when the connectivity service exists, an active network is reported, and
     * that network is connected with state CONNECTED. A missing service or no active network
     * returns false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the quit dialog and consumes the event, so the activity only finishes when
        // the user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelEvent(PasswordActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the quit confirmation using showText. "No" only closes the dialog. "Yes" closes it,
     * finishes the activity and hides the keyboard for both fields.
     */
    private void cancelEvent(final Activity activity) {
        MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(activity)
                .setMessage(showText)
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                activity.finish();
                                // The keyboard is hidden after finish() is requested, using each
                                // password field's window token; the null check covers fields that
                                // were never bound.
                                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (setPassWord != null && setPassWordAgain != null) {
                                    in.hideSoftInputFromWindow(setPassWord.getWindowToken(), 0);
                                    in.hideSoftInputFromWindow(setPassWordAgain.getWindowToken(),
                                            0);
                                }
                            }
                        });
        builder.create();
        // Not cancelable, so a touch outside or a back press cannot close the dialog; the user
        // must pick yes or no.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // Handles clicks for the back button, the next button and the two eye areas registered in
        // initView.
        int viewId = view.getId();
        if (viewId == R.id.title_left_button) {
            cancelEvent(PasswordActivity.this);

        } else if (viewId == R.id.next_btn) {
            String passwordText = setPassWord.getText().toString();
            String passwordAgainText = setPassWordAgain.getText().toString();
            // The match check is local and runs before any request, so mismatched entries never
            // reach the server. For example, "abc123" against "abc124" shows the mismatch toast
            // and returns.
            if (!passwordText.equals(passwordAgainText)) {
                Utils.toast(PasswordActivity.this, getString(R.string.two_input_password_does_not_match), Toast.LENGTH_SHORT);
                return;
            }

            validatePassword(passwordText, passwordAgainText);

        } else if (viewId == R.id.rl_newPwd_plaintext) {
            {
                // Flips the stored state first, so swichSeePswShow receives the state to switch
                // to. Two taps bring the field back to masked input.
                showPasswordNew = !showPasswordNew;
                swichSeePswShow(setPassWord, ivNewPwdChange, showPasswordNew);
            }

        } else if (viewId == R.id.rl_newPwdConfirm_plaintext) {
            {
                showPasswordConfirm = !showPasswordConfirm;
                swichSeePswShow(setPassWordAgain, ivNewConfirmPwdChange, showPasswordConfirm);
            }

        }
    }

    // Toggles the password field between plain text and masked input
    private void swichSeePswShow(EditText pswEt, ImageView iv, boolean isShow) {
        if (isShow) {
            iv.setSelected(true);
            // Plain text class without the password variation, combined with
            // HideReturnsTransformationMethod, shows the typed characters unmasked.
            pswEt.setInputType(InputType.TYPE_CLASS_TEXT);
            pswEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            iv.setSelected(false);
            // Restoring the password variation together with PasswordTransformationMethod masks
            // the characters again.
            pswEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pswEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the caret after the last character, so typing continues at the end once the input
        // type has changed.
        pswEt.setSelection(pswEt.getText().length());
    }


}
