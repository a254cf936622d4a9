/*
 * Shows the user's recent non-secret conversations and sends pending content into the one picked.
 * That content can be text, images or files held in MXContext, a share link, a plugin card, a
 * batch of forwarded messages, a document-view file, or a file id passed to PanService.
 * getIntentData sets shareContentType and the doc-view and PAN_FORWARD flags, which send a pick
 * either through handleShareContent, sendReplyMessage and a confirm dialog, or straight to
 * panForwardToChat. Messages are written locally by handleSendMessage or handleSendFile, then
 * handed to the ConversationMessageSender singleton, which reports to
 * MyConversationMessageSendedCallBack. That callback counts completions, dismisses the progress
 * dialog and finishes; isSendingShare blocks further picks and the back key meanwhile.
 */
package com.welbefen.kit.internal.im;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.util.CommonUtils;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.JsonUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.contact.adapter.GroupContactAdapter;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.ChatService;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * mContext, used in panForwardToChat, is not declared here and so is inherited through
 * BaseActivity.
 */
public class ConversationSelecterActivity extends BaseActivity {

    /**
     * Message.what posted by the createNewMultiConversation success callback, so that
     * ShareHandler, created on the main thread in onCreate, picks up the new group conversation
     * there.
     */
    private static final int CREATE_MUTICONVERSATION = 291;

    /**
     * Request code for ConversationSelecterSearchActivity; onActivityResult reads the chosen
     * conversation from the "search_result" extra only when the result is RESULT_OK.
     */
    private static final int SEARCH_REQUEST_CODE = 10001;

    /**
     * Intent extra key; when true, every pick (list, search, contact picker or new group) goes to
     * panForwardToChat with panFileId instead of handleShareContent.
     */
    public static final String PAN_FORWARD = "pan_forward";

    private ListView list = null;

    private TextView system_titleName = null;

    private ImageButton leftButton = null;

    private ImageButton searchButton = null;

    /**
     * Adapter over conversationList; because a header view is added first, adapter row p is list
     * position p + 1.
     */
    private GroupContactAdapter adapter = null;

    /**
     * Backs the adapter and is cleared and refilled from the database on every onResume; click
     * positions are shifted by one because the header takes position 0.
     */
    private List<Conversation> conversationList = new ArrayList<Conversation>();

    /**
     * Replaced in onCreate by the current identity id; used as sender and owner id for database
     * writes and recent-conversation queries.
     */
    private int currentUserID = -999;

    /**
     * Share link from the "MXKIT_WEB_SHARE_GRAPH" extra, wrapped into a share_link message when
     * shareContentType is 4.
     */
    private ShareLink link = null;

    /**
     * Messages to forward when shareContentType is 5; its size is the number of successes that
     * MyConversationMessageSendedCallBack waits for before finishing.
     */
    private List<ConversationMessage> forwardMessageList = null;

    /**
     * 记录首次分享时, 是否正在发送消息
     */
    private boolean isSendingShare = false;
    /**
     * One instance created in onCreate, registered as the sender's upload callback and passed to
     * every send call, so upload and send results all arrive at the same counters.
     */
    private ConversationMessageSender.ConversationMessageSendedCallBack shareMessageCallbBack = null;
    /**
     * 分享内容的类型 ,文本、图片
     */
    private int shareContentType = -1;
    /**
     * 需要分享出去的消息总个数
     */
    private int shareMessageCount = 0;

    /**
     * Plugin payload from the "MXKIT_PLUGIN_MESSAGE" extra; serialized with toJsonString into the
     * message body for types 6 and 9.
     */
    private MXChatPluginMessge pluginMessge;

    /**
     * 当前消息分享完成个数
     */
    private int shareMessageSum = 0;

    /**
     * Starts true, but getIntentData overwrites it with the extra's default of false whenever the
     * activity is not opened from the doc view; when true, a finished share shows
     * confirmSharedMessageDialog instead of finishing.
     */
    private boolean isNeedShareConfirm = true;

    /**
     * Caller's app name shown in the "return" button of confirmSharedMessageDialog; a null value
     * is replaced by an empty string there.
     */
    private String appName;

    /**
     * Header row inflated in onCreate; it holds the createConversation entry that opens the
     * contact picker.
     */
    private View listHeader = null;

    private TextView createConversation = null;

    /**
     * Conversation open in the chat screen when this activity was created; only when it is not
     * -999 and equals the target does handleSendMessage also push the message into
     * ConversationMessageCache.
     */
    private int currentConversationID = -999;

    /**
     * Read in getIntentData and again in sendReplyMessage; only when true does the forward dialog
     * show the "N messages" line.
     */
    private boolean isMutiChoice = false;

    /**
     * Shown when a send starts and dismissed on every ending path (cancel, failure, final
     * success); those paths also set it to null, which is why each dismissal checks for null
     * first.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Incremented once per successful forward callback in the type 5 branches; for example, with
     * three forwarded messages the third success triggers the toast and finish.
     */
    private int sucessForwardNum = 0;

    /**
     * Handler bound to the main looper at creation; receives CREATE_MUTICONVERSATION messages.
     */
    private Handler mHander = null;

    /**
     * Only read when the activity is opened from the doc view; passed on unchanged to
     * ConversationActivity.
     */
    private FilePickerParcelObject filePickerParcelObject;

    /**
     * Boxed Boolean, unboxed wherever it is tested; the extra's default of false keeps it
     * non-null.
     */
    private Boolean isFromDocView = false;

    private boolean isPanForward = false;
    /**
     * Id of the file to send through PanService.sendToChat; -1 when the "file_id" extra is absent.
     */
    private long panFileId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_select_conversation);
        // Requires a cached current user with a current identity; the id is read before
        // getIntentData so it is available to every later send.
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        currentConversationID = MXContext.getInstance().getCurrentConversationID();
        // Must run before the title is chosen, because shareContentType decides which title string
        // is shown.
        getIntentData();

        mHander = new ShareHandler(this);

        system_titleName = (TextView) findViewById(R.id.title_name);
        // Title by type: 5 uses the forward title, 4 the share title and 9 the recommendation
        // title; everything else, including the doc-view case where the type stays -1, uses the
        // generic choose-conversation title.
        if (shareContentType == 5) {
            system_titleName.setText(R.string.mx_forward);
        } else if (shareContentType == 4) {
            system_titleName.setText(R.string.mx_share);
        } else if (shareContentType == 9) {
            system_titleName.setText(getString(R.string.mx_ocu_setting_recommend_ocu_title));
        } else {
            system_titleName.setText(R.string.mx_red_packet_choose_conversation);
        }
        leftButton = (ImageButton) this.findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title back button follows the same rule as the hardware back key: it does
                // nothing while isSendingShare is true.
                handleBackKey();
            }
        });

        searchButton = (ImageButton) this.findViewById(R.id.mx_search_btn);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationSelecterActivity.this,
                                         ConversationSelecterSearchActivity.class);
                // The chosen conversation comes back in onActivityResult under SEARCH_REQUEST_CODE
                // and takes the same route as a list click.
                startActivityForResult(intent, SEARCH_REQUEST_CODE);
            }
        });
        list = (ListView) this.findViewById(R.id.list);
        listHeader = LayoutInflater.from(this)
                .inflate(R.layout.mx_select_conversation_header, null);
        createConversation = (TextView) listHeader.findViewById(R.id.more_contact);
        adapter = new GroupContactAdapter(ConversationSelecterActivity.this, conversationList);
        // The header is added before setAdapter, which older ListView versions require; it
        // occupies position 0 of the list.
        list.addHeaderView(listHeader);
        list.setAdapter(adapter);
        createConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contact picker with departments, including child departments,
                // selectable and the IM permission checked; the result returns with request code
                // 18883 and is handled in onActivityResult.
                ContactsParams params = new ContactsParams.Builder().setMode(101)
                                                                    .setDeptSelectAble(true)
                                                                    .setJudgeImPermission(true)
                                                                    .setSelectDeptContainChild(true)
                                                                    .build(ConversationSelecterActivity.this);
                ContactIntentAdapter.getInstance()
                        .startContactActivityForResult(ConversationSelecterActivity.this, params, 18883);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the header row, which has its own click listener for creating a
                // conversation.
                if (position == 0) {
                    //点击头部直接不做任何处理
                    return;
                }
                // Subtracts one for the header; for example, list position 3 selects
                // conversationList index 2.
                Conversation c = conversationList.get(position - 1);
                // A pick from the list never counts as a send to a single user, so
                // panForwardToChat is told to target the conversation id.
                if (isPanForward) {
                    panForwardToChat(c, false);
                } else {
                    handleShareContent(c);
                }
            }
        });
        // The cast works because the instance is a MyConversationMessageSendedCallBack, which
        // implements the upload callback interface. Registering it here is what lets the
        // uploadAttachments calls without a callback argument report back to this activity.
        shareMessageCallbBack = new MyConversationMessageSendedCallBack(this);
        ConversationMessageSender.getInstance()
                .setUploadCallBack((ConversationMessageSender.ConversationMessageFileUploadCallBack) shareMessageCallbBack);

    }

    private void getIntentData() {
        // In doc-view mode only the file picker object is read, so shareContentType stays -1 and
        // isNeedShareConfirm stays true; the pan flags below are read in both modes.
        isFromDocView = getIntent().getBooleanExtra("from_docview", false);
        if (!isFromDocView) {
            isMutiChoice = getIntent().getBooleanExtra("ismultichoice", false);

            // Forward messages are read from the extras bundle; the list is null when the extra is
            // absent, which startForwardMessagesAction treats as nothing to send.
            forwardMessageList =
                    (ArrayList<ConversationMessage>) getIntent().getExtras()
                                                                .getSerializable("forward_messages");
            link = (ShareLink) getIntent().getSerializableExtra("MXKIT_WEB_SHARE_GRAPH");

            pluginMessge = (MXChatPluginMessge) getIntent().getSerializableExtra("MXKIT_PLUGIN_MESSAGE");

            // Defaults to 0, so a caller that omits the type goes down the text branch of
            // sendReplyMessage.
            shareContentType = getIntent().getIntExtra("app2app_data_type", 0);

            isNeedShareConfirm = getIntent().getBooleanExtra("is_need_share_confirm", false);

            appName = getIntent().getStringExtra("com.welbefen.intent.share.APP_NAME");


        } else {

            filePickerParcelObject =
                    (FilePickerParcelObject) getIntent().getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
        }
        // Read outside the if/else, so a pan forward works whether or not the activity came from
        // the doc view.
        isPanForward = getIntent().getBooleanExtra(PAN_FORWARD, false);
        panFileId = getIntent().getLongExtra("file_id", -1);
    }

    /**
     * 处理共享的内容
     *
     * @param conversation
     *         选择的会话
     */
    private void handleShareContent(final Conversation conversation) {

        // Ignored while a send is in progress, so a second tap cannot start a parallel share; a
        // null conversation is ignored too.
        if (!isSendingShare) {
            if (conversation != null) {

                // The progress dialog goes up before the confirm dialog and stays behind it; the
                // cancel button and every ending callback dismiss it.
                mProgressDialog = ProgressDialog.show(ConversationSelecterActivity.this,
                                                      getResources().getString(R.string.mx_warning_dialog_title),
                                                      getResources()
                                                              .getString(R.string.mx_dialog_sending),
                                                      true);

                // The doc-view path sends nothing here: after 500 ms it opens ConversationActivity
                // with the conversation and the picker object, then finishes this screen.
                // isSendingShare is not set on this path.
                if (isFromDocView) {
                    android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            Intent it = new Intent(ConversationSelecterActivity.this, ConversationActivity.class);
                            it.putExtra("conversation_object", conversation);
                            it.putExtra(FilePickerParcelObject.class.getCanonicalName(), filePickerParcelObject);
                            it.putExtra("from_docview", true);
                            startActivity(it);
                            finish();
                        }
                    }, 500);
                    return;
                }
                // Every other mode continues to sendReplyMessage, which routes by
                // shareContentType.
                sendReplyMessage(conversation);

            }
        }
    }

    /**
     * 存到数据库中
     *
     * @param conversationMessage
     * @param mConversation
     */
    private void handleLocalMessage(ConversationMessage conversationMessage, Conversation mConversation) {
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
        // The id returned by the insert is stored on the message, and the conversation's
        // last-message fields are then updated from that same message object.
        int messageInsertId = dbStoreHelper.insertLocalMessage(conversationMessage);
        conversationMessage.setId(messageInsertId);
        //记录会话需要更新最后一条信息的会话id和时间
        dbStoreHelper.updateConversationLastMessage(conversationMessage,
                                                    mConversation.getConversation_id(),
                                                    currentUserID);
        // 更新会话的状态为未发送
        if (mConversation.getState() == 2) {
            mConversation.setState(3);
            dbStoreHelper.updateConversationState(mConversation);
        }
    }

    /**
     * 将消息插入会话
     *
     * @param conversation
     *         选择的会话
     */
    private void sendReplyMessage(final Conversation conversation) {
        // Set before branching, so from here until a cancel, an error or the final success
        // callback clears it, further picks and the back key are blocked.
        isSendingShare = true;
        // Re-reads the extra rather than trusting the field; the result only affects the forward
        // dialog's message line.
        isMutiChoice = getIntent().getBooleanExtra("ismultichoice", false);
        // Each branch sets shareMessageCount to the number of success callbacks expected and
        // resets shareMessageSum; the callback's default branch finishes only when the two are
        // equal.
        switch (shareContentType) {
            case 0:
                // Text held in MXContext before this screen opened; the cast assumes the held
                // object is a String for this type.
                String shareText = (String) MXContext.getInstance().getHoldedShareContent();
                shareMessageCount = 1;
                shareMessageSum = 0;
                confirmShareDialog(conversation, shareText, 0);
                break;
            case 1:
                Uri imageUri = (Uri) MXContext.getInstance().getHoldedShareContent();
                shareMessageCount = 1;
                shareMessageSum = 0;
                confirmShareDialog(conversation, imageUri, 1);
                break;
            case 2:
                List<Uri> imageUriList = (List<Uri>) MXContext.getInstance().getHoldedShareContent();
                // One success is expected per image; for example, three URIs give
                // shareMessageCount = 3, so the third upload success triggers the confirm dialog.
                shareMessageCount = imageUriList.size();
                shareMessageSum = 0;
                confirmShareDialog(conversation, imageUriList, 2);
                break;
            case 4:
                // No count is set for type 4, because the callbacks finish type 4 on its first
                // success without using the counters.
                ConversationMessage message = new ConversationMessage();
                message.setShareLink(link);
                message.convertShareGraphJson();
                message.setMessage_type("share_link");
                confirmShareDialog(conversation, message, 4);
                break;
            case 5:
                // Forwarding has its own confirm dialog and completes through sucessForwardNum
                // rather than shareMessageSum.
                comfirmForwardDialog(conversation);

                break;
            case 6:
                // Type 6 skips the confirm dialog: a plugin message is built for the conversation
                // and sent at once, and the callback's case 6 finishes the activity on success.
                ConversationMessage conversationMessage = ChatController.getInstance()
                                                                        .createNewPluginMessage(pluginMessge.toJsonString(),
                                                                                                conversation
                                                                                                        .getConversation_id(),
                                                                                                currentUserID);
                ConversationMessageSender.getInstance()
                                         .sendTextMessage(this,
                                                          conversation,
                                                          conversationMessage,
                                                          shareMessageCallbBack);
                break;
            case 7:
                String filePath = (String) MXContext.getInstance().getHoldedShareContent();
                shareMessageCount = 1;
                shareMessageSum = 0;
                // A single file path; the send itself happens in handleSendFile once the user
                // confirms.
                confirmShareDialog(conversation, filePath, 7);
                break;
            case 8:
                List<Uri> selectedList = (List<Uri>) MXContext.getInstance().getHoldedShareContent();
                shareMessageCount = selectedList.size();
                shareMessageSum = 0;
                confirmShareDialog(conversation, selectedList, 8);
                break;
            case 9:
                shareMessageCount = 1;
                shareMessageSum = 0;
                // No content object is passed; the plugin recommendation message is built inside
                // the confirm dialog from pluginMessge.
                confirmShareDialog(conversation, null, 9);
                break;
            // Any other type falls through without sending or showing a dialog.
            default:
                break;
        }
    }

    /**
     * 处理第三方分享过来的文本
     *
     * @param content
     *         文本内容
     * @return 消息体
     */
    private ConversationMessage handleSharedTextFromOuterApp(String content) {

        // Wraps plain text as a share_link card: a fixed title, the whole text as description, a
        // thumbnail on the configured server host tagged with the app version, and the URL that
        // CommonUtils.getFirstURLFromTextContent extracts from the text.
        ShareLink shareLink = new ShareLink();
        shareLink.setTitle(getString(R.string.mx_share_from_outerapp));
        shareLink.setDesc(content);
        shareLink.setThumbnail(
                MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/update.png?vc="
                        + MXKit.getInstance().getAppVersionName());
        shareLink.setUrl(CommonUtils.getFirstURLFromTextContent(content));
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setShareLink(shareLink);
        // convertShareGraphJson is called after setShareLink, the same order used for type 4 and
        // for forwarded share_link messages.
        conversationMessage.convertShareGraphJson();
        conversationMessage.setMessage_type("share_link");
        return conversationMessage;

    }

    /**
     * 发送消息到数据库和缓存
     *
     * @param conversationMessage
     * @param conversation
     */
    private void handleSendMessage(ConversationMessage conversationMessage,
                                   Conversation conversation) {
        // A null message or conversation returns silently without touching the database or the
        // cache.
        if (conversationMessage == null || conversation == null) {
            return;
        }
        conversationMessage.setConversation_id(conversation.getConversation_id());
        // The sender is taken from the conversation's current user id, not from currentUserID, so
        // both fields always match the target conversation.
        conversationMessage.setCurrent_user_id(conversation.getCurrent_user_id());
        conversationMessage.setSender_id(conversation.getCurrent_user_id());
        conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        conversationMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // hashCode serves as a provisional message id until the server assigns one; created_at is
        // in milliseconds, for example "1700000000000".
        conversationMessage.setMessage_id(conversationMessage.hashCode());
        //存到数据库中
        handleLocalMessage(conversationMessage, conversation);
        //插入到当前聊天界面
        if (currentConversationID != -999 && conversation
                .getConversation_id() == currentConversationID) {
            if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
                ConversationMessageCache.getInstance().addConversationMessageToTop(conversationMessage);
            } else {
                ConversationMessageCache.getInstance().addConversationMessage(conversationMessage);
            }
        }
    }

    private void sendShareImageContent(Uri uri, final Conversation mConversation) {
        String filePath = null;
        if (uri.toString().startsWith("file://")) {
            filePath = uri.toString().replace("file://", "");
            filePath = WBSysUtils.prepareSmallBitmap(filePath);
        } else if (uri.toString().startsWith("content://")) {
            MXLog.i("mxdebug", "[sendShareImageContent] share to chat uri: " + uri.toString());
            Uri imgUri;
            imgUri = Uri.parse(uri.toString());
            String[] proj = {MediaStore.Images.Media.DATA};
            try {
                // For content URIs the media DATA column gives the file path; if the query throws,
                // the URI is decoded and the part after "raw" plus one more character is used as
                // the path instead.
                Cursor cursor = managedQuery(imgUri, proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(column_index);
                }
            } catch (Exception e) {
                android.net.Uri.Builder builder = android.net.Uri.parse(android.net.Uri.decode(uri.toString()))
                                                                 .buildUpon();
                filePath = builder.build().getPath();
                if (filePath != null && filePath.startsWith("/")) {
                    // For example, "/raw/storage/emulated/0/a.jpg" has "raw" at index 1, so the
                    // substring starts at 5 and yields "storage/emulated/0/a.jpg".
                    filePath = filePath.substring(filePath.indexOf("raw") + 4, filePath.length());
                }
            }
            // An empty resolved path is treated like an unresolved one; any other scheme also
            // yields null.
            if (filePath == null || "".equals(filePath)) {
                filePath = null;
            } else {
                filePath = WBSysUtils.prepareSmallBitmap(filePath);
            }
        } else {
            filePath = null;
        }

        if (filePath != null) {

            // A non-zero size check result aborts this share: the user sees the formatted maximum
            // upload size, the sending flag is cleared and the progress dialog closes.
            if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
                int uploadSize = WBSysUtils.uploadFileMaxSize();
                String warnningText = String.format(getResources().getString(R.string.mx_attachement_oversize), uploadSize);
                WBSysUtils.toast(this, warnningText, 0, true);
                isSendingShare = false;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                return;
            }
            ConversationMessage messageObj = new ConversationMessage();
            messageObj.setThumbnail_url("file://" + filePath);
            messageObj.setOpen_preview_url("file://" + filePath);
            messageObj.setLocalFileUrl("file://" + filePath);
            List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
            UploadFile mUploadFile =
                    new UploadFile(new File(filePath));
            // The upload name is a millisecond timestamp with ".jpg", for example
            // "1700000000000.jpg", whatever the source file was called.
            mUploadFile.setFileName(System.currentTimeMillis() + ".jpg");
            uploadFileList.add(mUploadFile);
            messageObj.setUploadFiles(uploadFileList);
            messageObj.setMessage_type("image");

            // The message is first written locally, and the upload result then reaches the
            // callback registered in onCreate, since uploadAttachments is called here without a
            // callback argument.
            handleSendMessage(messageObj, mConversation);

            ConversationMessageSender.getInstance()
                                     .uploadAttachments(this, mConversation, messageObj);
        } else {
            // An unresolved image ends the whole share the same way an oversize one does.
            isSendingShare = false;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    private void confirmShareDialog(final Conversation conversation,
                                    final Object content,
                                    final int type) {
        String conNameTxt;

        // The title uses the conversation name; otherwise it uses the interlocutor name, which is
        // computed and saved to the database first if it is still empty.
        if (conversation.getConversation_name() != null && !""
                .equals(conversation.getConversation_name())) {
            conNameTxt = conversation.getConversation_name();
        } else {
            if (conversation.getInterlocutor_user_name() == null || ""
                    .equals(conversation.getInterlocutor_user_name())) {
                conversation.convertInterlocutor_user_name(getApplication());
                DBStoreHelper.getInstance(getApplication()).updateConversationInterlocutorUserName(conversation);
            }
            conNameTxt = conversation.getInterlocutor_user_name();
        }
        String title = String.format(getString(R.string.mx_share_to), conNameTxt);
        // Type 9 uses the recommendation wording; all other types use the share wording.
        if (type == 9) {
            title = String.format(getString(R.string.mx_ocu_setting_recommend_to), conNameTxt);
        }
        // Not cancelable, so the user must press one of the two buttons; each button path either
        // starts a send or clears isSendingShare.
        android.app.AlertDialog.Builder builder = new MXDialog.Builder(ConversationSelecterActivity.this).setTitle(title)
                                                                                 .setCancelable(false)
                                                                                 .setPositiveButton(getResources().getString(R.string.mx_sendmessage),
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                                                            switch (type) {
                                                                                                                case 1: //image
                                                                                                                    // Single image: resolve, check, store and upload,
                                                                                                                    // with the outcome reported through the upload
                                                                                                                    // callback.
                                                                                                                    sendShareImageContent((Uri) content,
                                                                                                                                          conversation);
                                                                                                                    break;
                                                                                                                case 2: //multi-image
                                                                                                                    List<Uri> imageUriList = (List<Uri>) content;
                                                                                                                    // Each URI is sent independently, and each upload
                                                                                                                    // success increments shareMessageSum toward
                                                                                                                    // shareMessageCount.
                                                                                                                    for (int i = 0; i < imageUriList.size(); i++) {
                                                                                                                        Uri imageUri = imageUriList.get(i);
                                                                                                                        sendShareImageContent(imageUri,
                                                                                                                                              conversation);
                                                                                                                    }
                                                                                                                    break;
                                                                                                                case 4:
                                                                                                                    ConversationMessage messageTemp = (ConversationMessage) content;
                                                                                                                    // The share_link message built in sendReplyMessage
                                                                                                                    // is stored locally before being posted with the
                                                                                                                    // application context.
                                                                                                                    handleSendMessage(messageTemp,
                                                                                                                                      conversation);
                                                                                                                    ConversationMessageSender.getInstance()
                                                                                                                                             .sendGraphMessage(ConversationSelecterActivity.this
                                                                                                                                                                       .getApplication(),
                                                                                                                                                               conversation,
                                                                                                                                                               messageTemp,
                                                                                                                                                               shareMessageCallbBack);
                                                                                                                    break;
                                                                                                                case 7: //single-file
                                                                                                                    String filePahtTemp = (String) content;
                                                                                                                    handleSendFile(conversation,
                                                                                                                                   filePahtTemp);
                                                                                                                    break;
                                                                                                                case 8: //multi-file
                                                                                                                    List<Uri> uriListTemp = (List<Uri>) content;
                                                                                                                    for (Uri shareUri : uriListTemp) {
                                                                                                                        if (shareUri.toString()
                                                                                                                                    .startsWith("file://")) {
                                                                                                                            String path = shareUri.toString()
                                                                                                                                                  .replaceFirst("file://",
                                                                                                                                                                "");
                                                                                                                            handleSendFile(conversation,
                                                                                                                                           path);
                                                                                                                        }
                                                                                                                    }
                                                                                                                    break;
                                                                                                                case 9:
                                                                                                                    // The recommendation goes out as a plugin message,
                                                                                                                    // and its local id is "a_" followed by the value
                                                                                                                    // from WBSysUtils.getConversationMsgLocalId(15).
                                                                                                                    ConversationMessage conversationMessageTemp = ChatController.getInstance()
                                                                                                                                                                                .createNewPluginMessage(pluginMessge.toJsonString(),
                                                                                                                                                                                                        conversation
                                                                                                                                                                                                                .getConversation_id(),
                                                                                                                                                                                                        currentUserID);
                                                                                                                    conversationMessageTemp.setLocal_id(
                                                                                                                            "a_" + WBSysUtils.getConversationMsgLocalId(
                                                                                                                                    15));
                                                                                                                    ConversationMessageSender.getInstance()
                                                                                                                                             .sendTextMessage(ConversationSelecterActivity.this,
                                                                                                                                                              conversation,
                                                                                                                                                              conversationMessageTemp,
                                                                                                                                                              shareMessageCallbBack);

                                                                                                                    break;
                                                                                                                default:
                                                                                                                    // Types that reach this default (0 is the one
                                                                                                                    // sendReplyMessage routes here) carry a String,
                                                                                                                    // which is wrapped into a share_link card before
                                                                                                                    // sending.
                                                                                                                    ConversationMessage shareMessage = handleSharedTextFromOuterApp((String) content);
                                                                                                                    handleSendMessage(shareMessage,
                                                                                                                                      conversation);
                                                                                                                    //post 带分享信息卡片的消息
                                                                                                                    ConversationMessageSender.getInstance()
                                                                                                                                             .sendGraphMessage(ConversationSelecterActivity.this
                                                                                                                                                                       .getApplication(),
                                                                                                                                                               conversation,
                                                                                                                                                               shareMessage,
                                                                                                                                                               shareMessageCallbBack);
                                                                                                                    break;
                                                                                                            }
                                                                                                            dialog.dismiss();
                                                                                                        }


                                                                                                    })
                                                                                 .setNegativeButton(getResources()
                                                                                                            .getString(R.string.mx_cancel),
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                            // A conversation with no last message text, such as
                                                                                                            // a draft just made from the contact picker, is
                                                                                                            // removed from the chat list on cancel so no empty
                                                                                                            // entry is left behind.
                                                                                                            if (TextUtils.isEmpty(conversation
                                                                                                                                          .getLast_msg_text())) {
                                                                                                                DBStoreHelper.getInstance(ConversationSelecterActivity.this)
                                                                                                                             .deleteConversationInChat(conversation);
                                                                                                            }
                                                                                                            // Cancelling frees the screen for another pick and
                                                                                                            // closes the progress dialog opened in
                                                                                                            // handleShareContent.
                                                                                                            isSendingShare = false;
                                                                                                            if (mProgressDialog != null && mProgressDialog
                                                                                                                    .isShowing()) {
                                                                                                                mProgressDialog.dismiss();
                                                                                                                mProgressDialog = null;
                                                                                                            }
                                                                                                            dialog.dismiss();
                                                                                                        }
                                                                                                    }
                                                                                 );

        builder.show();
    }

    private void comfirmForwardDialog(final Conversation c) {
        String conNameTxt;

        // Same naming rule as confirmShareDialog: use the conversation name, otherwise compute and
        // persist the interlocutor name.
        if (c.getConversation_name() != null && !"".equals(c.getConversation_name())) {
            conNameTxt = c.getConversation_name();
        } else {
            if (c.getInterlocutor_user_name() == null || ""
                    .equals(c.getInterlocutor_user_name())) {
                c.convertInterlocutor_user_name(ConversationSelecterActivity.this);
                DBStoreHelper.getInstance(ConversationSelecterActivity.this).updateConversationInterlocutorUserName(c);
            }
            conNameTxt = c.getInterlocutor_user_name();
        }

        String message = "";
        // For a multi-choice forward, the count sits between two localized fragments; for example,
        // three messages produce the "before" text, then "3", then the "after" text.
        if (isMutiChoice) {
            message = getResources().getString(R.string.mx_forward_before_cnn) + forwardMessageList.size()
                    + getResources().getString(R.string.mx_forward_after_cnn);
        }

        android.app.AlertDialog.Builder builder = new MXDialog.Builder(ConversationSelecterActivity.this).setTitle(String.format(getString(R.string.mx_conversation_select_forward_to),
                                                                                                         conNameTxt))
                                                                                 .setCancelable(false)
                                                                                 .setMessage(message)
                                                                                 .setPositiveButton(getResources().getString(R.string.mx_sendmessage),
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                            // Forwarding starts only on confirm; completion is
                                                                                                            // tracked through sucessForwardNum in the callback.
                                                                                                            startForwardMessagesAction(c);
                                                                                                            dialog.dismiss();
                                                                                                        }
                                                                                                    })
                                                                                 .setNegativeButton(getResources()
                                                                                                            .getString(R.string.mx_cancel),
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                                                            // Cancel removes an empty draft conversation, clears
                                                                                                            // the sending flag and closes the progress dialog,
                                                                                                            // exactly as in confirmShareDialog.
                                                                                                            if (TextUtils.isEmpty(c
                                                                                                                                          .getLast_msg_text())) {
                                                                                                                DBStoreHelper.getInstance(ConversationSelecterActivity.this)
                                                                                                                             .deleteConversationInChat(c);
                                                                                                            }
                                                                                                            isSendingShare = false;
                                                                                                            if (mProgressDialog != null && mProgressDialog
                                                                                                                    .isShowing()) {
                                                                                                                mProgressDialog.dismiss();
                                                                                                                mProgressDialog = null;
                                                                                                            }
                                                                                                            dialog.dismiss();
                                                                                                        }
                                                                                                    }
                                                                                 );

        builder.show();
    }

    private void startForwardMessagesAction(Conversation c) {
        // A null or empty list returns without sending anything.
        if (forwardMessageList == null || forwardMessageList.size() <= 0) return;
        // Each message object is changed in place by the type-specific steps and by
        // handleSendMessage, which overwrites its conversation, sender, time and ids. A null entry
        // ends the loop, so the entries after it are not sent.
        for (ConversationMessage msg : forwardMessageList) {
            if (msg == null) return;
            String msgType = msg.getMessage_type();
            if (msgType.equals("text_message") || msgType
                    .equals("plugin_message")) {
                // Only text messages have their body run through getCopyText; plugin messages are
                // sent with the body unchanged.
                if (msgType.equals("text_message")) {
                    //消息类型为表情消息的情况，表情需要变为表情名称后才能被转发出去
                    String bodyText = msg.getBody_text();
                    msg.setBody_text(SpannableTextView.getCopyText(bodyText));
                }
                //转发文本消息直接插入会话表
                handleSendMessage(msg, c);
                ConversationMessageSender.getInstance()
                                         .sendTextMessage(this,
                                                          c,
                                                          msg,
                                                          shareMessageCallbBack);
            } else if (msgType.equals("notice_message")) {
                msg.setBody_text(SpannableTextView.getCopyText(msg.getBody_text()));
                //发给服务器前转为发送文本消息，保存数据库为了显示效果，仍转为消息通知
                handleSendMessage(msg, c);
                // The type is switched only after handleSendMessage, so the stored row keeps
                // "notice_message" while the server receives "text_message".
                msg.setMessage_type("text_message");
                ConversationMessageSender.getInstance()
                                         .sendTextMessage(this,
                                                          c,
                                                          msg,
                                                          shareMessageCallbBack);
            } else if (msgType.equals("voice_file")) {
                // 语音消息
                String contentText = String.format("voice_file:%d",
                                                   msg.getFile_id());
                msg.setLocalAttach_json(contentText);
                handleSendMessage(msg, c);
                ConversationMessageSender.getInstance()
                                         .sendAttachmentsMessage(this,
                                                                 c,
                                                                 msg,
                                                                 shareMessageCallbBack);
            } else if (msg.getMessageMode() == ConversationMessage.Mode.SENDER_FILE
                    || msg.getMessageMode() == ConversationMessage.Mode.RECEIVE_FILE) {

                // A file with a server id (above 0) is referenced as "uploaded_file:<id>"; a file
                // without one goes through uploadAttachments and is uploaded again.
                if (msg.getFile_id() > 0) {
                    String contentText = String.format("uploaded_file:%d",
                                                       msg.getFile_id());
                    msg.setLocalAttach_json(contentText);
                    handleSendMessage(msg, c);
                    ConversationMessageSender.getInstance()
                                             .sendAttachmentsMessage(this,
                                                                     c,
                                                                     msg,
                                                                     shareMessageCallbBack);
                } else {
                    handleSendMessage(msg, c);
                    // 文件消息， 接口需要重新上传
                    ConversationMessageSender.getInstance()
                                             .uploadAttachments(this,
                                                                c,
                                                                msg,
                                                                shareMessageCallbBack);
                }
            } else if (msgType.equals("image")) {
                // "是否发送原图"
                if (msg.isOriginal_image()) {
                    String contentText = String.format("original_image:%d",
                                                       msg.getFile_id());
                    msg.setLocalAttach_json(contentText);
                } else {
                    String contentText = String.format("uploaded_file:%d",
                                                       msg.getFile_id());
                    msg.setLocalAttach_json(contentText);
                }

                handleSendMessage(msg, c);
                ConversationMessageSender.getInstance()
                                         .sendAttachmentsMessage(this,
                                                                 c,
                                                                 msg,
                                                                 shareMessageCallbBack);
            } else if (msgType.equals("video")) {
                // 视频消息
                String contentText = String.format("uploaded_file:%d",
                                                   msg.getFile_id());
                msg.setLocalAttach_json(contentText);
                handleSendMessage(msg, c);
                ConversationMessageSender.getInstance()
                                         .sendAttachmentsMessage(this,
                                                                 c,
                                                                 msg,
                                                                 shareMessageCallbBack);
            } else if (msgType.equals("share_link")) {
                // The share graph JSON is rebuilt from the message's ShareLink before storing and
                // posting.
                msg.convertShareGraphJson();
                handleSendMessage(msg, c);
                ConversationMessageSender.getInstance()
                                         .sendGraphMessage(ConversationSelecterActivity.this,
                                                           c,
                                                           msg,
                                                           shareMessageCallbBack);
            } else {
                // 不支持转发的消息类型
                WBSysUtils.toast(this, getString(R.string.mx_toast_msg_type_not_support_forward), Toast.LENGTH_SHORT);
                isSendingShare = false;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    }

    /***
     * 分享消息结束确认对话框
     */
    private void confirmSharedMessageDialog() {

        // Shown once a share completes while isNeedShareConfirm is true; it cannot be cancelled,
        // so the user must pick either to go back to the calling app or to stay.
        MXDialog.Builder builder = new MXDialog.Builder(this);
        builder.setMessage(getString(R.string.mx_share_message_success));
        if (appName == null) {
            appName = "";
        }
        // "Return" just finishes this screen, which brings back whatever started it, normally the
        // sharing app named by appName.
        builder.setPositiveButton(getString(R.string.mx_share_message_success_app2app_return, appName),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          isSendingShare = false;
                                          if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                              mProgressDialog.dismiss();
                                              mProgressDialog = null;
                                          }
                                          finish();
                                          dialog.dismiss();
                                      }
                                  });
        // "Stay" marks the conversation list for refresh, opens the main screen and tells any
        // ShareListener registered with the ChatManager that the share succeeded, then finishes
        // this screen.
        builder.setNegativeButton(getString(R.string.mx_share_message_success_stay, getString(R.string.mx_app_name)),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          MXContext.getInstance().saveConversationRefreshMark();
                                          isSendingShare = false;
                                          if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                              mProgressDialog.dismiss();
                                              mProgressDialog = null;
                                          }
                                          MXKit.getInstance().switchToMainScreen(ConversationSelecterActivity.this);

                                          ChatManager.ShareListener sl = MXUIEngine.getInstance().getChatManager().getShareListener();
                                          if (sl != null) sl.onSuccess();

                                          finish();
                                          dialog.dismiss();
                                      }
                                  });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * 加载最近会话
     */
    private void loadConversationList() {
        // The list is cleared first; notifyDataSetChanged runs only when the query returns at
        // least one conversation.
        conversationList.clear();
        List<Conversation> conversations = DBStoreHelper.getInstance(this)
                                                        .queryRecentConversationList(currentUserID);
        if (conversations != null && !conversations.isEmpty()) {
            List<Conversation> temp = new ArrayList<Conversation>();
            for (int i = 0; i < conversations.size(); i++) {
                // Secret chats are left out, so they can never be the target of a share or a
                // forward.
                if (!conversations.get(i).isSecretChat()) {
                    temp.add(conversations.get(i));
                }
            }
            conversationList.addAll(temp);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 记录转发消息完成状态
     *
     * @param isComplete
     */
    private void setForwardMessageCompleteState(Boolean isComplete) {
        // Writes "msg_sendstate_end" to the private "msg_state" preferences; commit writes
        // synchronously. It is called with true after a forward completes and on any send failure.
        SharedPreferences preferences = getSharedPreferences("msg_state", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("msg_sendstate_end", isComplete);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up conversations created while another screen was on
        // top, such as a draft inserted after the contact picker.
        loadConversationList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The result goes straight back without calling super for the back key, so while a
                // share is in progress the key does nothing on this screen.
                return handleBackKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackKey() {
        // Back is allowed only when no share is in flight; returning true marks the key as
        // handled.
        if (!isSendingShare) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent, as when the picker or search screen is left without a choice, ends
        // handling here.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case SEARCH_REQUEST_CODE:
                // 搜索界面返回选中的会话
                if (resultCode == RESULT_OK) {
                    Conversation c = (Conversation) data.getSerializableExtra("search_result");
                    if (isPanForward) {
                        panForwardToChat(c, false);
                    } else {
                        handleShareContent(c);
                    }
                }
                break;
            case 18883:
                UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                ContactsResult contactsResult = (ContactsResult) data.getSerializableExtra(
                        "result_for_choice");
                boolean oneToOne = false;
                // One person means one-to-one. With two, if either is the current identity it is
                // removed and the pair becomes one-to-one; for example, picking [self(7),
                // colleague(12)] as identity 7 leaves [12]. Any other count leads to a group
                // conversation.
                switch (contactsResult.getPersonResult().size()) {
                    case 1:
                        oneToOne = true;
                        break;
                    case 2:
                        List<WBPersonPO> list = contactsResult.getPersonResult();
                        if (list.get(0).getId() == currentUser.getCurrentIdentity().getId()) {
                            contactsResult.getPersonResult().remove(0);
                            oneToOne = true;
                        } else if (list.get(1).getId() == currentUser.getCurrentIdentity().getId()) {
                            contactsResult.getPersonResult().remove(1);
                            oneToOne = true;
                        }
                        break;
                }
                // The one-to-one path is taken only when no department is selected; otherwise even
                // a single person goes to the group-creation branch.
                if (oneToOne && (contactsResult.getDepartmentResult() == null || contactsResult.getDepartmentResult()
                                                                                               .isEmpty())) {
                    WBPersonPO person = contactsResult.getPersonResult().get(0);
                    DBStoreHelper mDBStoreHelper = DBStoreHelper.getInstance(ConversationSelecterActivity.this);
                    Conversation conversation = mDBStoreHelper.queryConversationByInterlocutor(person.getId(),
                                                                                               currentUser.getCurrentIdentity()
                                                                                                          .getId(),
                                                                                               null,
                                                                                               false);
                    // If no local conversation with that person exists, a local draft is built and
                    // inserted. Its conversation_id is its hashCode, used as a provisional id, and
                    // the conversation list is marked for refresh.
                    if (conversation == null) {
                        conversation = new Conversation();
                        conversation.setDraft("true");
                        conversation.setTop_at("");
                        conversation.setInterlocutor_user_ids(String.valueOf(person.getId()));
                        conversation.setMulti_user("false");
                        conversation.setCreator_id(currentUser.getCurrentIdentity().getId());
                        conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                        conversation.setCurrent_user_id(currentUser.getCurrentIdentity().getId());
                        conversation.setConversation_id(conversation.hashCode());
                        int id = DBStoreHelper.getInstance(ConversationSelecterActivity.this)
                                               .insertLocalConversation(conversation);
                        conversation.setId(id);
                        MXContext.getInstance().saveConversationRefreshMark();
                    }
                    if (isPanForward) {
                        // Passing true makes panForwardToChat send to the interlocutor's user ids,
                        // since a new draft has no server conversation yet.
                        panForwardToChat(conversation, true);
                    } else {
                        handleShareContent(conversation);
                    }
                } else {
                    // Group creation needs the network, so offline it stops here with a toast and
                    // nothing is sent.
                    if (!WBSysUtils.isNetworkConnected(this)) {
                        WBSysUtils.toast(this, getString(R.string.mx_toast_network_unavaliable_pls_try_later), Toast.LENGTH_SHORT);
                        return;
                    }
                    String participants = null;
                    String department_participants = null;
                    // Person and department ids come from the result's string builders and are
                    // passed to the server call as they are.
                    participants = contactsResult.getUseridSB().toString();
                    department_participants = contactsResult.getDeptidSB().toString();
                    new ConversationService().createNewMultiConversation(participants,
                                                                         department_participants,
                                                                         new WBViewCallBack(this) {
                                                                             @Override
                                                                             public void success(Object result) {
                                                                                 super.success(result);
                                                                                 // The new conversation is handed to the handler
                                                                                 // rather than used here; a null result only shows a
                                                                                 // creation-failure toast.
                                                                                 if (result != null) {
                                                                                     Message message = Message.obtain();
                                                                                     message.what = CREATE_MUTICONVERSATION;
                                                                                     message.obj = result;
                                                                                     mHander.sendMessage(message);
                                                                                 } else {
                                                                                     WBSysUtils.toast(ConversationSelecterActivity.this,
                                                                                                      getString(R.string.mx_toast_conversation_creat_fail),
                                                                                                      0);
                                                                                 }
                                                                             }

                                                                             @Override
                                                                             public void failure(MXError error) {
                                                                                 super.failure(error);
                                                                             }
                                                                         });
                }
                break;
        }

    }

    /**
     * Holds the activity through a SoftReference and drops the message if the activity has already
     * been reclaimed, so a queued result cannot keep the screen alive.
     */
    private static final class ShareHandler extends Handler {
        final Reference<Activity> mRefActivity;

        ShareHandler(Activity activity) {
            mRefActivity = new SoftReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConversationSelecterActivity activity = (ConversationSelecterActivity) mRefActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                case CREATE_MUTICONVERSATION:
                    Conversation conversation = (Conversation) msg.obj;
                    // Routes the new group conversation exactly like a list pick, and for a pan
                    // forward targets the conversation id rather than user ids.
                    if (activity.isPanForward) {
                        activity.panForwardToChat(conversation, false);
                    } else {
                        activity.handleShareContent(conversation);
                    }
                    break;
            }
        }
    }

    private void handleSendFile(Conversation mConversation, String sharePath) {

        String name = FileUtils.getFileNameByUrl(sharePath);
        ConversationMessage messageObj = new ConversationMessage();
        messageObj.setMessage_type("file");
        // A draft conversation still at local id -999 is inserted first, so the message has a
        // conversation row to attach to.
        if (mConversation.isDraft() && mConversation.getId() == -999) {
            //本地草稿
            int draftId = DBStoreHelper.getInstance(this)
                                        .insertLocalConversation(mConversation);
            mConversation.setId(draftId);
            //记录会话更新状态
            MXContext.getInstance().saveConversationRefreshMark();
        }
        messageObj.setConversation_id(mConversation.getConversation_id());
        List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
        File file = new File(sharePath);
        // The upload name starts as the file's own name and is replaced by the name taken from the
        // path when that is not empty.
        UploadFile mUploadFile =
                new UploadFile(file.getName(), file);
        if (name != null && !"".equals(name)) {
            mUploadFile.setFileName(name);
        }
        messageObj.setDownload_url("file://" + sharePath);
        // The content type is guessed from the file name; the size is the file length cast to int.
        messageObj.setContent_type(FileUtils.guessContentTypeFromName(name));
        uploadFileList.add(mUploadFile);
        messageObj.setName(name);
        messageObj.setSize((int) file.length());
        messageObj.setUploadFiles(uploadFileList);
        messageObj.convertUploadFilesJson();
        // Unlike handleSendMessage, sender and owner come from currentUserID, and the message is
        // neither added to ConversationMessageCache nor does it change the conversation state.
        messageObj.setCurrent_user_id(currentUserID);
        messageObj.setSender_id(currentUserID);
        messageObj.setCreated_at(String.valueOf(System.currentTimeMillis()));
        messageObj.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        messageObj.setMessage_id(messageObj.hashCode());
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
        int messageInsertId = dbStoreHelper.insertLocalMessage(messageObj);
        messageObj.setId(messageInsertId);
        //记录会话需要更新最后一条信息的会话id和时间
        dbStoreHelper.updateConversationLastMessage(messageObj,
                                                    mConversation.getConversation_id(),
                                                    currentUserID);
        MXContext.getInstance().saveConversationRefreshMark();

        // The upload callback is registered again right before uploading, because
        // uploadAttachments is called without a callback argument and reports through the
        // registered one.
        ConversationMessageSender.getInstance()
                                 .setUploadCallBack((ConversationMessageSender.ConversationMessageFileUploadCallBack) shareMessageCallbBack);
        //上传附件并发送消息
        ConversationMessageSender.getInstance().uploadAttachments(this,
                                                                  mConversation,
                                                                  messageObj);
    }

    /**
     * Keeps the activity behind a WeakReference, so the sender singleton that holds this callback
     * does not keep the finished activity in memory; every branch reads the activity's fields
     * directly.
     */
    static class MyConversationMessageSendedCallBack implements ConversationMessageSender.ConversationMessageFileUploadCallBack {

        private WeakReference<ConversationSelecterActivity> weakReference;

        public MyConversationMessageSendedCallBack(ConversationSelecterActivity activity) {
            this.weakReference = new WeakReference<ConversationSelecterActivity>(activity);
        }

        @Override
        public void onNewConversationSuccess(Conversation newConversation) {
            // Reached when a send produces a new conversation; the branches mirror
            // onMessageReplySuccess by shareContentType.
            MXContext.getInstance().saveConversationRefreshMark();
            switch (weakReference.get().shareContentType) {
                case 4:
                    // For web-link shares, the JS listener, if set, receives the conversation
                    // converted to JSON, and the screen finishes without the confirm dialog.
                    MXJsonCallBack mMXJsonCallBack = MXUIEngine.getInstance().getWebManager().getShareJSListener();
                    if (mMXJsonCallBack != null) {
                        mMXJsonCallBack.onResult(JsonUtils.toJson(ChatService.getInstance()
                                                                             .convertMXConversation(weakReference.get(),
                                                                                                    newConversation)));
                    }
                    weakReference.get().finish();
                    break;
                case 5:
                    //处理转发到新会话
                    weakReference.get().sucessForwardNum++;
                    if (weakReference.get().sucessForwardNum == weakReference.get().forwardMessageList.size()) {
                        WBSysUtils.toast(weakReference.get(),
                                         weakReference.get().getString(R.string.mx_toast_forward_success),
                                         0);
                        if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                                .isShowing()) {
                            weakReference.get().mProgressDialog.dismiss();
                            weakReference.get().mProgressDialog = null;
                        }
                        weakReference.get().finish();
                        //清空记录
                        weakReference.get().sucessForwardNum = 0;
                        weakReference.get().setForwardMessageCompleteState(true);
                    }
                    break;
                case 6:
                    WBSysUtils.toast(weakReference.get(),
                                     weakReference.get().getString(R.string.mx_toast_forward_success),
                                     0);
                    if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                            .isShowing()) {
                        weakReference.get().mProgressDialog.dismiss();
                        weakReference.get().mProgressDialog = null;
                    }
                    weakReference.get().finish();
                    break;
                default:
                    // Every other type counts successes against shareMessageCount, then clears the
                    // sending flag, closes the progress dialog, and either shows the confirm
                    // dialog or finishes.
                    weakReference.get().shareMessageSum++;
                    if (weakReference.get().shareMessageSum == weakReference.get().shareMessageCount) {
                        weakReference.get().isSendingShare = false;
                        if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                                .isShowing()) {
                            weakReference.get().mProgressDialog.dismiss();
                            weakReference.get().mProgressDialog = null;
                        }
                        if (weakReference.get().isNeedShareConfirm) {
                            weakReference.get().confirmSharedMessageDialog();
                        } else {
                            weakReference.get().finish();
                        }
                        WBSysUtils.toast(weakReference.get(),
                                         weakReference.get().getString(R.string.mx_toast_share_success),
                                         0);
                    }
                    break;
            }

        }

        @Override
        public void onMessageSendFail(MXError error) {
            // Only a non-blank error message is shown as a toast.
            if (error != null && error.getMessage() != null && error.getMessage().trim().length() > 0) {
                WBSysUtils.toast(weakReference.get(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
            }
            // Any single failure ends the whole batch: flags and counters are reset, forward
            // completion is recorded, and the activity finishes even if other sends are still
            // pending.
            weakReference.get().isSendingShare = false;
            if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                    .isShowing()) {
                weakReference.get().mProgressDialog.dismiss();
                weakReference.get().mProgressDialog = null;
            }
            weakReference.get().shareMessageSum = 0;
            weakReference.get().shareMessageCount = 0;
            weakReference.get()
                         .setForwardMessageCompleteState(true);
            weakReference.get().finish();
        }

        @Override
        public void onFileProgressUpdate(ConversationMessage msg, UploadFileWrapper uploadFileWrapper) {
        }

        @Override
        public void onMessageReplySuccess(Conversation updateConversation,
                                          ConversationMessage attachMsg) {
            MXContext.getInstance().saveConversationRefreshMark();
            // Conversation-update broadcast prepared up front; it is sent with the updated
            // conversation and a forced refresh flag by types 5, 7 and 9, and by the default
            // branch when no confirm dialog follows.
            Intent intent = new Intent("com.welbefen.action.conversation.update");
            switch (weakReference.get().shareContentType) {
                case 4:
                    // Type 4 reports the updated conversation to the web share JS listener, if
                    // any, then shows the confirm dialog or finishes, depending on
                    // isNeedShareConfirm.
                    MXJsonCallBack mMXJsonCallBack = MXUIEngine.getInstance().getWebManager().getShareJSListener();
                    if (mMXJsonCallBack != null) {
                        mMXJsonCallBack.onResult(JsonUtils.toJson(ChatService.getInstance()
                                                                             .convertMXConversation(weakReference.get(),
                                                                                                    updateConversation)));
                    }
                    if (weakReference.get().isNeedShareConfirm) {
                        if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                                .isShowing()) {
                            weakReference.get().mProgressDialog.dismiss();
                            weakReference.get().mProgressDialog = null;
                        }
                        weakReference.get().confirmSharedMessageDialog();
                    } else {
                        weakReference.get().finish();
                    }

                    WBSysUtils.toast(weakReference.get(),
                                     weakReference.get().getString(R.string.mx_toast_share_success),
                                     0);

                    break;
                case 5:

                    // Same counting as the new-conversation case: the broadcast and finish happen
                    // only when sucessForwardNum reaches forwardMessageList.size().
                    weakReference.get().sucessForwardNum++;
                    if (weakReference.get().sucessForwardNum == weakReference.get().forwardMessageList.size()) {
                        WBSysUtils.toast(weakReference.get(),
                                         weakReference.get().getString(R.string.mx_toast_forward_success),
                                         0);
                        weakReference.get().setForwardMessageCompleteState(true);
                        intent.putExtra("updatedConversation", updateConversation);
                        intent.putExtra("com.welbefen.action.message.refresh.force", true);
                        weakReference.get().sendBroadcast(intent);
                        weakReference.get().finish();
                    }
                    break;
                case 6:
                    WBSysUtils.toast(weakReference.get(),
                                     weakReference.get().getString(R.string.mx_toast_forward_success),
                                     0);
                    if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                            .isShowing()) {
                        weakReference.get().mProgressDialog.dismiss();
                        weakReference.get().mProgressDialog = null;
                    }
                    // For a plugin message, the open chat screen reloads its messages and the
                    // conversation's last message is refreshed by conversation id before
                    // finishing.
                    ConversationActivity.reloadMessages(weakReference.get(), true);
                    ChatController.getInstance()
                                  .updateConversationLastMessageByConversationID(weakReference.get(),
                                                                                 updateConversation
                                                                                         .getConversation_id(),
                                                                                 weakReference.get().currentUserID);
                    weakReference.get().finish();
                    break;
                case 7:
                    // Type 7 sends one file, so its first success closes the dialog, broadcasts
                    // the update and finishes.
                    if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                            .isShowing()) {
                        weakReference.get().mProgressDialog.dismiss();
                        weakReference.get().mProgressDialog = null;
                    }
                    WBSysUtils.toast(weakReference.get(), weakReference.get().getString(R.string.mx_send_success),
                                     0);
                    intent.putExtra("updatedConversation", updateConversation);
                    intent.putExtra("com.welbefen.action.message.refresh.force", true);
                    weakReference.get().sendBroadcast(intent);
                    weakReference.get().finish();
                    break;
                case 9:
                    // The recommendation path counts to shareMessageCount (set to 1 in
                    // sendReplyMessage) and ends with the recommendation toast instead of the
                    // share toast.
                    weakReference.get().shareMessageSum++;
                    if (weakReference.get().shareMessageSum == weakReference.get().shareMessageCount) {
                        weakReference.get().isSendingShare = false;
                        if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                                .isShowing()) {
                            weakReference.get().mProgressDialog.dismiss();
                            weakReference.get().mProgressDialog = null;
                        }
                        if (weakReference.get().isNeedShareConfirm) {
                            weakReference.get()
                                         .confirmSharedMessageDialog();
                        } else {
                            intent.putExtra("updatedConversation", updateConversation);
                            intent.putExtra("com.welbefen.action.message.refresh.force", true);
                            weakReference.get().sendBroadcast(intent);
                            weakReference.get().finish();
                        }
                        WBSysUtils.toast(weakReference.get(),
                                         weakReference.get().getString(R.string.mx_ocu_setting_recommend_succeed),
                                         0);
                    }
                    break;
                default:
                    // Image, multi-image, file-list and text shares finish after the last expected
                    // success; for example, with shareMessageCount 2, the first call only
                    // increments the sum and the second ends the share.
                    weakReference.get().shareMessageSum++;
                    if (weakReference.get().shareMessageSum == weakReference.get().shareMessageCount) {
                        weakReference.get().isSendingShare = false;
                        if (weakReference.get().mProgressDialog != null && weakReference.get().mProgressDialog
                                .isShowing()) {
                            weakReference.get().mProgressDialog.dismiss();
                            weakReference.get().mProgressDialog = null;
                        }
                        if (weakReference.get().isNeedShareConfirm) {
                            weakReference.get()
                                         .confirmSharedMessageDialog();
                        } else {
                            intent.putExtra("updatedConversation", updateConversation);
                            intent.putExtra("com.welbefen.action.message.refresh.force", true);
                            weakReference.get().sendBroadcast(intent);
                            weakReference.get().finish();
                        }
                        WBSysUtils.toast(weakReference.get(),
                                         weakReference.get().getString(R.string.mx_toast_share_success),
                                         0);
                    }
                    break;
            }
        }

    }

    private void panForwardToChat(final Conversation conversation, final boolean sendToUser) {
        // The target is the conversation id, or the interlocutor user ids when sendToUser is true,
        // which is the case for a one-to-one draft made from the contact picker.
        String to = String.valueOf(conversation.getConversation_id());
        if (sendToUser) {
            to = conversation.getInterlocutor_user_ids();
        } else {
            to = String.valueOf(conversation.getConversation_id());
        }
        mProgressDialog = ProgressDialog.show(ConversationSelecterActivity.this,
                                              getResources().getString(R.string.mx_warning_dialog_title),
                                              getResources().getString(R.string.mx_dialog_sending),
                                              true);
        // The dialog is shown again if it is not already visible; isSendingShare is never set on
        // the pan path, so back and new picks remain possible during the request.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        new PanService().sendToChat(panFileId, to, sendToUser, new WBViewCallBack(this) {
            @Override
            public void success(Object result) {
                super.success(result);
                // For an existing conversation the response is a single message object, which is
                // parsed, stored and set as the conversation's last message before finishing.
                if (!sendToUser) {
                    JSONObject messageJson = (JSONObject) result;
                    ConversationMessage message = new ConversationParser().parseMessage(messageJson);
                    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(ConversationSelecterActivity.this);
                    int messageInsertId = dbStoreHelper.insertLocalMessage(message);
                    message.setId(messageInsertId);
                    dbStoreHelper.updateConversationLastMessage(message,
                                                                conversation.getConversation_id(),
                                                                currentUserID);
                    MXContext.getInstance().saveConversationRefreshMark();
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    finish();

                } else {
                    List<ConversationMessage> messageList = new ArrayList<>();
                    Conversation fwdConversation = null;
                    ConversationCatalog catalog = null;
                    ConversationParser parser = new ConversationParser();
                    JSONObject jsonObject = (JSONObject) result;
                    // For a send to a user the response carries "references" and "items": a
                    // "conversation" reference becomes fwdConversation with zero unread, and a
                    // "category" reference whose id is above 0 and not 1 is parsed and cached as a
                    // catalog.
                    JSONArray references = (JSONArray) jsonObject.get("references");
                    for (Object reference : references) {
                        JSONObject json = (JSONObject) reference;
                        String type = json.getString("type");
                        if ("conversation".equals(type)) {
                            fwdConversation = parser.parseConversation(mContext, json);
                            fwdConversation.setUnread_messages_count(0);
                        } else if ("category".equals(type)) {
                            int typ = json.getIntValue("id");
                            if (typ > 0 && typ != 1) {
                                catalog = parser.parseConversationCatalog(json);
                            }
                        }
                    }
                    if (catalog != null) {
                        MXCacheManager.getInstance().cacheCatalog(catalog);
                    }
                    JSONArray items = (JSONArray) jsonObject.get("items");
                    for (Object item : items) {
                        // Unparseable items are skipped, and only the first parsed message is
                        // stored locally.
                        ConversationMessage msg = parser.parseMessage((JSONObject) item);
                        if (msg != null) {
                            messageList.add(msg);
                        }
                    }
                    // Only when at least one message parsed is the local row updated and the
                    // screen finished; otherwise the progress dialog stays up.
                    if (!messageList.isEmpty()) {
                        ConversationMessage message = messageList.get(0);
                        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(ConversationSelecterActivity.this);
                        int messageInsertId = dbStoreHelper.insertLocalMessage(message);
                        message.setId(messageInsertId);
                        //记录会话需要更新最后一条信息的会话id和时间
                        dbStoreHelper.updateConversationLastMessage(message,
                                                                    conversation.getConversation_id(),
                                                                    currentUserID);
                        // The server conversation takes over the local row id, so
                        // updateLocalConversation rewrites the draft row under its local
                        // conversation id instead of creating another row.
                        fwdConversation.setId(conversation.getId());
                        //更新草稿、最近时间
                        dbStoreHelper.updateLocalConversation(conversation.getConversation_id(), fwdConversation);
                        //获取到已经转换后的ConversationDraftJsonObject再保存草稿
                        dbStoreHelper.updateConversationDraftText(fwdConversation);
                        //记录会话更新状态
                        MXContext.getInstance().saveConversationRefreshMark();

                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        finish();
                    }

                }
            }

            @Override
            public void failure(MXError error) {
                // On failure only the dialog is dismissed, leaving the user on the list to try
                // again.
                super.failure(error);
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
