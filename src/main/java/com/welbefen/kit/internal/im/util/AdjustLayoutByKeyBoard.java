package com.welbefen.kit.internal.im.util;

import android.app.Activity;

/**
 * The form the chat and circle screens call: keeps the activity's content above the soft keyboard
 * through the kit's shared com.welbefen.kit.helper.AdjustLayoutByKeyBoard.
 */
public final class AdjustLayoutByKeyBoard {

    private AdjustLayoutByKeyBoard() {
    }

    /**
     * Each activity that should stay above the keyboard must call this once; the shared helper
     * does the work.
     */
    public static void assistActivity(Activity activity) {
        com.welbefen.kit.helper.AdjustLayoutByKeyBoard.getInstance().addAssistant(activity);
    }
}
