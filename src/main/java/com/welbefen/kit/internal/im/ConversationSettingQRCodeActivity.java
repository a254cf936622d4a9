/*
 * Shows a conversation's avatar, name and a QR code image fetched from the kit's server. All
 * inputs come from the launching intent: "Conversation_name", "Conversation_id",
 * "Conversation_avatar" and a serialized "conversation" object. A missing id closes the screen
 * before any image work starts. The QR image is loaded asynchronously, and its success handler
 * also uses the conversation's invite flag to show or hide a mask over the code. The title-bar
 * back button and the hardware back key both just finish the activity.
 */
package com.welbefen.kit.internal.im;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import io.reactivex.functions.Consumer;

/**
 * 会话设置二维码
 */
public class ConversationSettingQRCodeActivity extends BaseActivity {

    /**
     * The server host goes before this path and the conversation id after it to form the QR
     * request URL.
     */
    private static final String QR_CODE_BASE_URL = "/qr_conversation/get_qrcode?conversation_id=";

    private ImageView conversation_avatar = null;

    private TextView conversation_name = null;

    private ImageView conversation_qr_image = null;

    private ImageButton leftbutton = null;

    private TextView system_titleName = null;

    private ImageView conversation_qr_mask;

    private TextView conversation_qr_mask_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        setContentView(R.layout.mx_conversation_message_setting_qr);
        system_titleName = ((TextView) findViewById(R.id.title_name));
        system_titleName.setText(R.string.mx_message_setting_qrcode_title);
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConversationSettingQRCodeActivity.this.finish();
            }
        });
        // 群聊名称
        conversation_name = (TextView) findViewById(R.id.conversation_name);
        String name = getIntent().getStringExtra("Conversation_name");
        // A null or empty name leaves the text view as the layout defines it.
        if (name != null && !"".equals(name)) {
            conversation_name.setText(name);
        }

        int conversationID = getIntent().getIntExtra("Conversation_id", -999);
        // -999 is the default for a missing "Conversation_id" extra; returning here skips the
        // avatar and QR loading, which need a valid id.
        if (conversationID == -999) {
            this.finish();
            return;
        }
        // identityId stays 0 when no current user is cached; otherwise it is the id of that user's
        // current identity.
        int identityId = 0;
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user != null) {
            identityId = user.getCurrentIdentity().getId();
        }

        final String conversation_avatar_url = getIntent().getStringExtra(
                "Conversation_avatar");

        // The conversation object supplies the multi-user flag for the avatar and the invite flag
        // read once the QR image arrives.
        final Conversation c = (Conversation) getIntent().getSerializableExtra("conversation");

        // 群聊头像
        conversation_avatar = (ImageView) findViewById(R.id.conversation_avatar);

        // 设置头像
        if (conversation_avatar_url != null && !"".equals(conversation_avatar_url)) {
            ImageUtil.showAvatarByUidAndIsMultiUser(conversation_avatar, conversation_avatar_url, identityId, c.isMultiUser());
        } else {
            conversation_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        }

        conversation_qr_image = (ImageView) findViewById(R.id.conversation_qr_image);

        // The image loader is set up from this activity before the QR request below is issued.
        WBSysUtils.setHeader2ImageLoader(this);
        conversation_qr_mask = (ImageView) findViewById(R.id.conversation_qr_image_mask);
        conversation_qr_mask_text = (TextView) findViewById(R.id.conversation_qr_mask_text);
        // For conversation id 42 this yields the server host followed by
        // "/qr_conversation/get_qrcode?conversation_id=42".
        String url = MXKit.getInstance().getKitConfiguration().getServerHost()
                + QR_CODE_BASE_URL + conversationID;
        conversation_avatar.getLayoutParams();
        // The load runs asynchronously with the CACHE_NONE option and BitmapDrawable as the result
        // type; the first consumer gets the image, the second any error.
        ImageLoader.getInstance()
                .loadImageAsync(ConversationSettingQRCodeActivity.this, url, ImageLoader.CACHE_NONE.override(Integer.MIN_VALUE), BitmapDrawable.class)
                .subscribe(new Consumer<BitmapDrawable>() {
                    @Override
                    public void accept(BitmapDrawable result) throws Exception {
                        conversation_qr_image.setImageDrawable(result);
                        // An invite conversation shows the mask and sets its label text, while the
                        // label's visibility is left as it was; otherwise both are hidden.
                        if (c.isInvite()) {
                            conversation_qr_mask.setVisibility(View.VISIBLE);
                            conversation_qr_mask_text.setText(R.string.mx_label_group_qr_mask);
                        } else {
                            conversation_qr_mask.setVisibility(View.GONE);
                            conversation_qr_mask_text.setVisibility(View.GONE);
                        }

                    }
                }, new Consumer<Throwable>() {
                    // Errors are swallowed, so a failed load leaves the QR view and mask as the
                    // layout defines them, with no message to the user.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // As on the rename screen, the back key finishes and returns true so the default back
            // handling never runs.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
