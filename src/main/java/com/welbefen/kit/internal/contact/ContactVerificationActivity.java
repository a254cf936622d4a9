/*
 * Lets the user write and send a verification message to a person whose int id arrives in the
 * Intent. onCreate fills the input with a default text built from the current identity's name and
 * puts the cursor at its end. It then opens the keyboard shortly afterwards, and onPause hides it
 * again. The title bar's right button sends the trimmed text through ContactsDataHelper, toasting
 * and finishing on success.
 */
package com.welbefen.kit.internal.contact;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

public class ContactVerificationActivity extends BaseActivity {
    public static final String PERSONAL_ID = "personal_id";
    private ImageButton leftBtn;
    private TextView titleName;
    private MXThemeTitleBarButton rightBtn;
    private EditText inputView;
    private int personId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_add_friend_verification_layout);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        titleName = (TextView) findViewById(R.id.title_name);
        rightBtn = (MXThemeTitleBarButton) findViewById(R.id.title_right_cancel_button);
        inputView = (EditText) findViewById(R.id.mx_add_new_friend_verification_edit);

        titleName.setText(R.string.mx_search_add_friend_verification_header_title);
        rightBtn.setText(R.string.mx_search_add_friend_verification_header_right_text);
        rightBtn.setVisibility(View.VISIBLE);
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // With no current user or identity, setup stops here, so neither the default text nor
        // either button listener is installed.
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return;
        }
        handleIntent();
        String defaultText = getString(R.string.mx_search_add_friend_verification_edit_default, userAccount.getCurrentIdentity().getName());
        inputView.setText(defaultText);
        // Placing the cursor after the last character lets the user append; a 12-character default
        // gives selection 12.
        inputView.setSelection(defaultText.length());
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the trimmed text; personId is -1 when the launcher omitted PERSONAL_ID.
                ContactsDataHelper.getInstance().sendVerificationInfo(personId, inputView.getText().toString().trim(), new WBViewCallBack(ContactVerificationActivity.this) {
                    @Override
                    public void success(Object data) {
                        super.success(data);
                        WBSysUtils.toast(ContactVerificationActivity.this.getApplicationContext(), R.string.mx_search_add_friend_verification_send_success, Toast.LENGTH_SHORT);
                        ContactVerificationActivity.this.finish();
                    }

                    // Failure only delegates to the base callback, so the screen stays open and
                    // the text can be sent again.
                    @Override
                    public void failure(MXError mxError) {
                        super.failure(mxError);
                    }
                });
            }
        });
        // The keyboard is requested on the main looper 200 ms after onCreate rather than
        // immediately.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WBSysUtils.showSoftInput(ContactVerificationActivity.this, inputView);
            }
        }, 200);
    }

    private void handleIntent() {
        personId = getIntent().getIntExtra(PERSONAL_ID, -1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding is also deferred by 200 ms on the main looper and is scheduled on every pause.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WBSysUtils.hideSoftInput(ContactVerificationActivity.this, inputView);
            }
        }, 200);
    }
}
