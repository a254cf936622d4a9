/*
 * Provides a screen, built on the new-message screen, for typing a text note and saving it to the
 * safety deposit box. onCreate reads the current identity's id and takes the character limit from
 * the circle manager. It then builds the view and restores that identity's saved draft. Saving
 * wraps the trimmed text in a text_message ConversationMessage, encrypts it through the helper and
 * sends it to createStrongBoxData; on success the draft is cleared and the screen finishes with
 * RESULT_OK. onPause stores the draft unless a successful save has turned off isNeedStoreDraft,
 * and onResume turns it back on.
 */
package com.welbefen.kit.internal.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.NewMessageActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.core.service.SafetyDepositBoxService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

public class SaveTextActivity extends NewMessageActivity {
    protected TextView count_tips;
    protected ConversationEditText textContent;
    /**
     * The start value of 10 is replaced in onCreate before initView runs, so the length filter and
     * counter use the real limit.
     */
    private int totalCount = 10;
    /**
     * This flag is cleared after each draft write and after a successful save, and set again on
     * resume, so the draft is written at most once per pause.
     */
    protected boolean isNeedStoreDraft = true;
    /**
     * A value of -1 means no current identity, and all draft reads and writes are skipped.
     */
    protected int currentUserID = -1;
    private SafetyDepositBoxService safetyDepositBoxService;
    public static void startSaveTextActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SaveTextActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressLint("InflateParams")
    protected void initView() {
        RelativeLayout plugin = (RelativeLayout) baseView.findViewById(R.id.plugin);
        // The text layout is inflated without a parent and then added into the plugin container of
        // the base screen.
        View view = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_text, null);
        plugin.addView(view);
        //隐藏底部按钮
        NewMessageBottomBar bottomBar = (NewMessageBottomBar) baseView.findViewById(R.id.new_message_bottombar);
        bottomBar.setVisibility(View.GONE);

        //把顶部、正文之间空隙填满
        ScrollView scrollView = (ScrollView) baseView.findViewById(R.id.new_message_scroll_view);
        // The scroll view is stretched to match its parent so the text area fills the space under
        // the title.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        scrollView.setLayoutParams(layoutParams);

        titeName.setText(R.string.mx_safety_deposit_box_save_text);
        send_contact.setVisibility(View.GONE);
        textContent = (ConversationEditText) view.findViewById(R.id.text);
        count_tips = (TextView) view.findViewById(R.id.count_tips);
        // The counter shows current length over the limit, for example "0/140" for an empty box.
        String s = String.valueOf(textContent.getText());
        if (s.length() == 0) {
            count_tips.setText("0/" + totalCount);
        } else {
            count_tips.setText(s.length() + "/" + totalCount);
        }
        //限制输入的字符数
        InputFilter lengthFilter = new InputFilter.LengthFilter(totalCount);
        textContent.setFilters(new InputFilter[] { lengthFilter });
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_save);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewMessage();
            }
        });
    }

    private void initData(){
        if(currentUserID != -1){
            // Drafts are stored per identity id, so each identity gets its own draft back.
            String miaojiDraft = MXPreferenceEngine.getInstance(this).getStrongBoxMessageDraft(currentUserID);
            if (miaojiDraft != null && !"".equals(miaojiDraft)) {
                // The saved draft's smiley codes are turned into image spans sized to the current
                // text, then appended. The counter is updated by hand because the text watcher is
                // not attached yet.
                textContent.getEditableText().append(ConversationSmileyConversionUtil.getInstace(this).getExpressionStringByBuilder(this, new SpannableStringBuilder(miaojiDraft), textContent.getTextSize()));
                String s = String.valueOf(textContent.getText());
                if (s.length() == 0) {
                    count_tips.setText("0/" + totalCount);
                } else {
                    count_tips.setText(s.length() + "/" + totalCount);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            currentUserID = userAccount.getCurrentIdentity().getId();
        }

        // The limit must be read before initView, which builds the length filter and counter from
        // it.
        totalCount = MXUIEngine.getInstance().getCircleManager().getMaxCircleWords();
        initView();
        initData();
        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is refreshed on every change. For example, 12 characters with a
                // limit of 140 shows "12/140".
                int length = s.length();
                count_tips.setText(length + "/" + totalCount);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        safetyDepositBoxService = new SafetyDepositBoxService();
    }

    @Override
    public void commit() {

    }

    protected void sendNewMessage() {

        // The text is trimmed, so input made only of whitespace counts as empty and only shows the
        // toast.
        String text = textContent.getText().toString().trim();

        if (text.length() == 0) {
            WBSysUtils.toast(this, getResources().getString(R.string.mx_toast_message_content_needed),
                    Toast.LENGTH_SHORT);
            return;
        }

        ConversationMessage newMessage = new ConversationMessage();
        newMessage.setMessage_type("text_message");
        newMessage.setBody_text(text);
        newMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // Without a current identity the method returns quietly and nothing is sent.
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return;
        }
        // This local final copy lets the callback below capture the id.
        final int currentUserID = userAccount.getCurrentIdentity().getId();
        newMessage.setSender_id(currentUserID);

        // What is sent to the service is the encrypted string from the helper, not the plain text.
        String msg = ConversationMessageHelper.getInstance().constructEncryptedConversationMessage(this, newMessage, false);
        safetyDepositBoxService.createStrongBoxData(msg, new WBViewCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);
                WBSysUtils.toast(SaveTextActivity.this, getResources().getString(R.string.mx_conversation_save_to_safety_deposit_box), Toast.LENGTH_SHORT);
                // Cleared so the onPause triggered by finish does not write back the draft that
                // was just removed.
                isNeedStoreDraft = false;
                if(currentUserID != -1){
                    MXPreferenceEngine.getInstance(mContext).clearStrongBoxMessageDraft(currentUserID);
                }
                // RESULT_OK tells the caller a new entry was saved.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    protected void onPause() {
        // The trimmed text is saved even when empty, which overwrites any older draft for this
        // identity.
        String text = textContent.getText().toString().trim();
        if(currentUserID != -1 && isNeedStoreDraft){
            MXPreferenceEngine.getInstance(this).saveStrongBoxMessageDraft(text, currentUserID);
            // Turned off after writing, so a second pause without a resume does not save again.
            isNeedStoreDraft = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-enabled on each resume so the next pause saves the draft again after any earlier
        // write.
        isNeedStoreDraft = true;
        super.onResume();
    }
}
