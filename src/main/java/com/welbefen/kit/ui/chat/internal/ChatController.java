/*
 * Singleton controller that the chat screens call for conversation work: building local plugin,
 * screenshot-notice and secret-chat system messages, saving them through DBStoreHelper and
 * ConversationMessageCache, and setting a conversation refresh mark. It runs a paged history sync
 * in which each ConversationSynchronizer result updates conversation last messages, triggers a
 * throttled chat-list refresh and, when more data remains, calls the sync again from the last seen
 * seq and id. It also shows a pop-up for an image taken within the last minute and re-sends a
 * screenshot notice whose ids were saved in preferences. Input helpers insert expressions into the
 * registered edit text, and notifications go through a second throttle.
 */
package com.welbefen.kit.ui.chat.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.pop.ShotScreenPop;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationRecentImagePreviewActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.im.assist.ConversationSynchronizer;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.im.view.SpeechInputView;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.utils.Throttle;
import com.welbefen.kit.utils.ThrottleTask;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class ChatController {
  /**
   * Set by setSpeechInputView; addConversationEditContent hides it while it is visible, so that
   * the keyboard can take its place.
   */
  private SpeechInputView speechInputView;

  /**
   * Holder idiom: the JVM creates the instance once, on the first getInstance call, and class
   * initialisation makes that creation thread-safe.
   */
  private static class ChatControllerInstanceProvider {
    static ChatController instance = new ChatController();
  }

  /**
   * Field initialisers run before this body, so currentUserID starts at -999 and keeps that value
   * when no user or identity is cached yet; fixCustomConversationUserId can fill it in later.
   */
  private ChatController() {
    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
    if (account == null || account.getCurrentIdentity() == null) {
      return;
    }
    currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
  }

  public static ChatController getInstance() {
    return ChatControllerInstanceProvider.instance;
  }

  /**
   * -999 marks "no identity known". createScreenShotMessage and createSecretConversationMessage
   * use it as both the sender and the current user.
   */
  private int currentUserID = -999;

  /**
   * Registered by setTextContent; when null, addConversationEditContent does nothing.
   */
  private ConversationEditText textContent = null;
  /**
   * Throttle for the chat-list refresh tasks built in refreshChatList.
   */
  private Throttle messageThrottle = new Throttle(1, 1000, 800, true);
  /**
   * Separate throttle for the notification tasks built in onChatNotify, so notifications are not
   * held up by list refreshes.
   */
  private Throttle notifyThrottle = new Throttle(0, 0, 1000, true);
  private ConversationService conversationService = new ConversationService();

  /**
   * Wraps the plugin payload as JSON in a new "plugin_message" and hands it to
   * ConversationMessageSender as a text message. The callback receives the send result.
   */
  public void sendPluginMessage(MXChatPluginMessge messge, Context context,
      Conversation conversation, int current_user_id,
      ConversationMessageSender.ConversationMessageSendedCallBack callBack) {
    String bodyText = messge.toJsonString();
    ConversationMessage message =
        this.createNewPluginMessage(bodyText, conversation.getConversation_id(), current_user_id);
    ConversationMessageSender.getInstance().sendTextMessage(context, conversation, message,
        callBack);
  }

  /**
   * Does not send directly. It opens App2AppBlankActivity with the message as the "CUSTOM_MESSAGE"
   * extra, and that activity handles the send.
   */
  public void sendPluginMessage(MXChatPluginMessge messge, Context context, int current_user__id) {
    Intent intent = new Intent(context, App2AppBlankActivity.class);
    intent.putExtra("app2appType", 104);
    intent.putExtra("CUSTOM_MESSAGE", messge);
    context.startActivity(intent);
  }

  /**
   * Builds an unsent message in the SENDING state, with the given user as both current user and
   * sender and the current epoch milliseconds as created_at.
   */
  public ConversationMessage createNewPluginMessage(String bodyText, int conversation_id,
      int current_user_id) {
    ConversationMessage message = new ConversationMessage();
    message.setMessage_type("plugin_message");
    message.setConversation_id(conversation_id);
    message.setBody_text(bodyText);
    message.setCurrent_user_id(current_user_id);
    message.setSender_id(current_user_id);
    message.setCreated_at(String.valueOf(System.currentTimeMillis()));
    message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
    // The message id comes from the object's hashCode, so the message has an id before it is
    // stored.
    message.setMessage_id(message.hashCode());
    return message;
  }

  /**
   * Ids of zero or below return null without a database query.
   */
  public Conversation getConversationByID(Context context, int conversation_id,
      int current_user_id) {
    if (conversation_id > 0) {
      return DBStoreHelper.getInstance(context).queryConversationByID(conversation_id,
          current_user_id);
    }

    return null;
  }

  /**
   * Builds a NativeOperation from the URL and starts it through UrlAppLaunchHelper with no
   * callback.
   */
  public void launchPluginByUrl(Context context, String url) {
    NativeOperation o = new NativeOperation();
    o.construct(url);
    UrlAppLaunchHelper.getInstance().launch(context, o, null);
  }

  /**
   * Returns false when there is no current identity or the app is not stored for that identity.
   * Otherwise it returns what AppCenterController reports for the settings launch.
   */
  public boolean launchCustomSetting(Context context, String appID, int requestCode) {
    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
    if (account == null || account.getCurrentIdentity() == null) {
      return false;
    }
    int accountID = account.getCurrentIdentity().getId();
    AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(accountID, appID);
    if (appInfo == null) {
      return false;
    }
    return AppCenterController.getInstance().handleSettingLauncher(context, appInfo, requestCode);
  }


  /**
   * Re-reads the newest stored message of the conversation and writes it as the conversation's
   * last message. Nothing is written when the conversation has no messages.
   */
  public void updateConversationLastMessageByConversationID(Context context, int conversation_id,
      int current_user_id) {
    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
    ConversationMessage conversationMessage =
        dbStoreHelper.queryLastMessageByConversation(conversation_id, current_user_id);
    if (conversationMessage != null) {
      dbStoreHelper.updateConversationLastMessage(conversationMessage, conversation_id,
          current_user_id);
    }
  }

  /**
   * One page of the history sync. Starting from seq and messageId, it asks
   * ConversationSynchronizer for the next batch and also passes the missing seqs so that gaps can
   * be filled. The listener calls this method again until the synchronizer reports no further
   * data. Only the first call carries the caller's isFirstSync, because later calls pass false.
   */
  public void syncHistoryMessage(int seq, int messageId, final Context context,
      final WBViewCallBack wbViewCallBack, final boolean isFirstSync, final boolean force) {
    final UserAccount currentUserInfo = MXCacheManager.getInstance().getCurrentUser();

    // With no logged-in user, or when the permission check returns 1, the sync stops at once with
    // an error whose message is empty.
    if (currentUserInfo == null
        || MXAPI.getInstance(context).getCurrentUserPermission() == 1) {
      MXError mxError = new MXError();
      mxError.setMessage("");
      wbViewCallBack.failure(mxError);
      return;
    }

    // Seqs that the local store lacks for this account. They are sent with the page request.
    List<Integer> allMissingSeq =
        DBStoreHelper.getInstance(context).queryMissingMessageSeqs(currentUserInfo.getAccount_id());

    ConversationSynchronizer.getInstance().startSync(context, messageId, seq, allMissingSeq,
        isFirstSync, force, new ConversationSynchronizer.ConversationSyncListener() {
          @Override
          public void onResult(boolean needContinue, ConversationMessage lastMessage) {
            // The user captured at the start of the sync is checked again, because it may have
            // lost its identity before this callback arrives.
            if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
              return;
            }
            HashSet<Conversation> conversationHashSet =
                ConversationSynchronizer.getInstance().getAllIncomeConversations();
            // For each conversation that received messages in this page, the stored newest message
            // replaces the conversation's last message, but only when its id differs. This avoids
            // needless writes.
            for (Conversation conversation : conversationHashSet) {
              if (conversation == null) {
                continue;
              }
              ConversationMessage last_message =
                  DBStoreHelper.getInstance(context).queryLastMessageByConversation(
                      conversation.getConversation_id(), currentUserInfo.getCurrentIdentity().getId());
              if (last_message != null && last_message.getMessage_id() != conversation.getLast_msg_id()) {
                DBStoreHelper.getInstance(context).updateConversationLastMessage(last_message,
                    conversation.getConversation_id(), currentUserInfo.getCurrentIdentity().getId());
                conversation.updateLastMessage(last_message);
              }
            }

            // Runs through messageThrottle. The set is cleared afterwards so that the next page
            // collects only its own conversations.
            getInstance().refreshChatList(context);
            conversationHashSet.clear();

            // we need to continue to fetch data
            if (needContinue) {
              // The next page continues from the last message of this page. When there is none, it
              // falls back to the last seq and id kept in preferences for the account.
              if (lastMessage != null) {
                syncHistoryMessage(lastMessage.getSeq(), lastMessage.getMessage_id(), context,
                    wbViewCallBack, false, force);
              } else {
                int conversationLastMsgSeq =
                    MXPreferenceEngine.getInstance(context).getConversationLastMessageSeq(
                        currentUserInfo.getAccount_id());
                int conversationLastMsgId =
                    MXPreferenceEngine.getInstance(context).getConversationLastMessageID(
                        currentUserInfo.getAccount_id());
                syncHistoryMessage(conversationLastMsgSeq, conversationLastMsgId, context,
                    wbViewCallBack, false, force);
              }
            } else {
              // Last page: report success and let any custom push-click listener handle a pending
              // notification click.
              wbViewCallBack.success(null);
              MXKit.MXCustomPushNotificationClickListener listener =
                  MXKit.getInstance().getCustomPushNotificationClickListener();
              if (listener != null) {
                MXLog
                    .e("MXTabActivity", "[ConversationSynchronizer] startSync success handle");
                listener.handleNotificationClick(context);
              }
            }
          }

          @Override
          public void onFail() {
            wbViewCallBack.failure(new MXError());
            MXKit.MXCustomPushNotificationClickListener listener =
                MXKit.getInstance().getCustomPushNotificationClickListener();
            if (listener != null) {
              MXLog.e("MXTabActivity",
                  "[ConversationSynchronizer] startSync error handle");
              listener.handleNotificationClick(context);
            }
          }
        }, new WBViewCallBack(context) {
          // Request-level callback: forwards the result to the caller's callback and then notifies
          // the push-click listener, in the same way as the listener paths above.
          @Override
          public void success(Object obj) {
            wbViewCallBack.success(obj);
            MXLog.log("mxpush",
                "[MXKit][syncConversationMessage success setFromLastSeenFinished true");
            MXKit.MXCustomPushNotificationClickListener listener =
                MXKit.getInstance().getCustomPushNotificationClickListener();
            if (listener != null) {
              MXLog.e("MXTabActivity",
                  "[ConversationSynchronizer] startSync success callback handle");
              listener.handleNotificationClick(this.context);
            }
          }

          @Override
          public void failure(MXError mxError) {
            // The base failure handling runs first; then the code and message are logged and the
            // error is forwarded to the caller.
            super.failure(mxError);
            MXLog
                .log("mxpush", "[MXKit][syncConversationMessage error code  is {} ", mxError.getErrorCode());
            MXLog.log("mxpush", "[MXKit][syncConversationMessage error msg is {} ",
                mxError.getMessage());
            wbViewCallBack.failure(mxError);
            MXKit.MXCustomPushNotificationClickListener listener =
                MXKit.getInstance().getCustomPushNotificationClickListener();
            if (listener != null) {
              MXLog.e("MXTabActivity",
                  "[ConversationSynchronizer] startSync error callback handle");
              listener.handleNotificationClick(this.context);
            }
          }
        });
  }

  /**
   * Shows the pop-up only for a fresh image whose path differs from the last one shown, which
   * showRecentImagePop records. As a result, each new image is offered only once.
   */
  public void showRecentImagePopView(Context context, View view) {
    String imageInfo[] = getRecentImage(context);
    if ((imageInfo != null) && (imageInfo.length >= 2)) {
      GalleryItem item = new GalleryItem();
      item.setSdcardPath(imageInfo[0]);
      item.setLength(Long.parseLong(imageInfo[1]));
      if (imageInfo != null && !item.getSdcardPath().equals(MXSharePreferenceEngine.getRecentImage(context))) {
        showRecentImagePop(context, view, item);
      }
    }
  }

  /**
   * Returns {path, size in bytes as text} for the most recently added image, but only when its
   * DATE_TAKEN is at most 60000 ms before now. Example: taken 30 s ago gives diff 30000 and a
   * result; taken 90 s ago gives diff 90000 and null. An empty store also gives null.
   */
  private String[] getRecentImage(Context context) {
    String[] proj =
        {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA};

    String sortOrder = " date_added DESC ";
    Cursor cursor =
        context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "",
            null, sortOrder);
    // The finally block closes the cursor on every path, including the early return.
    try {
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        Long now = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
        String length =
            String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
        Long nowTime = Long.valueOf(System.currentTimeMillis());
        Long diff = nowTime - now;
        if (diff <= 60000) {
          return new String[] {path, length};
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Shows a thumbnail pop-up under parentView at offsets taken from dimension resources. The
   * pop-up closes after 20 seconds or on touch.
   */
  private void showRecentImagePop(final Context context, View parentView,
      final GalleryItem imageItem) {
    View contentView =
        LayoutInflater.from(context).inflate(R.layout.mx_pop_screen_shot, null);

    ImageView screenPic = (ImageView) contentView.findViewById(R.id.iv_pic_screen);
    // The thumbnail is loaded straight from the file path found in the media store.
    screenPic.setImageURI(Uri.fromFile(new File(imageItem.getSdcardPath())));

    final ShotScreenPop shotScreenPop =
        new ShotScreenPop(contentView, (int) context.getResources().getDimension(

            R.dimen.mx_available_imagepop_width),

            (int) context.getResources().getDimension(R.dimen.mx_available_imagepop_height));

    // compute the best size for popView
    contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    int[] locationArray = new int[2];
    parentView.getLocationOnScreen(locationArray);
    shotScreenPop.showAsDropDown(parentView,
        (int) context.getResources().getDimension(R.dimen.mx_available_imagepop_xoffset),

        (int) context.getResources().getDimension(R.dimen.mx_available_imagepop_yoffset));

    shotScreenPop.update();

    // The path is recorded once the pop-up is shown, so showRecentImagePopView will not offer the
    // same image again.
    MXSharePreferenceEngine.setRecentImage(context, imageItem.getSdcardPath());
    // 20 seconds auto dismiss
    Handler handler = new Handler(Looper.getMainLooper());
    // Posted on the main looper because the dismissal touches the view. It checks isShowing first,
    // so a pop-up already closed by touch is left alone.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (shotScreenPop != null && shotScreenPop.isShowing()) {
          shotScreenPop.dismiss();
        }
      }
    }, 20000);

    // if click popView then dismiss popView
    shotScreenPop.getContentView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Touching the pop-up closes it and opens the preview with request code 18. The context is
        // cast to Activity, so the caller must pass an Activity. Returning false leaves the touch
        // event unconsumed.
        shotScreenPop.dismiss();
        Intent intent =
            new Intent(context, ConversationRecentImagePreviewActivity.class);
        intent.putExtra("recent_image", imageItem);
        ((Activity) context).startActivityForResult(intent, 18);
        return false;
      }
    });
  }

  /**
   * Sends the screenshot notice through ConversationService only for a real, non-draft, non-OCU
   * conversation with a message. The service is called only when the interlocutor ids contain the
   * current identity id or the conversation is not multi-user. In every other case the method
   * returns without calling the callback.
   */
  public void sendScreenShotMessage(Context context, Conversation conversation,
      ConversationMessage message, WBViewCallBack wbViewCallBack) {
    int user_cantact_welbefen_account_id =
        MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    if (conversation == null) {
      return;
    }
    if (message == null) {
      return;
    }
    if (conversation.isDraft()) {
      return;
    }
    if (conversation.isOCUConversation()) {
      return;
    }
    String interlocutor_user_id = conversation.getInterlocutor_user_ids();
    // By Java precedence this reads as (ids present and containing the current id) OR not
    // multi-user. A one-to-one conversation therefore always passes.
    if (interlocutor_user_id != null
        && interlocutor_user_id.contains(String.valueOf(user_cantact_welbefen_account_id))
        || !conversation.isMultiUser()) {

      conversationService.sendhotScreenMessage(false, false, false, message, wbViewCallBack);
    }
  }

  /**
   * Builds the "screenshot taken" system notice with the current user's name and a formatted time,
   * and stores it locally. It then adds it to the message cache, makes it the conversation's last
   * message and sets the refresh mark. The returned message is what sendScreenShotMessage later
   * sends.
   */
  public ConversationMessage createScreenShotMessage(Context context, Conversation conversation) {
    ConversationMessage message = new ConversationMessage();
    SimpleDateFormat sdf =
        new SimpleDateFormat(context.getResources().getString(R.string.mx_date_format_m_d_h_m));
    String nowdate = sdf.format(System.currentTimeMillis());
    message.setBody_text(String.format(
        context.getResources().getString(R.string.mx_start_shotscreen),
        MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getName(), nowdate));
    message.setConversation_id(conversation.getConversation_id());
    message.setCurrent_user_id(currentUserID);
    message.setSender_id(currentUserID);
    message.setCreated_at(String.valueOf(System.currentTimeMillis()));
    message.setSystem("true");
    message.setMessage_type("system_message");
    message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
    message.setMessage_id(message.hashCode());
    // The local id gets an "a_" prefix on a 15-part value from WBSysUtils.
    message.setLocal_id("a_" + WBSysUtils.getConversationMsgLocalId(15));
    DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
    int row_id = dbHelper.insertLocalMessage(message);
    // The database row id is kept on the message so that later updates can find the stored row.
    message.setId(row_id);
    // With DESC message order the cache is filled newest-first, so the notice goes to the top;
    // otherwise it is appended.
    if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
      ConversationMessageCache.getInstance().addConversationMessageToTop(message);
    } else {
      ConversationMessageCache.getInstance().addConversationMessage(message);
    }
    dbHelper.updateConversationLastMessage(message, conversation.getConversation_id(), currentUserID);
    updateCurrentConversationState(dbHelper, conversation);
    MXContext.getInstance().saveConversationRefreshMark();
    return message;
  }

  /**
   * Only state 2 changes: it becomes 3 and is saved. Every other state is left unchanged and
   * nothing is written.
   */
  public void updateCurrentConversationState(DBStoreHelper dbHelper, Conversation converstion) {
    int current_conversation_state = converstion.getState();
    if (current_conversation_state == 2) {
      converstion.setState(3);
      dbHelper.updateConversationState(converstion);
    }
  }

  /**
   * Re-sends a screenshot notice whose failure was recorded in preferences as
   * "conversationId&messageId". For example, "12&abc" looks up conversation 12 and message "abc"
   * for the current identity. A negative conversation id discards the record. The record is
   * cleared only on success, so a skipped or failed send keeps it for the next check.
   */
  public void checkAndReSendFailScreenShotMessage(final Context context) {
    String failScreenShotInfo = MXSharePreferenceEngine.getFailScreenShotMsg(context);
    if (failScreenShotInfo != null) {
      String[] ids = failScreenShotInfo.split("&");
      int converstion_id = Integer.valueOf(ids[0]);
      if (converstion_id < 0) {
        MXLog
            .log("mxdebug", "[ChatController][checkAndReSendFailScreenShotMessage]Conversation_id  < 0  conversationID is {}",
                converstion_id);
        MXSharePreferenceEngine.setFailScreenShotMsg(context, null);
        return;
      }
      String mesage_id = ids[1];
      int current_user_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
      DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
      Conversation converstion =
          dbHelper.queryConversationByID(converstion_id, current_user_id);
      ConversationMessage message =
          dbHelper.queryMessageByID(mesage_id, current_user_id);
      ChatController.getInstance().sendScreenShotMessage(context, converstion, message,
          new WBViewCallBack(context) {
            @Override
            public void success(Object obj) {
              super.success(obj);
              MXSharePreferenceEngine.setFailScreenShotMsg(context, null);
              MXContext.getInstance().saveConversationRefreshMark();
            }
          });
    }
  }

  /**
   * Deletes every stored conversation of the current identity that includes the given user, then
   * sets the refresh mark so that the list is reloaded.
   */
  public void deleteAppointConversation(Context context, int currected_recepit_id) {
    int accountID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

    List<Conversation> conversations =
        DBStoreHelper.getInstance(context).queryContainUserConversation(accountID,
            currected_recepit_id);
    for (Conversation conversation : conversations) {
      DBStoreHelper.getInstance(context).deleteConversation(conversation);
    }
    MXContext.getInstance().saveConversationRefreshMark();
  }

  /***
   * send a broadcast to refresh chat list
   */
  public void refreshChatList(final Context context) {
    // Runs under messageThrottle. If a conversation is open (its id is not -999), its unread count
    // is reset to 0 before the refresh broadcast. The broadcast requires the app's signature
    // permission, so only receivers holding it get the message.
    ThrottleTask task=new ThrottleTask("message", context) {
      @Override
      public void run() {
        try {
          int id = MXContext.getInstance().getCurrentConversationID();
          if (id != -999) {
            UserAccount account = MXCacheManager.getInstance().getCurrentUser();
            if (account == null || account.getCurrentIdentity() == null) {
              return;
            }
            int accountID = account.getCurrentIdentity()
              .getId();
            Conversation conversation =
                DBStoreHelper.getInstance(context).queryConversationByID(id, accountID);
            if (conversation != null) {
              DBStoreHelper.getInstance(context).updateConversationUnread(conversation, 0);
            }
          }
          Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
          getContext().sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        } catch (Exception e) {
          MXLog.e("mx_app_warning", e);
        }
      }
    };
    messageThrottle.execute(task);
  }

  /**
   * The message and the existence flag are stored on the task before it runs. The listener then
   * reads them through the task's getters, because the task may run later under notifyThrottle.
   */
  public void onChatNotify(final Context context, ChatMessage message, boolean isConversationExist) {
    NotifyThrottleTask task = new NotifyThrottleTask("notify",context) {
      @Override
      public void run() {
        try {
          MXKit.MXChatNotificationListener listener = MXKit.getInstance().getChatNotifyListener();
          if (listener != null) {
            listener.onChatNotify(getContext(), getNotifyMessage(), isConversationIsExist());
          }
        } catch (Exception e) {
          MXLog.e("mx_app_warning", e);
        }
      }
    };
    task.setNotifyMessage(message);
    task.setConversationIsExist(isConversationExist);
    notifyThrottle.execute(task);
  }

  /**
   * Refreshes the cached currentUserID from the current identity and, once that id is known, has
   * DBStoreHelper rewrite custom conversations to that user id. Without a user or identity the
   * cached id is left as it is.
   */
  public void fixCustomConversationUserId(Context context) {
    if (MXCacheManager.getInstance().getCurrentUser() == null || MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity() == null) {
      return;
    }
    currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    MXLog.log("mxdebug", "[ChatController][fixCustomConversationUserId]currentUserID is {} ", currentUserID);
    if (currentUserID != -999) {
      DBStoreHelper.getInstance(context).fixCustomConversationUserId(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity()
        .getId());
    }
  }

  public void setTextContent(ConversationEditText textContent) {
    this.textContent = textContent;
  }

  public void setSpeechInputView(SpeechInputView speechInputView){
    this.speechInputView = speechInputView;
  }

  /**
   * Inserts the expression at the cursor of the input box and shows the soft keyboard.
   */
  public void addConversationEditContent(final Context context, final String expression) {
    if (textContent != null) {
      new Handler(context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (speechInputView != null && speechInputView.getVisibility() == View.VISIBLE) {
            speechInputView.setViewVisibility(View.GONE);
          }
          // The cursor position is read before focus and keyboard changes, so the insert lands
          // where the caret was.
          int index = textContent.getSelectionStart();
          textContent.requestFocus();
          InputMethodManager imm =
              (InputMethodManager) textContent.getContext().getSystemService(
                  Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(textContent, InputMethodManager.SHOW_FORCED);
          // The expression is parsed as HTML and its smiley codes are turned into image spans
          // sized to the edit text's font.
          SpannableStringBuilder builder =
              ConversationSmileyConversionUtil.getInstace(context).getExpressionStringByBuilder(
                  context, (SpannableStringBuilder) Html.fromHtml(expression),
                  textContent.getTextSize());
          textContent.getText().insert(index, builder);
        }
      });
    }
  }

  /**
   * Adds the secret-chat tip once per conversation. A system message for the same conversation
   * whose localAttach_json is "true" counts as an existing tip and stops the method. A null query
   * result also stops it.
   */
  public void createSecretConversationMessage(Context context, Conversation conversation) {
    DBStoreHelper helper = DBStoreHelper.getInstance(context);
    List<ConversationMessage> systemMessages =
        helper.queryMessageListByMessageType(currentUserID,
            "system_message");
    if (systemMessages == null) {
      return;
    }
    for (ConversationMessage message : systemMessages) {
      if (message.getConversation_id() == conversation.getConversation_id()
          && "true".equals(message.getLocalAttach_json())) {
        return;
      }
    }
    ConversationMessage message = new ConversationMessage();
    message.setBody_text(context.getString(R.string.mx_secret_converastion_top_tip));
    message.setConversation_id(conversation.getConversation_id());
    message.setCurrent_user_id(currentUserID);
    message.setSender_id(currentUserID);
    message.setCreated_at(String.valueOf(System.currentTimeMillis()));
    message.setSystem("true");
    message.setIs_secret_chat("true");
    // This "true" marker is what the duplicate check above looks for.
    message.setLocalAttach_json("true");
    message.setMessage_type("system_message");
    message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
    message.setMessage_id(message.hashCode());
    int row_id = helper.insertLocalMessage(message);
    message.setId(row_id);
    // Unlike createScreenShotMessage, the tip always goes to the top of the cache, whatever the
    // message order.
    ConversationMessageCache.getInstance().addConversationMessageToTop(message);
    helper.updateConversationLastMessage(message, conversation.getConversation_id(), currentUserID);
    updateCurrentConversationState(helper, conversation);
    MXContext.getInstance().saveConversationRefreshMark();
  }

  /**
   * Speaker state is stored per user name in shared preferences.
   */
  public boolean isSpeakerClosed(Context context, String userName) {
    return MXSharePreferenceEngine.isSpeakerClosed(context, userName);
  }

  public void turnOffSpeaker(Context context, String userName, boolean closed) {
    MXSharePreferenceEngine.turnOffSpeaker(context, userName, closed);
  }
}
