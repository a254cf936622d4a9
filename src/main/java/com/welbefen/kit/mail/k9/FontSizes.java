/*
 * Holds the user's chosen text sizes for the four message-list fields, read from and written to
 * SharedPreferences under fixed keys. Until load is called, and for any key that is not stored,
 * each size is FONT_DEFAULT. Callers read a size with a getter and pass it to setViewTextSize,
 * which leaves the view untouched in that case.
 */
package com.welbefen.kit.mail.k9;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text sizes (in sp) the user chose for message lists; {@link #FONT_DEFAULT} keeps the size the
 * layout gives.
 */
public class FontSizes {
    public static final int FONT_DEFAULT = -1;

    private static final String MESSAGE_LIST_SUBJECT = "fontSizeMessageListSubject";
    private static final String MESSAGE_LIST_SENDER = "fontSizeMessageListSender";
    private static final String MESSAGE_LIST_DATE = "fontSizeMessageListDate";
    private static final String MESSAGE_LIST_PREVIEW = "fontSizeMessageListPreview";

    private int mMessageListSubject = FONT_DEFAULT;
    private int mMessageListSender = FONT_DEFAULT;
    private int mMessageListDate = FONT_DEFAULT;
    private int mMessageListPreview = FONT_DEFAULT;

    /**
     * Missing keys fall back to FONT_DEFAULT, so storage that has none of these keys gives -1 for
     * all four fields.
     */
    public void load(SharedPreferences prefs) {
        mMessageListSubject = prefs.getInt(MESSAGE_LIST_SUBJECT, FONT_DEFAULT);
        mMessageListSender = prefs.getInt(MESSAGE_LIST_SENDER, FONT_DEFAULT);
        mMessageListDate = prefs.getInt(MESSAGE_LIST_DATE, FONT_DEFAULT);
        mMessageListPreview = prefs.getInt(MESSAGE_LIST_PREVIEW, FONT_DEFAULT);
    }

    /**
     * Only stages the four values on the editor; nothing is stored until the caller commits or
     * applies it.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putInt(MESSAGE_LIST_SUBJECT, mMessageListSubject);
        editor.putInt(MESSAGE_LIST_SENDER, mMessageListSender);
        editor.putInt(MESSAGE_LIST_DATE, mMessageListDate);
        editor.putInt(MESSAGE_LIST_PREVIEW, mMessageListPreview);
    }

    public int getMessageListSubject() {
        return mMessageListSubject;
    }

    public int getMessageListSender() {
        return mMessageListSender;
    }

    public int getMessageListDate() {
        return mMessageListDate;
    }

    public int getMessageListPreview() {
        return mMessageListPreview;
    }

    /**
     * Gives the view this size in sp; {@link #FONT_DEFAULT} leaves it alone.
     */
    public void setViewTextSize(TextView v, int fontSize) {
        if (fontSize != FONT_DEFAULT) {
            // SP units follow the system font scale, so 14 becomes 14sp times the user's scale,
            // not 14 pixels.
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
    }
}
