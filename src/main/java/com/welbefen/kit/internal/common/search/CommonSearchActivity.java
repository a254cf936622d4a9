/*
 * Runs a combined search screen: text typed in the input starts CommonSearchEngine for the
 * categories named in the "search_types" intent extra. Results come back as messages to
 * SearchResultHandler on the main looper, one message per category. Each category message stores
 * its list, fills or hides that category's section, and tells the engine the category has
 * finished. A separate check message then chooses between the no-data panel and the results scroll
 * view. The condition field holds the latest search text, and the "more" click listeners read it
 * to start a full list activity for one category.
 */
package com.welbefen.kit.internal.common.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.core.CommonSearchEngine;
import com.welbefen.kit.internal.common.search.view.AppSearchResultView;
import com.welbefen.kit.internal.common.search.view.ContactSearchResultView;
import com.welbefen.kit.internal.common.search.view.ConversationSearchResultView;
import com.welbefen.kit.internal.common.search.view.OcuSearchResultView;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactSearchListActivity;
import com.welbefen.kit.internal.contact.OcuSearchListActivity;
import com.welbefen.kit.internal.im.ConversationSearchListActivity;
import com.welbefen.kit.ui.appcenter.AppSearchListActivity;

import java.util.ArrayList;
import java.util.List;

public class CommonSearchActivity extends BaseActivity {
    /**
     * Intent extra key for the tip text; when absent or empty, tipContentView keeps its layout
     * text.
     */
    public static final String MX_COMMON_TIP_CONTENT_KEY = "tip_content";
    /**
     * Replaced in handleIntent by the "search_types" extra and passed to initSearchType before
     * every search; null if the extra is missing.
     */
    private List<String> searchTypes = new ArrayList<>();
    private ImageButton leftBtn = null;

    private EditText search_input = null;

    private ContactSearchResultView searchResultContact;
    private ConversationSearchResultView searchResultConversation;
    /**
     * Uses the same view class as searchResultConversation but shows message matches; the two are
     * told apart by conversation_search_type in their click intents.
     */
    private ConversationSearchResultView searchResultConversationMessage;
    private AppSearchResultView searchResultApp;
    private OcuSearchResultView searchResultSubscribedOcu;
    private OcuSearchResultView searchResultUnSubscribedOcu;
    private TextView tipContentView;
    private String tipContent;

    /**
     * One list per category, each cleared and refilled when that category's message arrives; the
     * no-data check reads all six.
     */
    private List<CommonSearchResult> contactResultList = new ArrayList<>();
    private List<CommonSearchResult> conversationResultList = new ArrayList<>();

    private List<CommonSearchResult> conversationMsgResultList = new ArrayList<>();

    private List<CommonSearchResult> appResultList = new ArrayList<>();

    private List<CommonSearchResult> subscribedOcuResultList = new ArrayList<>();

    private List<CommonSearchResult> unSubscribedOcuResultList = new ArrayList<>();

    private ImageView searchInputDelete;

    /**
     * Latest search text from either the IME action or the text watcher; the "more" listeners read
     * it at click time, not at the time results arrived.
     */
    private String condition;

    private NestedScrollView searchResultLayout;

    private LinearLayout default_tips, nodata;

    /**
     * Stays null until SearchResultHandler is created near the end of onCreate; the listeners read
     * this field only when an event fires.
     */
    private Handler mHandler = null;

    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_common_search_layout);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        search_input = (EditText) findViewById(R.id.search_input);
        searchResultContact = (ContactSearchResultView) findViewById(R.id.search_result_contact);
        searchResultConversation = (ConversationSearchResultView) findViewById(R.id.search_result_conversation);
        searchResultConversationMessage = (ConversationSearchResultView) findViewById(R.id.search_result_message);
        searchResultApp = (AppSearchResultView) findViewById(R.id.search_result_app);
        searchResultSubscribedOcu = (OcuSearchResultView) findViewById(R.id.search_result_subscribed_ocu);
        searchResultUnSubscribedOcu = (OcuSearchResultView) findViewById(R.id.search_result_unsubscribed_ocu);
        tipContentView = (TextView) findViewById(R.id.mx_common_search_tip_content);
        searchInputDelete = (ImageView) findViewById(R.id.mx_search_input_delete);

        tipContent = getIntent().getStringExtra(MX_COMMON_TIP_CONTENT_KEY);
        if (!TextUtils.isEmpty(tipContent)) {
            tipContentView.setText(tipContent);
        }
        // Replaces any hint in the layout with the common search string.
        search_input.setHint(R.string.mx_common_search);
        searchInputDelete = (ImageView) findViewById(R.id.mx_search_input_delete);
        searchResultLayout = (NestedScrollView) findViewById(R.id.mx_search_result_layout);

        default_tips = (LinearLayout) findViewById(R.id.default_tips);
        nodata = (LinearLayout) findViewById(R.id.nodata);

        loadingView = (ProgressBar) findViewById(R.id.mx_loading);

        // The IME search key uses the untrimmed text and does not reset the engine's condition
        // list, unlike the text watcher. Returning true consumes the search action; other actions
        // fall through.
        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    String condition = v.getText().toString();
                    CommonSearchActivity.this.condition = condition;
                    if (!TextUtils.isEmpty(condition)) {
                        CommonSearchEngine.getInstance().initSearchType(searchTypes);
                        CommonSearchEngine.getInstance().startSearch(CommonSearchActivity.this, condition, mHandler);
                    }
                    return true;
                }
                return false;
            }
        });

        // Must run before any search starts, because both search paths pass searchTypes to
        // initSearchType.
        handleIntent();

        search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs on every edit, so typing "ab" starts one search for "a" and another for "ab".
            // Each non-empty trimmed text replaces the engine's single condition and shows the
            // clear button. Text that trims to empty hides results and the no-data panel and shows
            // the default tips again.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String condition = charSequence.toString().trim();
                CommonSearchActivity.this.condition = condition;
                // Cleared before the empty check, so deleting all text also leaves the engine with
                // no condition.
                CommonSearchEngine.getInstance().conditionListClear();
                if (!TextUtils.isEmpty(condition)) {
                    searchInputDelete.setVisibility(View.VISIBLE);
                    CommonSearchEngine.getInstance().addCondition(condition);
                    default_tips.setVisibility(View.GONE);
                    CommonSearchEngine.getInstance().initSearchType(searchTypes);
                    CommonSearchEngine.getInstance().startSearch(CommonSearchActivity.this, condition, mHandler);
                } else {
                    searchInputDelete.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);
                    searchResultLayout.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchInputDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which resets the screen to the default
                // tips.
                search_input.setText("");
            }
        });

        // Created on the main looper, so every result message is handled on the UI thread.
        mHandler = new SearchResultHandler(this.getMainLooper());

        // All six section views share this handler and, below, the one progress bar.
        searchResultContact.setHandler(mHandler);
        searchResultConversation.setHandler(mHandler);
        searchResultConversationMessage.setHandler(mHandler);
        searchResultApp.setHandler(mHandler);
        searchResultSubscribedOcu.setHandler(mHandler);
        searchResultUnSubscribedOcu.setHandler(mHandler);

        searchResultContact.setLoadingView(loadingView);
        searchResultConversation.setLoadingView(loadingView);
        searchResultConversationMessage.setLoadingView(loadingView);
        searchResultApp.setLoadingView(loadingView);
        searchResultSubscribedOcu.setLoadingView(loadingView);
        searchResultUnSubscribedOcu.setLoadingView(loadingView);

        // Any scroll of the results hides the soft keyboard.
        searchResultLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                WBSysUtils.hideSoftInput(CommonSearchActivity.this, search_input);
            }
        });

        // Opens the keyboard on the input 200 ms after onCreate, with SHOW_FORCED.
        Handler delayHandler = new Handler(getMainLooper());
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Overwrites the empty default list; a missing extra leaves searchTypes null.
     */
    void handleIntent() {
        searchTypes = getIntent().getStringArrayListExtra("search_types");
    }


    /**
     * Every category branch below follows the same steps: cast msg.obj to a result list, clear the
     * stored list, then either store the results and fill the section or hide the section, and
     * finally mark that category finished in the engine.
     */
    class SearchResultHandler extends Handler {

        SearchResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Contact results; the "more" action opens ContactSearchListActivity with the current
            // condition.
            if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_CONTACT) {

                // The cast is unchecked; a null or empty list hides the section and leaves
                // contactResultList empty.
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                // Clearing first keeps earlier conditions' results out of the no-data check when
                // this search returns nothing.
                contactResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    contactResultList.addAll(searchResults);
                    searchResultContact.init(getString(R.string.mx_common_search_contact_tip), getString(R.string.mx_common_search_contact_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, ContactSearchListActivity.class);
                            intent.putExtra("contact_search_condition", condition);
                            startActivity(intent);
                        }
                    });
                    searchResultContact.refreshSearchData(searchResults);
                } else {
                    searchResultContact.setVisibility(View.GONE);
                }
                // Marked finished whether or not results were found; the check branch relies on
                // isAllFinish.
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_CONTACTS);
            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION) {
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                conversationResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    conversationResultList.addAll(searchResults);
                    searchResultConversation.init(getString(R.string.mx_common_search_conversation_tip), getString(R.string.mx_common_search_conversation_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, ConversationSearchListActivity.class);
                            intent.putExtra("conversation_search_label", getString(R.string.mx_common_conversation));
                            intent.putExtra("conversation_search_condition", condition);
                            // Type 1 marks a conversation search; the message section sends 2 to
                            // the same activity.
                            intent.putExtra("conversation_search_type", 1);
                            startActivity(intent);
                        }
                    });
                    searchResultConversation.refreshSearchData(searchResults);
                } else {
                    searchResultConversation.setVisibility(View.GONE);
                }
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_CONVERSATION);

            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION_MSG) {
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                conversationMsgResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    conversationMsgResultList.addAll(searchResults);
                    searchResultConversationMessage.init(getString(R.string.mx_common_search_conversation_msg_tip), getString(R.string.mx_common_search_conversation_msg_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, ConversationSearchListActivity.class);
                            // The list screen's label here is the message tip string, not the
                            // conversation string used above.
                            intent.putExtra("conversation_search_label", getString(R.string.mx_common_search_conversation_msg_tip));
                            intent.putExtra("conversation_search_condition", condition);
                            intent.putExtra("conversation_search_type", 2);
                            startActivity(intent);
                        }
                    });
                    searchResultConversationMessage.refreshSearchData(searchResults);
                } else {
                    searchResultConversationMessage.setVisibility(View.GONE);
                }
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_CONVERSATION_MESSAGE);

            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_APPS) {
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                appResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    appResultList.addAll(searchResults);
                    searchResultApp.init(getString(R.string.mx_common_search_app_tip), getString(R.string.mx_common_search_app_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, AppSearchListActivity.class);
                            intent.putExtra("app_search_condition", condition);
                            startActivity(intent);
                        }
                    });
                    searchResultApp.refreshSearchData(searchResults);
                } else {
                    searchResultApp.setVisibility(View.GONE);
                }
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_APPS);

            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_SUBSCRIBED_OCU) {
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                subscribedOcuResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    subscribedOcuResultList.addAll(searchResults);
                    searchResultSubscribedOcu.init(getString(R.string.mx_common_search_subscribed_ocu_tip), getString(R.string.mx_common_search_subscribed_ocu_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, OcuSearchListActivity.class);
                            intent.putExtra("ocu_search_condition", condition);
                            startActivity(intent);
                        }
                    });
                    searchResultSubscribedOcu.refreshSearchData(searchResults);
                } else {
                    searchResultSubscribedOcu.setVisibility(View.GONE);
                }
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);

            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU) {
                List<CommonSearchResult> searchResults = (List<CommonSearchResult>) msg.obj;
                unSubscribedOcuResultList.clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    unSubscribedOcuResultList.addAll(searchResults);
                    searchResultUnSubscribedOcu.init(getString(R.string.mx_common_search_unsubscribed_ocu_tip), getString(R.string.mx_common_search_unsubscribed_ocu_more_tip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CommonSearchActivity.this, OcuSearchListActivity.class);
                            intent.putExtra("ocu_search_condition", condition);
                            // Tells OcuSearchListActivity to list unsubscribed entries for the
                            // same condition.
                            intent.putExtra("ocu_search_subscribed", false);
                            startActivity(intent);
                        }
                    });
                    searchResultUnSubscribedOcu.refreshSearchData(searchResults);
                } else {
                    searchResultUnSubscribedOcu.setVisibility(View.GONE);
                }
                CommonSearchEngine.getInstance().signSearchFinish(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);

            } else if (msg.what == CommonSearchEngine.REFRESH_SEARCH_CHECK_NO_DATA) {
                // True when at least one of the six category lists holds a result.
                boolean haveSearchResultFlag = !(conversationMsgResultList.isEmpty() && conversationResultList.isEmpty() && contactResultList.isEmpty() && appResultList.isEmpty() && subscribedOcuResultList.isEmpty() && unSubscribedOcuResultList.isEmpty());

                // Shows the no-data panel only when every category is finished and all lists are
                // empty. Any other state shows the results view, including while searches are
                // still pending: for example, contacts back empty with apps still running takes
                // the else branch.
                if (CommonSearchEngine.getInstance().isAllFinish() && !haveSearchResultFlag) {
                    // This handler already runs on the main looper; posting defers the visibility
                    // change until after the current message has been handled.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            nodata.setVisibility(View.VISIBLE);
                            searchResultLayout.setVisibility(View.GONE);
                            default_tips.setVisibility(View.GONE);
                        }
                    });
                } else {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            nodata.setVisibility(View.GONE);
                            searchResultLayout.setVisibility(View.VISIBLE);
                            default_tips.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

}
