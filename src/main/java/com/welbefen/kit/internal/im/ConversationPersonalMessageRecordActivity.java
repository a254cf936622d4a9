/*
 * Lists the messages one member sent in a conversation and opens the chat at a tapped message.
 * onCreate builds the views, loads the matching messages from the local database into the list the
 * adapter shows, and starts a screenshot listener. The listener is stopped in onPause and started
 * again in onResume, and it posts a screenshot message into the conversation when client settings
 * allow it.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.PersonalMessageData;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationPersonalMessageAdapter;
import com.welbefen.kit.internal.im.util.ScreenShotListenManager;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationPersonalMessageRecordActivity extends BaseActivity {
  private ListView listView = null;
  private ConversationPersonalMessageAdapter adapter = null;
  /**
   * Shared with the adapter, which holds this same list, so filling or reversing it here changes
   * what the list view shows once notified.
   */
  private List<PersonalMessageData> personalMessageList = new ArrayList<PersonalMessageData>();
  private ImageButton leftButton;
  private MXVariableTextView title;
  /**
   * Read from the intent extra "ConversationID", falling back to -999 when the extra is absent.
   */
  private int conversationID;
  private int currentUserID;
  private Conversation conversation;
  private TextView nodata;
  private ChatController chatMessageController;
  /**
   * Null while no listener is running; onResume uses null to decide whether to start a new one.
   */
  private ScreenShotListenManager screenShotListenManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_show_personal_message_record);
    init();
    handleBack();
    // After this, onResume sees a non-null manager and does not start a second listener for the
    // first resume.
    startScreenShotListen(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(screenShotListenManager == null){
      startScreenShotListen(this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The tag check stops only a listener that this class started, found by its simple class name.
    if(screenShotListenManager != null && screenShotListenManager.getTagActivtiy().equals(getClass().getSimpleName())){
      screenShotListenManager.stopListen();
      screenShotListenManager = null;
    }
  }

  /**
   * The order matters: the adapter must exist before handleInitData notifies it, and currentUserID
   * must be set before handleInitData looks up the conversation and queries messages with it.
   */
  private void init() {
    listView = (ListView) findViewById(R.id.personal_chat_record_list_view);
    title = (MXVariableTextView) findViewById(R.id.title_name);
    title.setText(getResources().getString(R.string.mx_conversation_search_by_member));
    leftButton = (ImageButton) findViewById(R.id.title_left_button);
    nodata = (TextView) findViewById(R.id.nodata);
    adapter = new ConversationPersonalMessageAdapter(this, personalMessageList);
    listView.setAdapter(adapter);
    currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    chatMessageController = ChatController.getInstance();

    handleInitData();

    // With no matching messages the empty-state text replaces the list and no click listener is
    // attached.
    if (personalMessageList != null && personalMessageList.size() == 0) {
      listView.setVisibility(View.GONE);
      nodata.setVisibility(View.VISIBLE);
      nodata.setText(getString(R.string.mx_conversation_personal_nodata));
    }else{
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
          // Marks the conversation as opened from a search, anchored at the tapped message's ID,
          // before it is passed to ConversationActivity under "conversation_object".
          conversation.setSearchResult(true);
          // position indexes the reversed list, which matches the adapter's rows because both use
          // the same list.
          conversation.setLast_msg_row_id(personalMessageList.get(position).getMessageID());
          Intent intent = new Intent(ConversationPersonalMessageRecordActivity.this, ConversationActivity.class);
          WBSysUtils.handleUnreadMessage(ConversationPersonalMessageRecordActivity.this, conversation, intent);
          intent.putExtra("conversation_object", conversation);
          startActivity(intent);
        }
      });
    }
  }

  /**
   * Formats a millisecond timestamp as month and day in the default time zone; for example, a time
   * on 5 March gives "03-05".
   */
  public static String getStringDate(long timestamp) {
    SimpleDateFormat sdf = null;
    sdf = new SimpleDateFormat("MM-dd");
    return sdf.format(timestamp);
  }

  private void handleBack() {
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Keeps only non-system messages whose sender ID equals the "userId" extra, which defaults to
   * -777. Each kept message becomes a PersonalMessageData carrying the avatar URL and name from
   * the intent.
   */
  private void handleInitData() {
    conversationID = getIntent().getIntExtra("ConversationID", -999);
    int userId = getIntent().getIntExtra("userId", -777);
    String userAvatarUrl = getIntent().getStringExtra("avatar_url");
    String personalName = getIntent().getStringExtra("search_personal_name");
    conversation = MXUIEngine.getInstance().getChatManager()
        .getConversationByID(this, conversationID, currentUserID);
    List<ConversationMessage> list = DBStoreHelper.getInstance(this).queryPersonalMessageList(conversationID, currentUserID);
    for (int i = 0; i < list.size(); i++) {
      if (userId == list.get(i).getSender_id() && !list.get(i).isSystem()) {
        // created_at is parsed as a long in milliseconds; a null or empty value shows no time.
        String createdAt = list.get(i).getCreated_at();
        String sendTime = (createdAt == null || createdAt.isEmpty()) ? "" : SystemDateUtils.formateTime(this,Long.parseLong(createdAt));

        PersonalMessageData data = new PersonalMessageData();
        data.setPersonalAvatarUrl(userAvatarUrl);
        data.setName(personalName);
        data.setBodyText(list.get(i).getBody_text());
        data.setContentType(list.get(i).getContent_type());
        data.setSendTime(sendTime);
        data.setMessageType(list.get(i).getMessage_type());
        data.setMessageID(list.get(i).getId());
        // Link title is copied only for messages that carry a share link; other rows keep no link
        // name.
        if (list.get(i).getShareLink() != null) {
          data.setLinkName(list.get(i).getShareLink().getTitle());
        }
        personalMessageList.add(data);
      }
    }
    // Reverses the query's order; for example, rows A, B, C from the database are shown as C, B,
    // A.
    Collections.reverse(personalMessageList);
    adapter.notifyDataSetChanged();
  }

  private void startScreenShotListen(final Context context) {
    screenShotListenManager = ScreenShotListenManager.newInstance(context);
    screenShotListenManager.setTagActivtiy(this.getClass().getSimpleName());
    screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
      @Override
      public void onShot(String imagePath) {
        // Nothing is sent when the current account's client settings disallow screenshots.
        if(!MXCacheManager.getInstance().getClientSettings(MXCacheManager.getInstance().getCurrentUser().getAccount_id()).isAllow_screenshot()){
          return;
        }

        // Draft and OCU conversations, or a missing conversation, get no screenshot message.
        if(conversation != null && !conversation.isDraft() && !conversation.isOCUConversation()){
          final ConversationMessage cm = chatMessageController.createScreenShotMessage(context,conversation);
          chatMessageController.sendScreenShotMessage(context, conversation, cm, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
              super.success(result);
              // A null result from the send is treated as a failure, and the message's send state
              // is set to failed.
              if (result == null) {
                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
              }
            }
          });
        }
      }
    });
    screenShotListenManager.startListen();
  }
}
