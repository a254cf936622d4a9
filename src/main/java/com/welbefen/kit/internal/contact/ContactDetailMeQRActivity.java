/*
 * Shows either the user's own QR code card or an app-sharing card, picked by the qr_type_key
 * extra; the caller also passes the avatar URL and name as extras. initView sets the title, name
 * and avatar from those extras, then loads the QR image from the configured server host plus a
 * fixed path. The QR request skips both memory and disk caches, so every open fetches the image
 * again. setUserQrImage can size the QR view as a square fraction of the screen width.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

/**
 * 获取用户二维码
 */

public class ContactDetailMeQRActivity extends BaseActivity {

    private RequestOptions avatarOptions;
    private ImageView user_avatar = null;
    private TextView user_name = null;
    private ImageView user_qr_image = null;

    private ImageButton leftbutton = null;
    private TextView system_titleName = null;
    /**
     * Extra keys a caller uses to pass the avatar URL and display name into this screen.
     */
    public static final String USER_AVATAR_URL = "user_avatar";
    public static final String USER_NAME = "user_name";
    private static final String QR_CODE_BASE_URL = "/qr_add_friend/get_qrcode";
    public static String QR_TYPE_KEY = "qr_type_key";
    public static String QR_TYPE_SHARE_APP = "qr_type_share_app";
    /**
     * Null when the caller passes no type; TextUtils.equals then treats it as the user QR case.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Avatar images use the kit-wide avatar options unchanged, unlike the QR image, which
        // skips caches.
        avatarOptions = new RequestOptions()
                .apply(MXKit.getInstance()
                        .getAvatarDisplayImageOptions());
        initView();
    }

    private void initView() {
        setContentView(R.layout.mx_person_detail_me_qr);
        Intent intent = this.getIntent();
        type = intent.getStringExtra(QR_TYPE_KEY);
        user_qr_image = (ImageView) findViewById(R.id.user_qr_image);
        system_titleName = (TextView) findViewById(R.id.title_name);
        if (TextUtils.equals(type, QR_TYPE_SHARE_APP)) {
            system_titleName.setText(R.string.mx_qr_share_app);
        } else {
            system_titleName.setText(R.string.mx_current_user_qrcode_title);
        }
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        user_name = (TextView) findViewById(R.id.user_name);
        String name = getIntent().getStringExtra(USER_NAME);

        // For an empty name, only the share-app case puts the app name in; the user case keeps the
        // layout's text.
        if (name == null || "".equals(name)) {
            if (TextUtils.equals(type, QR_TYPE_SHARE_APP)) {
                user_name.setText(R.string.mx_app_name);
            }
        } else {
            user_name.setText(name);
        }

        String url = getIntent().getStringExtra(USER_AVATAR_URL);
        user_avatar = (ImageView) findViewById(R.id.user_avatar);

        // Without a URL the avatar falls back to the launcher icon for app sharing and the default
        // avatar otherwise.
        if (url == null || "".equals(url)) {
            if (TextUtils.equals(type, QR_TYPE_SHARE_APP)) {
                user_avatar.setImageResource(R.drawable.mx_ic_launcher);
            } else {
                user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
            }

        } else {
            url += "?name=" + name;
            // A URL starting with "/" is relative, so the configured server host is put in front
            // before loading.
            if (url.startsWith("/")) {
                ImageLoader.getInstance().displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + url, user_avatar, avatarOptions);
            } else {
                ImageLoader.getInstance().displayImage(url, user_avatar, avatarOptions);
            }

        }

        // Runs before the QR request below, which is loaded through the same ImageLoader.
        WBSysUtils.setHeader2ImageLoader(this);

        // The QR address is the server host plus a fixed path, with no user id added to the URL.
        String qr_url = MXKit.getInstance().getKitConfiguration().getServerHost() + QR_CODE_BASE_URL;
        RequestOptions qrCodeOptions = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        ImageLoader.getInstance().displayImage(qr_url, user_qr_image, qrCodeOptions);
    }

    /**
     * Sets the QR view to a square whose side is rate times the screen width; for example 1080
     * pixels at 0.6 gives 648 by 648.
     */
    private void setUserQrImage(double rate) {
        Display display = getWindowManager().getDefaultDisplay();//获得屏幕大小
        int width = display.getWidth();
        width = (int) (width * rate);
        ViewGroup.LayoutParams layoutParams = user_qr_image.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        user_qr_image.setLayoutParams(layoutParams);
    }

    //捕捉返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


}
