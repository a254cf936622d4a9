/*
 * Defines one integer numbering for key codes, the view ids of the fixed buttons and the image
 * resource names, plus the character tables that the codes index. Key codes start after 990 and
 * run consecutively: ten digits, the letters in QWERTY row order, then four blocks of symbols.
 * keyToText turns a code back into text by finding its block and subtracting the block's first
 * code to index the matching array. The ids and resource names that BaseKeyboard and
 * NumberKeyboard use appear here with the same values.
 */
package com.lorvatix.mobile.sipkeyboard;

import java.util.Locale;

final class KeyCodes {

    private static int KEY_NONE = 990; // unused

    /**
     * Digits occupy 991 to 1000, and code minus 991 is the digit. These are the same ids
     * NumberKeyboard gives its digit keys (991 + digit).
     */
    private static int KEY_DIGIT_FIRST = KEY_NONE + 1;

    private static int KEY_DIGIT_LAST = KEY_DIGIT_FIRST + 9;

    // ---- matches QWERTY keyboard top row ----
    private static int KEY_LETTER_Q = KEY_DIGIT_LAST + 1;

    private static int KEY_LETTER_W = KEY_LETTER_Q + 1;

    private static int KEY_LETTER_E = KEY_LETTER_W + 1;

    private static int KEY_LETTER_R = KEY_LETTER_E + 1;

    private static int KEY_LETTER_T = KEY_LETTER_R + 1;

    private static int KEY_LETTER_Y = KEY_LETTER_T + 1;

    private static int KEY_LETTER_U = KEY_LETTER_Y + 1;

    private static int KEY_LETTER_I = KEY_LETTER_U + 1;

    private static int KEY_LETTER_O = KEY_LETTER_I + 1;

    /**
     * Top-row letters run from 1001 to 1010, one code per LETTERS_ROW1 entry, in the same order.
     */
    private static int KEY_LETTER_P = KEY_LETTER_O + 1;

    // ---- matches QWERTY keyboard middle row ----
    private static int KEY_LETTER_A = KEY_LETTER_P + 1;

    private static int KEY_LETTER_S = KEY_LETTER_A + 1;

    private static int KEY_LETTER_D = KEY_LETTER_S + 1;

    private static int KEY_LETTER_F = KEY_LETTER_D + 1;

    /**
     * 1015 is F + 1 (A 1011, S 1012, D 1013, F 1014), so the middle row stays continuous from 1011
     * to 1019: nine codes for the nine letters of LETTERS_ROW2.
     */
    private static int KEY_LETTER_G = 1015;

    private static int KEY_LETTER_H = KEY_LETTER_G + 1;

    private static int KEY_LETTER_J = KEY_LETTER_H + 1;

    private static int KEY_LETTER_K = KEY_LETTER_J + 1;

    private static int KEY_LETTER_L = KEY_LETTER_K + 1;

    // ---- matches QWERTY keyboard bottom row ----
    private static int KEY_LETTER_Z = KEY_LETTER_L + 1;

    private static int KEY_LETTER_X = KEY_LETTER_Z + 1;

    private static int KEY_LETTER_C = KEY_LETTER_X + 1;

    private static int KEY_LETTER_V = KEY_LETTER_C + 1;

    private static int KEY_LETTER_B = KEY_LETTER_V + 1;

    private static int KEY_LETTER_N = KEY_LETTER_B + 1;

    /**
     * The bottom row runs from Z at 1020 to M at 1026, matching the seven letters of LETTERS_ROW3.
     */
    private static int KEY_LETTER_M = KEY_LETTER_N + 1;

    /**
     * Symbol blocks start at 1027, 1036, 1045 and 1054, nine codes apart, which are the lengths of
     * SYMBOLS_ROW1 to SYMBOLS_ROW3. The last block has five codes, for SYMBOLS_ROW4.
     */
    private static int KEY_SYMBOL_FIRST = KEY_LETTER_M + 1;

    private static int KEY_DASH_FIRST = KEY_SYMBOL_FIRST + 9;

    private static int KEY_COLON_FIRST = KEY_DASH_FIRST + 9;

    private static int KEY_SLASH_FIRST = KEY_COLON_FIRST + 9;

    /**
     * 1059 is one past the last slash-block code, 1058, so ranges that end here are exclusive.
     */
    public static final int KEY_END = KEY_SLASH_FIRST + 5;

    /**
     * 操作区域按钮的ID
     */
    private static int ID_TOP_BAR = 100;

    private static int ID_DELETE = ID_TOP_BAR + 1;

    private static int ID_DONE = ID_DELETE + 1;

    /**
     * Delete 101, Done 102 and Cancel 103 are the ids BaseKeyboard assigns to those buttons.
     */
    private static int ID_CANCEL = ID_DONE + 1;

    private static int ID_SLOT_104 = ID_CANCEL + 1;

    private static int ID_SLOT_105 = ID_SLOT_104 + 1;

    private static int ID_SLOT_106 = ID_SLOT_105 + 1;

    /**
     * Holds the same value, 106, as ID_SLOT_106, which is computed as ID_SLOT_105 + 1.
     */
    private static int ID_SLOT_106_ALT = 106;

    private static int ID_SLOT_107 = ID_SLOT_106 + 1;

    /**
     * 108, 109 and 110 are the ids of the abc, 123 and !@# switch buttons in the top bar.
     */
    private static int ID_ABC = ID_SLOT_107 + 1;

    private static int ID_NUMBERS = ID_ABC + 1;

    private static int ID_SYMBOLS = ID_NUMBERS + 1;

    private static int ID_SLOT_111 = ID_SYMBOLS + 1;

    private static int ID_SLOT_112 = ID_SLOT_111 + 1;

    private static int ID_SLOT_113 = ID_SLOT_112 + 1;

    private static int ID_SLOT_114 = ID_SLOT_113 + 1;

    /**
     * 图片命名
     */
    private static String PICTURE_PATH = "/picture/";

    private static String IMAGE_SUFFIX = ".png";

    /**
     * 图片资源名称定义
     */

    // 背景色
    private static String RES_BG_KEYBOARD = "backgroud_keyboard";

    // 符号按钮
    private static String RES_BG_KEY_SYMBOL = "backgroud_key_symbol";

    // 字母按钮
    private static String RES_BG_KEY_LETTER = "backgroud_key_letter";

    /**
     * Each pressed-state name is the normal name plus "_pressed", the pairing also used in the
     * setKeyPressDrawables calls for the cancel, done, delete and digit keys.
     */
    private static String RES_BG_KEY_LETTER_PRESSED = RES_BG_KEY_LETTER + "_pressed";

    // 数字按钮
    private static String RES_BG_KEY_NUM = "backgroud_key_num";

    private static String RES_BG_KEY_NUM_PRESSED = RES_BG_KEY_NUM + "_pressed";

    // POP弹出区域
    private static String RES_BG_KEY_POP = "backgroud_key_pop";

    // 删除按钮
    private static String RES_BG_KEY_DEL = "backgroud_key_del";

    private static String RES_BG_KEY_DEL_PRESSED = RES_BG_KEY_DEL + "_pressed";

    // 其他删除按钮
    private static String RES_BG_KEY_DEL_SUBNUMBER = "backgroud_key_del_subnumber";

    private static String RES_BG_KEY_DEL_SUBNUMBER_PRESSED = RES_BG_KEY_DEL_SUBNUMBER + "_pressed";

    private static String RES_BG_KEY_DEL_SYMBOL = "backgroud_key_del_symbol";

    private static String RES_BG_KEY_DEL_SYMBOL_PRESSED = RES_BG_KEY_DEL_SYMBOL + "_pressed";

    // 删除按钮的图标
    private static String RES_IMG_KEY_DEL = "image_key_del";

    // Logo图片
    private static String RES_IMG_LOGO = "image_logo";

    // 完成按钮
    private static String RES_BG_KEY_DONE = "backgroud_key_done";

    private static String RES_BG_KEY_DONE_PRESSED = RES_BG_KEY_DONE + "_pressed";

    // 完成的按钮
    private static String RES_BG_KEY_DONE_SUBNUMBER = "backgroud_key_done_subnumber";

    private static String RES_BG_KEY_DONE_SUBNUMBER_PRESSED = RES_BG_KEY_DONE_SUBNUMBER + "_pressed";

    private static String RES_BG_KEY_DONE_SYMBOL = "backgroud_key_done_symbol";
    private static String RES_BG_KEY_DONE_SYMBOL_PRESSED = RES_BG_KEY_DONE_SYMBOL + "_pressed";

    // 空格的按钮
    private static String RES_BG_KEY_SPACE = "backgroud_key_space";

    private static String RES_BG_KEY_SPACE_PRESSED = RES_BG_KEY_SPACE + "_pressed";

    private static String RES_IMG_SHIFT_FN = "image_shift_fn";

    private static String RES_IMG_SHIFT_FA = "image_shift_fa";

    private static String RES_IMG_SHIFT_SY = "image_shift_sy";

    private static String RES_IMG_KEY_CANCEL = "image_key_cancel";

    private static String RES_IMG_KEY_CANCEL_PRESSED = RES_IMG_KEY_CANCEL + "_pressed";

    private static String RES_BG_TOP_BAR = "backgroud_topBar";

    /**
     * Each table is indexed by the code minus the first code of its row, so the lengths (10, 9, 7)
     * must match the code runs above.
     */
    public static final char[] LETTERS_ROW1 = new char[]{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'};

    public static final char[] LETTERS_ROW2 = new char[]{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'};

    public static final char[] LETTERS_ROW3 = new char[]{'z', 'x', 'c', 'v', 'b', 'n', 'm'};

    /**
     * Symbol rows 1 to 3 hold nine characters each and row 4 holds five, one per code in the
     * matching block.
     */
    public static final char[] SYMBOLS_ROW1 = new char[]{'!', '@', '#', '$', '%', '^', '&', '(', ')'};

    public static final char[] SYMBOLS_ROW2 = new char[]{'-', '_', '+', '{', '}', '[', ']', '<', '>'};

    public static final char[] SYMBOLS_ROW3 = new char[]{':', ';', '"', '\'', ',', '.', '?', '=', '*'};

    public static final char[] SYMBOLS_ROW4 = new char[]{'/', '\\', '|', '~', '`'};

    /**
     * Returns "" for codes outside every range. Letters are looked up by row and upper-cased with
     * the default locale only when uppercaseEnabled is set; symbols ignore that flag. For example,
     * 1005 gives index 1005 − 1001 = 4 into LETTERS_ROW1, so "t" or "T"; 1030 gives index 1030 −
     * 1027 = 3 into SYMBOLS_ROW1, so "$".
     */
    private static String keyToText(int keyCode, boolean uppercaseEnabled) {
        String t = "";

        if (keyCode >= KEY_DIGIT_FIRST && keyCode <= KEY_DIGIT_LAST) {
            // Digit codes map by offset: 995 gives '0' + 4, the text "4".
            return String.valueOf((char) ('0' + (keyCode - KEY_DIGIT_FIRST)));
        } else if (keyCode >= KEY_LETTER_Q && keyCode <= KEY_LETTER_M) {
            if (keyCode >= KEY_LETTER_Q && keyCode <= KEY_LETTER_P) {
                t = String.valueOf(KeyCodes.LETTERS_ROW1[keyCode - KEY_LETTER_Q]);
            } else if (keyCode >= KEY_LETTER_A && keyCode <= KEY_LETTER_L) {
                t = String.valueOf(KeyCodes.LETTERS_ROW2[keyCode - KEY_LETTER_A]);
            } else if (keyCode >= KEY_LETTER_Z && keyCode <= KEY_LETTER_M) {
                t = String.valueOf(KeyCodes.LETTERS_ROW3[keyCode - KEY_LETTER_Z]);
            }
            if (uppercaseEnabled) {
                return t.toUpperCase(Locale.getDefault());
            }
            return t;
        } else if (keyCode >= KEY_SYMBOL_FIRST && keyCode <= KEY_END) {
            if (keyCode >= KEY_SYMBOL_FIRST && keyCode < KEY_DASH_FIRST) {
                t = String.valueOf(KeyCodes.SYMBOLS_ROW1[keyCode - KEY_SYMBOL_FIRST]);
            } else if (keyCode >= KEY_DASH_FIRST && keyCode < KEY_COLON_FIRST) {
                t = String.valueOf(KeyCodes.SYMBOLS_ROW2[keyCode - KEY_DASH_FIRST]);
            } else if (keyCode >= KEY_COLON_FIRST && keyCode < KEY_SLASH_FIRST) {
                t = String.valueOf(KeyCodes.SYMBOLS_ROW3[keyCode - KEY_COLON_FIRST]);
            } else if (keyCode >= KEY_SLASH_FIRST && keyCode < KEY_END) {
                t = String.valueOf(KeyCodes.SYMBOLS_ROW4[keyCode - KEY_SLASH_FIRST]);
            }
            // KEY_END itself passes the outer range check but none of the exclusive inner ones, so
            // it returns the empty t.
            return t;
        }
        return "";
    }
}
