/*
 * Shows which other side is signed in, using the cached online status of the current account, and
 * lets the user change the mute-while-signed-in choice or end that session. Both actions go
 * through ConversationService. On success, the cached PCOnlineStatus and MXAPI's desktop login
 * status are updated, and for muting the chat manager's online status listener is told as well.
 * The screen closes straight away when no status is cached or neither side is online.
 */
package com.welbefen.kit.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.utils.ResourceUtil;

/**
 * The desktop (or web) session seen from the phone, opened from the chat list's banner: which
 * side is logged in, whether the phone keeps quiet while it is, and logging that side out.
 */
public class PCLoginStatusActivity extends RootActivity {

    private final ConversationService conversationService = new ConversationService();

    private CheckBox muteBox;

    private int accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_pc_login_status);
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // With no current user, the id falls back to 0 and the cache is read under that id.
        accountId = account != null ? account.getAccount_id() : 0;
        PCOnlineStatus status = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
        // Either side being online keeps the screen open; with neither, there is nothing to show.
        if (status == null || (!status.isPc_online() && !status.isWeb_online())) {
            finish();
            return;
        }
        // The desktop side takes precedence, so with both online the text and the button name the
        // desktop.
        String side = getString(status.isPc_online() ? R.string.mx_pc_login_status_other_login_side_pc
                : R.string.mx_pc_login_status_other_login_side_web);
        ((TextView) findViewById(R.id.pc_login_status_text)).setText(
                String.format(getString(R.string.mx_pc_login_status_has_logged), side, ResourceUtil.getAppName(this)));

        ((ImageButton) findViewById(R.id.pc_login_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        muteBox = (CheckBox) findViewById(R.id.pc_login_mute);
        // The box is set before its listener is attached, so this first value does not trigger a
        // server call.
        muteBox.setChecked(status.isMute_if_desktop_login());
        muteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeMute(isChecked);
            }
        });

        Button logout = (Button) findViewById(R.id.pc_login_logout);
        logout.setText(String.format(getString(R.string.mx_pc_login_status_logout), side));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDesktop();
            }
        });
    }

    /**
     * The server keeps the choice; once it has, the phone's notifications follow it and the chat
     * list's banner is told.
     */
    private void changeMute(final boolean mute) {
        conversationService.muteIfDesktopLogin(mute, new WBViewCallBack(this) {
            @Override
            public void success(Object returnValue) {
                // The cached status is changed in place and stored again. If it has gone
                // meanwhile, only the notification calls below run.
                PCOnlineStatus status = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
                if (status != null) {
                    status.setMute_if_desktop_login(mute);
                    MXCacheManager.getInstance().setPCOnlineStatus(status, accountId);
                }
                // The value passed is the inverse of mute, so unmuting sends true, the same value
                // the logout path sends.
                MXAPI.getInstance(PCLoginStatusActivity.this).setDesktopLoginStatus(PCLoginStatusActivity.this,
                        accountId, !mute);
                ChatManager.OnlineStatusChangeListener listener =
                        MXUIEngine.getInstance().getChatManager().getOnlineStatusChangeListener();
                if (listener != null) {
                    listener.muteNewMessageNotification(mute);
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                // The box is reset with its listener detached, so undoing the tick sends no second
                // request. The same listener is then attached again.
                muteBox.setOnCheckedChangeListener(null);
                muteBox.setChecked(!mute);
                muteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changeMute(isChecked);
                    }
                });
            }
        });
    }

    /**
     * Logs the other side out; the phone then notifies again and the screen closes (the push
     * brings the new status to the banner).
     */
    private void logoutDesktop() {
        conversationService.kickOffDesktop(new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object returnValue) {
                // A new status replaces the cached one and carries over only the mute choice.
                // Every other field keeps the value a new PCOnlineStatus starts with.
                PCOnlineStatus status = new PCOnlineStatus();
                PCOnlineStatus old = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
                if (old != null) {
                    status.setMute_if_desktop_login(old.isMute_if_desktop_login());
                }
                MXCacheManager.getInstance().setPCOnlineStatus(status, accountId);
                MXAPI.getInstance(PCLoginStatusActivity.this).setDesktopLoginStatus(PCLoginStatusActivity.this,
                        accountId, true);
                finish();
            }
        });
    }
}
