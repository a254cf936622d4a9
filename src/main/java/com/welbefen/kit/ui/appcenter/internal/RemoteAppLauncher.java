package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.CircleTopicsListActivity;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

/**
 * 云应用启动器
 *
 */

public class RemoteAppLauncher implements AppLauncher {
    @Override
    public void launch(Context context, AppInfo appInfo) {

    }

    /**
     * The upgrade listener gets a success callback with null update info before the launch starts.
     * No password listener is passed on, so the verification step is skipped here.
     */
    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener listener, AppCenterManager.OnAPPUpgradeListener upgradeListener, String type) {
        if (upgradeListener != null) {
            upgradeListener.onGetUpdateInfoSuccess(null);
        }
        launchRemoteWebApp(context, appInfo, listener, null);
    }

    /**
     * If passwordVerityListener is non-null, this call only triggers verification and opens
     * nothing.
     */
    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener listener, AppCenterManager.OnAPPUpgradeListener upgradeListener, String type, AppCenterManager.OnPasswordVerityListener passwordVerityListener) {
        launchRemoteWebApp(context, appInfo, listener, passwordVerityListener);
    }

    private void launchRemoteWebApp(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener listener, AppCenterManager.OnPasswordVerityListener passwordVerityListener) {
        // A password listener takes over the whole launch: verification is requested and the
        // method returns before any logging or activity start.
        if (passwordVerityListener != null) {
            passwordVerityListener.onHandleVerity();
            return;
        }
        // A null or empty URL ends the launch silently, with no callback to the listener.
        if (android.text.TextUtils.isEmpty(appInfo.getUrl())) {
            return;
        }

        if (appInfo.getUrl().startsWith("#")) {
            launchInsideUrlApp(context, appInfo);
        } else if (appInfo.getUrl().startsWith("launchApp://")) {
            MXUIEngine.getInstance().getAppCenterManager().launchAppByUrl(context, appInfo.getUrl());
        } else {
            Intent intent = new Intent(context, MXWebActivity.class);
            //相对地址修改成绝对地址
            String url = appInfo.getUrl();
            if (TextUtils.isEmpty(url) || url.startsWith("http")) {
                intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
            } else {
                url = MXKit.getInstance().getKitConfiguration().getServerHost()+url;
                intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
            }
            intent.putExtra("launch_remote_web_app", true);
            // The listener can change the intent before the launch is logged and the activity
            // starts.
            if (listener != null) {
                listener.handleIntent(intent);
            }
            new AppCenterService().logAppLaunch(context, appInfo.getOid());
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android refuses the start.
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 自定义url加载页面地址
     * ocu #ocus/uid  跳转到ocu单聊界面
     * topics  #topics/topicId 跳转到话题详情界面，不带topicId跳转到话题列表界面
     *
     * @param context
     * @param appInfo
     */
    private void launchInsideUrlApp(Context context, AppInfo appInfo) {
        String url = appInfo.getUrl();
        // For "#ocus/42", split gives ["#ocus", "42"] and "42" is the OCU id. Nothing happens when
        // there is no current user or identity.
        if (url.startsWith("#ocus")) {
            final String[] split = url.split("/");
            final UserAccount user = MXCacheManager.getInstance().getCurrentUser();
            if (user != null && user.getCurrentIdentity() != null) {
                final int currentUserID = user.getCurrentIdentity().getId();
                ConversationOcuInfo ocuInfo = MXCacheManager.getInstance().cachedOcuinfo(currentUserID, split[1]);
                // On a cache miss the owner is requested from the server. The launch is logged
                // only after that request succeeds, and the owner's public person id becomes the
                // chat partner.
                if (ocuInfo == null) {
                    new ConversationService().requestOCUOwnerDetailByOcuID(split[1], currentUserID, new WBViewCallBack(context) {
                        @Override
                        public void success(Object result) {
                            super.success(result);
                            ConversationOCUOwner owner = (ConversationOCUOwner) result;
                            new AppCenterService().logAppLaunch(context, appInfo.getOid());
                            startOcuConversation(context, owner.getPublic_person_id(), currentUserID);
                        }
                    });
                } else {
                    new AppCenterService().logAppLaunch(context, appInfo.getOid());
                    startOcuConversation(context, ocuInfo.getOcuUserID(), currentUserID);
                }
            }
        } else if (url.startsWith("#topics")) {
            final String[] split = url.split("/");
            // "#topics" alone opens the topic list. "#topics/7" opens topic 7's detail page, with
            // the numeric id parsed from the second segment.
            if (split.length == 1) {
                Intent intent = new Intent(context, CircleTopicsListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                int topicId = Integer.valueOf(split[1]);
                Intent intent = new Intent(context, TopicsDetailActivity.class);
                intent.putExtra("topic_id", topicId);
                // The title extra is a fixed string resource, not the topic's own name.
                intent.putExtra("topic_name", context.getString(R.string.mx_toast_topic_detail));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 跳转至ocu单聊页面
     * 如果本地没有该单聊，需要获取会话信息
     *
     * @param context
     * @param ocuUserId
     * @param currentUserID
     */
    private void startOcuConversation(final Context context, final int ocuUserId, final int currentUserID) {
        // The local database is searched first for a one-to-one conversation between the OCU user
        // and the current user. If one is found, WBSysUtils processes its unread messages before
        // the chat opens. If not, it is requested from the server behind a progress dialog.
        final Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByInterlocutor(ocuUserId, currentUserID, null, false);
        final Intent intent = new Intent(context, ConversationActivity.class);
        if (conversation != null) {
            intent.putExtra("conversation_object", conversation);
            WBSysUtils.handleUnreadMessage(context, conversation, intent);
            context.startActivity(intent);
        } else {
            new ConversationService().requestConversationByOcu(ocuUserId, new WBViewCallBack(context, true, context.getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                @Override
                public void success(Object result) {
                    Conversation conversation = (Conversation) result;
                    if (conversation != null) {
                        // The fetched conversation is marked as draft "true" before it is put into
                        // the already built intent. A null result opens nothing.
                        conversation.setDraft("true");
                        intent.putExtra("conversation_object", conversation);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                }
            });
        }
    }

}
