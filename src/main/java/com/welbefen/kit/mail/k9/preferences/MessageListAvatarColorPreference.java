package com.welbefen.kit.mail.k9.preferences;

import android.content.Context;

/**
 * The colour of each correspondent's letter avatar in message lists: a correspondent keeps the
 * colour first given to them (stored by name); new ones take the palette's colours in turn.
 */
public class MessageListAvatarColorPreference {
    private static final String STORAGE_NAME = "mx_mail_avatar_colors";
    private static final String[] PALETTE = {
            "#F0A13B", "#4A90E2", "#50B87E", "#E35B5B", "#8E6FD8", "#35B6C4", "#D66BA5", "#7C8B99"
    };

    private static MessageListAvatarColorPreference sInstance;

    /**
     * The palette position lives only in memory and restarts at the first colour in a new process.
     * Saved colours persist.
     */
    private int mNext;

    public static synchronized MessageListAvatarColorPreference getInstance() {
        if (sInstance == null) {
            sInstance = new MessageListAvatarColorPreference();
        }
        return sInstance;
    }

    /**
     * The colour stored for this correspondent ("#RRGGBB"), or null.
     */
    public String getFromAvatarColor(Context context, String name) {
        // The colour is keyed by the exact name string, so differently spelled names get separate
        // colours.
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).getString(name, null);
    }

    /**
     * The next colour of the palette.
     */
    public synchronized String getDisplayAvatarColor() {
        String color = PALETTE[mNext];
        // The position wraps after eight colours: the ninth call returns "#F0A13B" again.
        mNext = (mNext + 1) % PALETTE.length;
        return color;
    }

    public void saveFromAvatarColor(Context context, String name, String color) {
        // commit() writes to disk before returning.
        context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit().putString(name, color).commit();
    }
}
