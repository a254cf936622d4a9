/*
 * Runs the second step of phone sign-up or password reset. The user types a four-character image
 * captcha to unlock sending an SMS code, then a six-character SMS code to unlock the next step.
 * onCreate reads the launching intent, picks the register or reset endpoints, and starts fetching
 * the custom sign-up attributes and a first captcha. resendSMSCode only sends when a captcha hash
 * is held; a successful send clears that hash and starts a countdown on the SMS button.
 * checkAuthCode posts the SMS code and, on success, hands the phone number, flags and fetched
 * attributes to the password screen before closing this one.
 */
package com.welbefen.client.regist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.service.ApiRequest;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;
import com.welbefen.kit.ui.widget.skin.MXThemeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the captcha image, the SMS button and the next button. The title
 * back button and the hardware back key both go through the quit confirmation instead.
 */
public class SMSCodeActivity extends RootActivity implements View.OnClickListener {
    /**
     * Endpoint that validates the SMS code, set in initView from isRegister; the next button does
     * nothing while it is null.
     */
    private String requestUrl = null;

    private ImageButton backButton;

    /**
     * Message of the quit confirmation dialog; initView switches it to the reset-password wording
     * when not registering.
     */
    private String showText = null;

    private TextView titleName;

    private MXVariableEditText graphicCodeEt;

    private ImageView graphicImg;

    private MXVariableEditText smsCodeEt;

    private MXThemeButton smsBtn;

    private String phoneNumber;

    /**
     * Server hash of the current captcha image; when it is empty or null, the SMS button refreshes
     * the captcha instead of sending.
     */
    private String hashString;

    private boolean registerByPhone;

    private boolean registerByEmail;

    private boolean isResetPassword;

    private MXThemeButton nextButton;

    private ProgressBar progressBar;

    private boolean isRegister;

    private boolean hasAttrs;

    private MXThemeTextView regist_page;

    private Timer timer;

    private MyTimerTask myTimerTask;

    /**
     * Seconds left on the SMS button countdown; startTimer resets it to 58 and each one-second
     * tick decrements it.
     */
    private int timerCount = 58;

    /**
     * Custom sign-up attributes; the list starts empty, so the password screen gets an empty list
     * if the fetch has not finished or has failed.
     */
    private List<AttrsParams> paramses = new ArrayList<AttrsParams>();

    private String numMessage;

    private String resendUrl;

    /**
     * initView must run first because it reads the intent and binds the views that the later calls
     * and their callbacks touch.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        getRegistAttrs();
        handleBack();

        requestGraphicVerificationCode();
    }

    private void initView() {
        this.setContentView(R.layout.regist_input_sms_code_layout);
        titleName = (TextView) findViewById(R.id.title_name);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        regist_page = (MXThemeTextView) findViewById(R.id.regist_page);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        showText = getString(R.string.quit_regist);
        graphicCodeEt = (MXVariableEditText) findViewById(R.id.input_graphic_code);
        graphicImg = (ImageView) findViewById(R.id.graphic_img);
        smsCodeEt = (MXVariableEditText) findViewById(R.id.input_sms_code);
        smsBtn = (MXThemeButton) findViewById(R.id.sms_btn);
        nextButton = (MXThemeButton) findViewById(R.id.next_btn);
        graphicImg.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The intent flags are read here, before the isRegister branch below picks the endpoints
        // and the title.
        getIntentData();

        graphicCodeEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                    int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Enables the SMS button only for exactly four trimmed characters; for example "ab12"
            // enables it, while "ab1" or "ab123" disables it.
            @Override public void afterTextChanged(Editable editable) {
                String graphicString = graphicCodeEt.getText().toString().trim();
                if (!TextUtils.isEmpty(graphicString) && 4 == graphicString.length()) {
                    smsBtn.setEnabled(true);
                    return;
                }
                smsBtn.setEnabled(false);
            }
        });

        smsCodeEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                    int i2) {

            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Needs a captcha of at least four characters; then exactly six SMS characters hide
            // the keyboard and enable next, and any other length disables it. With a shorter
            // captcha the next button's state is left unchanged.
            @Override public void afterTextChanged(Editable editable) {
                String graphicString = graphicCodeEt.getText().toString().trim();
                if (!TextUtils.isEmpty(graphicString) && 4 <= graphicString.length()) {
                    String smsString = smsCodeEt.getText().toString().trim();
                    if (!TextUtils.isEmpty(smsString) && 6 == smsString.length()) {
                        InputMethodManager im = (InputMethodManager) SMSCodeActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(smsCodeEt.getWindowToken(), 0); // 隐藏键盘
                        nextButton.setEnabled(true);
                        return;
                    }
                    nextButton.setEnabled(false);
                    return;
                }
            }
        });

        // The register and reset flows use parallel endpoints; the title falls back to the phone
        // wording when neither the phone nor the email flag is set.
        if (isRegister) {
            requestUrl = "/api/v1/registers/validate_auth_code";
            resendUrl= "/api/v1/registers/send_auth_code";
            if (registerByPhone) {
                titleName.setText(R.string.regist_by_phone);
            } else if (registerByEmail) {
                titleName.setText(R.string.regist_by_email);
            } else {
                titleName.setText(R.string.regist_by_phone);
            }
        } else {
            requestUrl = "/api/v1/forget_password/validate_auth_code";
            resendUrl = "/api/v1/forget_password/send_auth_code";
            titleName.setText(R.string.reset_password);
            showText = getString(R.string.quit_reset_password);
        }

    }

    /**
     * Missing extras come back as null for strings and false for flags, so an intent without
     * is_register takes the reset-password branch.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        registerByPhone = intent
                .getBooleanExtra("phone_register", false);
        registerByEmail = intent
                .getBooleanExtra("email_register", false);
        isResetPassword = intent
                .getBooleanExtra("reset_password", false);
        isRegister = intent
                .getBooleanExtra("is_register", false);
        numMessage = intent
                .getStringExtra("num_message");
    }

    /**
     * The progress bar stays visible until one of the two callbacks hides it. The isRegister and
     * isResetPassword parameters shadow the fields of the same name, while the phone and email
     * flags are read from the fields.
     */
    private void checkAuthCode(String smsString, final String phone_number, String url,
            final boolean isRegister, final boolean isResetPassword) {
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest request = new ApiRequest();
        request.checkSMSCode(this, smsString, phone_number, url, new MXRequestCallBack(this) {
            @Override public void onSuccess(String result) {
                progressBar.setVisibility(View.GONE);
                IntentUtil
                        .startPasswordActivity(SMSCodeActivity.this, phone_number, registerByPhone,
                                registerByEmail, isResetPassword, isRegister, paramses);
                // Finishing here also stops any running countdown through the finish override.
                SMSCodeActivity.this.finish();
            }

            // Shows the server's error message in a centred dialog that cannot be cancelled; only
            // the confirm button dismisses it, leaving the user on this screen to retry.
            @Override public void onFailure(MXError error) {
                progressBar.setVisibility(View.GONE);
                TextView view = new TextView(SMSCodeActivity.this);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, 45, 0, 45);
                view.setTextSize(16);
                view.setText(error.getMessage());
                MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(SMSCodeActivity.this).setView(view)
                        .setNegativeButton(getString(R.string.dialog_sure),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                builder.create();
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * Runs asynchronously from onCreate; paramses keeps its empty initial list until this call
     * succeeds.
     */
    private void getRegistAttrs() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.getRegistAttrs(this, new MXRequestCallBack(this) {
            @Override public void onSuccess(String result) {
                paramses = parseAttrsResult(result);
                if (0 == paramses.size()) {
                    hasAttrs = false;
                } else {
                    hasAttrs = true;
                }
            }

            @Override public void onFailure(MXError error) {
                hasAttrs = false;
                // After marking that no attributes are held, defers to the base callback's failure
                // handling.
                super.onFailure(error);
            }
        });
    }

    /**
     * 解析自定义属性
     */
    private List<AttrsParams> parseAttrsResult(String result) {
        // Expects an object whose "columns" value holds an array of entries, each with column,
        // name and display_order. Each entry is copied into one AttrsParams in array order. A
        // JSONException while reading stops the loop, and the entries collected so far are
        // returned.
        JSONObject resultObj = JSON.parseObject(result);
        List<AttrsParams> list = new ArrayList<AttrsParams>();
        JSONArray arr = null;

        try {
            arr = JSON.parseArray(resultObj.getString("columns"));
            for (int i = 0; i < arr.size(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                String nMap = jsonObject.getString("column");
                String key = jsonObject.getString("name");
                String display_order = jsonObject.getString("display_order");
                AttrsParams paramsObj = new AttrsParams();
                paramsObj.setColumn(nMap);
                paramsObj.setName(key);
                paramsObj.setDisplay_order(display_order);
                list.add(paramsObj);
            }
        } catch (JSONException e) {
            hasAttrs = false;
        }
        return list;
    }

    /**
     * Confirmation shared by the title back button and the hardware back key. "No" only dismisses
     * the dialog; "yes" finishes the activity and hides the keyboard. Tapping outside does not
     * dismiss it.
     */
    private void cancelEvent() {
        MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(this).setMessage(showText)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SMSCodeActivity.this.finish();
                        InputMethodManager im = (InputMethodManager) SMSCodeActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(smsCodeEt.getWindowToken(), 0); // 隐藏键盘
                    }
                });
        builder.create();
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Fills the countdown string resource with the remaining seconds and shows it on the SMS
     * button.
     */
    private void handleTimerCountUI(int i) {
        SpannableString spannableString = new SpannableString(
                String.format(getString(R.string.sms_code_time), i));
        smsBtn.setText(spannableString);
    }

    /**
     * Consumes the back key, so the activity closes only through the confirmation dialog.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleBack() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cancelEvent();
            }
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.graphic_img:
                // Clearing the hash first means an SMS tap before the new captcha arrives takes
                // the refresh path rather than sending with the old hash.
                hashString = "";
                requestGraphicVerificationCode();
                break;
            case R.id.sms_btn:
                String graphicCode = graphicCodeEt.getText().toString().trim();
                // Only a trimmed four-character captcha is passed on to resendSMSCode.
                if (!TextUtils.isEmpty(graphicCode) && 4 == graphicCode.length()) {
                    resendSMSCode(graphicCode);
                }
                break;
            case R.id.next_btn:
                // The SMS code is sent trimmed; its length was already checked by the watcher that
                // enables this button.
                String smsString = smsCodeEt.getText().toString().trim();
                if (null != requestUrl)
                    checkAuthCode(smsString, phoneNumber, requestUrl, isRegister, isResetPassword);
                break;
            default:
                break;
        }
    }

    /**
     * On success, stores the returned hash and loads the image from the configured server host
     * joined with the returned image_url path. An empty response or a failure leaves the hash and
     * image as they were.
     */
    private void requestGraphicVerificationCode() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.requestGraphicVerificationCode(this, "/captcha/create",
                new MXRequestCallBack(this) {
                    @Override public void onSuccess(String result) {
                        if (TextUtils.isEmpty(result)) {
                            return;
                        }

                        JSONObject resultObject = JSONObject.parseObject(result);
                        hashString = resultObject.getString("hash");
                        String imageUrl = resultObject.getString("image_url");
                        if (!TextUtils.isEmpty(imageUrl)) {
                            ImageLoader.getInstance().displayImage(MXKit.getInstance()
                                    .getKitConfiguration().getServerHost() + imageUrl, graphicImg);
                        }
                    }

                    @Override public void onFailure(MXError error) {
                    }
                });
    }

    /**
     * Takes the refresh path when no hash is held or the button shows the resend label after a
     * finished countdown. That path fetches a new captcha, restores the button text, clears both
     * fields and focuses the captcha field. Otherwise it hides the keyboard and sends the SMS
     * request, but only if a non-blank phone number and a hash exist.
     */
    private void resendSMSCode(String graphicCode) {
        if (TextUtils.isEmpty(hashString) || getString(R.string.regist_resend_sms_code)
                .equals(smsBtn.getText().toString().trim())) {
            requestGraphicVerificationCode();
            smsBtn.setText(getString(R.string.plx_input_sms_btn));
            smsCodeEt.setText("");
            graphicCodeEt.setText("");
            graphicCodeEt.requestFocus();
            // Showing the keyboard is posted to the main thread 200 ms later, after the focus
            // change above.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    InputMethodManager imm = (InputMethodManager) SMSCodeActivity.this
                            .getSystemService(
                                    SMSCodeActivity.this.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(graphicCodeEt, InputMethodManager.SHOW_FORCED);
                }
            }, 200);

            return;
        }
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // TextUtils.isEmpty covers null and the empty string; the trim check also rejects a number
        // made only of whitespace.
        if (TextUtils.isEmpty(phoneNumber) || 0 == phoneNumber.trim().length()) {
            return;
        }
        if (TextUtils.isEmpty(hashString)) {
            return;
        }
        ApiRequest request = new ApiRequest();
        request.requestSMSCode(this, phoneNumber, hashString, graphicCode,
                resendUrl, isRegister, new MXRequestCallBack(this) {
                    @Override public void onSuccess(String result) {
                        // Each captcha hash is used for one send: clearing it makes the next SMS
                        // button tap fetch a fresh captcha.
                        hashString = "";
                        startTimer();
                        Toast.makeText(context, result + "", Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onFailure(MXError error) {
                        super.onFailure(error);
                    }
                });
    }

    /**
     * Disables the SMS button and shows 58 at once; the scheduled task then ticks every second,
     * starting one second later. stopTimer sets the timer to null, so a new one is created here
     * for each countdown that follows.
     */
    private void startTimer() {
        smsBtn.setEnabled(false);
        timerCount = 58;
        handleTimerCountUI(timerCount);
        if (null == timer)
            timer = new Timer();
        if (null == myTimerTask) {
            myTimerTask = new MyTimerTask(timer);
        }
        timer.schedule(new MyTimerTask(timer), 1000, 1000);
    }

    /**
     * Cancels and drops both the timer and the stored task; fields that are already null are
     * skipped.
     */
    private void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != myTimerTask) {
            myTimerTask.cancel();
            myTimerTask = null;
        }
    }

    /**
     * Stops the countdown whenever the activity finishes, so its ticks end with the screen.
     */
    @Override public void finish() {
        stopTimer();
        super.finish();
    }

    /**
     * Timer runs tasks on its own background thread, so each tick posts its work to the UI thread,
     * where the counter and the button are updated.
     */
    class MyTimerTask extends TimerTask {

        private Timer timer;

        public MyTimerTask(Timer timer) {
            this.timer = timer;
        }

        @Override public void run() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    timerCount--;
                    // Worked example: from 58, the 58th tick shows 0 and the 59th brings the count
                    // to -1. That stops the timer, sets the resend label and re-enables the
                    // button, and the next tap goes through resendSMSCode's refresh path.
                    if (-1 >= timerCount) {
                        stopTimer();
                        smsBtn.setText(getString(R.string.regist_resend_sms_code));
                        smsBtn.setEnabled(true);
                    } else {
                        handleTimerCountUI(timerCount);
                        smsBtn.setEnabled(false);
                    }
                }
            });
        }
    }

}
