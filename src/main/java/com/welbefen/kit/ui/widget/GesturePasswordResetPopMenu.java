/*
 * A full-width popup for the gesture password screen offering a re-login item and a cancel item.
 * The constructor inflates the layout, configures the window and wires every listener. Taps
 * anywhere on the content, the Menu key and the cancel item all dismiss the popup. The re-login
 * item first calls reset on the hosting GesturePasswordActivity and then dismisses.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.screenlock.GesturePasswordActivity;

/**
 * 自定义PopupWindow
 *
 */
public class GesturePasswordResetPopMenu extends PopupWindow {

    /**
     * Must be a GesturePasswordActivity, since the re-login handler casts it to one.
     */
    private Context mContext = null;
    private View contentView = null;
    private TextView relogin_btn = null;
    private TextView cancel_btn = null;

    public GesturePasswordResetPopMenu(Context context) {
        super(context);
        this.mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_gesture_password_reset_menu_layout, null);
        relogin_btn = (TextView) contentView.findViewById(R.id.relogin_btn);
        cancel_btn = (TextView) contentView.findViewById(R.id.cancel_btn);

        this.setContentView(contentView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.popup_animation);
        // Focusable plus a non-null background lets outside touches and Back dismiss the popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());

        contentView.setClickable(true);
        // The child items carry their own listeners, so this root handler only sees taps that fall
        // outside them.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Without focus in touch mode the content view would never receive the key events below.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
                    dismiss();// 这里写明模拟menu的PopupWindow退出就行
                    return true;
                }
                // Other keys, Back included, are left unconsumed so normal handling still applies.
                return false;
            }
        });

        relogin_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((GesturePasswordActivity) mContext).reset(false, true);
                dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
