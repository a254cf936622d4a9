/*
 * Contact picker used in the new-circle flow, built on the generic contacts activity. It replaces
 * the inherited search area with its own inflated view, shown according to two config flags.
 * Tapping search opens a search screen with a copy of this picker's params. When that screen
 * returns RESULT_OK, its result is handed to finishForResult, the same exit used for normal picks.
 * finishForResult returns the selection under "result_for_choice" and clears the selected-contacts
 * map shared through ContactsDataHelper. Each onStart also asks for write-storage permission if it
 * is missing.
 */
package com.welbefen.kit.internal.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.utils.ResourceUtil;

public class NewCircleChoiceContactsActivity extends MXContactsActivity {

    /**
     * Adjusts the inherited title and search area after the base setup has run.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        title.setText(R.string.mx_contact_choice);
        updateSearchView();
        search.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // Copies nearly every setting of this picker into the search params: mode, limits,
                // department rules and preselected people and departments. That way search picks
                // obey the same rules. Only search is forced on and person info is set to
                // department.
                ContactsParams params = new ContactsParams.Builder().setNeedSearch(true).setMode(NewCircleChoiceContactsActivity.this.params.getMode()).setPersonInfo(ContactsParams.CONTACT_PERSON_DEPART).setDeptSelectAble(NewCircleChoiceContactsActivity.this.params.isDeptSelectAble()).setStartDeptID(NewCircleChoiceContactsActivity.this.params.getStartDeptID()).setCustomPersonalContactEnable(NewCircleChoiceContactsActivity.this.params.isCustomPersonalContactEnable()).setAllDept(NewCircleChoiceContactsActivity.this.params.isAllDept()).setCallbackIndex(NewCircleChoiceContactsActivity.this.params.getCallbackIndex()).setCustomDept(NewCircleChoiceContactsActivity.this.params.isCustomDept()).setCustomDeptIDs(NewCircleChoiceContactsActivity.this.params.getCustomDeptIDs()).setJudgeImPermission(NewCircleChoiceContactsActivity.this.params.isJudgeImPermission()).setSelectedPersons(NewCircleChoiceContactsActivity.this.params.getSelectedPersons()).setAtMost(NewCircleChoiceContactsActivity.this.params.getAtMost()).setSelectDeptContainChild(NewCircleChoiceContactsActivity.this.params.isSelectDeptContainChild()).setCustomUserIDs(NewCircleChoiceContactsActivity.this.params.getCustomUserIDs()).setOnlySelectDeptments(NewCircleChoiceContactsActivity.this.params.isOnlySelectDeptments()).setSelectedDepts(NewCircleChoiceContactsActivity.this.params.getSelectedDeptIds()).build(NewCircleChoiceContactsActivity.this);
                // The department on top of the contact stack is the one being browsed, so the
                // search starts from there.
                int id = contactView.getContactStack().peek().getDepartID();
                String customTypeDept = contactView.getCustomTypeDept();
                // SEARCH_RESULT must match the check in onActivityResult.
                ContactSearchActivity.startContactSearchActivityForResult(NewCircleChoiceContactsActivity.this, params, id, customTypeDept, SEARCH_RESULT);
            }
        });
    }

    private LinearLayout search;

    /**
     * The view is inflated and assigned to search even when it ends up hidden, so onCreate can
     * attach its listener without a null check. The view is shown only when
     * "mx_contact_search_enable" is true (default true) and "mx_tab_search_show_header" is false
     * (default false). Any other combination hides both the view and searchBtn.
     */
    private void updateSearchView() {

        // Clears whatever the base class placed in searchBtn so only the view inflated here
        // appears.
        searchBtn.removeAllViews();
        View searchView = View.inflate(this, R.layout.mx_new_group_search, null);
        ((LinearLayout) searchView.findViewById(R.id.new_group_layout)).setVisibility(View.GONE);
        search = (LinearLayout) searchView.findViewById(R.id.mx_search_parent);
        boolean isEnable = ResourceUtil.getConfBoolean(this, "mx_contact_search_enable", true);
        if (isEnable) {
            boolean isConfig = ResourceUtil.getConfBoolean(this, "mx_tab_search_show_header", false);
            if (!isConfig) {
                search.setVisibility(View.VISIBLE);
                searchBtn.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                searchBtn.setVisibility(View.VISIBLE);
            } else {
                search.setVisibility(View.GONE);
                searchBtn.setVisibility(View.GONE);
            }
        } else {
            search.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same key string that NewCircleActivity uses when returning the circle name.
     */
    public static final String GROUP_NAME = "group_name";
    private String mGroupName;

    public static void startContactActivityForResult(Activity activity, ContactsParams params, int requestCode) {

        Intent intent = new Intent(activity, NewCircleChoiceContactsActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override protected void finishForResult(ContactsResult result) {

        Intent intent = new Intent();
        intent.putExtra("result_for_choice", result);
        intent.putExtra(GROUP_NAME, mGroupName);
        setResult(RESULT_OK, intent);
        // The selection is packed into the intent first, then the map held by the
        // ContactsDataHelper singleton is cleared before this screen closes.
        ContactsDataHelper.getInstance().getSelectedContactsMap().clear();
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed search ends this picker too, returning the search screen's result instead of
        // the on-screen selection.
        if (resultCode == RESULT_OK && requestCode == SEARCH_RESULT) {
            finishForResult((ContactsResult) data.getSerializableExtra("result_for_choice"));
        }
    }

    @Override protected void onStart() {

        super.onStart();
        // Checked on every onStart, so while permission stays denied the request (code 1) repeats
        // each time the activity becomes visible.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!(hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }
}
