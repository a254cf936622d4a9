/*
 * Collects the extra registration attributes listed in the launching intent, then registers the
 * user and logs in. getIntentData fills the credentials and the attribute list, and initView then
 * builds one single-line edit field per entry, each with a MyTextWatcher holding its index. The
 * watchers record text by index and, once every field has text, copy each value into attrParams
 * under its column name and enable the next button. Next sends attrParams together with the phone
 * number and passwords; on success the same credentials log in and the tab screen opens. Leaving
 * by the back button or the back key asks for confirmation first.
 */
package com.welbefen.client.regist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.ClientTabActivity;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.regist.service.ApiRequest;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttrsSettingActivity extends RootActivity {

    private EditText editText;
    private MXButton nextButton;
    private List<String> paramContent = new ArrayList<>();
    /**
     * These are the attribute definitions from the intent. Each index matches one edit field and
     * one key in inputStirngs.
     */
    private List<AttrsParams> params;
    private ProgressBar progressbar;
    private String phoneNumber;
    private String password;
    private String confirmPassword;
    private TextView titleName;
    private LinearLayout paramsContainer;
    private ImageButton backButton;
    /**
     * Holds the raw text per field index, added as each field is first edited. Its size shows
     * whether every field has been touched.
     */
    private Map<Integer, String> inputStirngs = new HashMap<>();
    /**
     * Maps column name to entered value and is sent on registration. Entries are only added or
     * overwritten here, never removed.
     */
    private Map<String, String> attrParams = new HashMap<>();
    private ProgressDialog progressDialog;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_user_attrs_setting);
        // This must run before initView, which loops over params.
        getIntentData();
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        nextButton = (MXButton) findViewById(R.id.next_btn);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        paramsContainer = (LinearLayout) findViewById(R.id.params_container);
        backButton = (ImageButton)findViewById(R.id.title_left_button);
        titleName = (TextView)findViewById(R.id.title_name);
        titleName.setText(getString(R.string.regist_by_phone));

        for (int i = 0; i < params.size(); i++) {
            // editText is reassigned on each pass, so after the loop it refers to the last field
            // only.
            editText = new MXVariableEditText(this);
            editText.setHint(params.get(i).getName());
            // This local shadows the params field for the rest of the loop body only. The loop
            // condition and the hint above still read the field.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(params);
            editText.setSingleLine(true);
            // getDrawable(int) on a Context needs API 21, which is why the methods carry the
            // RequiresApi annotation.
            editText.setBackground(getDrawable(R.drawable.regist_attrs_edit_bg));
            editText.setPadding(20, 20, 20, 20);
            paramsContainer.addView(editText);
            // The index passed here ties the watcher to params.get(i) when its value is copied
            // into attrParams.
            editText.addTextChangedListener(new MyTextWatcher(i));
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressbar.setVisibility(View.VISIBLE);
                // Nothing is sent until at least one attribute has been copied in by a watcher.
                if (attrParams == null || attrParams.size() == 0){
                    return;
                }
                regist(attrParams);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEvent();
            }
        });
    }

    private void getIntentData() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        password = getIntent().getStringExtra("register_password");
        confirmPassword = getIntent().getStringExtra("confirm_password");
        // The extra is cast to a List of AttrsParams without a type check.
        params = (List<AttrsParams>) getIntent().getSerializableExtra("register_attrs_params");
    }


    private void regist(Map<String, String> attributes) {
        ApiRequest apiRequest = new ApiRequest();
        // On failure, the progress bar is hidden before the base callback handles the error.
        apiRequest.register(this, this.phoneNumber, this.password, this.confirmPassword, attributes, new MXRequestCallBack(this) {
            @Override
            public void onSuccess(String result) {
                progressbar.setVisibility(View.GONE);
                // After registration succeeds, login runs at once with the same phone number and
                // password, so nothing is entered twice.
                login(AttrsSettingActivity.this, phoneNumber, password);

            }

            @Override
            public void onFailure(MXError result) {
                progressbar.setVisibility(View.GONE);
                super.onFailure(result);
            }
        });
    }


    private void login(final Context context, String name, String password) {
        // The dialog is indeterminate and not cancelable, so it stays open until one of the three
        // listener callbacks dismisses it.
        progressDialog = ProgressDialog.show(AttrsSettingActivity.this, getString(R.string.alert), getString(R.string.login_loading), true, false);
        MXKit.getInstance().loginMXKit(context, false, name, password, new MXKit.MXKitLoginListener() {

            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // The phone number is saved as the login name only after login succeeds.
                PreferenceUtils.saveLoginName(context, phoneNumber);
                Intent intent = new Intent(context, ClientTabActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void onSMSVerify() {
                // An SMS verification request only closes the dialog, and nothing further happens
                // here.
                progressDialog.dismiss();
            }

            @Override
            public void onFail(MXError result) {
                progressDialog.dismiss();
                Utils.toast(context, result.getMessage(), Toast.LENGTH_SHORT);

            }
        });
    }

    class MyTextWatcher implements TextWatcher {
        private int index;

        public MyTextWatcher(int index){

            this.index = index;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit overwrites the entry for this watcher's index, so the map holds at most
            // params.size() entries.
            inputStirngs.put(index, s.toString());
            // Values are checked only once every field has been edited at least once. Until then
            // the button stays disabled.
            if (inputStirngs.size() == params.size()){
                for (Integer key : inputStirngs.keySet()){
                    // Keys are visited in HashMap order. The first empty value disables the button
                    // and stops the loop, but values for keys visited earlier have already been
                    // copied. For example, if field 0 holds a and field 1 is empty and 0 is
                    // visited first, attrParams gets field 0's column while the button is
                    // disabled.
                    if (TextUtils.isEmpty(inputStirngs.get(key))){
                        nextButton.setEnabled(false);
                        return;
                    } else {
                        nextButton.setEnabled(true);
                        attrParams.put(params.get(key).getColumn(), inputStirngs.get(key));
                    }
                }
            }else {
                nextButton.setEnabled(false);
            }

        }
    }

    private void cancelEvent() {
        MXDialog.Builder dialog = (MXDialog.Builder) new MXDialog.Builder(this).setMessage(getString(R.string.quit_regist));
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The keyboard is hidden with the container's window token before the activity
                // finishes.
                hideInput(AttrsSettingActivity.this, paramsContainer);
                finish();
            }

        });
        dialog.create();
        // The dialog is not cancelable, so the user must answer yes or no.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideInput(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so leaving goes through the same confirmation as the
        // title back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelEvent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
