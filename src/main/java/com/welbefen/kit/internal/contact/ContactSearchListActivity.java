/*
 * Shows the results of a contact search for a condition string passed in the Intent. onCreate
 * reads the condition, binds an adapter to the searchResult list and immediately starts an
 * asynchronous search through ContactsDataHelper. The success callback replaces the list contents
 * and refreshes the adapter. Tapping a person opens that person's info, while tapping a department
 * opens a contact browser starting at that department, either a custom activity named in
 * configuration or the default one from ContactIntentAdapter.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.ContactSearchListAdapter;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchListActivity extends BaseActivity {
    public static final String CONTACT_SEARCH_CONDITION_KEY = "contact_search_condition";
    private ImageButton leftBtn = null;
    private TextView title = null;
    private ListView list;
    private ProgressBar firstloading;
    private ContactSearchListAdapter adapter;
    private String condition;
    /**
     * Shared by the adapter and the click handler; it is cleared and refilled in place so the
     * adapter keeps seeing the same list object.
     */
    private List<IContact> searchResult = new ArrayList<IContact>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_contact_search_list_layout);
        title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.mx_common_search_contact_tip);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
        // The condition must be read before the adapter is built, because the adapter receives it
        // at construction.
        handleIntent();
        adapter = new ContactSearchListAdapter(this, searchResult, condition);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes searchResult directly, matching the adapter built over the
                // same list.
                IContact curData = searchResult.get(position);
                UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
                // Without a current user and identity, taps on either kind of row do nothing.
                if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                    if (curData instanceof ContactPeople) {
                        DBStoreHelper.getInstance(ContactSearchListActivity.this).queryConversationByInterlocutor(((ContactPeople) curData).getPerson_id(), userAccount.getCurrentIdentity().getId(), null, false);
                        WBSysUtils.viewPersonInfo(ContactSearchListActivity.this, ((ContactPeople) curData).getPerson_id());
                    } else if (curData instanceof ContactDepartment) {
                        // A config entry may name a custom activity class; when it is empty or
                        // cannot be started, the default contact activity from
                        // ContactIntentAdapter is used instead.
                        String customSuccessActivity = ResourceUtil.getConfString(ContactSearchListActivity.this, "mx_contact_activity_custom");
                        ContactsParams params = new ContactsParams.Builder()
                                .setStartDeptID(((ContactDepartment) curData).getDept_id())
                                .build(ContactSearchListActivity.this);
                        if(!isStartCustomActivity(ContactSearchListActivity.this, customSuccessActivity, params)) {
                            ContactIntentAdapter.getInstance().startContactActivity(ContactSearchListActivity.this, params);
                        }
                    }
                }
            }
        });
        // 搜索初始数据
        this.search();
    }

    void handleIntent() {
        condition = getIntent().getStringExtra(CONTACT_SEARCH_CONDITION_KEY);
    }

    private void search() {
        firstloading.setVisibility(View.VISIBLE);
        // The spinner stays visible until either callback hides it; a null success result leaves
        // the previous list untouched.
        ContactsDataHelper.getInstance().searchContact(condition, -1, true, null, new WBViewCallBack(this) {
            @Override
            public void success(Object obj) {
                super.success(obj);
                firstloading.setVisibility(View.GONE);
                if (obj == null) {
                    return;
                }
                // Results replace rather than append, so a search returning two contacts after one
                // returning five leaves exactly two rows.
                List<IContact> iContacts = (List<IContact>) obj;
                ContactSearchListActivity.this.searchResult.clear();
                ContactSearchListActivity.this.searchResult.addAll(iContacts);
                ContactSearchListActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
                firstloading.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Returns true only when the configured name resolves to an Activity subclass and
     * startActivity returns without throwing; params are serialised to a string under the "params"
     * extra. Any exception, such as ClassNotFoundException for an unknown name, is logged and
     * reported as false so the caller falls back.
     */
    public boolean isStartCustomActivity(Context context, String customSuccessActivity, ContactsParams params){
        if(TextUtils.isEmpty(customSuccessActivity)){
            return false;
        }
        try {
            Class<?> successActivity = Class.forName(customSuccessActivity);
            if (successActivity != null & Activity.class.isAssignableFrom(successActivity)) {
                Intent intent = new Intent(context, successActivity);
                intent.putExtra("params", ContactsDataHelper.getInstance().param2String(params));
                context.startActivity(intent);
            } else {
                return false;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return false;
        }
        return true;
    }

}
