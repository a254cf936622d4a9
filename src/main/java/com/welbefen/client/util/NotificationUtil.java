/*
 * Builds and posts status-bar notices for chat and third-party messages through one shared path,
 * and cancels them. Both public posters make a tap intent and hand it to post. That method creates
 * the channel on Android 8 and later, wraps the intent in a PendingIntent keyed by the notice id,
 * and posts under that same id, so a new notice with an equal id replaces the old one.
 */
package com.welbefen.client.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.welbefen.client.ClientTabActivity;
import com.welbefen.client.LoadingActivity;
import com.welbefen.client.R;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.ChatMessage;

/**
 * The client's notifications in the status bar.
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "client_notice";

    /**
     * Every third-party notice shares this id, so each new one replaces the previous one instead
     * of stacking.
     */
    private static final int THIRD_APP_NOTICE_ID = 0x7100;

    public static void clearAllNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * A third-party app's message while the client is in the background: tapping it starts the
     * client, with the app's address as the intent's data.
     */
    public static void handleThirdAppNoticMsg(Context context, ChatMessage msg, String body, String appUrl) {
        Intent intent = new Intent(context, LoadingActivity.class);
        // Without an address, the tap only starts the client and carries no data.
        if (!TextUtils.isEmpty(appUrl)) {
            intent.setData(Uri.parse(appUrl));
        }
        post(context, THIRD_APP_NOTICE_ID, msg.getName(), body, msg.getCreatedTime(), intent);
    }

    /**
     * A chat message, one notification per conversation (its id is the notification's); tapping it
     * opens the conversation: in the main screen when it is up, else after the client's start.
     */
    public static void notifyChatMessage(Context context, ChatMessage msg) {
        Intent tap = new Intent(context, MXKit.getInstance().isClientTabIsExist() ? ClientTabActivity.class : LoadingActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running instance of the target in the task receives the
        // intent instead of a new copy being opened on top.
        tap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        post(context, msg.getChatID(), msg.getName(), msg.getContent(), msg.getCreatedTime(),
                tap.putExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID, msg.getChatID()));
    }

    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    private static void post(Context context, int id, String title, String text, long when, Intent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add another, so this can run
            // before every post.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The PendingIntent may start the activity from outside any task, so the intent needs a
        // new task.
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notice id doubles as the request code, which keeps one PendingIntent per
        // conversation, and UPDATE_CURRENT swaps in the newest extras.
        PendingIntent pending = PendingIntent.getActivity(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Falls back to a system chat icon when the application declares no icon.
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(id, builder.build());
    }
}
