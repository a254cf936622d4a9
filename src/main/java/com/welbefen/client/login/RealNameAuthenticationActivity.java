/*
 * Runs a real-name verification screen in the login flow: it collects a real name, a document type
 * and a document number, and enables the next button only when the input fits the chosen type. On
 * submit it checks the network and the input, shows a progress dialog and sends the verification
 * request with the phone number from the launching intent. When that succeeds it either logs in
 * with the phone and password, or saves the passed token and fetches the user's identities;
 * LoginListener then finishes the flow and dismisses the dialog. The field documentType is shared
 * state: refreshInputRule sets it, and the text listeners, the submit checks and the request read
 * it.
 */
package com.welbefen.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.service.UpgradeService;
import com.welbefen.client.service.ViewCallBack;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.client.widget.LoginClearEditText;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.view.wheel.WheelUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 实名认证
 */

public class RealNameAuthenticationActivity extends RootActivity implements View.OnClickListener {

    /**
     * Phone number from the "phone_number" extra; it is sent with the verification request and is
     * required by both follow-up login paths.
     */
    private String phone;
    /**
     * Password from the "reset_password" extra; when it and phone are both non-empty, the success
     * path logs in with credentials instead of using the token.
     */
    private String pwd;
    /**
     * Token from the "register_user_token" extra; it is used only when pwd is empty, and it is
     * saved before the identities are fetched.
     */
    private UserToken token;
    private AuthCodeApi authCodeApi;
    /**
     * Shown for the whole request and login sequence; the request failure callback and
     * LoginListener dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private ImageButton cancelButton;
    private Button btnNext;
    private LoginClearEditText etRealName;
    private LoginClearEditText etIDNumber;
    private TextView tvDocument;

    /**
     * Minimum name length for enabling the next button; a name of 1 character keeps the button
     * disabled.
     */
    private final int REAL_NAME_LEAST = 2;
    /**
     * Cap applied through an InputFilter, so typing or pasting a 20-character name keeps only the
     * first 18.
     */
    private final int REAL_NAME_MAX = 18;

    //证件类型，默认0为身份证,1为台胞证,2为港澳通行证,3为军官证,4为护照
    private int documentType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_authentication);
        setStatusBarFullTransparent();
        MXStatusBarUtils.setStatusBarMode(this, true);
        // The API object is created and the extras are read before initView, because the listeners
        // and the request later rely on them.
        authCodeApi = new AuthCodeApi();
        getIntentData();
        initView();
    }

    private void getIntentData() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            phone = intent.getStringExtra("phone_number");
            pwd = intent.getStringExtra("reset_password");
            token = (UserToken) intent.getSerializableExtra("register_user_token");
        }
    }

    private void initView() {
        cancelButton = (ImageButton) findViewById(R.id.title_left_button);
        cancelButton.setImageResource(R.drawable.icon_login_cancel);
        btnNext = (Button) findViewById(R.id.btn_next);
        etRealName = (LoginClearEditText) findViewById(R.id.et_real_name);
        InputFilter[] filters = {new InputFilter.LengthFilter(REAL_NAME_MAX)};
        etRealName.setFilters(filters);
        etIDNumber = (LoginClearEditText) findViewById(R.id.et_id_number);
        tvDocument = (TextView) findViewById(R.id.tv_document_choose);

        cancelButton.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        tvDocument.setOnClickListener(this);
        // Starts on the ID-card type, so documentType is 0 and the 18-character rule applies until
        // the user picks another type.
        refreshInputRule(getString(R.string.document_type_id));
        addEditTextChangeListener();
    }

    /**
     * 添加EditText改变监听
     */
    private void addEditTextChangeListener() {
        // Recomputes the button state on every edit of the name, for example name "AB" with a
        // 17-character number and type 0 gives disabled, and 18 characters gives enabled; any
        // other type enables the button once both fields are non-empty.
        etRealName.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

            @Override
            public void afterTextChanged(Editable s) {
                String realName = etRealName.getText().toString();
                String documentNumber = etIDNumber.getText().toString();
                if (!TextUtils.isEmpty(realName) && realName.length() >= REAL_NAME_LEAST && !TextUtils.isEmpty(documentNumber)) {
                    if (documentType == 0 && documentNumber.length() != 18) {
                        btnNext.setEnabled(false);
                    } else if (documentType == -1) {
                        btnNext.setEnabled(false);
                    } else {
                        btnNext.setEnabled(true);
                    }
                } else {
                    btnNext.setEnabled(false);
                }
            }
        });

        // Same rule as the name listener, so editing either field updates the button from the
        // current values of both.
        etIDNumber.setOnTextChangeListener(new LoginClearEditText.OnTextChangeListener() {

            @Override
            public void afterTextChanged(Editable s) {
                String realName = etRealName.getText().toString();
                String documentNumber = etIDNumber.getText().toString();
                if (!TextUtils.isEmpty(realName) && realName.length() >= REAL_NAME_LEAST && !TextUtils.isEmpty(documentNumber)) {
                    if (documentType == 0 && documentNumber.length() != 18) {
                        btnNext.setEnabled(false);
                    } else if (documentType == -1) {
                        btnNext.setEnabled(false);
                    } else {
                        btnNext.setEnabled(true);
                    }
                } else {
                    btnNext.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Hides the soft keyboard before any dialog or toast appears.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnNext.getWindowToken(), 0);
                if (!Utils.checkConnectState(this)) {
                    Utils.toast(this, this.getString(R.string.error_no_network), Toast.LENGTH_SHORT);
                    return;
                }
                // The ID-card checksum check runs only for type 0; the name legality check runs
                // for every type, and either failure shows a dialog and stops the submission.
                if (documentType == 0 && !Utils.is18ByteIdCardComplex(etIDNumber.getText().toString())) {
                    showErrorDialog(getString(R.string.login_id_number_error_hint));

                    return;
                } else {
                    if (!Utils.checkRealNameLegality(etRealName.getText().toString())) {
                        showErrorDialog(getString(R.string.login_real_name_error_hint));

                        return;
                    }
                }
                authenticationAndLogin();
                break;
            case R.id.title_left_button:
                quitValicate();
                break;
            case R.id.tv_document_choose:
                // Names are added in the same order as codes 0 to 4; the chosen name is mapped
                // back to its code by text comparison in refreshInputRule.
                final List<String> list = new ArrayList<>();
                list.add(getString(R.string.document_type_id));
                list.add(getString(R.string.document_type_tai));
                list.add(getString(R.string.document_type_gang));
                list.add(getString(R.string.document_officer_certificate));
                list.add(getString(R.string.document_passport));

                WheelUtils.showCustomWheel(this, getString(R.string.login_identify_document_type), list, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the chosen document type name is carried in the view's tag
                        refreshInputRule((String) v.getTag());
                    }
                }, null);

                break;
        }

    }

    /**
     * 实名认证
     */
    private void authenticationAndLogin() {
        String documentNumber = etIDNumber.getText().toString();
        String realName = etRealName.getText().toString();
        // The dialog is indeterminate and cannot be cancelled, so the user waits until a callback
        // dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.alert), getString(R.string.login_loading), true, false);
        authCodeApi.realNameAuthentication(this, phone, realName, documentType, documentNumber, new MXRequestCallBack(this) {

            @Override
            public void onSuccess(String result) {
                // A password means a credential login; otherwise the phone and the token from
                // registration are used, and if neither pair is present no login starts.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                    MXKit.getInstance().loginMXKit(RealNameAuthenticationActivity.this, false, phone, pwd, new LoginListener(RealNameAuthenticationActivity.this, ""));
                } else {
                    if (!TextUtils.isEmpty(phone) && null != token) {
                        // The token is stored first so that the identity lookup runs for this
                        // registered user.
                        MXAPI.getInstance(RealNameAuthenticationActivity.this).saveUserToken(RealNameAuthenticationActivity.this, token);
                        MXKit.getInstance().getUserAllIdentify(RealNameAuthenticationActivity.this, new LoginListener(RealNameAuthenticationActivity.this, ""));
                    }
                }
            }

            @Override
            public void onFailure(MXError error) {
                // Closes the dialog before the base class handles the error, so the screen is
                // usable again.
                dismissProgressDialog();
                super.onFailure(error);
            }

        });
    }

    private void dismissProgressDialog() {
        // Guards against a null dialog, since it is only created once a submission starts.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * 设置EditText下的线条选中效果
     */
    private void setInputEditTextBg(View child, boolean focus) {
        // Colours an input underline with the theme colour when focused and with the fixed line
        // colour otherwise.
        if (focus) {
            child.setBackgroundColor(MXThemeSkinPreferenceUtil.getThemeColor(this));
        } else {
            child.setBackgroundColor(getResources().getColor(R.color.login_line_bg_color));
        }
    }

    private boolean isUseSafeKeyBoard() {
        return ResourceUtil.getConfBoolean(getApplicationContext(), "client_enable_safe_keyboard");
    }

    private void quitValicate() {
        // Asks for confirmation; the screen closes with its animation only when the user confirms.
        Utils.showSystemDialog(this, getString(R.string.alert), getString(R.string.login_quit_hint), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithAnimation();
            }
        }, null, true);
    }

    private void showErrorDialog(String message) {
        Utils.showSystemOnlyOkDialog(this, getString(R.string.alert), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and routed to the same quit confirmation as the cancel button, so the
        // screen never closes without the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quitValicate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 刷新证件类型对应的规则
     */
    private void refreshInputRule(String docTypeName) {
        // An empty name from the picker leaves the current type and label unchanged.
        if (TextUtils.isEmpty(docTypeName)) {
            return;
        }
        tvDocument.setText(docTypeName);
        // Maps the localized name to its code; a name that matches none updates the label but
        // keeps the previous documentType.
        if (docTypeName.equals(getString(R.string.document_type_id))) {
            documentType = 0;
        } else if (docTypeName.equals(getString(R.string.document_type_tai))) {
            documentType = 1;
        } else if (docTypeName.equals(getString(R.string.document_type_gang))) {
            documentType = 2;
        } else if (docTypeName.equals(getString(R.string.document_officer_certificate))) {
            documentType = 3;
        } else if (docTypeName.equals(getString(R.string.document_passport))) {
            documentType = 4;
        }
        // Re-evaluates the button from trimmed text, because changing the type can make a number
        // valid or invalid, for example 15 characters is accepted for a passport but not for type
        // 0.
        final String realName = etRealName.getText().toString().trim();
        final String realNum = etIDNumber.getText().toString().trim();
        if (!TextUtils.isEmpty(realName) && !TextUtils.isEmpty(realNum)) {
            btnNext.setEnabled(true);
            if (documentType == 0 && realNum.length() != 18) {
                btnNext.setEnabled(false);
            }
        } else {
            btnNext.setEnabled(false);
        }
    }


    /**
     * Holds the activity weakly so that a pending login callback does not keep the closed screen
     * alive.
     */
    protected class LoginListener implements MXKit.MXKitLoginListener {
        private WeakReference<RealNameAuthenticationActivity> weakActivity;
        private String loginName;

        public LoginListener(RealNameAuthenticationActivity activity, String loginName) {
            this.weakActivity = new WeakReference<RealNameAuthenticationActivity>(activity);
            this.loginName = loginName;
        }

        @Override
        public void onSuccess() {
            // Saves the login name passed in, which is an empty string from this screen, then
            // hands off to the app's launch logic.
            PreferenceUtils.saveLoginName(weakActivity.get(), loginName);
            weakActivity.get().launchAppByAppTYpe();
            // Starts an upgrade check with the configured client id and the current version code
            // once login has succeeded.
            String client_id = ResourceUtil.getConfString(weakActivity.get(), "client_app_client_id");
            UpgradeService upgradeService = new UpgradeService();
            upgradeService.checkUpgrade(weakActivity.get(), client_id, ResourceUtil.getVerCode(weakActivity.get()), true, new ViewCallBack(weakActivity.get()) {

            });
            weakActivity.get().progressDialog.dismiss();
        }

        @Override
        public void onFail(final MXError error) {

            if (null != error) {
                // Posts the toast through runOnUiThread so it always runs on the main thread, and
                // it is skipped if the activity has already been collected.
                weakActivity.get().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != weakActivity.get()) {
                            Utils.toast(weakActivity.get(), error.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                });

            }
            // The dialog is dismissed whether or not an error object was supplied.
            weakActivity.get().progressDialog.dismiss();
        }

        @Override
        public void onSMSVerify() {

        }
    }
}
