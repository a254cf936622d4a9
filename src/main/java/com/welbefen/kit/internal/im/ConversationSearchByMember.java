/*
 * Lists the members of one conversation, lets the user filter them by typed text, and opens the
 * chosen member's message records in that conversation. handleIntentData builds the member list
 * once from the conversation's stored member ids and the person cache. It fills orgData,
 * searchResult and a key-to-member map. Each text change goes through searchHandler: an empty
 * query shows every member at once, otherwise filterContact runs on the thread pool and posts its
 * matches to searchResultHandler. prepareViewData copies searchResult into the adapter's list, and
 * all display changes pass through it.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.adapter.ConversationAtPersonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationSearchByMember extends BaseActivity {

    private ListView listView;

    private EditText searchView;

    private TextView titleName;

    /**
     * Backing list shared with the adapter. Only prepareViewData rewrites it, and item clicks
     * index into it, so it must always match what the list shows.
     */
    private List<ContactPeople> adapterData = new ArrayList<ContactPeople>();

    /**
     * Current matches for the search text. They reach the screen only when prepareViewData copies
     * them into adapterData.
     */
    private List<ContactPeople> searchResult = new ArrayList<ContactPeople>();

    //所有的联系人列表（dataMap和searchResult中的数据来源于orgData）
    private List<ContactPeople> orgData = new ArrayList<ContactPeople>();

    private List<String> orgPeopleID = new ArrayList<String>();

    /**
     * Maps a search key (the name, then the short pinyin and the pinyin joined by '|' when
     * present) to its member, and filterContact matches against these keys. A later member with an
     * identical key replaces the earlier entry.
     */
    private Map<String, ContactPeople> dataMap = new HashMap<String, ContactPeople>();


    private ImageView nodata = null;
    private ImageView removeIcon = null;
    private Handler searchHandler = null;
    private ImageButton leftButton = null;
    public static String CONVERSATION_ALL_USERS_KEY = "conversation_all_users_key";
    /**
     * Runs filterContact off the main thread. Several tasks can be in flight at once, so their
     * results may arrive in any order.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);
    private Handler searchResultHandler = null;
    private ConversationAtPersonAdapter adapter = null;
    private int conversationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_at_people);
        initView();
    }

    private void initView() {
        // Must run before prepareViewData below, because it fills searchResult with every member.
        // All lists stay empty when there is no current identity or no Conversation_id extra.
        handleIntentData();

        nodata = (ImageView) findViewById(R.id.nodata);
        listView = (ListView) findViewById(R.id.contact_list);
        searchView = (EditText) findViewById(R.id.searchName);
        removeIcon = (ImageView) findViewById(R.id.remove_icon);
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(getResources().getString(R.string.mx_conversation_search_by_member));
        LinearLayout mx_conversation_at_people_at_all = (LinearLayout) findViewById(R.id.ll_mx_conversation_at_people_at_all);
        mx_conversation_at_people_at_all.setVisibility(View.GONE);

        adapter = new ConversationAtPersonAdapter(this, adapterData);
        // Needs both adapter and nodata to exist, so it cannot move above these lines. On open it
        // shows all loaded members, or the empty image if none loaded.
        prepareViewData();
        View footerView = LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null);
        // Added before setAdapter, which older Android versions require for footer views.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed text drives both the clear button and the query, so input of only
                // spaces behaves like an empty field.
                if (s.toString().trim().length() == 0) {
                    removeIcon.setVisibility(View.GONE);
                } else {
                    removeIcon.setVisibility(View.VISIBLE);
                }
                // searchHandler is assigned later in initView, but text changes only arrive after
                // initView has returned.
                Message msg = searchHandler.obtainMessage(0, s.toString().trim());
                searchHandler.sendMessage(msg);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        removeIcon = (ImageView) findViewById(R.id.remove_icon);
        removeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty query, which restores the
                // full member list.
                searchView.setText("");
            }
        });

        searchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared before the async branch. Each submitted task tags its results with its
                // query, and results whose query no longer matches the search text are dropped.
                searchResult.clear();
                // A blank query skips the thread pool and shows orgData at once, in loading order.
                final String condition = (String) msg.obj;
                if (null == condition || condition.trim().length() == 0) {
                    searchResult.addAll(orgData);
                    prepareViewData();
                } else {
                    executorService.submit(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Runs on a pool thread and only reads dataMap, which
                                // handleIntentData filled before the text watcher was attached.
                                List<ContactPeople> result = filterContact(condition);
                                if (null != result) {
                                    Message newMsg = searchResultHandler.obtainMessage(0, result);
                                    newMsg.getData().putString("condition", condition);
                                    searchResultHandler.sendMessage(newMsg);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };

        // Like searchHandler, this is created on the main thread, so handleMessage runs there and
        // may touch views and lists.
        searchResultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String condition = msg.getData().getString("condition");
                // Example: typing "l" then "li" starts two tasks. If the "l" result arrives last,
                // the field already reads "li", so that result is ignored. Clearing the field
                // likewise makes any later result stale.
                if (!searchView.getText().toString().trim().equals(condition)) {
                    return;
                }
                searchResult.clear();
                // Replaces the list instead of merging, so it holds exactly this query's matches,
                // in dataMap's iteration order rather than loading order.
                searchResult.addAll((List<ContactPeople>) msg.obj);
                prepareViewData();
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemview, int position, long arg3) {
                Intent ConversationPersonalRecord = new Intent(ConversationSearchByMember.this, ConversationPersonalMessageRecordActivity.class);
                // Taken from the launching intent on each click and forwarded under the key
                // ConversationID.
                conversationID = getIntent().getIntExtra("Conversation_id", -900);
                ConversationPersonalRecord.putExtra("ConversationID", conversationID);

                // The position indexes adapterData directly. The footer row is not selectable, so
                // only member rows reach here.
                ConversationPersonalRecord.putExtra("userId", adapterData.get(position).getPerson_id());
                ConversationPersonalRecord.putExtra("avatar_url", adapterData.get(position).getAvatar_url());
                ConversationPersonalRecord.putExtra("search_personal_name", adapterData.get(position).getPerson_name());
                startActivity(ConversationPersonalRecord);
            }

        });

        handleBack();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change, including returning to idle, hides the keyboard
                // opened from the search field.
                WBSysUtils.hideSoftInput(ConversationSearchByMember.this, searchView);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Loads members from the stored conversation. Its interlocutor id string is split on commas,
     * and each id is resolved through the person cache. Ids with no cached person are skipped, so
     * "12,34,56" with 34 uncached yields two members.
     */
    private void handleIntentData() {
        final UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null || account.getCurrentIdentity() == null) {
            return;
        }
        int conversationID = getIntent().getIntExtra("Conversation_id", -999);
        if (conversationID != -999) {
            String interlocutor_user_ids = DBStoreHelper.getInstance(this).queryConversationByID(conversationID, account.getCurrentIdentity().getId()).getInterlocutor_user_ids();
            if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
                List<ContactPeople> conversationMembers = new ArrayList<ContactPeople>();
                String[] personIDs = interlocutor_user_ids.split(",");
                for (int i = 0; i < personIDs.length; i++) {
                    CachePerson cacheperson = MXPersonCacheHolder.getInstance().getCachePersonByID(this, personIDs[i]);
                    if (cacheperson != null) {
                        ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
                        people.setPerson_id(cacheperson.getPersonID());
                        people.setPerson_name(cacheperson.getName());
                        people.setLogin_name(cacheperson.getLogin_name());
                        people.setAvatar_url(cacheperson.getAvatarUrlForDB());
                        people.setPinyin(cacheperson.getPinyin());
                        people.setShort_pinyin(cacheperson.getShort_pinyin());
                        conversationMembers.add(people);
                    }

                }

                if (!conversationMembers.isEmpty()) {
                    for (ContactPeople People : conversationMembers) {
                        if (People != null) {
                            // Example: name "Li Lei", short pinyin "ll" and pinyin "lilei" give
                            // the key "Li Lei|ll|lilei", so "Lei", "ll" and "lilei" all match.
                            // Empty parts are left out, giving just "Li Lei" when neither pinyin
                            // is set.
                            String name = People.getPerson_name();
                            if (null != People.getShort_pinyin() && !"".equals(People.getShort_pinyin())) {
                                name = name + "|" + People.getShort_pinyin();
                            }
                            if (null != People.getPinyin() && !"".equals(People.getPinyin())) {
                                name = name + "|" + People.getPinyin();
                            }
                            dataMap.put(name, People);
                            // Members enter orgData and searchResult in the order of the id
                            // string, so both the first display and any empty-query display keep
                            // that order.
                            orgData.add(People);
                            orgPeopleID.add(String.valueOf(People.getPerson_id()));
                            searchResult.add(People);
                        }
                    }

                }
            }
        }
    }

    /**
     * Must be called on the main thread, because it changes views and notifies the adapter.
     */
    private void prepareViewData() {
        adapterData.clear();
        if (!searchResult.isEmpty()) {
            nodata.setVisibility(View.GONE);
            adapterData.addAll(searchResult);
        } else {
            nodata.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Plain case-sensitive substring test against each key: "lei" matches "Li Lei|ll|lilei" but
     * "LL" does not. The result is an empty list, not null, when nothing matches.
     */
    private List<ContactPeople> filterContact(String condition) {
        List<ContactPeople> result = new ArrayList<ContactPeople>();
        for (Iterator<Map.Entry<String, ContactPeople>> it = dataMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ContactPeople> entry = it.next();
            String key = entry.getKey();
            if (key.contains(condition)) {
                ContactPeople People = entry.getValue();
                result.add(People);
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so that no queued search or result touches the views after
        // destruction. shutdownNow then tries to stop running filter tasks and discards queued
        // ones.
        searchHandler.removeCallbacksAndMessages(null);
        searchResultHandler.removeCallbacksAndMessages(null);
        executorService.shutdownNow();
    }

    private void handleBack() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
