/*
 * Collects conversation-level helpers for the chat screens: choosing which app-center apps appear
 * in a conversation's "more" panel, and searching a conversation's stored messages by text or by a
 * date window. Both searches first resolve the current account identity from the cache manager and
 * fall back to id 0 when there is no user or identity. They then pass that id, with the
 * conversation id, to the database helper. The date search does not return its matches; when it
 * finds any, it opens ConversationActivity positioned at the first one.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppDetailConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

import java.util.Calendar;
import java.util.List;

/**
 * A lazily created, process-wide singleton with no per-instance state, so all callers share one
 * stateless helper.
 */
public class ConversationController {

    private static ConversationController instance;
    private static Object                 lock = new Object();

    /**
     * The first call creates the instance while holding lock; later calls return the stored
     * instance without locking.
     */
    public static ConversationController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new ConversationController();
            }
        }

        return instance;
    }

    /**
     * The location key is chosen in priority order: an OCU conversation wins even if it is also
     * multi-user, and only then does multi-user versus single decide. The list comes unchanged
     * from AppCenterController for that location.
     */
    public List<AppInfo> getAppsInMore(Context context, Conversation conversation) {

        String location = null;

        if (conversation.isOCUConversation()) {
            location = AppDetailConfig.APP_LOCATION_IMMORE_OCU;
        } else {
            if (conversation.isMultiUser()) {
                location = AppDetailConfig.APP_LOCATION_IMMORE_MUTI;
            } else {
                location = AppDetailConfig.APP_LOCATION_IMMORE_SINGLE;
            }
        }

        List<AppInfo> apps = AppCenterController.getInstance().getAppsByLocation(context, location);

        return apps;
    }

    /**
     * Both calendars become epoch milliseconds for the range query. If the query finds nothing, or
     * the conversation row is missing for this account, the method returns without opening
     * anything.
     */
    public void handleConversationMsgListByDate(Context context, Calendar calendarStar, Calendar calendarEnd, int conversationID) {

        long startCal = calendarStar.getTimeInMillis();
        long endCal = calendarEnd.getTimeInMillis();
        UserAccount account  = MXCacheManager.getInstance().getCurrentUser();

        int accountID = 0;
        if(account != null && account.getCurrentIdentity() != null){
            accountID = account.getCurrentIdentity().getId();
        }
        List<ConversationMessage> searchResult = DBStoreHelper.getInstance(context).queryConversationMsgByMillis(startCal, endCal, accountID, conversationID);
        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationID, accountID);
        if (searchResult.size() != 0 && conversation != null) {
            // The first returned message becomes the last-read row, so the opened conversation
            // starts there; which message is first depends on the query's ordering.
            conversation.setLast_msg_row_id(searchResult.get(0).getId());
            conversation.setSearchResult(true);
            Intent it = new Intent(context, ConversationActivity.class);
            // Unread handling runs before the conversation is attached, so the attached object
            // carries whatever this call changes on it.
            WBSysUtils.handleUnreadMessage(context, conversation, it);
            it.putExtra("conversation_object", conversation);
            context.startActivity(it);
        }

    }

    /**
     * Returns the database helper's matches for searchStr within one conversation of the current
     * identity, with the same id-0 fallback as the date search.
     */
    public List<ConversationMessage> handleSearchConversationMsf(Context context, int conversationID, String searchStr) {
        UserAccount account  = MXCacheManager.getInstance().getCurrentUser();

        int accountID = 0;
        if(account != null && account.getCurrentIdentity() != null){
            accountID = account.getCurrentIdentity().getId();
        }
        return DBStoreHelper.getInstance(context).queryConversationMsgByCondition(searchStr, accountID, conversationID);
    }

}
