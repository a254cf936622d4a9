/*
 * Runs a mail search screen for one account: typed text is queued to a main-thread handler with a
 * 500 ms delay, then matched against the local message database and attachment names, and the hits
 * fill a list. loadMessages builds an OR search over sender, subject, recipients, contents and
 * preview, and getMessages turns each row into a SearchResult in resultList and a MessageReference
 * at the same index in messageRefs. Results sitting in a trash folder are collected in
 * resultDeletedList and taken out of the list. The four tabs re-filter resultList in memory by
 * subject, recipient or sender and rebuild messagePresentRefs to match. Tapping a row opens
 * MessageList with the reference list for previous/next navigation, and its result marks a message
 * read or drops it.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.adapter.MailSearchAdapter;
import com.welbefen.kit.mail.k9.helper.StringUtils;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.LockableDatabase;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.search.SearchResult;
import com.welbefen.kit.mail.k9.search.SearchSpecification;
import com.welbefen.kit.mail.k9.search.SqlQueryBuilder;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MailSearchActivity extends K9FragmentActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener {

  /**
   * Extra keys written by startToMailSearchActivity and read back in initLayout to pick the
   * account, the folder name and the threaded-list setting.
   */
  public static final String EXTRA_SEARCH_ACCOUNT_UUID = "com.fsck.k9.search_account_uuid";
  private static final String EXTRA_SEARCH_FOLDER = "com.fsck.k9.search_folder";
  private static final String EXTRA_SEARCH_THREAD = "com.fsck.k9.search_thread";
  /**
   * Extras sent to MessageList in onItemClick: a from-search flag, first and last flags for the
   * ends of the reference list, and the tapped position.
   */
  public static final String EXTRA_IS_FROM_SEARCH = "is_from_search";
  public static final String EXTRA_SEARCH_FIRST = "isFirsst";
  public static final String EXTRA_SEARCH_LAST = "isLast";
  public static final String EXTRA_SEARCH_INDEX = "search_index";

  public static final String EXTRA_MESSAGE_REFERENCE = "message_reference";

  /**
   * Request code for the MessageList launch; onActivityResult acts on no other code.
   */
  public static final int EXTRA_TURN_BACK_FROM_MESSAGE_LIST = 1;
  public static final String EXTRA_MESSAGE_REFERENCE_LIST = "message_reference_list";

  /**
   * Result extras read in onActivityResult: the uid of a message to mark read and the uid of a
   * message to drop from the results.
   */
  public static final String MESSAGE_UID = "message_uid";
  public static final String MESSAGE_DELETE_UID = "delete_message_uid";

  private ImageButton leftBtn = null;
  private ImageView nodata;
  private EditText search_input = null;
  /**
   * Query text of the last handled search message. The tab filters in switchTab compare lowercase
   * field values against it.
   */
  private String condition;
  private LinearLayout default_tips;
  /**
   * Results for the All tab. The adapter is built on this list, and setSearchResult appends to it
   * while getMessages runs.
   */
  private List<SearchResult> resultList = new ArrayList<SearchResult>();
  private ProgressBar firstloading = null;
  /**
   * Messages are sorted by date descending, passed to MessageList to
   * enable navigating next and previous message
   */
  private ArrayList<MessageReference> messageRefs = new ArrayList<MessageReference>();

  /**
   * 由于搜索模式不包括消息分类，为了点击进入消息列表后能够点击【上一份】、【下一份】按钮，需要缓存消息引用
   */
  private ArrayList<MessageReference> messagePresentRefs = new ArrayList<MessageReference>();

  /**
   * Receives the delayed query messages queued by getSearchResult.
   */
  private Handler searchHandler = null;
  /**
   * The column order here sets the *_COLUMN indexes below. The trailing space matters because
   * loadMessages appends "FROM" right after it.
   */
  private static String GET_MESSAGES_COLS = "subject, sender_list, date, uid, flags, "
      + "messages.id, to_list, cc_list, bcc_list, reply_to_list, attachment_count, "
      + "internal_date, messages.message_id, folder_id, preview, " + "threads.id, threads.root, "
      + "deleted, read, flagged, answered,forwarded ";
  private XListView search_result_list;
  /**
   * Used for the per-message lookup after an attachment-name match. Every index the readers use (0
   * to 14 and 18 to 20) holds the same column as in GET_MESSAGES_COLS, so one set of constants
   * reads rows from both queries.
   */
  private String[] messageCols = { "subject", "sender_list", "date", "uid", "flags",
      "messages.id", "to_list", "cc_list", "bcc_list", "reply_to_list", "attachment_count",
      "internal_date", "messages.message_id", "folder_id", "preview", "messages.id",
      "messages.id", "deleted", "read", "flagged", "answered",
      "forwarded" };
  private MailSearchAdapter mMailSearchAdapter;
  private String accountUuid;
  private String mStrFolderName;
  private boolean mThreadedList;
  private ActionBar mActionBar;
  private RelativeLayout mRlFolderAll;
  private RelativeLayout mRlFolderSubject;
  private RelativeLayout mRlFolderTo;
  private RelativeLayout mRlFolderFrom;
  private View mViewFolderAll;
  private View mViewFolderSubject;
  private View mViewFolderTo;
  private View mViewFolderFrom;
  private TextView mTvFolderAll;
  private TextView mTvFolderSubject;
  private TextView mTvFolderTo;
  private TextView mTvFolderFrom;
  private LinearLayout mLlFolderSwitch;

  /**
   * Opened in initLayout for the account's local store. getMessages runs all of its queries
   * through it.
   */
  private LockableDatabase database;

  // 当前选中的 tab，用于控制按删除消息的时候，不过滤逻辑错误
  // 0 代表全部；1 代表主题；2 代表收件人；3 代表发件人
  private int mCurrentFolder = 0;
  /**
   * Results found in a trash folder. It is emptied on every text change and every handled query,
   * and switchTab(0) removes its entries from resultList.
   */
  private List<SearchResult> resultDeletedList = new ArrayList<SearchResult>();

  /**
   * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen, and SINGLE_TOP reuses
   * the instance when it is already on top.
   */
  public static void startToMailSearchActivity(Context context, String accountUuid,
      String folderName, boolean threadedList) {
    Intent intent = new Intent(context, MailSearchActivity.class);
    intent.putExtra(EXTRA_SEARCH_ACCOUNT_UUID, accountUuid);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(EXTRA_SEARCH_FOLDER, folderName);
    intent.putExtra(EXTRA_SEARCH_THREAD, threadedList);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_activity_mail_search);
    MXStatusBarUtils.setStatusBarViewColorRes(this, R.color.mx_white);

    initLayout();
  }

  private void initLayout() {
    // The keyboard starts hidden and the layout does not resize for it. The delayed runnable
    // further down then shows the keyboard.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    leftBtn = (ImageButton) this.findViewById(R.id.title_left_button);
    leftBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();

      }
    });

    initActionBar();
    nodata = (ImageView) this.findViewById(R.id.nodata);
    firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
    search_input = (EditText) this.findViewById(R.id.search_input);
    search_input.setHint(R.string.mx_mail_search_hint_text);
    default_tips = (LinearLayout) this.findViewById(R.id.default_tips);

    mLlFolderSwitch = (LinearLayout) this.findViewById(R.id.ll_mx_activity_mail_search_tab);

    mRlFolderAll = (RelativeLayout) this.findViewById(R.id.rl_mx_activity_mail_search_tab_folder_all);
    mRlFolderSubject = (RelativeLayout) this.findViewById(R.id.rl_mx_activity_mail_search_tab_folder_subject);
    mRlFolderTo = (RelativeLayout) this.findViewById(R.id.rl_mx_activity_mail_search_tab_folder_to);
    mRlFolderFrom = (RelativeLayout) this.findViewById(R.id.rl_mx_activity_mail_search_tab_folder_from);

    mViewFolderAll = this.findViewById(R.id.view_scroll_bar_bottom_all);
    mViewFolderSubject = this.findViewById(R.id.view_scroll_bar_bottom_subject);
    mViewFolderTo = this.findViewById(R.id.view_scroll_bar_bottom_to);
    mViewFolderFrom = this.findViewById(R.id.view_scroll_bar_bottom_from);

    mTvFolderAll = (TextView) this.findViewById(R.id.tv_folder_all);
    mTvFolderSubject = (TextView) this.findViewById(R.id.tv_folder_subject);
    mTvFolderTo = (TextView) this.findViewById(R.id.tv_folder_to);
    mTvFolderFrom = (TextView) this.findViewById(R.id.tv_folder_from);

    search_result_list = (XListView) this.findViewById(R.id.search_result_list);

    mRlFolderAll.setOnClickListener(this);
    mRlFolderSubject.setOnClickListener(this);
    mRlFolderTo.setOnClickListener(this);
    mRlFolderFrom.setOnClickListener(this);

    // Activity向下传值
    accountUuid = getIntent().getStringExtra(EXTRA_SEARCH_ACCOUNT_UUID);
    // Everything below, including the database, tab filtering and reference building, works on
    // this account.
    mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
    mStrFolderName = getIntent().getStringExtra(EXTRA_SEARCH_FOLDER);
    mThreadedList = getIntent().getBooleanExtra(EXTRA_SEARCH_THREAD, false);

    // A MessagingException while opening the store is only printed, so the screen still comes up.
    try {
      LocalStore store = new LocalStore(mAccount, getApplication());
      database = new LockableDatabase(getApplication(), mAccount.getUuid(),
          store.new StoreSchemaDefinition());
      database.setStorageProviderId(mAccount.getLocalStorageProviderId());
      database.open();

    } catch (MessagingException e) {
      e.printStackTrace();
    }
    // The search key hides the keyboard and queues a query. Typing already queues one through the
    // text watcher, so pressing search queues a second query for the same text.
    search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(MailSearchActivity.this.getCurrentFocus().getWindowToken(), 0);
          getSearchResult(v.getText().toString());
          return true;
        }
        return false;
      }
    });
    // Runs on every edit. Text that is empty or only whitespace brings back the tips and empties
    // the list; any other text queues a search with the untrimmed text.
    search_input.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().trim().length() == 0) {
          search_result_list.setPullLoadEnable(false);
          nodata.setVisibility(View.GONE);
          default_tips.setVisibility(View.VISIBLE);
          mLlFolderSwitch.setVisibility(View.GONE);
          if (resultDeletedList != null) {
            resultDeletedList.clear();
          }

          // The adapter is assigned later in initLayout. This listener only fires on later edits,
          // when the adapter already exists.
          mMailSearchAdapter.clear();
          mMailSearchAdapter.notifyDataSetChanged();
        } else {
          if (resultDeletedList != null) {
            resultDeletedList.clear();
          }

          getSearchResult(s.toString());
          default_tips.setVisibility(View.GONE);
        }

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // A Handler made without a looper binds to the creating thread, the main thread here, so the
    // queries and the view changes in handleMessage run on the UI thread. A message is dropped if
    // the field has been emptied during the delay. Otherwise it searches msg.obj rather than the
    // current text, so queued messages for "ab" and then "abc" both run, in that order.
    searchHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (TextUtils.isEmpty(search_input.getText().toString())) {
          return;
        }
        condition = (String) msg.obj;
        mMailSearchAdapter.setmStrQueryWords(condition);

        if (condition != null && condition.trim().length() > 0) {
          try {
            firstloading.setVisibility(View.GONE);
            mLlFolderSwitch.setVisibility(View.VISIBLE);
            // The lists are emptied first because loadMessages only appends. messagePresentRefs is
            // left alone here; switchTab rebuilds it for tabs 1 to 3.
            if ((resultList != null) && (resultList.size() > 0)) {
              resultList.clear();
            }
            if ((messageRefs != null) && (messageRefs.size() > 0)) {
              messageRefs.clear();
            }

            if ((resultDeletedList != null) && (resultDeletedList.size() > 0)) {
              resultDeletedList.clear();
            }
            loadMessages(condition);

            // 当切换搜索条件的时候，采用和 mCurrentFolder 来切换，防止重置 Tab 页
            switchTab(mCurrentFolder);

          } catch (MessagingException e) {
            e.printStackTrace();
          }
        }
      }
    };

    // After 200 ms, once the window is set up, the keyboard is forced open on the search field.
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        InputMethodManager imm =
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
      }
    }, 200);

    // The adapter gets the same resultList instance, so later appends to it show after
    // notifyDataSetChanged.
    mMailSearchAdapter = new MailSearchAdapter(this, resultList, accountUuid, mStrFolderName);
    search_result_list.setPullRefreshEnable(false);
    search_result_list.setPullLoadEnable(false);
    search_result_list.setAdapter(mMailSearchAdapter);
    search_result_list.setOnItemClickListener(this);
    mMailSearchAdapter.setmThreadedList(mThreadedList);
    mMailSearchAdapter.setmTab(0);

    // 滚动的时候，隐藏键盘
    search_result_list.setOnScrollListener(new XListView.OnXScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MailSearchActivity.this.getCurrentFocus().getWindowToken(), 0);
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {

      }

      @Override
      public void onXScrolling(View view) {

      }
    });

    nodata.setVisibility(View.GONE);
  }

  @Override
  protected void initActionBar() {
    mActionBar = getActionBar();
    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setIcon(R.drawable.mx_icon_title_bar_folder);
    mActionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
    mActionBar.setDisplayHomeAsUpEnabled(false);
    mActionBar.setHomeButtonEnabled(true);
    mActionBar.hide();
  }

  /**
   * Each switchTo* method only recolors the tabs: the chosen tab gets the theme color on its
   * underline and label, the others gray underlines and black labels. Filtering happens in
   * switchTab.
   */
  private void switchToAllFolder() {
    int colorPrimary = ThemeUtils.currentColor(this);
    int colorBlack = this.getResources().getColor(R.color.mx_black);

    mViewFolderAll.setBackgroundColor(colorPrimary);
    mViewFolderSubject.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderTo.setBackgroundColor(this.getResources()
        .getColor(R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderFrom.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));

    mTvFolderAll.setTextColor(colorPrimary);
    mTvFolderSubject.setTextColor(colorBlack);
    mTvFolderTo.setTextColor(colorBlack);
    mTvFolderFrom.setTextColor(colorBlack);
  }

  private void switchToSubjectFolder() {
    int colorPrimary = ThemeUtils.currentColor(this);
    int colorBlack = this.getResources().getColor(R.color.mx_black);

    mViewFolderAll.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderSubject.setBackgroundColor(colorPrimary);
    mViewFolderTo.setBackgroundColor(this.getResources()
        .getColor(R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderFrom.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));

    mTvFolderAll.setTextColor(colorBlack);
    mTvFolderSubject.setTextColor(colorPrimary);
    mTvFolderTo.setTextColor(colorBlack);
    mTvFolderFrom.setTextColor(colorBlack);
  }

  private void switchToReceiverFolder() {
    int colorPrimary = ThemeUtils.currentColor(this);
    int colorBlack = this.getResources().getColor(R.color.mx_black);

    mViewFolderAll.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderSubject.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderTo.setBackgroundColor(colorPrimary);
    mViewFolderFrom.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));

    mTvFolderAll.setTextColor(colorBlack);
    mTvFolderSubject.setTextColor(colorBlack);
    mTvFolderTo.setTextColor(colorPrimary);
    mTvFolderFrom.setTextColor(colorBlack);
  }

  private void switchToFromFolder() {
    int colorPrimary = ThemeUtils.currentColor(this);
    int colorBlack = this.getResources().getColor(R.color.mx_black);

    mViewFolderAll.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderSubject.setBackgroundColor(this.getResources().getColor(
        R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderTo.setBackgroundColor(this.getResources()
        .getColor(R.color.mx_mail_search_tab_bottom_gray));
    mViewFolderFrom.setBackgroundColor(colorPrimary);

    mTvFolderAll.setTextColor(colorBlack);
    mTvFolderSubject.setTextColor(colorBlack);
    mTvFolderTo.setTextColor(colorBlack);
    mTvFolderFrom.setTextColor(colorPrimary);
  }

  /**
   * Sets mCurrentFolder, recolors the tabs and hands the adapter either the full resultList (index
   * 0) or a new list filtered from it. Indexes outside 0 to 3 do nothing.
   */
  private void switchTab(int index) {
    switch (index) {
      case 0:
        mCurrentFolder = 0;
        switchToAllFolder();
        
        // 如果删除过消息，从展示的搜索结果中移除 resultList
        if (resultDeletedList != null && resultDeletedList.size() > 0) {
          for (int i = 0; i < resultDeletedList.size(); i++) {
            resultList.remove(resultDeletedList.get(i));
          }
        }

        if (resultList != null && resultList.size() == 0) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }

        mMailSearchAdapter.setmTab(0);
        mMailSearchAdapter.setmSearchResult(resultList);
        mMailSearchAdapter.notifyDataSetChanged();
        break;
      case 1:
        mCurrentFolder = 1;
        switchToSubjectFolder();
        // The reference list is rebuilt in step with the filtered results, so reference i always
        // belongs to row i; onItemClick relies on this for tabs other than All.
        if (messagePresentRefs != null && messagePresentRefs.size() > 0) {
          messagePresentRefs.clear();
        }
        
        List<SearchResult> subjectResults = new ArrayList<SearchResult>();
        for (int i = 0; i < resultList.size(); i++) {
          
          long folderId = resultList.get(i).getFolder_id();
          // getFolderById opens a folder for each result, so filtering costs one folder open per
          // result.
          Folder f = getFolderById(mAccount, folderId);

          // Results whose folder cannot be opened or has no name are left out, along with their references.
          if (f != null && !TextUtils.isEmpty(f.getName())) {
            // Case-insensitive substring match on the subject; for example condition "Rep" matches
            // "Quarterly report", because both sides are lowercased.
            if (resultList.get(i).getSubject() != null && resultList.get(i).getSubject()
                .toLowerCase().contains(condition.toLowerCase())) {
              subjectResults.add(resultList.get(i));

              // 用于点击带点，用于点击进入消息列表后能够点击【上一份】、【下一份】按钮
              MessageReference messagePresentReference = new MessageReference();
              messagePresentReference.folderName = f.getName();
              messagePresentReference.accountUuid = f.getAccount().getUuid();
              messagePresentReference.uid = resultList.get(i).getUid();
              messagePresentRefs.add(messagePresentReference);
            }
          }
        }

        if (subjectResults.size() == 0) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }

        mMailSearchAdapter.setmTab(1);
        mMailSearchAdapter.setmSearchResult(subjectResults);
        mMailSearchAdapter.notifyDataSetChanged();
        break;
      case 2:
        mCurrentFolder = 2;
        switchToReceiverFolder();
        if (messagePresentRefs != null && messagePresentRefs.size() > 0) {
          messagePresentRefs.clear();
        }

        List<SearchResult> receiverResults = new ArrayList<SearchResult>();
        for (int i = 0; i < resultList.size(); i++) {
          long folderId = resultList.get(i).getFolder_id();
          Folder f = getFolderById(mAccount, folderId);
          if (f != null && !TextUtils.isEmpty(f.getName())) {
            // Same filter as the subject tab, applied to the raw to_list text.
            if (resultList.get(i).getTo_list() != null && resultList.get(i).getTo_list()
                .toLowerCase().contains(condition.toLowerCase())) {
              receiverResults.add(resultList.get(i));

              // 用于点击带点，用于点击进入消息列表后能够点击【上一份】、【下一份】按钮
              MessageReference messagePresentReference = new MessageReference();
              messagePresentReference.folderName = f.getName();
              messagePresentReference.accountUuid = f.getAccount().getUuid();
              messagePresentReference.uid = resultList.get(i).getUid();
              messagePresentRefs.add(messagePresentReference);
            }
          }
        }

        if (receiverResults.size() == 0) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }

        mMailSearchAdapter.setmTab(2);
        mMailSearchAdapter.setmSearchResult(receiverResults);
        mMailSearchAdapter.notifyDataSetChanged();
        break;
      case 3:
        mCurrentFolder = 3;
        switchToFromFolder();
        if (messagePresentRefs != null && messagePresentRefs.size() > 0) {
          messagePresentRefs.clear();
        }

        List<SearchResult> senderResults = new ArrayList<SearchResult>();
        for (int i = 0; i < resultList.size(); i++) {
          long folderId = resultList.get(i).getFolder_id();
          Folder f = getFolderById(mAccount, folderId);
          if (f != null && !TextUtils.isEmpty(f.getName())) {
            // Same filter again, applied to the raw sender_list text.
            if (resultList.get(i).getSender_list() != null && resultList.get(i).getSender_list()
                .toLowerCase().contains(condition.toLowerCase())) {
              senderResults.add(resultList.get(i));

              // 用于点击带点，用于点击进入消息列表后能够点击【上一份】、【下一份】按钮
              MessageReference messagePresentReference = new MessageReference();
              messagePresentReference.folderName = f.getName();
              messagePresentReference.accountUuid = f.getAccount().getUuid();
              messagePresentReference.uid = resultList.get(i).getUid();
              messagePresentRefs.add(messagePresentReference);
            }
          }
        }

        if (senderResults.size() == 0) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }

        mMailSearchAdapter.setmTab(3);
        mMailSearchAdapter.setmSearchResult(senderResults);
        mMailSearchAdapter.notifyDataSetChanged();
        break;
    }
  }

  /**
   * Returns the folder opened read-only, or null if lookup or opening throws any exception, which
   * is logged. Callers treat null as "leave this result out".
   */
  private Folder getFolderById(Account account, long id) {
    try {
      LocalStore.LocalFolder f = account.getLocalStore().getFolderById(id);
      f.open(Folder.OPEN_MODE_RO);
      return f;
    } catch (Exception e) {
      Log.e("MXMail", "getFolderNameById() failed.", e);
      return null;
    }
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_all) {
      switchTab(0);
    } else if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_subject) {
      switchTab(1);
    } else if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_to) {
      switchTab(2);
    } else if (v.getId() == R.id.rl_mx_activity_mail_search_tab_folder_from) {
      switchTab(3);
    }
  }

  /**
   * Queues the text for 500 ms. Earlier queued messages are not removed, so each one is handled in
   * turn.
   */
  private void getSearchResult(String s) {

    Message msg = searchHandler.obtainMessage(0, s);
    searchHandler.sendMessageDelayed(msg, 500);
  }

  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private Account mAccount;

  /**
   * Builds an OR of CONTAINS conditions over sender, subject, to, cc, bcc, message contents and
   * preview, and turns them into an SQL WHERE clause with bound arguments.
   */
  private void loadMessages(String queryWords) throws MessagingException {
    LocalSearch search = new LocalSearch(getString(R.string.mx_mail_search_results));
    search.setManualSearch(true);
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.SENDER,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.SUBJECT,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.TO,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.CC,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.BCC,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.MESSAGE_CONTENTS,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.PREVIEW,
        SearchSpecification.Attribute.CONTAINS, queryWords));
    search.addAccountUuid("allAccounts");
    final StringBuilder query = new StringBuilder();
    final List<String> queryArgs = new ArrayList<String>();
    SqlQueryBuilder.buildWhereClause(mAccount, search.getConditions(), query, queryArgs);
    String selection = query.toString();

    // threads and folders are joined too, so a bare "id" in the selection is rewritten to
    // messages.id to name the messages table.
    selection = SqlQueryBuilder.addPrefixToSelection(new String[] { "id" }, "messages.", selection);
    // Rows flagged empty and rows marked deleted are skipped, and results come newest first. If
    // the selection is empty, no extra AND clause is added.
    final String sqlQuery =
        "SELECT " + GET_MESSAGES_COLS
            + "FROM messages LEFT JOIN threads ON (threads.message_id = messages.id) "
            + "LEFT JOIN folders ON (folders.id = messages.folder_id) "
            + "WHERE ((empty IS NULL OR empty != 1) AND deleted = 0)"
            + ((!StringUtils.isNullOrEmpty(selection)) ? " AND (" + selection + ")" : "")
            + " ORDER BY date DESC";
    if (MXMail.DEBUG)
      Log.d("MXMail", "Query = " + sqlQuery);

    getMessages(null, queryWords, sqlQuery, queryArgs.toArray(EMPTY_STRING_ARRAY));
  }

  /**
   * Runs in three steps on one database callback: the main query, an attachment-name scan, and
   * then trash filtering followed by the list update. The folder argument is not read.
   */
  private void getMessages(LocalStore.LocalFolder folder, final String queryWords, final String queryString,
      final String[] placeHolders) throws MessagingException {
    database.execute(false, new LockableDatabase.DbCallback<Integer>() {
      @Override
      public Integer doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException {
        Cursor c = null;

        try {
          c = db.rawQuery(queryString, placeHolders);
          while (c.moveToNext()) {
            // Every row adds one result and one reference, which keeps resultList and messageRefs
            // index-aligned.
            setSearchResult(c, null, false);
            getMessageReferences(c);
          }
          c.close();
          List<Long> messageIds = new ArrayList<Long>();
          List<String> attachmentNames = new ArrayList<String>();
          String[] projection = new String[] { "message_id", "name" };
          // Scans every row of the attachments table, decodes each name and keeps those containing
          // the query in any case. A message with two matching attachments shows up twice in
          // messageIds.
          c = db.query("attachments", projection, null, null, null, null, null);
          while (c.moveToNext()) {
            String attachmentName = MimeUtility.unfoldAndDecode(c.getString(1));
            if (attachmentName != null
                && attachmentName.toLowerCase().contains(queryWords.toLowerCase())) {
              attachmentNames.add(attachmentName);
              messageIds.add(c.getLong(0));
            }
          }
          c.close();
          for (int i = 0; i < messageIds.size(); i++) {
            c =
                db.query("messages", MailSearchActivity.this.messageCols, "id = ?",
                    new String[] { Long.toString(messageIds.get(i)) }, null, null, null);
            while (c.moveToNext()) {
              String attachmentName = attachmentNames.get(i);
              // A reference is added only when setSearchResult appended a new result. For example,
              // if resultList holds 5 items and this message is already among them, the size stays
              // 5, only the attachment name is set, and messageRefs keeps the same alignment.
              int sizeBefore = resultList.size();
              MailSearchActivity.this.setSearchResult(c, attachmentName, true);
              if (resultList.size() > sizeBefore) {
                getMessageReferences(c);
              }
            }
          }

          mMailSearchAdapter.setmSearchResult(resultList);

          // 更新删除列表
          for (int j = 0; j < resultList.size(); j++) {
            // Trash is recognized by folder name: either the literal "Deleted Messages" or the
            // localized trash name.
            com.welbefen.kit.mail.k9.mail.Message m = mMailSearchAdapter.getMessageAtPosition(j);
            if (m != null) {
              String deletedFolderName =
                  MailSearchActivity.this.getString(R.string.mx_mail_special_mailbox_name_trash);
              String folderName = m.getFolder().getName();
              if (folderName.equals("Deleted Messages") || folderName.equals(deletedFolderName)) {

                // This branch needs mStrFolderName to equal both names; then trash hits are marked
                // only while the All tab is current. Otherwise every trash hit is marked.
                if (mStrFolderName.equals("Deleted Messages")
                    && mStrFolderName.equals(deletedFolderName)) {
                  if (mCurrentFolder == 0) {
                    // 只有在全部 tab 下才需要删除消息的时候才将消息从列表里面移除掉
                    if (!resultDeletedList.contains(resultList.get(j))) {
                      resultDeletedList.add(resultList.get(j));
                    }
                  }
                } else {
                  if (!resultDeletedList.contains(resultList.get(j))) {
                    resultDeletedList.add(resultList.get(j));
                  }
                }

              }
            }
          }

          // 将被删除的消息从搜索结果中删除掉
          if (resultDeletedList != null && resultDeletedList.size() > 0) {
            for (int index = 0; index < resultDeletedList.size(); index++) {
              String messageId = resultDeletedList.get(index).getUid();
              for (int i = 0; i < resultList.size(); i++) {
                if (!TextUtils.isEmpty(messageId) && messageId.equals(resultList.get(i).getUid())) {
                  resultList.remove(i);
                  messageRefs.remove(i);
                }
              }
            }
          }

          mMailSearchAdapter.setmSearchResult(resultList);
          mMailSearchAdapter.notifyDataSetChanged();

          // Clears any refresh or load-more indicator. With results present, pull-load is enabled
          // but setHasMore(false) reports there is nothing more to fetch.
          search_result_list.stopRefresh();
          search_result_list.stopLoadMore();
          if (mMailSearchAdapter.getCount() > 0) {
            search_result_list.setHasMore(false);
            search_result_list.setPullLoadEnable(true);
            nodata.setVisibility(View.GONE);
          } else {
            search_result_list.setPullLoadEnable(false);
            nodata.setVisibility(View.VISIBLE);
          }

        } catch (Exception e) {
          Log.d("MXMail", "Got an exception", e);
        } finally {
          // The cursor may already be closed by the steps above; closeQuietly still runs on every
          // path.
          Utility.closeQuietly(c);
        }
        // The count is always 0.
        return 0;
      }
    });

  }

  /**
   * Indexes into the column order shared by GET_MESSAGES_COLS and messageCols; for example
   * UID_COLUMN 3 is uid, FOLDER_ID_COLUMN 13 is folder_id and READ_COLUMN 18 is read.
   */
  private static final int SUBJECT_COLUMN = 0;
  private static final int SENDER_LIST_COLUMN = 1;
  private static final int DATE_COLUMN = 2;
  private static final int UID_COLUMN = 3;
  private static final int TO_LIST_COLUMN = 6;
  private static final int CC_LIST_COLUMN = 7;
  private static final int FOLDER_ID_COLUMN = 13;
  private static final int PREVIEW_COLUMN = 14;
  private static final int ATTACHMENT_COUNT_COLUMN = 10;
  private static final int FOLDER_NAME_COLUMN = 17;
  private static final int READ_COLUMN = 18;
  private static final int FLAGGED_COLUMN = 19;
  private static final int ANSWERED_COLUMN = 20;

  /**
   * Turns the current cursor row into a SearchResult and appends it to resultList. When
   * attachmentMatch is true, a result that already has the same uid only gets its attachment name
   * set and no new entry is added. With attachmentMatch false, no duplicate check is made.
   */
  private void setSearchResult(Cursor c, String attachmentName, boolean attachmentMatch) {
    // The loop does not break, so every entry with this uid gets the attachment name.
    boolean finded = false;
    if (attachmentMatch) {
      for (int i = 0; i < resultList.size(); i++) {
        if (resultList.get(i).getUid().equals(c.getString(UID_COLUMN))) {
          resultList.get(i).setAttachment_name(attachmentName);
          finded = true;
        }
      }
    }
    if (finded) {
      return;
    } else {
      // A result is filled from the current cursor row. The date goes into setData and the
      // answered flag into setAnswer.
      SearchResult sr = new SearchResult();
      // Neither projection has an account or thread-count column: the rows are the searched
      // account's, and its store keeps no threads, so each row is a thread of one message.
      sr.setAccount_uuid(accountUuid);
      sr.setThread_count(1);
      sr.setPreview(c.getString(PREVIEW_COLUMN));
      sr.setFolder_id(c.getLong(FOLDER_ID_COLUMN));
      sr.setAttachment_count(c.getInt(ATTACHMENT_COUNT_COLUMN));
      sr.setAnswer(c.getInt(ANSWERED_COLUMN));
      sr.setRead(c.getInt(READ_COLUMN));
      sr.setFlagged(c.getInt(FLAGGED_COLUMN));
      sr.setCc_list(c.getString(CC_LIST_COLUMN));
      sr.setTo_list(c.getString(TO_LIST_COLUMN));
      sr.setSender_list(c.getString(SENDER_LIST_COLUMN));
      sr.setData(c.getLong(DATE_COLUMN));
      sr.setSubject(c.getString(SUBJECT_COLUMN));
      sr.setUid(c.getString(UID_COLUMN));
      sr.setAttachment_name(attachmentName);
      resultList.add(sr);
    }

  }

  /**
   * Builds a reference for the current row by opening its folder in a fresh LocalStore. On failure
   * the reference keeps only the uid, with no folder or account, but it is still appended, so the
   * index alignment with resultList holds. Returns the shared messageRefs list, not a copy.
   */
  public ArrayList<MessageReference> getMessageReferences(Cursor cursor) {
    MessageReference ref = new MessageReference();
    int folder_id = cursor.getInt(FOLDER_ID_COLUMN);
    try {
      LocalStore store = new LocalStore(mAccount, getApplication());
      LocalStore.LocalFolder folder = store.new LocalFolder(folder_id);
      folder.open(Folder.OPEN_MODE_RW);
      ref.accountUuid = folder.getAccount().getUuid();
      ref.folderName = folder.getName();
    } catch (MessagingException e) {
      e.printStackTrace();
    }
    ref.uid = cursor.getString(UID_COLUMN);
    messageRefs.add(ref);

    return messageRefs;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    PreferenceUtils.resetBackFromDraftFlag(this);

    Intent intent = new Intent();
    intent.setClass(this, MessageList.class);
    intent.putExtra(EXTRA_IS_FROM_SEARCH, true);

    // The first flag is set for position 0 on any tab.
    if (i == 0) {
      intent.putExtra(EXTRA_SEARCH_FIRST, true);
    }

    // The All tab pairs rows with messageRefs, which getMessages keeps aligned with resultList;
    // the other tabs use messagePresentRefs from switchTab. For example, with 3 references,
    // tapping position 2 sets the last flag.
    if (mCurrentFolder == 0) {
      if (i == messageRefs.size() - 1) {
        intent.putExtra(EXTRA_SEARCH_LAST, true);
      }
      intent.putExtra(EXTRA_MESSAGE_REFERENCE, messageRefs.get(i));
      intent.putExtra(EXTRA_MESSAGE_REFERENCE_LIST, messageRefs);
    } else {
      if (i == messagePresentRefs.size() - 1) {
        intent.putExtra(EXTRA_SEARCH_LAST, true);
      }
      intent.putExtra(EXTRA_MESSAGE_REFERENCE, messagePresentRefs.get(i));
      intent.putExtra(EXTRA_MESSAGE_REFERENCE_LIST, messagePresentRefs);
    }

    intent.putExtra(EXTRA_SEARCH_INDEX, i);
    // The outcome comes back in onActivityResult under this request code.
    startActivityForResult(intent, EXTRA_TURN_BACK_FROM_MESSAGE_LIST);
    InputMethodManager im =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    im.hideSoftInputFromWindow(
        this.getCurrentFocus().getWindowToken(), 0);

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results other than RESULT_OK leave the list unchanged.
    if (resultCode != RESULT_OK) {
      return;
    }

    switch (requestCode) {
      case EXTRA_TURN_BACK_FROM_MESSAGE_LIST:

        // 未读已读状态发生变化时，变更搜索结果列表
        String messageUid = data.getStringExtra(MESSAGE_UID);
        for (int i = 0; i < resultList.size(); i++) {
          if (resultList.get(i).getUid().equals(messageUid)) {
            resultList.get(i).setRead(1);
          }
        }

        // 消息删除时，变更搜索结果列表
        String messageDeleteUid = data.getStringExtra(MESSAGE_DELETE_UID);
        // Only the first matching entry is removed from each list, and resultList and messageRefs
        // are searched separately by uid.
        if (messageDeleteUid != null) {
          for (Iterator<SearchResult> iterator = resultList.iterator(); iterator.hasNext();) {
            SearchResult searchResult = iterator.next();
            if (messageDeleteUid.equals(searchResult.getUid())) {
              iterator.remove();
              break;
            }
          }

          for (Iterator<MessageReference> iterator = messageRefs.iterator(); iterator.hasNext();) {
            MessageReference messageReference = iterator.next();
            if (messageDeleteUid.equals(messageReference.getUid())) {
              iterator.remove();
              break;
            }
          }
        }

        mMailSearchAdapter.setmSearchResult(resultList);
        mMailSearchAdapter.notifyDataSetChanged();

        // 防止从消息列表返回后丢失定位状态
        switchTab(mCurrentFolder);

        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity directly. super is never called, and false is returned for every
    // key.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
    }

    return false;
  }
}
