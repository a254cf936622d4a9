/*
 * Shows one conversation and sends into it. onCreate reads the conversation from the intent and
 * builds the title bar, message list and input bar. It then registers the refresh receiver and
 * loads the newest rows from the database into ConversationMessageCache. The list always draws
 * that cache: showCachedMessages copies it into messageList, the list the adapter holds. Sending
 * builds a message, stores it in the database and the cache, and hands it to
 * ConversationMessageSender with sendCallBack, which reloads from the database when a send fails
 * or succeeds. Taps on message rows arrive as codes on viewEventHandler, and taps on the panel as
 * codes on panelHandler. Both handlers share mConversation, currentUserID and messageList.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.bean.GalleryItem;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.im.adapter.ConversationAppPanelGridAdapter;
import com.welbefen.kit.internal.im.assist.ConversationMessageVoiceHelper;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ChatConversation;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.dialog.FileConversationClickDialog;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.downloader.DownloadTask;
import com.welbefen.kit.internal.core.downloader.DownloadTaskListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.adapter.ConversationMessageAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyAdapter;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.circle.NewMessageActivity;
import com.welbefen.kit.internal.circle.NewMessageTopicActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.im.util.ConversationUtils;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.ChatController;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.LocationActivity;
import com.welbefen.kit.ui.chat.MXChatMessageInterceptor;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.MXChatPluginMessageSender;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat screen of one conversation: its messages (newest at the bottom, older ones on
 * demand), the input bar with smileys and the panel of plug-ins and files, sending, and the
 * actions on a message. It follows the store: whatever arrives or changes for the open
 * conversation comes as a "message refresh" broadcast (see reloadMessages).
 */
public class ConversationActivity extends BaseActivity implements MXChatPluginMessageSender, ChatController {

    /**
     * Both ends live in this class: reloadMessages sends this action and registerReceiver listens
     * for it, and both sides require the app's signature permission.
     */
    private static final String ACTION_MESSAGE_REFRESH = "com.welbefen.action.message.refresh";
    /**
     * True makes the receiver call loadMessages, which reads the database again. False or absent
     * only redraws from the cache through showCachedMessages.
     */
    private static final String EXTRA_FORCE_RELOAD = "com.welbefen.action.message.refresh.force";

    /** Messages shown at first, and added by each "earlier messages" load. */
    private static final int PAGE_SIZE = 20;

    /**
     * Request codes for startActivityForResult. Each must differ from the others so that the
     * switch in onActivityResult can tell the answers apart.
     */
    private static final int REQUEST_SETTING = 1;
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_LOCATION = 3;
    private static final int REQUEST_PICTURE = 4;
    private static final int REQUEST_CAMERA = 5;
    private static final int REQUEST_VIDEO = 6;
    private static final int REQUEST_SPEECH = 7;
    /**
     * Used by forwardMessage when it starts the conversation picker.
     */
    private static final int REQUEST_FORWARD = 8;
    private static final int REQUEST_VIP_MESSAGES = 9;
    /** The recent picture's preview, started by ChatController's pop with this code. */
    private static final int REQUEST_RECENT_IMAGE = 18;
    /** The circle's topic composer started for this chat (CircleManager.startATopic's request code). */
    private static final int REQUEST_TOPIC = 9996;

    /** The file the host's camera writes the photo into. */
    private File cameraFile;

    /**
     * The hold-to-talk button. Panel code 133 shows or hides it.
     */
    private TextView voiceButton;

    /**
     * Records into the voice temp folder and reports the finished file's path, which
     * initVoiceButton sends as a voice attachment.
     */
    private ConversationMessageVoiceHelper voiceHelper;

    /**
     * Replaced when the settings screen returns, when a matching update broadcast arrives, and
     * when the first send creates the conversation on the server. Every query and send reads its
     * conversation id from here.
     */
    protected Conversation mConversation;

    /**
     * Opens the settings for a one-to-one chat. Only one of this button and the next is ever
     * visible.
     */
    protected ImageButton personDetailButton;

    /**
     * Opens the same settings for a group chat, sharing its listener with the single-chat button.
     */
    protected ImageButton personMultiDetailButton;

    protected TextView conversationTitle;

    /**
     * Hidden in this screen by initTitleBar.
     */
    protected View conversationSecret;

    /**
     * Holds -999 until onCreate reads the current identity. It is the owner id of every message
     * this screen queries or stores, and the id compared with a sender's to offer revoking.
     */
    protected int currentUserID = -999;

    /**
     * Its selection is set after each load so the newest or the kept message stays in view.
     */
    private ListView messageListView;

    /**
     * Visible only while the last query filled its whole page, since that means older rows may
     * remain.
     */
    private View loadEarlierView;

    /**
     * The input box. It is also registered with the internal ChatController, so other code can
     * reach it until onDestroy clears it.
     */
    private ConversationEditText textContent;

    /**
     * Enabled only while the box holds at least one character, whitespace included.
     */
    private View sendButton;

    /**
     * At most one of the smiley panel and the app panel is open, because each toggle hides the
     * other first.
     */
    private LinearLayout smileyPanel;

    /**
     * Filled by initAppPanel. A tap on an entry arrives at panelHandler.
     */
    private GridView appPanel;

    /**
     * The adapter keeps this very list, so it is never replaced. It is cleared and refilled from
     * the cache, followed by notifyDataSetChanged.
     */
    private final List<ConversationMessage> messageList = new ArrayList<ConversationMessage>();

    /**
     * Draws messageList and posts row taps to viewEventHandler.
     */
    private ConversationMessageAdapter adapter;

    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver receiver;

    /**
     * From the intent. The first load widens its page to cover every unread message and marks the
     * first of them, then sets this to 0 so later loads use PAGE_SIZE.
     */
    private int unreadCount;
    /**
     * The bar announcing unread messages from the user's VIPs. It is hidden again when tapped.
     */
    private View vipMessagesView;

    /**
     * Bound to the main looper, so the adapter's row events run on the UI thread where views may
     * be touched.
     */
    private final Handler viewEventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // All row codes are handled in handleViewEvent.
            handleViewEvent(msg);
        }
    };

    /**
     * Asks the open chat screen to show the store's current messages; force reads them again
     * from the database (for changes made there, not in the open conversation's cache).
     */
    public static void reloadMessages(Context context, boolean force) {
        // The extra's default on the receiving side is false, so a refresh broadcast sent without
        // it only redraws from the cache.
        Intent intent = new Intent(ACTION_MESSAGE_REFRESH);
        intent.putExtra(EXTRA_FORCE_RELOAD, force);
        // Only receivers holding the app's signature permission get the broadcast.
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before any init method runs, since each of them looks up its widgets by
        // id.
        setContentView(R.layout.mx_conversation);
        // Read before handleIntentData so that both checks can be done in one place.
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // Subclasses may override this, so it runs before the null check that depends on what it
        // sets.
        handleIntentData();
        // Without a conversation or a current identity there is nothing to show. finish plus
        // return skips every later step, which leaves receiver and textContent null for onDestroy
        // and onPause to check.
        if (mConversation == null || account == null || account.getCurrentIdentity() == null) {
            finish();
            return;
        }
        // From here on, messages are queried and stored under this identity.
        currentUserID = account.getCurrentIdentity().getId();
        // The order matters: the title bar needs mConversation, and initMessageList creates the
        // adapter that loadMessages and the interceptor below use.
        initTitleBar();
        initMessageList();
        initInputBar();
        // Registered before the first load, so a refresh broadcast that comes during setup is
        // still seen.
        registerReceiver();
        // Marks this conversation as the open one in MXContext; onResume sets it again and
        // onDestroy resets it.
        MXContext.getInstance().setCurrentConversationID(mConversation.getConversation_id());
        // Runs last, because it uses the adapter, loadEarlierView and messageListView built above.
        loadMessages();

        // An optional host hook. Without it the screen keeps its default header and rows.
        ChatManager.ChatStatesChangeListener statesListener =
                MXUIEngine.getInstance().getChatManager().getChatStatesChangeListener();
        if (statesListener != null) {
            ChatConversation chat = new ChatConversation();
            chat.setId(mConversation.getConversation_id());
            // Takes the title as updateTitle has already set it, so a group name includes its
            // member count.
            chat.setName(conversationTitle.getText().toString());
            statesListener.onInitHeaderView(this, chat, this);
            MXChatMessageInterceptor interceptor = statesListener.onInitMessageAdapter(this, chat);
            if (interceptor != null) {
                // A host interceptor replaces the default one set in initMessageList. A null
                // interceptor keeps the default.
                adapter.setInterceptor(interceptor);
            }
        }
        // A screen that opened this chat to send files passes them in; they are sent after the
        // first load, so they appear below the stored messages.
        if (getIntent().getBooleanExtra("from_docview", false)) {
            FilePickerParcelObject files = getIntent().getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
            sendFiles(files);
        }
    }

    /**
     * Reads the conversation to show ("conversation_object") and its unread count.
     */
    protected void handleIntentData() {
        // The cast gives null when the extra is missing, and onCreate then finishes.
        mConversation = (Conversation) getIntent().getSerializableExtra("conversation_object");
        // Defaults to 0, which leaves the first load at PAGE_SIZE with no new-message mark.
        unreadCount = getIntent().getIntExtra("conversation_unread", 0);
    }

    protected void initTitleBar() {
        ((ImageButton) findViewById(R.id.title_left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through finishSelf, like the back key once the panels are closed, so audio
                // stops and the root listener may run.
                finishSelf();
            }
        });
        conversationTitle = (TextView) findViewById(R.id.conversation_title);
        conversationSecret = findViewById(R.id.conversation_secret);
        personDetailButton = (ImageButton) findViewById(R.id.person_detail_button);
        personMultiDetailButton = (ImageButton) findViewById(R.id.person_multi_detail_button);
        // Called before the buttons' visibility is set. The broadcast receiver and settings
        // results call it again after mConversation changes.
        updateTitle();
        // One listener serves both header buttons, since both open the same settings screen.
        View.OnClickListener openSetting = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, ConversationSettingActivity.class);
                intent.putExtra(ConversationSettingActivity.CONVERSATION_SETTING_ORG_CONVERSATION, mConversation);
                // the chat's close friends (VIPs); the settings build their member and VIP grids with it
                String vipIds = mConversation.getVip_ids();
                // Stays empty when the chat has no VIP ids. A list is always put, and an ArrayList
                // is used so the intent can carry it as a Serializable extra.
                ArrayList<ContactPeople> vips = new ArrayList<ContactPeople>();
                if (!TextUtils.isEmpty(vipIds)) {
                    // Example: "7,9" splits into two ids, turned into people for the settings
                    // screen.
                    vips.addAll(ConversationUtils.extractPeopleFromUserIds(ConversationActivity.this, vipIds.split(",")));
                }
                intent.putExtra(ConversationSettingActivity.CONVERSATION_SETTING_VIP_PEOPLES, vips);
                // The settings answer with the conversation as it now stands. onActivityResult
                // takes it over and reloads.
                startActivityForResult(intent, REQUEST_SETTING);
            }
        };
        personDetailButton.setOnClickListener(openSetting);
        personMultiDetailButton.setOnClickListener(openSetting);
        // When the host hides the right-hand button, both are gone; otherwise exactly one shows,
        // chosen by whether this is a group chat.
        boolean hideRight = MXUIEngine.getInstance().getChatManager().isHideHeaderRightButton();
        personDetailButton.setVisibility(!hideRight && !mConversation.isMultiUser() ? View.VISIBLE : View.GONE);
        personMultiDetailButton.setVisibility(!hideRight && mConversation.isMultiUser() ? View.VISIBLE : View.GONE);
        conversationSecret.setVisibility(View.GONE);
    }

    private void updateTitle() {
        // The stored name wins when set; otherwise a default label or the other person's name is
        // used.
        String name = mConversation.getConversation_name();
        if (mConversation.isMultiUser()) {
            String members = mConversation.getInterlocutor_user_ids();
            // Counts the comma-separated interlocutor ids. Example: "12,34,56" gives 3, and an
            // empty or null value gives 0.
            int count = TextUtils.isEmpty(members) ? 0 : members.split(",").length;
            String title = TextUtils.isEmpty(name) ? getString(R.string.mx_conversation_multi_title_label) : name;
            // The count goes into the format string of the detail resource, appended after the
            // name.
            conversationTitle.setText(title + String.format(getString(R.string.mx_conversation_multi_title_detail), count));
        } else {
            // A one-to-one chat without a name shows its interlocutor's name as the conversation
            // resolves it.
            conversationTitle.setText(TextUtils.isEmpty(name) ? mConversation.convertInterlocutor_user_name(this) : name);
        }
    }

    private void initMessageList() {
        messageListView = (ListView) findViewById(R.id.conversation_message_list);
        vipMessagesView = findViewById(R.id.conversation_vip_messages);
        loadEarlierView = findViewById(R.id.conversation_load_earlier);
        loadEarlierView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages back by PAGE_SIZE from the oldest message shown.
                loadEarlierMessages();
            }
        });
        // The same messageList instance that showCachedMessages refills.
        adapter = new ConversationMessageAdapter(this, messageList);
        // Group and official-account flags decide how the adapter draws rows, such as showing
        // sender names.
        adapter.setMultiUser(mConversation.isMultiUser());
        adapter.setOCUConversation(mConversation.isOCUConversation());
        // Rows post their taps here as codes with the row position or an object, handled by
        // handleViewEvent.
        adapter.setHandler(viewEventHandler);
        // the default rows; a host's interceptor (onInitMessageAdapter) replaces them
        adapter.setInterceptor(new MXChatMessageInterceptor());
        messageListView.setAdapter(adapter);
    }

    private void initInputBar() {
        textContent = (ConversationEditText) findViewById(R.id.message_edit);
        sendButton = findViewById(R.id.message_send_btn);
        smileyPanel = (LinearLayout) findViewById(R.id.message_smiley_panel);
        appPanel = (GridView) findViewById(R.id.message_app_panel);
        // The internal ChatController keeps the box so that other screens can write into it.
        // onDestroy sets it back to null.
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().setTextContent(textContent);
        String draft = mConversation.getDraftText();
        if (!TextUtils.isEmpty(draft)) {
            // Smiley keys in the saved draft become image spans sized to the box's text, so a
            // restored draft looks as it did when typed.
            textContent.getText().append(ConversationSmileyConversionUtil.getInstace(this)
                    .getExpressionStringByBuilder(this, new SpannableStringBuilder(draft), textContent.getTextSize()));
        }
        // Set once here because the watcher only fires on later edits; a restored draft enables
        // the button at once.
        sendButton.setEnabled(textContent.length() > 0);
        textContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.length() > 0);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = textContent.getText().toString();
                // Text of only spaces is refused with a toast, but real text is sent as typed,
                // untrimmed.
                if (text.trim().length() == 0) {
                    WBSysUtils.toast(ConversationActivity.this, getString(R.string.mx_send_empty_alert), Toast.LENGTH_SHORT);
                    return;
                }
                sendTextMessage(text);
                // Cleared only after the message is stored and handed to the sender, which also
                // empties the draft saved in onPause.
                textContent.setText("");
            }
        });
        findViewById(R.id.message_smile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the app panel keeps the two panels from being open together.
                appPanel.setVisibility(View.GONE);
                smileyPanel.setVisibility(smileyPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.message_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smileyPanel.setVisibility(View.GONE);
                appPanel.setVisibility(appPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The recent-picture pop-up is offered only when the panel opens, not when it
                // closes.
                if (appPanel.getVisibility() == View.VISIBLE) {
                    // a picture taken in the last minute is offered above the button (its preview answers REQUEST_RECENT_IMAGE)
                    com.welbefen.kit.ui.chat.internal.ChatController.getInstance().showRecentImagePopView(ConversationActivity.this, v);
                }
            }
        });
        // The smiley pages, panel entries and voice button are built after textContent exists,
        // since the smiley and panel handlers write into it.
        initSmileyPanel();
        initAppPanel();
        initVoiceButton();
    }

    private void initSmileyPanel() {
        ViewPager pager = (ViewPager) findViewById(R.id.smiley_panel_flipper);
        List<View> pages = new ArrayList<View>();
        for (List<ConversationSmiley> smileys : ConversationSmileyConversionUtil.getInstace(this).emojiLists) {
            GridView grid = new GridView(this);
            // Seven smileys per row on each page. Each emoji list becomes one page of the pager.
            grid.setNumColumns(7);
            final ConversationSmileyAdapter smileyAdapter = new ConversationSmileyAdapter(this, smileys);
            grid.setAdapter(smileyAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter of that page resolves the position, so each grid reads only its
                    // own smileys.
                    onSmileyClick((ConversationSmiley) smileyAdapter.getItem(position));
                }
            });
            pages.add(grid);
        }
        pager.setAdapter(new ConversationSmileyViewPagerAdapter(pages));
    }

    private void onSmileyClick(ConversationSmiley smiley) {
        // getSelectionStart can be -1 when the box has no cursor, so it is clamped to 0.
        int index = Math.max(textContent.getSelectionStart(), 0);
        if (smiley.getImageID() == R.drawable.mx_del_btn) {
            // Nothing stands before the cursor, so the delete key does nothing.
            if (index == 0) {
                return;
            }
            // Looks for a smiley key ending at the cursor and returns its start, or -1 when none
            // ends there.
            int start = ConversationSmileyConversionUtil.getInstace(this)
                    .deleteLastSmiley(textContent.getText().toString().substring(0, index));
            // Either the whole smiley key is removed, or only one character. Example: cursor at 4
            // with no smiley found deletes the range 3 to 4.
            textContent.getText().delete(start != -1 ? start : index - 1, index);
        } else if (!TextUtils.isEmpty(smiley.getKey())) {
            // The smiley's key carries an image span, so the box shows the picture while its text
            // keeps the key.
            SpannableString face = ConversationSmileyConversionUtil.getInstace(this)
                    .addFace(this, smiley.getImageID(), smiley.getKey());
            textContent.getText().insert(index, face);
        }
    }

    /**
     * The panel: the entries of the panel arrays for this kind of conversation (pictures, camera,
     * video, voice, file, speech input, topic...), then the chat plug-ins that show in the footer
     * (those for single chats only where this is one).
     */
    private void initAppPanel() {
        List<ConversationMenuInfo> menus = new ArrayList<ConversationMenuInfo>();
        // Fills menus with the built-in entries for this kind of conversation first, so those come
        // before plug-ins and apps.
        ConversationUtils.generatePanelFlipper(this, mConversation, menus);
        for (Map.Entry<String, MXChatPlugin> entry : MXUIEngine.getInstance().getChatManager().getChatPlugins().entrySet()) {
            MXChatPlugin plugin = entry.getValue();
            // A plug-in shows if it asks for the footer, unless it is single-chat only and this is
            // a group chat.
            if (plugin.isShowInIMFooter() && !(plugin.isShowOnlySingleChat() && mConversation.isMultiUser())) {
                ConversationMenuInfo item = new ConversationMenuInfo(plugin.getDrawableResID());
                // A name resource id of 0 means the plug-in gives a plain name instead.
                item.setName(plugin.getNameResStringID() != 0 ? getString(plugin.getNameResStringID()) : plugin.getName());
                // The plug-in key becomes the entry type, which panel code 10 passes to
                // startPlugin.
                item.setType(plugin.getKey());
                menus.add(item);
            }
        }
        // the server's apps shown in this kind of conversation's "more" panel
        for (AppInfo app : ConversationController.getInstance().getAppsInMore(this, mConversation)) {
            // Icon resource 0. The app's avatar URL is shown instead, and the AppInfo tells panel
            // code 10 to launch the app.
            ConversationMenuInfo item = new ConversationMenuInfo(0);
            item.setName(app.getName());
            item.setAvatar_url(app.getAvatar_url());
            item.setAppInfo(app);
            menus.add(item);
        }
        ConversationAppPanelGridAdapter panelAdapter = new ConversationAppPanelGridAdapter(this, menus, mConversation.isMultiUser());
        // Taps on the grid arrive at panelHandler as codes.
        panelAdapter.setHandler(panelHandler);
        appPanel.setAdapter(panelAdapter);
    }

    /** The secret chat with this chat's person, as the secret list opens one it has asked the server for. */
    private void openSecretChat() {
        // Asks the server for the secret conversation with this chat's interlocutor. The callback
        // then opens it.
        new ConversationService().getSecretConversationInfo(this, mConversation.getInterlocutor_user_ids(), new WBViewCallBack(this) {
            @Override
            public void success(Object response) {
                // The base callback runs first, then the secret chat is opened.
                super.success(response);
                Conversation secret = (Conversation) response;
                // Creates the secret chat's local message through the internal ChatController
                // before its screen opens.
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().createSecretConversationMessage(ConversationActivity.this, secret);
                Intent in = new Intent(ConversationActivity.this, ConversationSecretActivity.class);
                // Lets the shared helper put the secret chat's unread state into the intent before
                // it starts.
                WBSysUtils.handleUnreadMessage(ConversationActivity.this, secret, in);
                in.putExtra("mxkit_from_secret_chat", true);
                in.putExtra("conversation_object", secret);
                startActivity(in);
            }
        });
    }

    /** The panel entries' codes (see ConversationAppPanelGridAdapter). */
    private final Handler panelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each tap closes the panel first, even the code that then opens the smiley panel.
            appPanel.setVisibility(View.GONE);
            switch (msg.what) {
                case 10: // an entry without an icon of its own: an app of the "more" panel, or a plug-in
                    ConversationMenuInfo item = (ConversationMenuInfo) msg.obj;
                    // Apps from the server are launched with this conversation's id as their
                    // parameter. Only entries without an AppInfo fall through to the plug-in with
                    // the entry's type as key.
                    if (item.getAppInfo() != null) {
                        MXUIEngine.getInstance().getAppCenterManager().launchAppByAppInfo(ConversationActivity.this,
                                item.getAppInfo(), "conversation_id=" + mConversation.getConversation_id(), true, false, null);
                        break;
                    }
                    startPlugin(item.getType());
                    break;
                case 11:
                    // Opens the smiley panel, which the app panel has just been hidden for.
                    smileyPanel.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    Intent gallery = new Intent(ConversationActivity.this, GalleryActivity.class);
                    // Multiple selection. The gallery answers with ALL_PATH, or with "single_path"
                    // for one picture.
                    gallery.putExtra(GalleryActivity.IS_MULTI_SELECT_PICTURE, true);
                    startActivityForResult(gallery, REQUEST_PICTURE);
                    break;
                case 13:
                    // The in-app camera records video and answers REQUEST_VIDEO with the file and
                    // thumbnail paths.
                    startActivityForResult(new Intent(ConversationActivity.this, ConversationMessageCameraActivity.class), REQUEST_VIDEO);
                    break;
                case 14:
                    // The picker may return several files. Each is sent through sendFiles.
                    FilePickerActivity.startFilePickActivityForResult(ConversationActivity.this, true, REQUEST_FILE);
                    break;
                case 16: // a topic, written in the circle's topic composer as CircleManager.startATopic starts it
                    Intent topic = new Intent(ConversationActivity.this, NewMessageTopicActivity.class);
                    topic.putExtra(NewMessageActivity.IS_CONVERSATION_START_TOPIC, true);
                    // Flags and label for the topic composer. Its answer's "body" extra becomes
                    // the topic message.
                    topic.putExtra("is_need_send_contact", false);
                    topic.putExtra("SELECTED_ITEM_NAME", getString(R.string.mx_app_panel_item_topic));
                    startActivityForResult(topic, REQUEST_TOPIC);
                    break;
                case 18:
                    Intent speech = new Intent(ConversationActivity.this, ConversationSpeechInputEditActivity.class);
                    // The speech editor starts from what is already typed, and its answer either
                    // sends or replaces the box's text.
                    speech.putExtra("speech_content", textContent.getText().toString());
                    startActivityForResult(speech, REQUEST_SPEECH);
                    break;
                case 100:
                    // The object carries the plug-in key as-is. String.valueOf turns a null into
                    // "null", which no plug-in key matches.
                    startPlugin(String.valueOf(msg.obj));
                    break;
                case 123: // a secret chat with this chat's person (the entry shows in one-to-one chats only)
                    openSecretChat();
                    break;
                case 122: // the host's camera takes the photo into a file of the chat's
                    // The photo goes into the chat's picture temp folder, created when missing.
                    File dir = new File(ConversationCacheUtil.getConversationPictureTemp());
                    dir.mkdirs();
                    // Kept in a field because the camera's answer may carry no data;
                    // onActivityResult finds the photo through this file. The timestamp keeps
                    // names from colliding.
                    cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The host camera writes to the given file URI.
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                    startActivityForResult(camera, REQUEST_CAMERA);
                    break;
                case 133:
                    // Toggles the hold-to-talk button.
                    voiceButton.setVisibility(voiceButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    private void startPlugin(String key) {
        // Location is built in: LocationActivity's answer is turned into an "mx_location" plug-in
        // message in onActivityResult.
        if ("mx_location".equals(key)) {
            startActivityForResult(new Intent(ConversationActivity.this, LocationActivity.class), REQUEST_LOCATION);
            return;
        }
        // An unknown key finds no plug-in and nothing happens.
        MXChatPlugin plugin = MXUIEngine.getInstance().getChatManager().getChatPlugins().get(key);
        if (plugin != null) {
            // The plug-in sends through this activity as MXChatPluginMessageSender, ending in
            // sendSingleMessage or sendMultiMessage.
            plugin.createPluginMessage(ConversationActivity.this, ConversationActivity.this);
        }
    }

    /**
     * Hold to talk: the recording starts when the button is pressed and is sent when it is let go
     * (one shorter than the helper's minimum is dropped).
     */
    private void initVoiceButton() {
        voiceButton = (TextView) findViewById(R.id.message_voice_record_btn);
        voiceHelper = new ConversationMessageVoiceHelper(this, new ConversationMessageVoiceHelper.OnFinishedRecordListener() {
            @Override
            public void onFinishedRecord(String audioPath) {
                // The helper calls here only for a recording it accepts, and the voice then goes
                // out as an upload.
                sendAttachment(new File(audioPath), ConversationMessage.MESSAGE_TYPE_VOICE, null);
            }
        }, null);
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops any voice message that is playing before the recording starts.
                        AudioMediaManager.getInstance().stopAudio();
                        String dir = ConversationCacheUtil.getConversationVoiceTemp() + File.separator;
                        new File(dir).mkdirs();
                        // The folder is created first, so the helper can write the recording into
                        // it.
                        voiceHelper.startRecording(dir);
                        // Returning true on the press makes the view keep delivering the move,
                        // release and cancel events.
                        return true;
                    case MotionEvent.ACTION_UP:
                        voiceHelper.stopRecording();
                        // finishRecord is false when the helper rejects the recording, so the user
                        // is told it was cancelled.
                        if (!voiceHelper.finishRecord()) {
                            WBSysUtils.toast(ConversationActivity.this, getString(R.string.mx_toast_record_cancel), Toast.LENGTH_SHORT);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        voiceHelper.stopRecording();
                        // A cancelled gesture, for example when the touch is taken by a parent,
                        // drops the recording.
                        voiceHelper.cancelRecord(true);
                        return true;
                    default:
                        // Every event is consumed, so the button never handles the touch itself.
                        return true;
                }
            }
        });
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MESSAGE_REFRESH);
        filter.addAction(Constant.ACTION_UPDATE_CONVERSATION);
        filter.addAction(Constant.ACTION_FINISH_CONVERSATION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_MESSAGE_REFRESH.equals(action)) {
                    // A forced refresh rereads the database; otherwise the cache is redrawn.
                    if (intent.getBooleanExtra(EXTRA_FORCE_RELOAD, false)) {
                        loadMessages();
                    } else {
                        showCachedMessages();
                    }
                } else if (Constant.ACTION_UPDATE_CONVERSATION.equals(action)) {
                    Conversation updated = (Conversation) intent.getSerializableExtra("updatedConversation");
                    // Update broadcasts for other conversations are ignored. Only the open one
                    // replaces mConversation and retitles.
                    if (updated != null && updated.getConversation_id() == mConversation.getConversation_id()) {
                        mConversation = updated;
                        updateTitle();
                    }
                } else if (Constant.ACTION_FINISH_CONVERSATION.equals(action)) {
                    // Any finish broadcast closes this screen, whichever conversation it concerns.
                    finish();
                }
            }
        };
        // Only senders holding the app's signature permission reach this receiver.
        registerReceiver(receiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * The newest messages from the database become the open conversation's cache and the list.
     */
    private void loadMessages() {
        // Example: 35 unread loads 35 rows, so the first unread one can be marked; 5 unread loads
        // PAGE_SIZE (20).
        int count = Math.max(PAGE_SIZE, unreadCount);
        List<ConversationMessage> messages = DBStoreHelper.getInstance(this)
                .queryMessageList(mConversation.getConversation_id(), currentUserID, count);
        // A subclass hook; the secret chat drops expired messages here before they reach the
        // cache.
        filterSecretTimeOutMessage(messages);
        ConversationMessageCache cache = ConversationMessageCache.getInstance();
        // The cache is emptied for this conversation and refilled, so it mirrors the database's
        // newest page.
        cache.clearConversationMessages(mConversation.getConversation_id());
        if (!messages.isEmpty()) {
            cache.addConversationMessage(messages);
        }
        // A full page may mean older rows remain. Example: 20 of 20 asked shows the button, and 12
        // hides it.
        loadEarlierView.setVisibility(messages.size() >= count ? View.VISIBLE : View.GONE);
        // Runs only if the page holds every unread message. Example: 20 rows with 5 unread marks
        // index 15 and spans 15 to 19.
        if (unreadCount > 0 && unreadCount <= messages.size()) {
            adapter.setNewMarkMessageID(messages.get(messages.size() - unreadCount).getMessage_id());
            showUnreadVipMessages(messages.get(messages.size() - unreadCount), messages.get(messages.size() - 1));
            // Zeroed so that reloads from broadcasts or callbacks neither mark again nor keep the
            // wider page.
            unreadCount = 0;
        }
        showCachedMessages();
        // On an empty list this selects -1.
        messageListView.setSelection(messageList.size() - 1);
    }

    /**
     * Among the unread messages (first to last) some are from the user's VIPs in this chat: a bar
     * says so, and its tap lists them (ConversationVipMessageListActivity); the one picked is
     * scrolled to.
     */
    private void showUnreadVipMessages(ConversationMessage first, ConversationMessage last) {
        final String vipIds = mConversation.getVip_ids();
        // Shows nothing without VIPs, or when the database finds no unread VIP message from the
        // first unread one on.
        if (TextUtils.isEmpty(vipIds) || !DBStoreHelper.getInstance(this).checkUnreadVipMessage(
                mConversation.getConversation_id(), currentUserID, first.getMessage_id(), vipIds)) {
            return;
        }
        // The local row ids of the first and last unread message bound the search in the list
        // screen, not the server message ids.
        final int start = first.getId();
        final int end = last.getId();
        vipMessagesView.setVisibility(View.VISIBLE);
        vipMessagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vipMessagesView.setVisibility(View.GONE);
                Intent list = new Intent(ConversationActivity.this, ConversationVipMessageListActivity.class);
                list.putExtra(ConversationVipMessageListActivity.VIP_MESSAGE_CONVERSATION_ID_KEY, mConversation.getConversation_id());
                list.putExtra(ConversationVipMessageListActivity.VIP_MESSAGE_SEARCH_START_MESSAGE_ID, start);
                list.putExtra(ConversationVipMessageListActivity.VIP_MESSAGE_SEARCH_END_MESSAGE_ID, end);
                list.putExtra(ConversationVipMessageListActivity.VIP_MESSAGE_VIP_IDS, vipIds);
                // The list answers with the message picked, and onActivityResult scrolls to it.
                startActivityForResult(list, REQUEST_VIP_MESSAGES);
            }
        });
    }

    private void showCachedMessages() {
        List<ConversationMessage> cached = ConversationMessageCache.getInstance()
                .getConversationMessage(mConversation.getConversation_id());
        // Measured before the list is cleared. Example: with 10 rows and the last visible at 9 the
        // list follows new rows; above the bottom it stays put.
        boolean atBottom = messageListView.getLastVisiblePosition() >= messageList.size() - 1;
        messageList.clear();
        // A conversation the cache does not hold yields an empty list.
        if (cached != null) {
            messageList.addAll(cached);
        }
        // The adapter holds messageList itself, so this is all it needs to redraw.
        adapter.notifyDataSetChanged();
        if (atBottom) {
            messageListView.setSelection(messageList.size() - 1);
        }
    }

    private void loadEarlierMessages() {
        // With nothing shown there is no oldest row to page back from, so the button just goes.
        if (messageList.isEmpty()) {
            loadEarlierView.setVisibility(View.GONE);
            return;
        }
        // Asks for up to PAGE_SIZE rows older than the oldest shown, by local row id.
        List<ConversationMessage> earlier = DBStoreHelper.getInstance(this).queryMessageListBefore(
                mConversation.getConversation_id(), currentUserID, messageList.get(0).getId(), PAGE_SIZE);
        // Uses the same hook as the first load, so expired secret messages never reach the cache.
        filterSecretTimeOutMessage(earlier);
        for (ConversationMessage message : earlier) {
            // newest first: each one goes above the ones before it
            ConversationMessageCache.getInstance().addConversationMessageToTop(message);
        }
        // Uses the same full-page rule as loadMessages.
        loadEarlierView.setVisibility(earlier.size() >= PAGE_SIZE ? View.VISIBLE : View.GONE);
        int shown = messageList.size();
        showCachedMessages();
        // Keeps the reader where they were. Example: 20 shown, 20 loaded, so index 20 is selected,
        // which is the old top row.
        messageListView.setSelection(messageList.size() - shown);
    }

    /**
     * Messages a screen should no longer show; the secret chat drops those past their time.
     */
    protected void filterSecretTimeOutMessage(List<ConversationMessage> messages) {
    }

    /**
     * Leaves the chat (back): a chat opened to go "back to the chat list" ("conversation_back")
     * hands over to the host's root listener.
     */
    protected void finishSelf() {
        // Leaving stops playback so a voice message does not keep playing after the screen goes.
        if (AudioMediaManager.getInstance().isPlaying()) {
            AudioMediaManager.getInstance().stopAudio();
        }
        ChatManager.OnChatFinishListener listener = MXUIEngine.getInstance().getChatManager().getOnChatFinishListener();
        // The root listener is asked only when the chat was opened with "conversation_back" and a
        // host listener exists.
        if (listener != null && getIntent().getBooleanExtra("conversation_back", false)) {
            listener.onBackToChatRoot(this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open panel first; a second press leaves.
        if (smileyPanel.getVisibility() == View.VISIBLE || appPanel.getVisibility() == View.VISIBLE) {
            smileyPanel.setVisibility(View.GONE);
            appPanel.setVisibility(View.GONE);
            return;
        }
        finishSelf();
    }

    /** Back on top: the store may hold messages sent from the screens above (a screenshot notice). */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Messages stored while other screens were on top reach the list only through this reread.
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mConversation != null) {
            // Another chat screen started on top sets its own id in onCreate, so returning here
            // sets this one again.
            MXContext.getInstance().setCurrentConversationID(mConversation.getConversation_id());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // textContent is null when onCreate finished early, and then nothing is saved.
        if (mConversation != null && textContent != null) {
            String draft = textContent.getText().toString();
            // A stored null draft counts as empty, so an empty box over no draft writes nothing.
            if (!TextUtils.equals(draft, mConversation.getDraftText() == null ? "" : mConversation.getDraftText())) {
                mConversation.setDraftText(draft);
                // Changing update_at together with the draft, then the refresh mark and the chat
                // list refresh, lets the list show the new draft.
                mConversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                DBStoreHelper.getInstance(this).updateConversationDraftText(mConversation);
                MXContext.getInstance().saveConversationRefreshMark();
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver stays null when onCreate finished early.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Reset only if the current id is still this conversation's, so a newer chat screen's id
        // is kept.
        if (mConversation != null && MXContext.getInstance().getCurrentConversationID() == mConversation.getConversation_id()) {
            MXContext.getInstance().resetCurrentConversationID();
        }
        // Drops the internal ChatController's reference to this screen's input box.
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().setTextContent(null);
        // Releases the secret chat timers kept for this activity.
        SecretChatTimerViewUpdate.getInstance().release(this);
        if (AudioMediaManager.getInstance().isPlaying()) {
            AudioMediaManager.getInstance().stopAudio();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled before the data check below, because the camera may answer with null data; the
        // photo is read from cameraFile.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null) {
            // the host's camera answers with the photo in the file it was handed (data may be null)
            if (cameraFile.exists() && cameraFile.length() > 0) {
                sendAttachment(cameraFile, ConversationMessage.MESSAGE_TYPE_IMAGE, null);
            }
            // Cleared so that a later answer cannot send the same photo again.
            cameraFile = null;
            return;
        }
        // Every other answer needs RESULT_OK and data; a cancelled picker sends nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICTURE:
                String[] paths = data.getStringArrayExtra(GalleryActivity.ALL_PATH);
                // The gallery answers with a single path when only one picture was chosen.
                if (paths == null && data.getStringExtra("single_path") != null) {
                    paths = new String[]{data.getStringExtra("single_path")};
                }
                if (paths != null) {
                    for (String path : paths) {
                        sendAttachment(new File(path), ConversationMessage.MESSAGE_TYPE_IMAGE, null);
                    }
                }
                break;
            case REQUEST_VIDEO:
                String video = data.getStringExtra("send_file_path");
                if (video != null) {
                    // The key is "thumbail_path", spelled as the camera screen puts it. The
                    // thumbnail becomes a local file URL on the message.
                    sendAttachment(new File(video), ConversationMessage.MESSAGE_TYPE_VIDEO, data.getStringExtra("thumbail_path"));
                }
                break;
            case REQUEST_SPEECH:
                String words = data.getStringExtra("speech_content");
                // The speech editor either asks to send, which goes only for text that is not
                // blank, or hands the text back to the box with the cursor at its end.
                if (data.getBooleanExtra("isSendMessage", false)) {
                    if (!TextUtils.isEmpty(words) && words.trim().length() > 0) {
                        sendTextMessage(words);
                        textContent.setText("");
                    }
                } else if (words != null) {
                    textContent.setText(words);
                    textContent.setSelection(textContent.length());
                }
                break;
            case REQUEST_SETTING:
                Conversation updated = (Conversation) data.getSerializableExtra("conversation_object");
                if (updated != null) {
                    // The settings' copy of the conversation replaces this one, and the title and
                    // messages are reread from it.
                    mConversation = updated;
                    updateTitle();
                    loadMessages();
                }
                break;
            case REQUEST_FILE:
                sendFiles((FilePickerParcelObject) data.getParcelableExtra(FilePickerParcelObject.class.getCanonicalName()));
                break;
            case REQUEST_RECENT_IMAGE:
                // sent as it is or as edited in the preview's editor (saved over the same file);
                // leaving an edited picture unsent (EDIT_AND_SCAN) sends nothing
                GalleryItem recent = (GalleryItem) data.getSerializableExtra("recent_image");
                // A preview that ended in the editor's EDIT_AND_SCAN path sends nothing here.
                if (recent != null && !data.getBooleanExtra("EDIT_AND_SCAN", false)) {
                    sendAttachment(new File(recent.getSdcardPath()), ConversationMessage.MESSAGE_TYPE_IMAGE, null);
                }
                break;
            case REQUEST_VIP_MESSAGES:
                ConversationMessage picked = (ConversationMessage) data.getSerializableExtra(
                        ConversationVipMessageListActivity.VIP_MESSAGE_SELECTED_RESULT_KEY);
                // Scrolls to the row with the same message id. Should several match, the last one
                // wins.
                for (int i = 0; picked != null && i < messageList.size(); i++) {
                    if (messageList.get(i).getMessage_id() == picked.getMessage_id()) {
                        messageListView.setSelection(i);
                    }
                }
                break;
            case REQUEST_TOPIC:
                // sendTopic ignores an empty body.
                sendTopic(data.getStringExtra("body"));
                break;
            case REQUEST_LOCATION:
                // Name, address, image and coordinates go into JSON. A missing coordinate becomes
                // 0, and the whole is sent as an "mx_location" plug-in message.
                JSONObject location = new JSONObject();
                location.put("MXLocationName", data.getStringExtra(Constant.LOCATION_TITLE));
                location.put("MXLocationAddress", data.getStringExtra(Constant.LOCATION_SMALL_TITLE));
                location.put("MXLocationImage", data.getStringExtra(Constant.LOCATION_IMAGE));
                location.put("MXLatitude", data.getDoubleExtra(Constant.LOCATION_LATITUDE, 0));
                location.put("MXLongitude", data.getDoubleExtra(Constant.LOCATION_LONGITUDE, 0));
                sendSingleMessage(new MXChatPluginMessge(location.toJSONString(), "mx_location"));
                break;
            default:
                break;
        }
    }

    // ---- sending

    private ConversationMessage newOutgoingMessage(String type) {
        ConversationMessage message = new ConversationMessage();
        // Owner and sender are both the current user, and the conversation id is read from
        // mConversation at this moment.
        message.setMessage_type(type);
        message.setConversation_id(mConversation.getConversation_id());
        message.setCurrent_user_id(currentUserID);
        message.setSender_id(currentUserID);
        message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        // Rows show this as sending until the callbacks reload the state from the database.
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // The object's hash code serves as the local message id, the value findMessage and the VIP
        // scroll compare.
        message.setMessage_id(message.hashCode());
        // "a_" plus 15 characters from the helper form the local id of a message sent from here.
        message.setLocal_id("a_" + WBSysUtils.getConversationMsgLocalId(15));
        if (mConversation.isSecretChat()) {
            // The secret flag is stored as the string "true".
            message.setIs_secret_chat("true");
        }
        return message;
    }

    /**
     * Stores a message being sent and shows it at once (a draft conversation gets its row
     * first).
     */
    private void storeOutgoingMessage(ConversationMessage message) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(this);
        // A conversation that exists only as a draft, still carrying id -999, gets its database
        // row before the message that needs it.
        if (mConversation.isDraft() && mConversation.getId() == -999) {
            mConversation.setId(dbHelper.insertLocalConversation(mConversation));
        }
        // The row id set here is what loadEarlierMessages pages by.
        message.setId(dbHelper.insertLocalMessage(message));
        // Records the message as the conversation's last message for the current user.
        dbHelper.updateConversationLastMessage(message, mConversation.getConversation_id(), currentUserID);
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().updateCurrentConversationState(dbHelper, mConversation);
        // The refresh mark and the internal ChatController's state update come before the message
        // shows, and it is then added to the cache the list draws.
        MXContext.getInstance().saveConversationRefreshMark();
        ConversationMessageCache.getInstance().addConversationMessage(message);
        showCachedMessages();
        // A message being sent always scrolls to the bottom, wherever the reader was.
        messageListView.setSelection(messageList.size() - 1);
    }

    /** A topic goes as the chat's "create_a_topic" message, its text the data's body. */
    private void sendTopic(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("body", text);
        ConversationMessage message = newOutgoingMessage(ConversationMessage.MESSAGE_TYPE_TOPIC);
        // The body is a plug-in message keyed "create_a_topic" whose data is {"body": text}.
        message.setBody_text(new MXChatPluginMessge(data.toJSONString(), "create_a_topic").toJsonString());
        storeOutgoingMessage(message);
        ConversationMessageSender.getInstance().sendTopicMessage(this, mConversation, message, sendCallBack);
    }

    private void sendTextMessage(String text) {
        // Plain text goes as type "text_message" with the text as body.
        ConversationMessage message = newOutgoingMessage("text_message");
        message.setBody_text(text);
        storeOutgoingMessage(message);
        ConversationMessageSender.getInstance().sendTextMessage(this, mConversation, message, sendCallBack);
    }

    @Override
    public void sendSingleMessage(MXChatPluginMessge pluginMessage) {
        // The internal ChatController builds the message from the plug-in's JSON for this
        // conversation and user.
        ConversationMessage message = com.welbefen.kit.ui.chat.internal.ChatController.getInstance()
                .createNewPluginMessage(pluginMessage.toJsonString(), mConversation.getConversation_id(), currentUserID);
        // Replaces the local id with the same "a_" form newOutgoingMessage uses.
        message.setLocal_id("a_" + WBSysUtils.getConversationMsgLocalId(15));
        storeOutgoingMessage(message);
        // Plug-in messages go through the same text send as typed messages.
        ConversationMessageSender.getInstance().sendTextMessage(this, mConversation, message, sendCallBack);
    }

    @Override
    public void sendMultiMessage(List<MXChatPluginMessge> messages) {
        // Each is stored and sent on its own, in list order, so each gets its own row.
        for (MXChatPluginMessge message : messages) {
            sendSingleMessage(message);
        }
    }

    /**
     * Each picked file goes as a file message, uploaded first.
     */
    private void sendFiles(FilePickerParcelObject files) {
        if (files == null) {
            return;
        }
        // One file message per path, in the picker's order; missing files are skipped in
        // sendAttachment.
        for (String path : files.filePaths) {
            sendAttachment(new File(path), "file", null);
        }
    }

    /**
     * A file, picture, video or voice message: shown at once from the local file, uploaded, then
     * sent with the uploaded file attached.
     */
    private void sendAttachment(File file, String type, String thumbnail) {
        // A path whose file is gone sends nothing; no row and no upload is made.
        if (!file.exists()) {
            return;
        }
        ConversationMessage message = newOutgoingMessage(type);
        String path = file.getPath();
        String name = file.getName();
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        // One upload entry, the file under its own name.
        uploadFiles.add(new UploadFile(name, file));
        message.setUploadFiles(uploadFiles);
        message.convertUploadFilesJson();
        message.setName(name);
        message.setSize((int) file.length());
        // Points at the local file, so the row can show the content before the upload finishes.
        message.setDownload_url("file://" + path);
        // Example: "Clip.MP4" lowercases to "mp4" and maps to "video/mp4"; an unknown extension
        // falls back to the system guess or "application/octet-stream".
        message.setContent_type(FileUtils.guessContentTypeFromName(name));
        if (thumbnail != null) {
            message.setThumbnail_url("file://" + thumbnail);
        }
        storeOutgoingMessage(message);
        // Set on the shared sender before the upload, because uploadAttachments takes no callback
        // of its own.
        ConversationMessageSender.getInstance().setUploadCallBack(sendCallBack);
        // Voice recordings have their own upload call, which takes the callback directly.
        if (ConversationMessage.MESSAGE_TYPE_VOICE.equals(type)) {
            ConversationMessageSender.getInstance().uploadVoiceFile(this, mConversation, message, sendCallBack);
        } else {
            ConversationMessageSender.getInstance().uploadAttachments(this, mConversation, message);
        }
    }

    private void resendMessage(ConversationMessage message) {
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // The database gets the sending state too, so a reload during the retry does not show the
        // failure again.
        DBStoreHelper.getInstance(this).updateLocalMessage(message);
        adapter.notifyDataSetChanged();
        // A message with files and no file id above 0 is uploaded again; anything else is sent
        // again as text.
        if (message.getUploadFiles() != null && !message.getUploadFiles().isEmpty() && message.getFile_id() <= 0) {
            ConversationMessageSender.getInstance().setUploadCallBack(sendCallBack);
            ConversationMessageSender.getInstance().uploadAttachments(this, mConversation, message);
        } else {
            ConversationMessageSender.getInstance().sendTextMessage(this, mConversation, message, sendCallBack);
        }
    }

    private final ConversationMessageSender.ConversationMessageFileUploadCallBack sendCallBack =
            new ConversationMessageSender.ConversationMessageFileUploadCallBack() {
                @Override
                public void onFileProgressUpdate(ConversationMessage cm, UploadFileWrapper wrapper) {
                    // The adapter moves the row's progress from the wrapper's state.
                    adapter.updateUploadProgress(cm, wrapper);
                }

                @Override
                public void onMessageSendFail(final MXError error) {
                    // Failures and successes touch views, so they are moved to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A toast shows only when the error carries a message; the reload
                            // always runs.
                            if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                                WBSysUtils.toast(ConversationActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                            }
                            // Rereads the database so the row shows the state the sender stored.
                            loadMessages();
                        }
                    });
                }

                @Override
                public void onNewConversationSuccess(final Conversation conversation) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first send created the conversation on the server, and its
                            // conversation replaces the local one.
                            mConversation = conversation;
                            // The new conversation id becomes the current one, so broadcasts and
                            // the store find this screen.
                            MXContext.getInstance().setCurrentConversationID(conversation.getConversation_id());
                            MXContext.getInstance().saveConversationRefreshMark();
                            updateTitle();
                            loadMessages();
                            com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(ConversationActivity.this);
                        }
                    });
                }

                @Override
                public void onMessageReplySuccess(Conversation sendConversation, ConversationMessage cm) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply and its stored state come from the database, and the chat
                            // list is refreshed too.
                            loadMessages();
                            com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(ConversationActivity.this);
                        }
                    });
                }
            };

    // ---- events from the message rows

    private ConversationMessage messageAt(Object position) {
        try {
            // Rows post their position as an Integer or as a string. Example: "3" gives 3, and "x"
            // gives null through the catch.
            int index = position instanceof Integer ? (Integer) position : Integer.parseInt(String.valueOf(position));
            // A position outside the list gives null, so every code using it does nothing.
            return index >= 0 && index < messageList.size() ? messageList.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handleViewEvent(Message msg) {
        ConversationMessage message;
        switch (msg.what) {
            case 1: // play the voice message at this row
                message = messageAt(msg.obj);
                if (message != null) {
                    playVoice(message);
                }
                break;
            case 2: // an article
                ConversationMessageArticle article = (ConversationMessageArticle) msg.obj;
                // Only an article with a URL opens.
                if (article != null && !TextUtils.isEmpty(article.getUrl())) {
                    openUrl(article.getUrl());
                }
                break;
            case 3: // an image
                Intent image = new Intent(this, ConversationImageDetailActivity.class);
                // Code 3 carries the message itself, not a position.
                image.putExtra(ConversationImageDetailActivity.TARGET_CONVERSATION_MESSAGE, (ConversationMessage) msg.obj);
                image.putExtra("intent_key_to_image_details", true);
                startActivity(image);
                break;
            case 5: // long press
                message = messageAt(msg.obj);
                if (message != null) {
                    // The row may name menu items to leave out, by their displayed text, under
                    // "disableItems".
                    String[] disabled = msg.getData() == null ? null : msg.getData().getStringArray("disableItems");
                    showMessageMenu(message, disabled);
                }
                break;
            case 6: // a sender's avatar
                message = messageAt(msg.obj);
                if (message != null) {
                    // Opens the sender's profile by sender id.
                    WBSysUtils.viewPersonInfo(this, message.getSender_id());
                }
                break;
            case 7: // "@ someone" into the input box
                // Inserts at the cursor, clamped to 0 when the box has none.
                int index = Math.max(textContent.getSelectionStart(), 0);
                textContent.getText().insert(index, String.valueOf(msg.obj));
                break;
            case 8: // send again
                message = messageAt(msg.obj);
                if (message != null) {
                    resendMessage(message);
                }
                break;
            case 9: // a shared link
                // Code 9 carries a message id; findMessage compares it as text, so 42 and "42"
                // match.
                message = findMessage(msg.obj);
                if (message != null && message.getShareLink() != null) {
                    openUrl(message.getShareLink().getUrl());
                }
                break;
            case 15: // a file: its dialog (arg1: whether to offer the drive, arg2: which rows)
                message = messageAt(msg.obj);
                if (message != null) {
                    // arg1 and arg2 pass straight to the dialog, as the row set them.
                    FileConversationClickDialog fileDialog = new FileConversationClickDialog(this, message, currentUserID,
                            msg.arg1, msg.arg2);
                    fileDialog.setMultiUser(mConversation.isMultiUser());
                    fileDialog.show();
                }
                break;
            case 17: // a topic
                // A topic row may post either its message or its position.
                message = msg.obj instanceof ConversationMessage ? (ConversationMessage) msg.obj : messageAt(msg.obj);
                if (message != null) {
                    ConversationUtils.handleTopicsClick(this, message.getBody_text(), mConversation.getConversation_id());
                }
                break;
            case 101:
                // Code 101 rereads the database.
                loadMessages();
                break;
            default:
                break;
        }
    }

    private ConversationMessage findMessage(Object id) {
        for (ConversationMessage message : messageList) {
            // Both sides become strings, so an Integer, a Long or a string id can match.
            if (String.valueOf(message.getMessage_id()).equals(String.valueOf(id))) {
                return message;
            }
        }
        return null;
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // Hands the URL to any app that views it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // A URL no app can open is logged instead of crashing the screen.
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * Copy, delete and (own, sent messages) revoke, less what the row disables.
     */
    private void showMessageMenu(final ConversationMessage message, String[] disabled) {
        final List<String> items = new ArrayList<String>();
        // Copy is offered only for text messages, received or sent.
        if (message.getMessageMode() == ConversationMessage.Mode.RECEIVE_TEXT
                || message.getMessageMode() == ConversationMessage.Mode.SENDER_TEXT) {
            items.add(getString(R.string.mx_ask_copy_conversation_message));
        }
        // Forward only for a message that has finished sending and was not revoked.
        if (message.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL
                && !ConversationMessage.MESSAGE_TYPE_REVOKED_MESSAGE.equals(message.getMessage_type())) {
            items.add(getString(R.string.mx_ask_forward_conversation_message));
        }
        // Delete is always offered.
        items.add(getString(R.string.mx_ask_delete_conversation_message));
        // Revoke only for the user's own messages that have finished sending.
        if (message.getSender_id() == currentUserID && message.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL) {
            items.add(getString(R.string.mx_ask_cancel_conversation_message));
        }
        if (disabled != null) {
            for (String item : disabled) {
                // Items are removed by their displayed text, the same text the click handler
                // matches.
                items.remove(item);
            }
        }
        // When the row disables every item, no dialog shows.
        if (items.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which);
                // The choice is matched by text. Copy, forward and delete are checked first, and
                // only revoke remains for the last branch.
                if (item.equals(getString(R.string.mx_ask_copy_conversation_message))) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the body with its HTML markup removed.
                    clipboard.setText(Html.fromHtml(message.getBody_text()).toString());
                } else if (item.equals(getString(R.string.mx_ask_forward_conversation_message))) {
                    forwardMessage(message);
                } else if (item.equals(getString(R.string.mx_ask_delete_conversation_message))) {
                    deleteMessage(message);
                } else {
                    revokeMessage(message);
                }
            }
        }).show();
    }

    /**
     * Forward: the conversation picker sends the message to the conversation chosen there.
     */
    private void forwardMessage(ConversationMessage message) {
        // Forwards one message at a time, and the picker allows one target.
        ArrayList<ConversationMessage> forward = new ArrayList<ConversationMessage>();
        forward.add(message);
        Intent intent = new Intent(this, ConversationSelecterActivity.class);
        intent.putExtra("forward_messages", forward);
        intent.putExtra("ismultichoice", false);
        // the picker's kind of content: 5, messages forwarded
        intent.putExtra("app2app_data_type", 5);
        startActivityForResult(intent, REQUEST_FORWARD);
    }

    private void deleteMessage(ConversationMessage message) {
        // The message goes from the database and the cache. The conversation's last message is
        // worked out again, and then the list redraws.
        DBStoreHelper.getInstance(this).deleteMessage(message.getMessage_id(), currentUserID);
        ConversationMessageCache.getInstance().removeConversationMessage(message);
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance()
                .updateConversationLastMessageByConversationID(this, mConversation.getConversation_id(), currentUserID);
        MXContext.getInstance().saveConversationRefreshMark();
        showCachedMessages();
    }

    private void revokeMessage(final ConversationMessage message) {
        // The server call comes first; the local copy changes only when it succeeds.
        new ConversationService().revokeConversationMessage(mConversation.getConversation_id(), message.getMessage_id(),
                new WBViewCallBack(this) {
                    @Override
                    public void success(Object result) {
                        // Turns the message into a "revoked_message", with a body made of the two
                        // revoke labels.
                        message.setMessage_type("revoked_message");
                        message.setBody_text(getString(R.string.mx_conversation_message_revoke_label_by_me)
                                + getString(R.string.mx_conversation_message_revoke_label));
                        // Stores the revoked form, then recomputes the conversation's last message
                        // and redraws.
                        DBStoreHelper.getInstance(ConversationActivity.this).updateMessageToRevoke(message);
                        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().updateConversationLastMessageByConversationID(
                                ConversationActivity.this, mConversation.getConversation_id(), currentUserID);
                        MXContext.getInstance().saveConversationRefreshMark();
                        showCachedMessages();
                    }
                });
    }

    /**
     * Plays a voice message (a second tap stops it); a voice not yet here is fetched first.
     */
    private void playVoice(final ConversationMessage message) {
        // Any clip that is playing stops, even another message's, and nothing new starts.
        if (AudioMediaManager.getInstance().isPlaying()) {
            AudioMediaManager.getInstance().stopAudio();
            adapter.setPlaying(false);
            adapter.notifyDataSetChanged();
            return;
        }
        final File voice = new File(ConversationCacheUtil.getConversationVoiceTemp() + File.separator
                + message.getFile_id() + ".amr");
        if (!voice.exists()) {
            // Downloads to that same folder and name, then calls playVoice again, which now finds
            // the file. A failed download stays silent.
            DownloaderManager.getInstance(this).startDownload(message.getDownload_url(), voice.getName(),
                    ConversationCacheUtil.getConversationVoiceTemp() + File.separator, true, new DownloadTaskListener() {
                        @Override
                        public void finishDownload(DownloadTask task) {
                            playVoice(message);
                        }

                        @Override
                        public void errorDownload(DownloadTask task, MXError error) {
                        }

                        @Override
                        public void cancelDownload(DownloadTask task) {
                        }

                        @Override
                        public void preDownload(DownloadTask task) {
                        }

                        @Override
                        public void updateProcess(DownloadTask task) {
                        }
                    });
            return;
        }
        // When the clip ends, audio focus is given back and the rows stop showing it as playing.
        AudioMediaManager.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AudioMediaManager.getInstance().stopBackgroundAudioFocus(ConversationActivity.this, false);
                adapter.setPlaying(false);
                adapter.notifyDataSetChanged();
                adapter.onPlayingCompletion();
            }
        });
        AudioMediaManager.getInstance().setAudioFile(voice);
        adapter.setPlaying(true);
        // Audio focus is taken before playback starts and given back in the completion listener.
        AudioMediaManager.getInstance().stopBackgroundAudioFocus(this, true);
        AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 0);
        adapter.notifyDataSetChanged();
    }
}
