/*
 * Searches contacts by typed text and lets the user view one match, pick one, or pick several,
 * then returns the picks to the caller. onCreate reads a CustomContactParam from the intent and
 * wires the views. Each non-blank text change starts a search, and blurRequesetData fills
 * PersonAdapter with the results. Selection lives in the static PersonAdapter.selectedContactsMap,
 * keyed "user" plus the person id and shared with the adapter. selectedViewsMap mirrors it with
 * avatar views in the bottom bar, and handleSelectedView keeps both in step. sendMultiResult turns
 * the map into a ContactsResult and finishes with RESULT_OK.
 */
package com.welbefen.client.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.contact.adapter.PersonAdapter;
import com.welbefen.client.contact.bean.CustomContactParam;
import com.welbefen.client.contact.bean.CustomPerson;
import com.welbefen.client.contact.bean.ICustomContact;
import com.welbefen.client.contact.callback.SearchCallBack;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomContactSearchActivity extends RootActivity {

    private ListView searchList;
    // header
    private TextView headerTitle;
    private ImageButton leftBtn;
    private EditText searchInput;
    private ImageView removeIcon;
    private TextView cancelBtn;
    private LinearLayout contactSearchDefaultTips;
    private ImageView nodata;
    private PersonAdapter personAdapter;
    /**
     * Read once in handleIntent. Its mode (100, 101 or 102) decides what a tapped row does and
     * whether the bottom bar shows. The handlers call it without a null check, so the launching
     * intent has to carry it under "params".
     */
    private CustomContactParam params;
    // contact selected bottom bar
    private LinearLayout contactSelectLayout;
    /**
     * Horizontal scroller around selectedAvatarLayout; scrollToEnd moves it so the newest avatar
     * is visible.
     */
    public HorizontalScrollView addresSelectdScroll;
    private Button selectFinishBtn;
    private LinearLayout selectedAvatarLayout;
    /**
     * Avatar view for each selected person, keyed the same way as selectedContactsMap, so a
     * deselect can find and remove the matching view. fillSelectedBottom rebuilds it from scratch.
     */
    private Map<String, View> selectedViewsMap = new HashMap<String, View>();
    /**
     * Set from the logged-in user in onCreate and stays 0 if there is none. It blocks picking
     * oneself and is the first id in the result string.
     */
    private int currentUserID;
    /**
     * Holds at most the latest non-blank query. It is cleared before each add and emptied when the
     * box is blank, and search callbacks compare their own query to it to drop late answers.
     */
    private List<String> searchCondition = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_contact_search_layout);
        headerTitle = (TextView) findViewById(R.id.title);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        headerTitle.setText(getString(R.string.contact_search_header));
        searchInput = (EditText) findViewById(R.id.search_input);
        removeIcon = (ImageView) findViewById(R.id.remove_icon);
        cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        searchList = (ListView) findViewById(R.id.search_list);
        contactSearchDefaultTips = (LinearLayout) findViewById(R.id.contact_search_default_tips);
        nodata = (ImageView) findViewById(R.id.nodata);
        contactSelectLayout = (LinearLayout) findViewById(R.id.contact_select_layout);
        addresSelectdScroll = (HorizontalScrollView) findViewById(R.id.selectd_scroll);
        selectFinishBtn = (Button) findViewById(R.id.select_finish_btn);
        selectedAvatarLayout = (LinearLayout) findViewById(R.id.selectd_avatar);
        // Must run before the adapter setup below, which hands params to PersonAdapter.
        handleIntent();
        // Start with the tips shown and the list hidden until something is typed.
        searchList.setVisibility(View.GONE);
        contactSearchDefaultTips.setVisibility(View.VISIBLE);

        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without a current user, setup stops here after only the back button is wired. The
        // scroll, text, click and item listeners and the adapter below are then never attached.
        MXCurrentUser user = MXAPI.getInstance(this).currentUser();
        if (user == null) {
            return;
        }
        currentUserID = user.getId();

        searchList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Any scroll state change hides the keyboard so it does not cover the results.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimming makes whitespace-only input count as empty, which takes the else branch
                // and shows the tips again.
                String searchText = s.toString().trim();
                if (!TextUtils.isEmpty(searchText)) {
                    removeIcon.setVisibility(View.VISIBLE);
                    contactSearchDefaultTips.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    // Replacing the list contents marks this text as the only live query. For
                    // example, typing "li" then "lin" leaves only "lin", so an answer for "li"
                    // that arrives later is ignored in onSuccess.
                    searchCondition.clear();
                    searchCondition.add(searchText);
                    nodata.setVisibility(View.GONE);
                    // -1 is passed through as the parent_id argument of searchContact.
                    blurRequesetData(searchText, -1);
                } else {
                    // Emptying the conditions with blank input means any response still in flight
                    // fails the check in onSuccess.
                    searchCondition.clear();
                    nodata.setVisibility(View.GONE);
                    removeIcon.setVisibility(View.GONE);
                    contactSearchDefaultTips.setVisibility(View.VISIBLE);
                    searchList.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        removeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Setting empty text fires onTextChanged with blank input, which restores the
                // default tips and hides the list.
                searchInput.setText("");
            }
        });

        personAdapter = new PersonAdapter(this);
        personAdapter.setParam(params);
        personAdapter.setSearch(true);
        searchList.setAdapter(personAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are assumed to be CustomPerson; the cast fails for any other ICustomContact
                // type.
                final CustomPerson contact = (CustomPerson) personAdapter.getItem(position);
                // Mode 100 only opens the person's info page; nothing is selected.
                if (params.getMode() == 100) {
                    contactSelectLayout.setVisibility(View.GONE);
                    MXAPI.getInstance(CustomContactSearchActivity.this).viewPersonInfo(contact.getPerson_id());
                } else if (params.getMode() == 101) {
                    contactSelectLayout.setVisibility(View.VISIBLE);
                    // People already listed in params.getSelectedPersons cannot be toggled here.
                    if (!allowPeopleSelected(contact)) {
                        return;
                    }
                    // With IM checking on, the permission value must have bit 2 set. For example,
                    // 5 (binary 101) fails and 6 (binary 110) passes.
                    if (params.isJudgeImPermission() && (contact.getPermission() & 2) != 2) {
                        return;
                    }
                    // With mail checking on, bit 4 must be set. For example, 3 (binary 011) fails
                    // and 4 (binary 100) passes.
                    if (params.isJudgeMailPermission() && (contact.getPermission() & 4) != 4) {
                        return;
                    }
                    // The email must also be non-null, non-empty and pass Utils.checkEmail.
                    if (params.isJudgeMailPermission() && (contact.getEmail() == null || "".equals(contact.getEmail()) || !Utils.checkEmail(contact.getEmail()))) {
                        Utils.toast(
                                CustomContactSearchActivity.this,
                                CustomContactSearchActivity.this.getString(R.string.toast_contact_selected_not_set_mail_address_pls_set),
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    // Picking oneself is refused unless the params allow it. If no user was found,
                    // currentUserID is 0 and is still compared.
                    if (!params.isAllowSelectSelf() && contact.getPerson_id() == currentUserID) {
                        return;
                    }
                    ImageView selectIcon = (ImageView) view.findViewById(R.id.selectIcon);
                    // Membership in the shared map decides the direction of the toggle. The
                    // checkbox background is set directly on the tapped row view.
                    if (PersonAdapter.selectedContactsMap.keySet().contains("user" + String.valueOf(contact.getPerson_id()))) {
                        selectIcon.setBackgroundResource(R.drawable.icon_checkbox_no_check);
                        handleSelectedView(false, contact);
                    } else {
                        selectIcon.setBackgroundResource(R.drawable.icon_checkbox_selected);
                        handleSelectedView(true, contact);
                    }
                } else if (params.getMode() == 102) {
                    contactSelectLayout.setVisibility(View.GONE);
                    if (params.isJudgeImPermission() && (contact.getPermission() & 2) != 2) {
                        return;
                    }
                    if (params.isJudgeMailPermission() && (contact.getPermission() & 4) != 4) {
                        return;
                    }
                    if (params.isJudgeMailPermission() && (contact.getEmail() == null || "".equals(contact.getEmail()) || !Utils.checkEmail(contact.getEmail()))) {
                        Utils.toast(CustomContactSearchActivity.this, CustomContactSearchActivity.this.getString(R.string.toast_contact_selected_not_set_mail_address_pls_set), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (!params.isAllowSelectSelf() && contact.getPerson_id() == currentUserID) {
                        return;
                    }
                    PersonAdapter.selectedContactsMap.put("user" + String.valueOf(contact.getPerson_id()), contact);
                    sendMultiResult();
                }
            }
        });

        selectFinishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMultiResult();
            }
        });

        // The keyboard is forced open after 200 ms on the main looper, giving the window time to
        // attach.
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void handleIntent() {
        // params stays null if the intent has no "params" extra.
        params = (CustomContactParam) getIntent().getSerializableExtra("params");
    }

    private void blurRequesetData(final String condition, int parent_id) {
        // The query is given to SearchCallBack and read back with getCondition() in onSuccess to
        // test whether it is still current.
        MXUIEngine.getInstance().getContactManager().searchContact(this, condition, parent_id, true, false, new SearchCallBack(condition) {

            @Override
            public void onSuccess(Object responseObj) {

                // This drops answers for text that has since changed or been cleared.
                if (!searchCondition.contains(getCondition())) {
                    return;
                }
                // A null response or an empty parsed list shows the no-data image and hides the
                // list. Otherwise the adapter gets the new list, and the list stays visible from
                // the text watcher.
                if (responseObj != null) {
                    List<ICustomContact> iPersons = CustomPerson.parse(responseObj);
                    if (!iPersons.isEmpty()) {
                        personAdapter.setPersonList(iPersons);
                    } else {
                        nodata.setVisibility(View.VISIBLE);
                        searchList.setVisibility(View.GONE);
                    }
                } else {
                    nodata.setVisibility(View.VISIBLE);
                    searchList.setVisibility(View.GONE);
                }
            }

            @Override
            public void mxError(Object apiError) {

                // An error shows the no-data image whatever the current query is.
                nodata.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 判断人员是否可以选择
     * 
     * @param person
     * @return 是否可选择
     */
    private boolean allowPeopleSelected(CustomPerson person) {
        // Ids are compared as strings, so "12" in the list matches person id 12. A null list lets
        // everyone through.
        if (params.getSelectedPersons() != null) {
            for (String cPerson : params.getSelectedPersons()) {
                if (TextUtils.equals(cPerson, String.valueOf(person.getPerson_id()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the result from every entry in the shared selected map, not only from people picked
     * on this screen. Entries that are not CustomPerson are skipped.
     */
    private void sendMultiResult() {

        List<WBPersonPO> wbPersonPOs = new ArrayList<WBPersonPO>();
        // The department list and deptidSB are never filled here, so the result always carries
        // them empty.
        ArrayList<ContactDepartment> contactDepartments = new ArrayList<ContactDepartment>();

        // The id string always starts with the current user. For example, user 7 with picks 12 and
        // 15 gives "7,12,15", in HashMap iteration order. With nothing picked it is just "7".
        StringBuffer useridSB = new StringBuffer(String.valueOf(currentUserID));
        StringBuffer deptidSB = new StringBuffer();
        for (Map.Entry<String, ICustomContact> entry : PersonAdapter.selectedContactsMap.entrySet()) {
            ICustomContact iContact = entry.getValue();
            if (iContact instanceof CustomPerson) {
                CustomPerson contact = (CustomPerson) iContact;
                WBPersonPO person = new WBPersonPO();
                cloneContactToWBPerson(contact, person);
                wbPersonPOs.add(person);
                useridSB.append(",");
                useridSB.append(person.getId());
            }
        }

        ContactsResult contactsResult = new ContactsResult();
        contactsResult.setDepartmentResult(contactDepartments);
        contactsResult.setPersonResult(wbPersonPOs);
        contactsResult.setDeptidSB(deptidSB);
        contactsResult.setUseridSB(useridSB);
        Intent intent = new Intent();
        intent.putExtra("result_for_choice", contactsResult);
        // callbackIndex is sent back only when it is non-empty.
        if (!TextUtils.isEmpty(params.getCallbackIndex())) {
            intent.putExtra("callbackIndex", params.getCallbackIndex());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Copies the search fields into the kit's person object; the mobile number goes into
     * cellvoice1.
     */
    protected void cloneContactToWBPerson(CustomPerson contact, WBPersonPO person) {
        person.setId(contact.getPerson_id());
        person.setName(contact.getPerson_name());
        person.setAvatar_url(contact.getAvatar_url());
        person.setPinyin(contact.getPinyin());
        person.setRole_code(contact.getRole_code());
        person.setEmail(contact.getEmail());
        person.setLogin_name(contact.getLogin_name());
        person.setDept_id(contact.getDept_id());
        person.setDept_name(contact.getDept_name());
        person.setDept_code(contact.getDept_code());
        person.setCellvoice1(contact.getMobile_number());
    }

    /**
     * add=true inflates an avatar for the person, records it in both maps, scrolls the bar to the
     * end and refreshes the finish button. add=false removes the person from both maps and the
     * bar.
     */
    private void handleSelectedView(boolean add, final CustomPerson person) {
        if (add) {
            LinearLayout selectedView = (LinearLayout) View.inflate(CustomContactSearchActivity.this, R.layout.contact_list_selected_item, null);
            ImageView icon = (ImageView) selectedView.findViewById(R.id.seleced_avatar);
            TextView name = (TextView) selectedView.findViewById(R.id.seleced_name);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The size is read before the new person is put in. The first avatar gets a left
            // margin of 0 and later ones get 10.
            if (PersonAdapter.selectedContactsMap.size() > 0) {
                layoutParams.setMargins(10, 0, 10, 0);
            } else {
                layoutParams.setMargins(0, 0, 10, 0);
            }
            selectedView.setLayoutParams(layoutParams);
            ImageLoader.getInstance().displayImage(person.getAvatar_url(), icon);
            name.setText(person.getPerson_name());
            // A person whose avatar is already shown is not added twice. This returns before the
            // map update and the button refresh.
            if (selectedViewsMap.keySet().contains("user" + String.valueOf(person.getPerson_id()))) {
                return;
            }
            // Inserts before the last child, which fillSelectedBottom adds as the add-member icon,
            // so that icon stays at the end. On an empty bar the index is -1, which appends.
            selectedAvatarLayout.addView(selectedView, selectedAvatarLayout.getChildCount() - 1);
            PersonAdapter.selectedContactsMap.put("user" + String.valueOf(person.getPerson_id()), person);
            selectedViewsMap.put("user" + String.valueOf(person.getPerson_id()), selectedView);
            // Tapping an avatar deselects that person and refreshes the adapter so the row
            // checkbox updates.
            selectedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    handleSelectedView(false, person);
                    personAdapter.notifyDataSetChanged();
                }
            });
            scrollToEnd();
        } else {
            // The map entry is removed even when no avatar view exists for it.
            PersonAdapter.selectedContactsMap.remove("user" + String.valueOf(person.getPerson_id()));
            View view = selectedViewsMap.get("user" + String.valueOf(person.getPerson_id()));
            if (view != null) {
                selectedAvatarLayout.removeView(view);
                selectedViewsMap.remove("user" + person.getPerson_id());
            }
        }
        // The label and enabled state must follow every map change made above.
        refreshContactSelectedButton();
    }

    private void refreshContactSelectedButton() {
        int size = PersonAdapter.selectedContactsMap.size();
        // The label shows the number of selected people through the ok_number format string.
        selectFinishBtn.setText(String.format(getString(R.string.ok_number), size));
        // Zero selected disables the button unless allowSelectNoPerson is set; any positive count
        // enables it.
        if (size == 0) {
            if (params.isAllowSelectNoPerson()) {
                selectFinishBtn.setEnabled(true);
            } else {
                selectFinishBtn.setEnabled(false);
            }
        } else {
            selectFinishBtn.setEnabled(true);
        }
    }

    private void scrollToEnd() {

        // Posted with a short delay so the width is read after the newly added avatar has been
        // laid out.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                try {
                    // Scrolls by the overflow of content past the viewport. For example, content
                    // 500 wide in a 320 viewport gives 180, plus 25 makes 205. Content that fits
                    // scrolls to 0.
                    int offset = selectedAvatarLayout.getMeasuredWidth() - addresSelectdScroll.getWidth();
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > 0) {
                        offset += 25;
                    }
                    addresSelectdScroll.smoothScrollTo(offset, 0);
                } catch (Exception e) {
                    // Any failure is only logged, so a scroll problem never stops selection.
                    MXLog.e("mx_app_warning", e);
                }
            }
        }, 10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the bottom bar from the shared map in mode 101, so it matches
        // selections made elsewhere. Other modes hide the bar.
        if (params.getMode() == 101) {
            contactSelectLayout.setVisibility(View.VISIBLE);
            refreshContactSelectedButton();
            fillSelectedBottom();
        } else {
            contactSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches reset the bar to just the add-member icon. The non-empty branch then re-adds
     * one avatar per shared-map entry.
     */
    public void fillSelectedBottom() {
        if (PersonAdapter.selectedContactsMap.isEmpty()) {
            selectedAvatarLayout.removeAllViews();
            LinearLayout selectedView = (LinearLayout) View.inflate(CustomContactSearchActivity.this, R.layout.contact_list_selected_item, null);
            ImageView icon = (ImageView) selectedView.findViewById(R.id.seleced_avatar);
            icon.setImageResource(R.drawable.icon_add_member);
            selectedAvatarLayout.addView(selectedView);
        } else {
            // Clearing first is required, because handleSelectedView skips anyone already in
            // selectedViewsMap and would otherwise re-add no one.
            selectedViewsMap.clear();
            selectedAvatarLayout.removeAllViews();
            LinearLayout selectedView = (LinearLayout) View.inflate(CustomContactSearchActivity.this, R.layout.contact_list_selected_item, null);
            ImageView icon = (ImageView) selectedView.findViewById(R.id.seleced_avatar);
            icon.setImageResource(R.drawable.icon_add_member);
            selectedAvatarLayout.addView(selectedView);
            for (Map.Entry<String, ICustomContact> entry : PersonAdapter.selectedContactsMap.entrySet()) {
                // Re-putting existing keys leaves the map size unchanged during iteration. Every
                // entry is assumed to be a CustomPerson.
                handleSelectedView(true, (CustomPerson) entry.getValue());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard when leaving the screen so it does not stay open over the next one.
        InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

    }
}
