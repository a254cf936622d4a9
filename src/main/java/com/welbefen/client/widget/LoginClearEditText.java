/*
 * Adds a tappable clear mark to an EditText by managing its end compound drawable. updateClearMark
 * puts the mark in the end slot or takes it out after each text or focus change. onTouchEvent
 * treats a finger lifted over that slot as a request to clear.
 */
package com.welbefen.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The login screens' input: a clear mark at its end while it has focus and text (a tap on the mark
 * empties it), and one listener told after each change of the text.
 */
public class LoginClearEditText extends EditText {

    private Drawable clearDrawable;

    private OnTextChangeListener onTextChangeListener;

    public interface OnTextChangeListener {
        void afterTextChanged(Editable s);
    }

    public LoginClearEditText(Context context) {
        this(context, null);
    }

    public LoginClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LoginClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 is the end slot of the relative drawables, so a drawable set there in the layout
        // becomes the mark.
        clearDrawable = getCompoundDrawablesRelative()[2];
        if (clearDrawable == null) {
            clearDrawable = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // setCompoundDrawablesRelative draws with the drawable's own bounds, so they are set here
        // before the first update; with 40 px text the mark is 48 by 48 px.
        int size = (int) (getTextSize() * 1.2f);
        clearDrawable.setBounds(0, 0, size, size);
        updateClearMark();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also runs after the setText call from a clear tap, so clearing hides the
                // mark and tells the listener.
                updateClearMark();
                if (onTextChangeListener != null) {
                    onTextChangeListener.afterTextChanged(s);
                }
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.onTextChangeListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearMark();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the current slot, so a tap while the mark is hidden falls through to normal
        // handling.
        Drawable end = getCompoundDrawablesRelative()[2];
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // The hit area is the drawable's width inside the padding on the end side, which is the
        // left edge in right-to-left layouts and the right edge otherwise.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP && isEnabled()
                && (rtl ? event.getX() < getPaddingLeft() + end.getBounds().width()
                        : event.getX() > getWidth() - getPaddingRight() - end.getBounds().width())) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearMark() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // The mark shows only with focus and at least one character; the start, top and bottom
        // drawables stay as they are.
        boolean show = clearDrawable != null && hasFocus() && length() > 0;
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }
}
