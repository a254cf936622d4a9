package com.welbefen.kit.mail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CustomConversationCreater;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.FontSizes;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.controller.MessagingListener;
import com.welbefen.kit.mail.k9.mail.LoginExtraInfo;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.service.MailService;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The kit's entry to mail: whether the built-in mail app is on, its app id, its settings, the
 * background checks, new-mail notifications and each account's entry in the chat list (custom
 * key "mxmail://" plus the address). Settings live in the mail {@link Preferences}.
 */
public class MXMail {
    public static Application app;

    public static boolean DEBUG = false;

    /**
     * When mail may be fetched in the background.
     */
    public enum BACKGROUND_OPS {
        ALWAYS, NEVER, WHEN_CHECKED_AUTO_SYNC
    }

    private static final String KEY_DEBUG = "enableDebugLogging";
    private static final String KEY_BACKGROUND_OPS = "backgroundOperations";
    private static final String KEY_PREVIEW_LINES = "messageListPreviewLines";
    private static final String KEY_VOLUME_KEYS = "useVolumeKeysForListNavigation";
    private static final String KEY_MAIL_APP_ENABLE = "mailAppEnable";
    private static final String KEY_MAIL_APP_ID = "mailAppId";
    private static final String CONVERSATION_PREFIX = "mxmail://";
    private static final String NOTIFICATION_CHANNEL = "mx_mail";

    private static BACKGROUND_OPS backgroundOps = BACKGROUND_OPS.WHEN_CHECKED_AUTO_SYNC;
    private static int messageListPreviewLines = 2;
    private static boolean useVolumeKeysForListNavigation = false;
    private static final FontSizes fontSizes = new FontSizes();
    private static HashMap<String, LoginExtraInfo> loginExtraInfoHashMap;

    private static MXMail instance;

    public static synchronized MXMail getInstance() {
        if (instance == null) {
            instance = new MXMail();
        }
        return instance;
    }

    /**
     * Keeps the application, reads the settings and starts listening to the mail controller, once.
     */
    private static synchronized void init(Context context) {
        if (app != null) {
            return;
        }
        app = (Application) context.getApplicationContext();
        SharedPreferences prefs = storage(app);
        DEBUG = prefs.getBoolean(KEY_DEBUG, false);
        backgroundOps = BACKGROUND_OPS.valueOf(prefs.getString(KEY_BACKGROUND_OPS, BACKGROUND_OPS.WHEN_CHECKED_AUTO_SYNC.name()));
        messageListPreviewLines = prefs.getInt(KEY_PREVIEW_LINES, 2);
        useVolumeKeysForListNavigation = prefs.getBoolean(KEY_VOLUME_KEYS, false);
        fontSizes.load(prefs);
        MessagingController.getInstance(app).addListener(new MessagingListener() {
            @Override
            public void accountChanged(Context context, Account account) {
                refreshConversation(context, account);
            }

            @Override
            public void synchronizeMailboxFinished(Account account, String folder, int total, int newMessages) {
                if (folder.equals(account.getInboxFolderName())) {
                    refreshConversation(app, account);
                    if (newMessages > 0 && account.isNotifyNewMail()) {
                        notifyNewMail(app, account, newMessages);
                    }
                }
            }
        });
    }

    private static SharedPreferences storage(Context context) {
        return Preferences.getPreferences(context).getPreferences();
    }

    /**
     * Writes the global mail settings into the editor; the caller commits.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_DEBUG, DEBUG);
        editor.putString(KEY_BACKGROUND_OPS, backgroundOps.name());
        editor.putInt(KEY_PREVIEW_LINES, messageListPreviewLines);
        editor.putBoolean(KEY_VOLUME_KEYS, useVolumeKeysForListNavigation);
        fontSizes.save(editor);
    }

    public static BACKGROUND_OPS getBackgroundOps() {
        return backgroundOps;
    }

    /**
     * Sets when mail may be fetched in the background; true when that changed.
     */
    public static boolean setBackgroundOps(BACKGROUND_OPS ops) {
        BACKGROUND_OPS old = backgroundOps;
        backgroundOps = ops;
        return old != ops;
    }

    public static int messageListPreviewLines() {
        return messageListPreviewLines;
    }

    public static FontSizes getFontSizes() {
        return fontSizes;
    }

    public static boolean useVolumeKeysForListNavigationEnabled() {
        return useVolumeKeysForListNavigation;
    }

    /**
     * Login names and mail domains of kit users whose mail login differs from their address, by
     * kit account id; null when the server gave none.
     */
    public static HashMap<String, LoginExtraInfo> getLoginExtraInfoHashMap() {
        return loginExtraInfoHashMap;
    }

    /**
     * The directory attachments are saved to.
     */
    public static String getAttachmentDefaultPath() {
        String root = MXKit.getInstance().getKitConfiguration() != null
                ? MXKit.getInstance().getKitConfiguration().getMailDownloadRoot() : null;
        if (root == null) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/welbefen/mail_download/";
        }
        new File(root).mkdirs();
        return root;
    }

    /**
     * Whether mail links and contacts' addresses open the built-in mail app.
     */
    public static boolean isMailAppEnable(Context context) {
        init(context);
        return storage(context).getBoolean(KEY_MAIL_APP_ENABLE, false);
    }

    public static void setMailAppUnable(Context context, boolean enable) {
        init(context);
        storage(context).edit().putBoolean(KEY_MAIL_APP_ENABLE, enable).commit();
    }

    /**
     * Starts (or stops) the regular mail checks.
     */
    public static void setMailServices(Context context, boolean enable) {
        init(context);
        if (enable) {
            MailService.actionReset(context, null);
        } else {
            MailService.actionCancel(context);
        }
    }

    /**
     * Runs the regular mail checks while there are accounts.
     */
    public static void setServicesEnabled(Context context) {
        setMailServices(context, Preferences.getPreferences(context).getAccounts().length > 0);
    }

    /**
     * Marks the account (by its description, the address) as refused by its server.
     */
    public static void authFailed(Context context, String message, String description) {
        MXLog.log("mxmail", "[MXMail] authentication failed for {}: {}", description, message);
        PreferenceUtils.saveAuthFailedAccount(context, description);
    }

    /**
     * The Exchange push service says there is new mail for this address: the account's inbox is
     * fetched, which notifies the user.
     */
    public static void onMailNotify(Context context, String email, int count) {
        init(context);
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            if (account.getEmail() != null && account.getEmail().equalsIgnoreCase(email)) {
                MXLog.log("mxmail", "[MXMail] {} new mails for {}", count, email);
                MessagingController.getInstance(context).checkMail(account, null);
            }
        }
    }

    /**
     * Removes the new-mail notifications of every account.
     */
    public static void cancelMailNotify(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            nm.cancel(MessagingController.newMailNotificationId(account));
        }
    }

    private static void notifyNewMail(Context context, Account account, int newMessages) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.mx_mail_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, AppLoadingActivity.class);
        intent.putExtra("mail_accout_id", account.getEmail());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, account.getUuid().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.mx_mail_k9_icon)
                .setContentTitle(account.getDescription() != null ? account.getDescription() : account.getEmail())
                .setContentText(context.getString(R.string.mx_mail_notification_new_messages, newMessages))
                .setContentIntent(pending)
                .setAutoCancel(true);
        nm.notify(MessagingController.newMailNotificationId(account), builder.build());
    }

    /**
     * Creates or updates the account's entry in the chat list: its name, avatar, unread count in
     * the inbox and newest message.
     */
    private static void refreshConversation(Context context, Account account) {
        if (account.getEmail() == null) {
            return;
        }
        try {
            LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
            List<LocalStore.LocalMessage> messages = inbox.getMessages();
            Message latest = messages.isEmpty() ? null : messages.get(0);
            String appId = getInstance().getMailAppID(context);
            String avatar = new MXSharePreferenceUtils(context).getString("mail_slidingMenu" + account.getEmail(), null);
            if (TextUtils.isEmpty(avatar)) {
                avatar = MXPreferenceEngine.getInstance(context).getAppInfoAvatar(appId);
            }
            CustomConversationCreater creater = new CustomConversationCreater();
            creater.setUniqueKey(CONVERSATION_PREFIX + account.getEmail());
            creater.setName(account.getDescription() != null ? account.getDescription() : account.getEmail());
            creater.setAvatar(avatar);
            creater.setUnreadCount(inbox.getUnreadMessageCount());
            creater.setLastMessage(latest != null ? latest.getSubject() : "");
            creater.setLastMessageTime(latest != null && latest.getSentDate() != null
                    ? latest.getSentDate().getTime() : System.currentTimeMillis());
            creater.setNotify(account.isNotifyNewMail());
            creater.setDisplayOrder(MXPreferenceEngine.getInstance(context).getCustomConversationDisplayOrder(appId));
            final Context appContext = context.getApplicationContext();
            final CustomConversationCreater conversation = creater;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MXUIEngine.getInstance().getChatManager().createOrUpdateCustomConversation(appContext, conversation);
                }
            });
        } catch (MessagingException | RuntimeException e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * The app-center id of the mail app, as kept when it was last opened.
     */
    public String getMailAppID(Context context) {
        init(context);
        return storage(context).getString(KEY_MAIL_APP_ID, null);
    }

    /**
     * Whether the mail app has never been set up on this device.
     */
    public boolean isFtt(Context context) {
        return PreferenceUtils.isAPPFTT(context);
    }

    /**
     * Opens the mail app from the app center. The launch parameters may name the account to open
     * as "authority=address".
     */
    public void loadApp(Context context, MXAppInfo appInfo, String params) {
        init(context);
        SharedPreferences.Editor editor = storage(context).edit();
        if (appInfo != null && appInfo.getAppID() != null) {
            editor.putString(KEY_MAIL_APP_ID, appInfo.getAppID());
        }
        editor.putBoolean(KEY_MAIL_APP_ENABLE, true).commit();
        String account = null;
        if (!TextUtils.isEmpty(params)) {
            account = Uri.parse("mxmail://mail?" + params).getQueryParameter("authority");
        }
        AppLoadingActivity.loadApp(context, appInfo, account);
    }

    /**
     * The mail app was removed from the app center: mail links go to other apps again and the
     * background checks stop.
     */
    public void uninstall(Context context) {
        setMailAppUnable(context, false);
        setMailServices(context, false);
        cancelMailNotify(context);
    }

    /**
     * Stores again, in the current form, every account not yet stored since the app was upgraded.
     */
    public void fixAccountStoredKeyByUpgrade(Context context) {
        init(context);
        Preferences preferences = Preferences.getPreferences(context);
        for (Account account : preferences.getAccounts()) {
            if (!PreferenceUtils.isAccountStoreKey(context, account.getUuid())) {
                account.save(preferences);
                PreferenceUtils.saveAccountUpgrade(context, account.getUuid());
            }
        }
    }

    /**
     * Whether the address (or, for null, any account) is registered for Exchange push and so needs
     * logging out of it.
     */
    public boolean isNeedLogoutExchange(Context context, String email) {
        if (email != null) {
            return PreferenceUtils.isSupportExchangeNotify(context, email);
        }
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            if (PreferenceUtils.isSupportExchangeNotify(context, account.getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the Exchange push logout: no account is registered any more and no new-mail
     * notification stays.
     */
    public void clearMailNotification(Context context) {
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            PreferenceUtils.logoutExchangePushService(context, account.getEmail());
        }
        cancelMailNotify(context);
    }

    /**
     * Unread messages in the inboxes of all accounts.
     */
    public int queryMailUnreadCount(Context context) {
        int count = 0;
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            try {
                count += account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount();
            } catch (MessagingException e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        return count;
    }
}
