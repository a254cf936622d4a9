/*
 * Settings screen for secret-chat password protection, stored per login name through
 * MXSharePreferenceEngine. Turning protection on works only when PasswordEntryHelper reports a
 * non-zero entry type; otherwise the switch goes back off and the tip text offers a link to
 * gesture password setup. Turning it off requires authentication: success stores false, and
 * failure sets the switch back on. onResume re-reads the stored value and refreshes the tip, so
 * changes made in the gesture password screen are shown on return.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.manager.ActivityManager;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

/**
 * @desc 密聊设置界面
 */
public class ConversationSecretSettingActivity extends BaseActivity {

    private Switch openPasswordProtection;

    private TextView openTips;

    /**
     * Stays null when there is no current user, and every preference and password lookup then
     * receives null.
     */
    private String loginName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_secret_setting);
        ActivityManager.getActivityManager().pushActivity2Stack(this);
        ((ImageButton) findViewById(R.id.title_left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_conversation_secret_setting_title);
        MXCurrentUser user = MXAPI.getInstance(this).currentUser();
        if (user != null) {
            loginName = user.getLoginName();
        }
        openPasswordProtection = (Switch) findViewById(R.id.switch_conversation_secret_setting);
        boolean isOpenPasswordProtection = MXSharePreferenceEngine.isOpenSecretPasswordProtection(this, loginName);
        // The switch is set before its listener is attached, so the first setChecked here does not
        // reach savePasswordState; the call in onResume comes after the listener is attached and
        // does reach it when the value changes.
        openPasswordProtection.setChecked(isOpenPasswordProtection);
        openPasswordProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePasswordState(isChecked);
            }
        });

        openTips = (TextView) findViewById(R.id.mx_open_password_protection_tip);
        setOpenTips();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openPasswordProtection.setChecked(MXSharePreferenceEngine.isOpenSecretPasswordProtection(this, loginName));
        setOpenTips();
    }

    private void setOpenTips() {
        int pwdEntryType = PasswordEntryHelper.getInstance().getPwdEntryType(ConversationSecretSettingActivity.this,
                loginName);
        // An entry type of 0 shows the closed tip with a clickable link; any other type shows the
        // open tip as plain text.
        if (pwdEntryType != 0) {
            openTips.setText(R.string.mx_conversation_secret_setting_open_tips);
        } else {
            String text = getString(R.string.mx_conversation_secret_setting_close_tips);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // Only the text from character offset 15 to the end is clickable, so the tip string
            // must be at least 15 characters long, or setSpan throws.
            builder.setSpan(new TextClick(), 15, builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
            // highlight color removes the press tint on the link.
            openTips.setMovementMethod(LinkMovementMethod
                    .getInstance());
            openTips.setText(builder);
            openTips.setHighlightColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void savePasswordState(boolean isChecked) {
        if (isChecked) {
            int pwdEntryType = PasswordEntryHelper.getInstance().getPwdEntryType(ConversationSecretSettingActivity.this,
                    loginName);
            // With entry type 0, protection cannot be turned on, and the switch is set back off
            // without writing preferences.
            if (pwdEntryType == 0) {
                openPasswordProtection.setChecked(false);
            } else {
                openPasswordProtection.setEnabled(true);
                openPasswordProtection.setChecked(true);
                MXSharePreferenceEngine.turnOnSecretPasswordProtection(ConversationSecretSettingActivity.this,
                        loginName, true);
                openTips.setText(R.string.mx_conversation_secret_setting_open_tips);
            }
        } else {
            // Only onSuccess writes false to preferences and restores the link tip; onFailure sets
            // the switch back on and leaves the stored value unchanged.
            PasswordEntryHelper.getInstance().showCommonAuthPasswordEntry(this,
                    loginName, MXConstants.MXScreenlock.PWD_SCREEN_MODE_FREE,
                    -1,
                    FingerIdentifyDialog.DialogType.CLOSE_SECRET_CHAT_PROTECTION,
                    new AppCenterManager.AppAuthRequestListener() {
                        @Override
                        public void onSuccess() {
                            openPasswordProtection.setChecked(false);
                            MXSharePreferenceEngine.turnOnSecretPasswordProtection(ConversationSecretSettingActivity.this,
                                    loginName, false);
                            String text = getString(R.string.mx_conversation_secret_setting_close_tips);
                            SpannableStringBuilder builder = new SpannableStringBuilder(text);
                            builder.setSpan(new TextClick(), 15, builder.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            openTips.setMovementMethod(LinkMovementMethod
                                    .getInstance());
                            openTips.setText(builder);
                            openTips.setHighlightColor(getResources().getColor(android.R.color.transparent));
                        }

                        @Override
                        public void onFailure() {
                            openPasswordProtection.setChecked(true);
                        }
                    });
        }
    }

    /**
     * Draws the tip link in the theme color without an underline; tapping it opens gesture
     * password setup, and onResume refreshes the switch and tip on return.
     */
    class TextClick extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(MXThemeSkinPreferenceUtil.getThemeColor(ConversationSecretSettingActivity.this));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            startActivity(new Intent(ConversationSecretSettingActivity.this,
                    SystemSettingGesturePasswordActivity.class));
        }
    }
}
