/*
 * Hosts a contact search screen. A static launcher packs the contact params, a parent department
 * id and a custom department type into an Intent. onCreate unpacks them and falls back to default
 * normal-mode params when none were sent. A mode-specific contact view comes from
 * ContactViewProvider, bound to the search EditText, configured, initialised and placed in the
 * content container. A confirmed selection goes back to the caller as an OK result under
 * "result_for_choice", and a cancel just finishes; back presses either pop one level of the view's
 * contact stack or close the screen.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.helper.AdjustLayoutByKeyBoard;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;

import java.util.Stack;

public class ContactSearchActivity extends BaseActivity {

    /**
     * 开始人员搜索View
     *
     * @param activity
     * @param contactsParams 配置参数
     * @param parentDeptId 搜索人员的组织id
     */
    public static void startContactSearchActivityForResult(Activity activity, ContactsParams contactsParams, int parentDeptId, String customDeptType, int requestCode) {

        // These extra keys must match the ones read back in onCreate; the params key is a literal
        // repeated there rather than a shared constant.
        Intent intent = new Intent(activity, ContactSearchActivity.class);
        intent.putExtra("mxkit_contact_params", contactsParams);
        intent.putExtra(PARENT_DEPT_ID, parentDeptId);
        intent.putExtra(CUSTOM_DEPT_TYPE_KEY, customDeptType);

        activity.startActivityForResult(intent, requestCode);
    }

    public static final String PARENT_DEPT_ID = "parent_dept_id";
    public static final String CUSTOM_DEPT_TYPE_KEY = "custom_dept_type";
    private ImageButton leftHeader;
    private LinearLayout searchContent;
    private BaseContactView contactView;
    private EditText seatchInputView;
    private ContactsParams params;
    private int parentID;
    private ImageView searchInputDelete;
    private String customDeptType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the window size fixed, so the keyboard shifts content instead of resizing
        // it; layout adaptation is done by the AdjustLayoutByKeyBoard assistant registered at the
        // end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.mx_contact_search);

        params = (ContactsParams) getIntent().getSerializableExtra("mxkit_contact_params");
        if (params == null) {
            // 默认为无选择模式 从根组织开始
            params = new ContactsParams.Builder()
                    .setMode(ContactsParams.CONTACT_NORMAL_MODE)
                    .setStartDeptID(-1)
                    .setPersonInfo(ContactsParams.CONTACT_PERSON_PHONE)
                    .build(ContactSearchActivity.this);
        }
        // Defaults to 0 when the caller omitted the extra; customDeptType stays null in that case.
        parentID = getIntent().getIntExtra(PARENT_DEPT_ID, 0);
        customDeptType = getIntent().getStringExtra(CUSTOM_DEPT_TYPE_KEY);
        leftHeader = (ImageButton) findViewById(R.id.title_left_button);
        searchContent = (LinearLayout) findViewById(R.id.mx_contact_search_content);
        searchInputDelete = (ImageView) findViewById(R.id.mx_search_input_delete);
        searchInputDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // seatchInputView is assigned a few lines below, before any click can arrive;
                // clearing the text fires afterTextChanged, which hides this delete icon again.
                seatchInputView.setText("");
            }
        });
        seatchInputView = (EditText) findViewById(R.id.search_input);
        seatchInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The delete icon shows only while the query is non-empty: typing "a" shows it, and
            // deleting back to "" hides it.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    searchInputDelete.setVisibility(View.VISIBLE);
                } else {
                    searchInputDelete.setVisibility(View.GONE);
                }
            }
        });
        // Hint priority: the add-new-friend setting wins over the departments-only flag, which
        // wins over the default people hint.
        if (MXUIEngine.getInstance().getContactManager().isAddNewFriendEnabled(this)) {
            seatchInputView.setHint(R.string.mx_conversation_all_user_list_search_hint);
        } else if (params.isOnlySelectDeptments()) {
            seatchInputView.setHint(R.string.mx_contact_dept_search_hint);
        } else {
            seatchInputView.setHint(R.string.mx_contact_list_search_hint);
        }
        leftHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // The view type follows the params mode; ContactViewProvider returns null for any mode
        // outside its three, so params must carry one of them. The setters run before initView.
        contactView = ContactViewProvider.getInstance().getSearchContactView(this, params, seatchInputView);
        contactView.setParams(params);
        contactView.setParent_id(parentID);
        contactView.setCustomTypeDept(customDeptType);
        contactView.initView();
        // Emptying the container first ensures only this one contact view occupies it.
        searchContent.removeAllViews();
        searchContent.addView(contactView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only confirm and cancel act here; department navigation callbacks are left empty, and
        // back navigation is driven from handleBack instead.
        contactView.setOnContactViewStateChangeListener(new BaseContactView.ContactViewStateChangeListener() {
            @Override
            public void selectConfirm(ContactsResult result) {
                Intent intent = new Intent();
                intent.putExtra("result_for_choice", result);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void searchCancel() {
                finish();
            }

            @Override
            public void goChildDept(ContactsPO dept) {

            }

            @Override
            public void backToParent(ContactsPO dept) {

            }

            @Override
            public void backToRoot(ContactsPO dept) {

            }
        });
        fixSelectedPersonsLayout();
    }

    /**
     * 适配软键盘出现后，页面表现
     */
    private void fixSelectedPersonsLayout() {
        // Registers this activity with the shared AdjustLayoutByKeyBoard singleton; onDestroy
        // removes it again so the singleton does not hold the finished activity.
        AdjustLayoutByKeyBoard.getInstance().addAssistant(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdjustLayoutByKeyBoard.getInstance().removeAssistant();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast holds because ContactViewProvider builds a MultiChoiceContactView for exactly
        // this mode; the selected bottom area is refilled on every resume, including the first one
        // after onCreate.
        if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            ((MultiChoiceContactView) contactView).fillSelectedBottom();
        }
    }

    /**
     * A stack of size 0 or 1 means the view is at its starting level, so back closes the screen; a
     * deeper stack pops one level through the view. Always returns true so the key counts as
     * handled.
     */
    private boolean handleBack() {
        Stack<ContactsPO> stack = contactView.getContactStack();
        if (stack.size() == 1 || stack.size() == 0) {
            finish();
        } else {
            contactView.backToParent();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed by handleBack; every other key goes to the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
                return handleBack();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
