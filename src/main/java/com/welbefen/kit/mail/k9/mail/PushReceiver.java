/*
 * Callback interface that push code uses to report folder syncs, arrived, removed or flag-changed
 * messages and errors, and to obtain a context, per-folder push state and a wake-lock-held sleep.
 */
package com.welbefen.kit.mail.k9.mail;

import android.content.Context;

import com.welbefen.kit.mail.k9.helper.power.TracingPowerManager;

import java.util.List;

/**
 * Classes that wish to create a pusher instance should implement this interface.
 */
public interface PushReceiver {
    void syncFolder(Folder folder);
    void messagesArrived(Folder folder, List<Message> messages);
    void messagesRemoved(Folder folder, List<Message> messages);
    void messagesFlagsChanged(Folder folder, List<Message> messages);
    void pushError(String errorMessage, Exception e);
    void sleep(TracingPowerManager.TracingWakeLock wakeLock, long millis);
    String getPushState(String folderName);
    void setPushActive(String folderName, boolean enabled);
    Context getContext();
}
