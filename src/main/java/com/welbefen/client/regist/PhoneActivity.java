/*
 * Collects a phone number, email address or login name, asks the server whether it is already
 * registered, and moves on to the SMS-code screen. getIntentData reads the mode flags from the
 * intent, and initView uses them to set up the input field and the quit message. handleEvent then
 * sends each Next click to checkPhone or checkEmailExist. Both checks show the progress bar and
 * disable Next while the request is pending, and re-enable it on failure. The email path also
 * calls getSMSCode before starting the next screen. The title-bar back button and the hardware
 * back key both go through cancelEvent's confirm dialog.
 */
package com.welbefen.client.regist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.service.ApiRequest;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;
import com.welbefen.kit.ui.widget.skin.MXThemeTextView;

public class PhoneActivity extends RootActivity
{

    private ImageButton backButton;

    private MXVariableEditText phoneString;

    private MXThemeButton nextButton;

    private MXThemeTextView regist_page;

    private String requestUrl = null;

    /**
     * Set from the "exists" field of the phone check response. If parsing yields null, it keeps
     * its previous value.
     */
    private boolean isPhoneRegistered = false;

    /**
     * Set from the "exists" field of the email check response, with the same fallback as
     * isPhoneRegistered.
     */
    private boolean isEmailRegistered = false;

    private ProgressBar progressBar;

    private boolean phoneRegister = false;

    /**
     * getIntentData replaces this true default, and falls back to false when the extra is missing.
     */
    private boolean emailRegister = true;

    private TextView titleName;

    private boolean isResetPassword = false;

    private MXApiCallback callback;

    /**
     * Message for the quit dialog in cancelEvent. It stays null when neither register nor reset
     * mode is set.
     */
    private String showText = null;

    /**
     * Register mode is tested before reset mode in initView, in the click handler and in both
     * check callbacks, so it wins when both extras are true.
     */
    private boolean isRegister = false;

    private TextView regist_marked_words;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // initView must run first, because handleEvent and handleBack attach listeners to the
        // views it looks up.
        initView();
        handleEvent();
        handleBack();

    }

    private void initView() {

        setContentView(R.layout.regist_with_phone_layout);
        phoneString = (MXVariableEditText) findViewById(R.id.input_phone_number);
        titleName = (TextView) findViewById(R.id.title_name);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        nextButton = (MXThemeButton) findViewById(R.id.next_btn);
        regist_page = (MXThemeTextView) findViewById(R.id.regist_page);
        regist_marked_words = (TextView) findViewById(R.id.regist_marked_words);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Default title, replaced below when register or reset mode is set.
        titleName.setText(getResources().getString(R.string.regist_by_phone));
        // The flags must be read before the mode branches below test them.
        getIntentData();
        if (isRegister) {
            // Phone registration is checked before email, so it wins when both extras are true.
            if (phoneRegister) {
                phoneString.setHint(R.string.plx_input_phone_number);
                titleName.setText(R.string.regist_by_phone);
                phoneString.setInputType(InputType.TYPE_CLASS_PHONE);
                // Caps input at 11 characters, the exact trimmed length the TextWatcher needs
                // before it enables Next.
                phoneString.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
            } else if (emailRegister) {
                phoneString.setHint(R.string.plx_input_email_address);
                titleName.setText(R.string.regist_by_email);
                regist_marked_words.setText(R.string.plx_input_email_address);
                phoneString.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                phoneString.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
            }
            showText = getString(R.string.quit_regist);
        } else if (isResetPassword) {
            titleName.setText(R.string.reset_password);
            showText = getString(R.string.quit_reset_password);
            phoneString.setHint(R.string.plx_input_login_name);
            regist_marked_words.setText(R.string.plx_input_login_name);
        }
    }

    private void getIntentData() {

        // Each extra reads as false when the intent does not carry it.
        phoneRegister = getIntent().getBooleanExtra("phone_register", false);
        emailRegister = getIntent().getBooleanExtra("email_register", false);
        isResetPassword = getIntent().getBooleanExtra("reset_password", false);
        isRegister = getIntent().getBooleanExtra("is_register", false);

    }

    /***
     * handle next button click and input text events
     */
    private void handleEvent() {

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Depending on the mode, the same field holds a phone number, an email address or
                // a login name.
                String phoneStr = phoneString.getText().toString();
                if (isRegister) {
                    if (phoneRegister) {
                        // Only a string accepted by Utils.checkMobileNumber reaches the server.
                        // Otherwise a dialog reports the format error and nothing is sent.
                        if (Utils.checkMobileNumber(phoneStr)) {
                            checkPhone(phoneStr);
                        } else {
                            showDialog(getString(R.string.phone_number_format_error));
                        }
                    } else if (emailRegister) {
                        // email
                        if (Utils.checkEmail(phoneStr))
                            checkEmailExist(phoneStr);
                        else
                            showDialog(getString(R.string.email_address_format_error));
                    }
                } else if (isResetPassword) {
                    // In reset mode the text goes to checkPhone without a format check.
                    // checkPhone's non-register branch handles the result.
                    checkPhone(phoneStr);

                }

            }
        });

        phoneString.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // In phone-register mode, Next is enabled only at exactly 11 trimmed characters,
                // and the keyboard is hidden at that moment. Typing the 11th digit enables Next;
                // deleting one disables it. In every other mode, any non-blank text enables Next.
                if (phoneRegister && !isResetPassword) {
                    if (s.toString().trim().length() == 11) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(phoneString.getWindowToken(), 0); // 强制隐藏键盘
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                } else {
                    if (s.toString().trim().length() > 0) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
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
     * Asks the server whether the email exists, then branches on mode. Register mode needs an
     * unregistered address, and reset mode needs a registered one.
     */
    private void checkEmailExist(String email) {

        // Like checkPhone, this shows the progress bar and disables the button before the
        // request.
        progressBar.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        new ApiRequest().checkEmailExists(this, email, new MXRequestCallBack(this) {

            @Override
            public void onSuccess(String result) {

                progressBar.setVisibility(View.GONE);
                // If the result parses to null, isEmailRegistered keeps its earlier value.
                JSONObject registJson = JSONObject.parseObject(result);
                if (registJson != null && !registJson.equals("")) {
                    isEmailRegistered = registJson.getBoolean("exists");
                }

                // When the address passes, getSMSCode requests a code from the register or
                // forget-password endpoint. Next stays disabled until that request succeeds, which
                // finishes the screen, or fails, which re-enables the button.
                if (isRegister) {
                    if (!isEmailRegistered) {
                        getSMSCode(PhoneActivity.this, email,
                                "/api/v1/registers/send_auth_code");
                    } else {
                        progressBar.setVisibility(View.GONE);
                        nextButton.setEnabled(true);
                        Toast.makeText(context,
                                getString(R.string.email_address_has_been_registed),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no reg ,nessesory first to reg a count
                    if (!isEmailRegistered) {
                        progressBar.setVisibility(View.GONE);
                        nextButton.setEnabled(true);
                        Toast.makeText(context, getString(R.string.email_did_not_registed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // to reset password
                        getSMSCode(PhoneActivity.this, email,
                                "/api/v1/forget_password/send_auth_code");
                    }
                }

            }

            @Override
            public void onFailure(MXError error) {

                progressBar.setVisibility(View.GONE);
                nextButton.setEnabled(true);
                // After restoring the controls, this defers to the base callback's own failure
                // handling.
                super.onFailure(error);
            }
        });

    }

    /**
     * Shows a modal dialog with the message and a single OK button that only dismisses it; it is
     * used for input format errors.
     */
    private void showDialog(String message) {

        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextSize(16);
        MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(this)
                .setView(textView)
                .setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });

        builder.create();
        builder.setCancelable(false);
        builder.show();

    }

    /***
     * check the phone ,if false,not to call sms
     * 
     * @param phoneStr
     */
    private void checkPhone(final String phoneStr) {

        // Disabling Next before the request stops a second tap from starting another check while
        // one is pending.
        progressBar.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        new ApiRequest().checkRegistered(this, phoneStr, new MXRequestCallBack(this) {

            @Override
            public void onSuccess(String result) {

                // If the result parses to null, isPhoneRegistered keeps its earlier value.
                JSONObject registJson = JSONObject.parseObject(result);
                if (registJson != null && !registJson.equals("")) {
                    isPhoneRegistered = registJson.getBoolean("exists");
                }

                // Unlike the email path, this one does not request a code here. It opens the
                // SMS-code screen directly through the five-argument startSMSCodeActivity.
                // Register mode continues only for unregistered numbers, and reset mode only for
                // registered ones.
                if (isRegister) {
                    // phone has registered
                    if (isPhoneRegistered) {
                        progressBar.setVisibility(View.GONE);
                        nextButton.setEnabled(true);
                        Toast.makeText(context,
                                getString(R.string.phone_number_has_been_registed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        // no reg ,not to call system,intent to smscodeAcitvity
                        IntentUtil.startSMSCodeActivity(PhoneActivity.this, phoneStr,
                                isResetPassword, isPhoneRegistered, isRegister);
                        // finish removes this screen from the back stack, so going back from the
                        // SMS-code screen does not return here.
                        finish();
                    }
                } else {
                    // no reg ,nessesory first to reg a count
                    if (!isPhoneRegistered) {
                        progressBar.setVisibility(View.GONE);
                        nextButton.setEnabled(true);
                        Toast.makeText(context, getString(R.string.account_did_not_registed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // to reset password
                        progressBar.setVisibility(View.GONE);
                        IntentUtil.startSMSCodeActivity(PhoneActivity.this, phoneStr,
                                isResetPassword, isPhoneRegistered, isRegister);
                        // The screen closes once the SMS-code screen has been started for the
                        // reset flow.
                        finish();
                    }
                }

            }

            @Override
            public void onFailure(MXError error) {

                progressBar.setVisibility(View.GONE);
                nextButton.setEnabled(true);
                super.onFailure(error);
            }

        });

    }

    private void handleBack() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cancelEvent();

            }
        });

    }

    /**
     * Asks the user to confirm leaving, using the mode's showText. "No" only dismisses the dialog.
     * "Yes" finishes the activity and hides the soft keyboard.
     */
    private void cancelEvent() {

        MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(this)
                .setMessage(showText).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        }).setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                finish();
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(phoneString.getWindowToken(), 0); // 强制隐藏键盘

                            }
                        });
        builder.create();
        builder.setCancelable(false);
        builder.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The quit dialog is shown and the key is consumed, so the default back handling does
            // not run.
            cancelEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The url picks the server endpoint: register or forget-password. On success, the raw result
     * string goes unparsed to the SMS-code screen with all four mode flags. On failure, the
     * progress bar is hidden and Next is re-enabled.
     */
    private void getSMSCode(Context context, final String phoneStr, String url) {

        new ApiRequest().requestSMSCode(context, phoneStr, url, new MXRequestCallBack(context) {

            @Override
            public void onSuccess(String result) {

                progressBar.setVisibility(View.GONE);
                IntentUtil.startSMSCodeActivity(PhoneActivity.this, phoneStr, phoneRegister,
                        emailRegister, isResetPassword, isRegister, result);
                // Closes this screen after the SMS-code screen has been started, as in checkPhone.
                finish();
            }

            @Override
            public void onFailure(MXError error) {

                progressBar.setVisibility(View.GONE);
                nextButton.setEnabled(true);
                super.onFailure(error);
            }
        });

    }
}
