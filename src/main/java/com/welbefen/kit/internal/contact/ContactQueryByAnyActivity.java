/*
 * Searches contacts as the user types and lists the matches. Each text change trims the input. An
 * empty term resets the page to the tips view; any other term becomes the only entry of
 * conditionList and starts queryPersonsByCondition. A reply is shown only if its callback's
 * getCondition() is still in conditionList, so late answers to older terms are dropped. Tapping a
 * row opens that person's info page by person ID.
 */
package com.welbefen.kit.internal.contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.ContactQueryAdapter;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.SearchCallBack;

import java.util.ArrayList;
import java.util.List;

public class ContactQueryByAnyActivity extends BaseActivity {

    private LinearLayout            default_tips;
    private EditText                search_input;
    private ListView                searchListView;
    private LinearLayout            nodata;
    private ProgressBar             firstloading;
    private ImageButton             title_left_button;
    private ContactQueryAdapter     adapter;
    /**
     * Backing list shared with the adapter; its contents are replaced in place, never the list
     * object, so the adapter keeps seeing the current rows.
     */
    private List<IContact>               list = new ArrayList<IContact>();
    /**
     * Holds at most one entry, the latest non-empty trimmed term; it is empty when the box is
     * empty.
     */
    private List<String>            conditionList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden and the layout is not resized when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                     | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mx_contact_query_layout);

        title_left_button = (ImageButton) findViewById(R.id.title_left_button);
        search_input = (EditText) findViewById(R.id.search_input);
        searchListView = (ListView) findViewById(R.id.mx_contact_query_add_friend_list);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        default_tips = (LinearLayout) findViewById(R.id.default_tips);
        // The hint text depends on whether adding new friends is enabled.
        if(MXUIEngine.getInstance().getContactManager().isAddNewFriendEnabled(ContactQueryByAnyActivity.this)) {
            search_input.setHint(R.string.mx_conversation_all_user_list_search_hint);
        }
        else {
            search_input.setHint(R.string.mx_contact_list_search_hint);
        }

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry is cast to ContactPeople, so the search results must hold only that
                // type or the click throws ClassCastException.
                ContactPeople people = (ContactPeople) list.get(position);
                WBSysUtils.viewPersonInfo(ContactQueryByAnyActivity.this, people.getPerson_id());
            }
        });

        title_left_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ContactQueryByAnyActivity.this.finish();
            }
        });

        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimmed so input of only spaces counts as empty.
                String condition = s.toString().trim();

                if (TextUtils.isEmpty(condition)) {
                    // Clearing the term makes any reply still in flight fail the conditionList
                    // check and leave the views alone.
                    conditionList.clear();
                    searchListView.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                } else {
                    conditionList.clear();
                    // Example: typing "a" then "ab" leaves conditionList as ["ab"], so a late
                    // reply for "a" is ignored.
                    conditionList.add(condition);
                    queryPersonsByCondition(condition);
                    default_tips.setVisibility(View.GONE);
                }

            }
        });
    }

    private void queryPersonsByCondition(String condition) {

        // The spinner is hidden by every reply, including replies for outdated terms.
        firstloading.setVisibility(View.VISIBLE);
        ContactsDataHelper.getInstance().searchContact(condition, -1, false, null,
                                                       new SearchCallBack(ContactQueryByAnyActivity.this, condition) {

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object data) {

                super.success(data);
                firstloading.setVisibility(View.GONE);

                // Null data shows the empty view, but only for the current search term.
                if (data != null) {

                    // This local list shadows the field; its items are copied into the field
                    // below.
                    List<IContact> list = (List<IContact>) data;

                    // A non-empty result replaces the shown rows only when it belongs to the
                    // current term.
                    if (!list.isEmpty()) {
                        // 只展示当前搜索条件的结果
                        if (conditionList.contains(getCondition())) {
                            searchListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                            ContactQueryByAnyActivity.this.list.clear();
                            ContactQueryByAnyActivity.this.list.addAll(list);

                            // The adapter is created on the first non-empty result and reused
                            // afterwards through setList and notifyDataSetChanged.
                            if (adapter == null) {
                                adapter = new ContactQueryAdapter(ContactQueryByAnyActivity.this, ContactQueryByAnyActivity.this.list);
                                searchListView.setAdapter(adapter);
                            } else {
                                adapter.setList(ContactQueryByAnyActivity.this.list);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } else if (conditionList.contains(getCondition())) {

                        // An empty list for the current term hides the list and shows the no-data
                        // view.
                        searchListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    }

                } else if (conditionList.contains(getCondition())) {

                    searchListView.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void failure(MXError error) {

                super.failure(error);
                // A failed search only hides the spinner; the previous rows or empty view stay as
                // they were.
                firstloading.setVisibility(View.GONE);
            }

        });
    }

}
