/*
 * Keeps a typed password out of the visible field: each key press appends a mask to the field and
 * the real character to safeText, and the two are kept in step by type and delete. A touch lift
 * opens a PopupWindow at the bottom of the root view whose keys are rebuilt in a newly shuffled
 * order each time it is shown. Losing focus, leaving the window or pressing done closes it, and
 * emptying the field clears safeText as well.
 */
package com.welbefen.kit.ui.widget.safeKeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A password field typed on its own keyboard instead of the system one: digits and letters in an
 * order shuffled each time it opens, a shift key, delete and done. Each key puts a mask character
 * in the field and the character itself in the text the field keeps, which getSafeText returns.
 */
public class SafeKeyBoardEditText extends EditText {

    /**
     * One mask per typed character, so the field length matches safeText length.
     */
    private static final String MASK = "\u2022";
    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";

    /**
     * One character per key press, in the same order as the masks in the field.
     */
    private final StringBuilder safeText = new StringBuilder();
    /**
     * Source of the key order shuffle.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Created on the first opening and reused; its keys are replaced at every opening.
     */
    private PopupWindow keyboard;
    /**
     * Kept across openings, so a newly built layout starts in the current case.
     */
    private boolean upperCase;
    /**
     * Letter buttons of the current layout, relabelled by shift; cleared at each build.
     */
    private final List<Button> letterKeys = new ArrayList<Button>();

    public SafeKeyBoardEditText(Context context) {
        this(context, null);
    }

    public SafeKeyBoardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public SafeKeyBoardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The system keyboard stays hidden on focus, and with long clicks off there is no
        // long-press text menu to change the field without safeText.
        setShowSoftInputOnFocus(false);
        setLongClickable(false);
    }

    /** The characters typed on the keyboard (the field itself shows masks). */
    public String getSafeText() {
        return safeText.toString();
    }

    /**
     * Only an empty field resets safeText; a change that leaves text behind does not touch it.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // An emptied field forgets the kept text too (safeText is null while TextView's
        // constructor sets the first text).
        if (safeText != null && text.length() == 0) {
            safeText.setLength(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Default touch handling (focus, cursor) runs first; every lift asks for the keyboard, and
        // showKeyboard does nothing when it is already open.
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showKeyboard();
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only losing focus closes the keyboard; gaining it opens nothing until a touch.
        if (!focused) {
            hideKeyboard();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is dismissed before the view is detached from its window.
        hideKeyboard();
        super.onDetachedFromWindow();
    }

    /**
     * The cursor moves to the end so the next mask follows the last one.
     */
    private void type(String ch) {
        safeText.append(ch);
        Editable text = getText();
        text.append(MASK);
        setSelection(text.length());
    }

    /**
     * Each side is trimmed on its own and only when non-empty; "abc" with three masks becomes "ab"
     * with two, and a delete on an empty field does nothing.
     */
    private void delete() {
        if (safeText.length() > 0) {
            safeText.deleteCharAt(safeText.length() - 1);
        }
        Editable text = getText();
        if (text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
    }

    private void showKeyboard() {
        // Before the view is attached there is no token to show a popup with, so a touch then
        // opens nothing.
        if (getWindowToken() == null) {
            return;
        }
        if (keyboard == null) {
            // Full width, as tall as the keys need.
            keyboard = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyboard.setBackgroundDrawable(new ColorDrawable(0xFFD5D8DD));
            // With a background drawable set, a touch outside the popup dismisses it.
            keyboard.setOutsideTouchable(true);
        }
        // Rebuilt only when not showing, so the order changes per opening but stays fixed while
        // typing.
        if (!keyboard.isShowing()) {
            keyboard.setContentView(buildKeys());
            keyboard.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
        }
    }

    private void hideKeyboard() {
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.dismiss();
        }
    }

    // A new shuffled layout: the digits in a row, the letters in rows of ten, then shift,
    // delete and done.
    private View buildKeys() {
        // Without this, shift would also relabel buttons from earlier layouts.
        letterKeys.clear();
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // Ten digits fill one row; the 26 letters fill rows of 10, 10 and 6 (subLists 0 to 10, 10
        // to 20, 20 to 26).
        rows.addView(row(shuffled(DIGITS)));
        List<String> letters = shuffled(LETTERS);
        for (int i = 0; i < letters.size(); i += 10) {
            LinearLayout row = row(letters.subList(i, Math.min(i + 10, letters.size())));
            rows.addView(row);
        }
        LinearLayout actions = new LinearLayout(getContext());
        // The typed character is read from the label at click time, so relabelling is enough to
        // change what the letter keys type.
        actions.addView(key("\u21E7", new OnClickListener() {
            @Override
            public void onClick(View v) {
                upperCase = !upperCase;
                for (Button key : letterKeys) {
                    String label = key.getText().toString();
                    key.setText(upperCase ? label.toUpperCase(Locale.ROOT) : label.toLowerCase(Locale.ROOT));
                }
            }
        }), weight());
        actions.addView(key("\u232B", new OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        }), weight());
        // Done only closes the keyboard; the typed text stays.
        actions.addView(key("\u2713", new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        }), weight());
        rows.addView(actions);
        return rows;
    }

    /**
     * Each character becomes its own label before shuffling.
     */
    private List<String> shuffled(String chars) {
        List<String> list = new ArrayList<String>();
        for (char c : chars.toCharArray()) {
            list.add(String.valueOf(c));
        }
        Collections.shuffle(list, random);
        return list;
    }

    private LinearLayout row(List<String> labels) {
        LinearLayout row = new LinearLayout(getContext());
        for (String label : labels) {
            // The click reads the button text when pressed rather than this label, so a later
            // shift applies to this key too.
            final Button key = key(upperCase ? label.toUpperCase(Locale.ROOT) : label, null);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    type(key.getText().toString());
                }
            });
            // Only letters are recorded, so shift leaves digit labels alone.
            if (Character.isLetter(label.charAt(0))) {
                letterKeys.add(key);
            }
            row.addView(key, weight());
        }
        return row;
    }

    private Button key(String label, OnClickListener listener) {
        Button key = new Button(getContext());
        key.setText(label);
        // Without this, lowercase labels would be shown in capitals.
        key.setAllCaps(false);
        key.setTextColor(Color.BLACK);
        key.setPadding(0, 0, 0, 0);
        // Both minimum widths are zeroed so ten weighted keys fit a narrow row.
        key.setMinWidth(0);
        key.setMinimumWidth(0);
        key.setOnClickListener(listener);
        return key;
    }

    /**
     * Zero width with weight 1 shares the row equally among its keys.
     */
    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }
}
