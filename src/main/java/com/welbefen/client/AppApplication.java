package com.welbefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welbefen.client.location.LocationMapAdapter;
import com.welbefen.client.location.callBack.ClientLocationProvider;
import com.welbefen.client.util.NotificationUtil;
import com.welbefen.client.util.ResourceUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXApplication;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.push.assist.MXPushAssistKit;
import com.welbefen.kit.MXKitConfiguration;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.SafeConfig.SafeConfig;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.ui.chat.ChatManager;

/**
 * The client's application: sets the kit up against the configured server in the main process and
 * answers the kit's calls back into the client.
 */
public class AppApplication extends MXApplication {

    /** The broadcast that sends the main screen back to the login screen. */
    public static final String ACTION_FINISH = "finish";

    @Override
    public void onCreate() {
        super.onCreate();
        // In every other process of the app only the base setup runs; the kit and its listeners
        // are configured in the master process alone.
        if (!MXKit.isMasterProcess(this)) {
            return;
        }
        final MXKit kit = MXKit.getInstance();
        // Both server hosts and the client id are read from the configuration resources by name.
        kit.init(this, new MXKitConfiguration.Builder(this)
                .hostOptions(ResourceUtil.getConfString(this, "client_conf_http_host"),
                        ResourceUtil.getConfString(this, "client_conf_push_host"))
                .appClientId(ResourceUtil.getConfString(this, "client_app_client_id"))
                .appCenterAddButton(true)
                .callShowDefalut(true)
                .build());
        // The kit's listener is added to the detector, so the detector comes first.
        kit.initForeBackgroundDetector(this);
        kit.addKitMXForegroundListener(this);
        kit.initBackgroundDetector(this);
        SafeConfig.getInstance().init(this);
        new MXPushAssistKit().init(this);
        kit.setLocationProvider(new ClientLocationProvider(this));
        MXUIEngine.getInstance().getChatManager().setLocationMapAdapterLisener(new ChatManager.LocationMapAdapterLisener() {
            @Override
            public ChatManager.LocationMessageAdapter getAdapter() {
                return new LocationMapAdapter(AppApplication.this);
            }
        });
        kit.setupNotification(new MXKit.MXChatNotificationListener() {
            @Override
            public void onChatNotify(Context context, ChatMessage msg, boolean showInNotificationBar) {
                // Messages not meant for the notification bar get no notification here.
                if (showInNotificationBar) {
                    NotificationUtil.notifyChatMessage(context, msg);
                }
            }

            @Override
            public void onMessageRevoked(Context context, ChatMessage msg) {
                // Cancelled by the chat id, so the chat's notification goes with the revoked
                // message.
                NotificationUtil.cancel(context, msg.getChatID());
            }

            @Override
            public void dismissNotification(Context context, int id) {
                NotificationUtil.cancel(context, id);
            }
        });
        kit.setConflictListener(new MXKit.MXKitUserConflictListener() {
            @Override
            public void onUserConflict(MXError error) {
                backToLogin(error);
            }

            @Override
            public void onUserChangePassword(MXError error) {
                backToLogin(error);
            }
        });
        kit.setForceExitListener(new MXKit.MXKitForceExitListener() {
            @Override
            public void onForceExit() {
                // Session data is cleared before the broadcast, so the screens that react to it
                // find no saved token.
                clearMXComponents(AppApplication.this);
                // setPackage keeps the broadcast within this app.
                sendBroadcast(new Intent(ACTION_FINISH).setPackage(getPackageName()));
            }
        });
        kit.setMasterClearListener(new MXKit.MXKitMasterClearListener() {
            @Override
            public void onKitMasterClear() {
                clearMXComponents(AppApplication.this);
            }
        });
        kit.setScreenLockSrarusChagneListener(new MXKit.MXScreenLockStatusChangeListener() {
            @Override
            public boolean onStartMainView(Activity lock, boolean haveUnread, boolean showChatList, int chatId, String appUrl) {
                // Unlocked: the lock screen goes and the screen under it shows again (or what a tapped push named).
                lock.finish();
                // -999 is the no-chat value, the same default LoadingActivity reads for a missing
                // chat id; a chat goes before an app URL.
                if (chatId != -999) {
                    MXUIEngine.getInstance().getChatManager().autoEnterChat(lock, chatId);
                } else if (appUrl != null) {
                    MXUIEngine.getInstance().getAppCenterManager().launchAppByUrl(lock, appUrl);
                }
                return true;
            }

            @Override
            public void onReset(final Activity lock, boolean changeUser) {
                // The lock's fallback (password login, forgotten pattern, another user): logged out, to the login screen.
                kit.logout(lock, new MXKit.MXKitLogoutListener() {
                    @Override
                    public void onLogout() {
                        // Clearing waits for onLogout, after the kit has logged out; then the main
                        // screen and the lock close.
                        clearMXComponents(lock);
                        sendBroadcast(new Intent(ACTION_FINISH).setPackage(getPackageName()));
                        lock.finish();
                    }
                });
            }
        });
        kit.setMXUIListener(new MXKit.MXUIListener() {
            @Override
            public void switchToMainScreen(Context context) {
                Intent intent = new Intent(context, ClientTabActivity.class);
                // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP with SINGLE_TOP
                // reuses a running main screen instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }

            @Override
            public void reLaunchApp(Context context) {
                Intent intent = new Intent(context, LoadingActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen of the task, so the app starts over
                // at the loading screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * The session is over (logged out elsewhere, password changed, account taken by another device):
     * the reason is shown and the main screen goes back to the login screen.
     */
    private void backToLogin(MXError error) {
        // The toast is skipped when there is no message, but clearing and the broadcast always
        // happen.
        if (error != null && error.getMessage() != null) {
            Utils.toast(this, error.getMessage(), Toast.LENGTH_LONG);
        }
        clearMXComponents(this);
        sendBroadcast(new Intent(ACTION_FINISH).setPackage(getPackageName()));
    }

    /**
     * Drops what the logged-out session left: its saved token (so the next start shows the login
     * screen), its queued push data and its notifications.
     */
    public static void clearMXComponents(Context context) {
        MXPreferenceEngine.getInstance(context).deleteUserToken();
        MXKit.getInstance().clearPushData(context);
        NotificationUtil.clearAllNotification(context);
    }
}
