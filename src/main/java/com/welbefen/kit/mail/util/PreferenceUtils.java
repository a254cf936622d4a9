/*
 * Keeps small flags and one send status number in a single private SharedPreferences file, each
 * under its own key. Account-scoped keys append the passed uuid straight after a fixed prefix.
 * Some keys also append "-" and the current user's id, so the same account under different
 * logged-in users gets separate entries. Every write uses commit, so it finishes before the method
 * returns. The methods that need the current user write nothing and return the default when there
 * is none.
 */
package com.welbefen.kit.mail.util;

import android.content.Context;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;

public class PreferenceUtils {

    /**
     * Name of the one preferences file that every method here reads and writes.
     */
    private static final String PREFERENCE_SYSTEM = "app_mail_preference";
    private static final String PREFERENCE_ITEM_AUTH_FAILED_ACCOUNT = "authFailedAccount";
    private static final String PREFERENCE_ITEM_IS_FORWARDED_FLAG = "isForwardedFlag";
    private static final String PREFERENCE_ITEM_BACK_FROM_DRAFT_FLAG = "backFromDraftFlag";
    private static final String PREFERENCE_ITEM_IS_FTT = "isAPPMAILFTT";
    private static final String PREFERENCE_ITEM_REGIST_EXCHANGE = "registExchange";
    private static final String PREFERENCE_MAIL_ACCOUNT_DB_UPGRADE = "accountUpgrade";
    private static final String PREFERENCE_MAIL_SENDING_MAIL_STATUS = "sendingMailStatus";

    /**
     * Writes false. isAPPFTT reads true until this has been called once and false from then on.
     */
    public static void saveAPPFTTStatus(Context context) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_IS_FTT, false).commit();
    }

    public static boolean isAPPFTT(Context context) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_ITEM_IS_FTT, true);
    }

    /**
     * The key is the prefix joined directly to the uuid, so uuid "a1" gives "isForwardedFlaga1". A
     * null uuid is joined as the text "null".
     */
    public static void saveForwardedFlag(Context context, String uuid) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_IS_FORWARDED_FLAG + uuid, true).commit();
    }

    public static boolean isHasForwardedFlag(Context context, String uuid) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_ITEM_IS_FORWARDED_FLAG + uuid, false);
    }

    /**
     * Writes false rather than removing the key. isBackFromDraftFlag also defaults to false, so a
     * reset flag reads the same as one never set.
     */
    public static void resetBackFromDraftFlag(Context context) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_BACK_FROM_DRAFT_FLAG, false).commit();
    }

    public static void saveBackFromDraftFlag(Context context) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_BACK_FROM_DRAFT_FLAG, true).commit();
    }

    public static boolean isBackFromDraftFlag(Context context) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_ITEM_BACK_FROM_DRAFT_FLAG, false);
    }

    /**
     * Writes false under the same prefix-plus-uuid key that saveForwardedFlag sets to true, so the
     * entry stays in the file.
     */
    public static void resetForwardedFlag(Context context, String uuid) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_IS_FORWARDED_FLAG + uuid, false).commit();
    }

    /**
     * The key is prefix, uuid, "-" and the user id, so uuid "u1" and user id "7" give
     * "authFailedAccountu1-7". With no current user nothing is written and any earlier value
     * stays.
     */
    public static void saveAuthFailedAccount(Context context, String uuid) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_AUTH_FAILED_ACCOUNT + uuid + "-" + currentUser.getId(), true).commit();
    }

    public static void resetAuthFailedAccount(Context context, String uuid) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_AUTH_FAILED_ACCOUNT + uuid + "-" + currentUser.getId(), false).commit();
    }

    /**
     * With no current user this returns false, the same as an account that was never flagged.
     */
    public static boolean isAuthFailedAccount(Context context, String uuid) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            return false;
        }
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_ITEM_AUTH_FAILED_ACCOUNT + uuid + "-" + currentUser.getId(), false);
    }

    //是否注册了推送服务
    public static void logoutExchangePushService(Context context, String uuid) {
        // Uses the same prefix-plus-uuid key that registerExchangePushService sets and
        // isSupportExchangeNotify reads. Unlike the auth flag, the key does not include the
        // current user.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_REGIST_EXCHANGE + uuid, false).commit();
    }

    public static void registerExchangePushService(Context context, String uuid) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_ITEM_REGIST_EXCHANGE + uuid, true).commit();
    }

    public static boolean isSupportExchangeNotify(Context context, String uuid) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_ITEM_REGIST_EXCHANGE + uuid, false);
    }

    //是否已经升级过数据库
    public static void saveAccountUpgrade(Context context, String uuid) {
        // Only ever writes true. Nothing in this class clears it, and isAccountStoreKey reads the
        // same key with a default of false.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_MAIL_ACCOUNT_DB_UPGRADE + uuid, true).commit();
    }

    public static boolean isAccountStoreKey(Context context, String uuid) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getBoolean(PREFERENCE_MAIL_ACCOUNT_DB_UPGRADE + uuid, false);
    }

    //保存邮件发送状态
    public static void saveSendingMessageStatus(Context context, String accountUUID, int status) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            return;
        }
        // The status is stored per account and per current user under prefix, account uuid, "-"
        // and user id.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putInt(PREFERENCE_MAIL_SENDING_MAIL_STATUS + accountUUID + "-" + currentUser.getId(), status).commit();
    }

    public static void clearSendingMessageStatus(Context context, String accountUUID) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            return;
        }
        // Writes 0, which is also the read default, so a cleared status reads the same as one
        // never saved.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).edit().putInt(PREFERENCE_MAIL_SENDING_MAIL_STATUS + accountUUID + "-" + currentUser.getId(), 0).commit();
    }

    public static int getMessageSendStatus(Context context, String accountUUID) {
        MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
        if (currentUser == null) {
            // With no current user this returns 0, the same value as a cleared status.
            return 0;
        }
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE).getInt(PREFERENCE_MAIL_SENDING_MAIL_STATUS + accountUUID + "-" + currentUser.getId(), 0);
    }
}
