/*
 * Shows a full-width bottom popup with an exit item. Tapping that item, pressing the menu key
 * while it is showing, or touching outside it dismisses the popup, and the item's click handler
 * does nothing more than that.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welbefen.kit.R;

public class ExitPopMenu extends PopupWindow {
    private View menu_exit = null;

    private Context mContext;

    public ExitPopMenu(Context context) {
        super(context);
        mContext = context;
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_system_exit_menu_layout, null);
        this.setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.mx_popup_animation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());

        // Focusable in touch mode so the content view receives key events; the menu key closes the
        // popup only while it is showing.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // The exit item's click handler only calls dismiss.
        menu_exit = contentView.findViewById(R.id.menu_exit);
        menu_exit.setClickable(true);
        menu_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
