/*
 * Hosts a contacts browser screen that can act as a home tab, a single picker or a multi-choice
 * picker, depending on the ContactsParams it receives. Launch helpers pack the params into the
 * intent, onCreate reads them back, builds the header and search bar, and asks ContactViewProvider
 * for a BaseContactView that holds a stack of visited departments. The activity reacts to that
 * view's navigation callbacks to swap headers and the select-all icon, and returns picks through
 * finishForResult. While resumed it registers itself, a network-switch listener and a search-click
 * listener with the shared ContactManager, and onPause removes them again.
 */
package com.welbefen.kit.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;
import com.welbefen.kit.internal.common.search.core.CommonSearchEngine;
import com.welbefen.kit.internal.contact.ContactSearchActivity;
import com.welbefen.kit.internal.contact.ContactViewProvider;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.contact.view.NormalContactView;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class MXContactsActivity extends BaseActivity
{
    /**
     * Extra key for the ContactsResult, used both in the result this activity returns and in
     * results read back from the search and custom-department screens.
     */
    public static final String RESULT_FOR_CHOICE     = "result_for_choice";
    /**
     * Request code for ContactSearchActivity; a RESULT_OK under this code is forwarded unchanged
     * to this activity's caller.
     */
    public static final int    SEARCH_RESULT         = 100;
    public static final int    CUSTOM_DEPT_ACTIVITY_REQUEST_CODE  = 100100;
    protected ContactsParams   params;
    protected BaseContactView  contactView;
    private ContactManager     contactManager;
    /**
     * Network id of the current identity, kept so onResume and the network-switch listener can
     * detect that the user moved to another network and reload the contact view.
     */
    private int          netWorkId;

    private RelativeLayout customHeader;
    private LinearLayout contactContent;
    private RelativeLayout systemHeader;
    public LinearLayout searchBtn;
    public LinearLayout searchLayout;
    public TextView title;
    private ImageButton headerBack;
    private ImageButton backRoot;
    private ImageButton allSelectedBtn;
    private ImageButton mxSearchBtn;
    /**
     * Despite its name, this holds the time of the last handled configuration change, used by
     * onConfigurationChanged to skip changes that arrive within one second of each other.
     */
    private long lastTimeClick = 0;

    private PermissionRequest permissionRequest;
    
    /**
     * Starts the screen without expecting a result; the params travel under the same extra key
     * that handleIntentData reads.
     */
    public static void startContactActivity(Context context, ContactsParams contactsParams)
    {
        Intent intent = new Intent(context, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", contactsParams);
        context.startActivity(intent);
    }

    /**
     * Same as startContactActivity, but the caller receives the picked contacts in
     * onActivityResult under requestCode.
     */
    public static void startContactActivityForResult(Activity activity, ContactsParams contactsParams,
            int requestCode)
    {
        Intent intent = new Intent(activity, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", contactsParams);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launches through the CordovaInterface so the result is delivered to the given plugin rather
     * than to the activity.
     */
    public static void cordovaStartContactActivityForResult(CordovaPlugin cp, Activity activity, CordovaInterface ci, ContactsParams contactsParams, int requestCode){
        Intent intent = new Intent(activity, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", contactsParams);
        ci.startActivityForResult(cp, intent, requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int permissionState;
        // Asks for storage write permission only when this activity is embedded in a parent
        // activity; a standalone instance requests nothing here, and the request goes out under
        // code 2001 through the parent.
        permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if(permissionState!= PackageManager.PERMISSION_GRANTED){
            if(getParent()!=null){
                getParent().requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},2001);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        new View(this).invalidate();

        // Steps below run in a fixed order: params must exist before the header is set up, views
        // must be bound before the header and content use them, and listeners can only be attached
        // once fillContent has created contactView.
        setContentView(R.layout.mx_tab_contacts);
        contactManager = MXUIEngine.getInstance().getContactManager();
        contactManager.setContactsActivity(this);
        // Captures the network id at creation so a later onResume can compare it against the
        // identity that is current then.
        netWorkId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getNetwork_id();
        permissionRequest = new PermissionRequest(this);
        
        handleIntentData();
        findViewById();
        initHeaderView();
        fillContent();
        addListener();

        // Search is on by default; when enabled, mx_tab_search_show_header chooses between the
        // inline search bar (false, the default) and a search button in the header (true).
        if(ResourceUtil.getConfBoolean(this,"mx_contact_search_enable",true)){
            if(!ResourceUtil.getConfBoolean(this,"mx_tab_search_show_header",false)){
                searchLayout.setVisibility(View.VISIBLE);
                mxSearchBtn.setVisibility(View.GONE);
            }else{
                searchLayout.setVisibility(View.GONE);
                mxSearchBtn.setVisibility(View.VISIBLE);
            }
        }else{
            searchLayout.setVisibility(View.GONE);
            mxSearchBtn.setVisibility(View.GONE);
        }

        // Sets a static flag on ContactsParams, so the value is shared by every user of that
        // class, not just this screen.
        ContactsParams.selectDeptContainChildTip = true;
    }

    private void handleIntentData()
    {
        // Without params in the intent, the screen falls back to normal browsing from the default
        // start department, showing phone details for people.
        params = (ContactsParams)getIntent().getSerializableExtra("mxkit_contact_params");
        if (params == null) {
            params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_NORMAL_MODE).setStartDeptID(ContactsParams.DEFLAUT_START_DEPT_ID).setPersonInfo(ContactsParams.CONTACT_PERSON_PHONE).build(this);
        }
    }

    private void findViewById(){
        customHeader = (RelativeLayout)findViewById(R.id.custom_header);
        systemHeader = (RelativeLayout)findViewById(R.id.default_header);
        headerBack = (ImageButton) findViewById(R.id.title_left_button);
        backRoot = (ImageButton) findViewById(R.id.title_to_root);
        allSelectedBtn = (ImageButton) findViewById(R.id.select_all_btn);
        searchBtn = (LinearLayout) findViewById(R.id.search_btn);
        searchLayout = (LinearLayout) findViewById(R.id.mx_search_layout);
        title = (TextView) findViewById(R.id.title);
        mxSearchBtn = (ImageButton) findViewById(R.id.mx_search_btn);
        contactContent = (LinearLayout) findViewById(R.id.mx_contact_content);
    }

    /**
     * The custom header is used only in normal mode starting at the default department, which is
     * the home-tab case; every other mode gets the system header with the params title and no
     * back-to-root button.
     */
    private void initHeaderView(){
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
            customHeader.setVisibility(View.VISIBLE);
            systemHeader.setVisibility(View.GONE);
            View headerView = contactManager.getHeaderView();
            ContactManager.MXDrawerLockModeListener drawerLockModeListener = contactManager.getDrawerLockModeListener();
            if(drawerLockModeListener!=null)
                drawerLockModeListener.setDrawerLockMode(3);

            // The header view is added only once; if it is null or customHeader already holds a
            // child, the else branch swaps back to the system header.
            if (headerView != null && customHeader.getChildCount()<1) {
                customHeader.removeAllViews();
                headerView = contactManager.getHeaderView();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
                // A view can have only one parent, so it is detached from any earlier container
                // before being added here.
                if(headerView.getParent()!=null){
                    ((ViewGroup)headerView.getParent()).removeView(headerView);
                }
                customHeader.addView(headerView, layoutParams);
            }else{
                customHeader.setVisibility(View.GONE);
                systemHeader.setVisibility(View.VISIBLE);
            }
            allSelectedBtn.setVisibility(View.GONE);
        }else{
            customHeader.setVisibility(View.GONE);
            systemHeader.setVisibility(View.VISIBLE);
            title.setText(params.getHeadTitle());
            backRoot.setVisibility(View.GONE);
            // Select-all is offered only for multi-choice with no upper limit, since atMost 0
            // means unlimited picks in this check.
            if(params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE && params.getAtMost() == 0) {
                allSelectedBtn.setVisibility(View.VISIBLE);
            }else{
                allSelectedBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause clears the manager's activity and listeners, so they are registered again each
        // time the screen returns to the front.
        if (contactManager != null) {
            contactManager.setContactsActivity(this);
            contactManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {
                @Override
                public void switchNetwork(int current_network_id) {
                    netWorkId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getNetwork_id();
                    contactView.netWorkChange();
                }
            });
        }

        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        // Without a current user or identity the method stops here, which also skips the refresh
        // logic and the search-click registration below.
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        // Catches a network switch that happened while the screen was paused, reloading the view
        // and restoring the custom header.
        if (netWorkId != currentUser.getCurrentIdentity().getNetwork_id()) {
            netWorkId = currentUser.getCurrentIdentity().getNetwork_id();
            contactView.netWorkChange();
            customHeader.setVisibility(View.VISIBLE);
            systemHeader.setVisibility(View.GONE);
        }
        
        // At the root (department id -1) in normal mode, data is reloaded only when the preference
        // engine reports a pending refresh for the current identity.
        if(contactView!=null && contactView.getContactStack().size()!=0 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && contactView.getContactStack().peek().getDepartID() == -1){
            if (MXPreferenceEngine.getInstance(this).checkContactRefreshMark(currentUser.getCurrentIdentity().getId()))
                contactView.prepareCurrentData();
        }
        
        // In multi-choice mode the bottom bar of picks and the current list are refreshed to
        // reflect changes made elsewhere, such as merges from the search screen; department-only
        // selection returns early and skips this.
        if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            if(params.isOnlySelectDeptments()) {
                return;
            }

            ((MultiChoiceContactView) contactView).fillSelectedBottom();
            contactView.prepareCurrentData();
        }
        // Showing the index bar is delayed by 250 ms on the main looper, and only for the
        // normal-mode root list outside search.
        if(contactView!=null && contactView.getContactStack().size()!=0 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && contactView.getContactStack().peek().getDepartID() == -1 && !params.isNeedSearch()){
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(contactView instanceof NormalContactView)
                        ((NormalContactView)contactView).showIndexBar();
                }
            }, 250);
        }

        contactManager.setSearchClickListener(new ContactManager.OnSearchClickListener() {
            @Override
            public void onSearchClick() {
                Intent searchIntent = new Intent(MXContactsActivity.this,CommonSearchActivity.class);
                // The common search screen is opened with six search categories: contacts,
                // conversation messages, conversations, apps, and subscribed and unsubscribed OCU
                // entries.
                ArrayList<String> searchTypes = new ArrayList<String>();
                searchTypes.add(CommonSearchEngine.SEARCH_CONTACTS);
                searchTypes.add(CommonSearchEngine.SEARCH_CONVERSATION_MESSAGE);
                searchTypes.add(CommonSearchEngine.SEARCH_CONVERSATION);
                searchTypes.add(CommonSearchEngine.SEARCH_APPS);
                searchTypes.add(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);
                searchTypes.add(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);
                searchIntent.putStringArrayListExtra("search_types", searchTypes);
                searchIntent.putExtra("tip_content", getResources().getString(R.string.mx_common_search_tip_content_text));
                startActivity(searchIntent);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the activity and both listeners stops the manager from calling into a screen
        // that is not in the foreground.
        if (contactManager != null) {
            contactManager.clearContactsActivity();
            contactManager.setSearchClickListener(null);
            contactManager.setNetworkSwitchListener(null);
        }
    }

    private void fillContent()
    {
        // The provider picks the concrete view for the params; initView runs before
        // prepareNewData, which loads the start department onto the view's stack.
        contactView = ContactViewProvider.getInstance().getContactView(this, params);
        contactView.setParams(params);
        contactView.initView();
        contactView.prepareNewData(params.getStartDeptID());

        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        contactContent.removeAllViews();
        contactContent.addView(contactView, layoutParams);
        // The broadcast receiver registered here is released in onDestroy.
        contactView.registBroadCastReceiver();
    }

    /**
     * Returns true when the back press was consumed and false only in home-tab mode when no
     * HomeScreenBackListener is set, letting the caller fall back to default handling. With a
     * stack such as [root, deptA] of size 2, it just pops to the parent; with one or zero entries
     * it leaves the screen.
     */
    private boolean handleBack()
    {
        Stack<ContactsPO> stack = contactView.getContactStack();
        if (stack.size() != 1 && stack.size() != 0) {
            contactView.backToParent();
        } else{
            if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                ContactManager.HomeScreenBackListener backListener = contactManager.getBackListener();
                if (backListener == null) {
                    return false;
                }
                backListener.onBack(this);
            } else {
                finish();
            }
            // Clearing the shared selection map on leaving keeps picks from leaking into the next
            // session; it is skipped on the false return above.
            ContactsDataHelper.getInstance().getSelectedContactsMap().clear();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // An unhandled back press goes to the default key handling.
            if (!handleBack())
                return super.onKeyDown(keyCode, event);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        contactView.unRegistBroadCastReceiver();
    }

    private void addListener(){
        // Each navigation callback resyncs the header choice, the back-to-root button and the
        // select-all icon with the ContactsPO now on top of the view's stack.
        contactView.setOnContactViewStateChangeListener(new BaseContactView.ContactViewStateChangeListener() {

            @Override
            public void backToRoot(ContactsPO contactsPO) {
                backRoot.setVisibility(View.GONE);
                if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                    ContactManager.MXDrawerLockModeListener drawerLockModeListener = contactManager.getDrawerLockModeListener();
                    if(drawerLockModeListener!=null)
                        drawerLockModeListener.setDrawerLockMode(3);
                    customHeader.setVisibility(View.VISIBLE);
                    systemHeader.setVisibility(View.GONE);
                }

                if(contactsPO.isAllSelected()){
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_cancel_select_all);
                }else{
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_select_all);
                }
            }

            @Override
            public void backToParent(ContactsPO contactsPO) {
                int deptId = contactsPO.getDepartID();
                // Header reset happens only when the parent reached is the start department, and
                // the custom header returns only at the root id -1 in normal mode.
                if(deptId == params.getStartDeptID()) {
                    backRoot.setVisibility(View.GONE);
                    if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && deptId == -1) {
                        ContactManager.MXDrawerLockModeListener drawerLockModeListener = contactManager.getDrawerLockModeListener();
                        if(drawerLockModeListener!=null)
                            drawerLockModeListener.setDrawerLockMode(3);
                        customHeader.setVisibility(View.VISIBLE);
                        systemHeader.setVisibility(View.GONE);
                    }
                }

                if(contactsPO.isAllSelected()){
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_cancel_select_all);
                }else{
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_select_all);
                }
            }

            @Override
            public void goChildDept(ContactsPO contactsPO) {
                ContactManager.MXDrawerLockModeListener drawerLockModeListener = contactManager.getDrawerLockModeListener();
                if(drawerLockModeListener!=null)
                    drawerLockModeListener.setDrawerLockMode(1);
                if(params.getMode() == ContactsParams.CONTACT_NORMAL_MODE) {
                    customHeader.setVisibility(View.GONE);
                    systemHeader.setVisibility(View.VISIBLE);
                }else if(params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE && params.getAtMost() == 0){
                    allSelectedBtn.setVisibility(View.VISIBLE);
                }

                if(contactsPO.isAllSelected()){
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_cancel_select_all);
                }else{
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_select_all);
                }

                // More than one stack entry means at least one level below the start, so a jump
                // back to the root becomes possible.
                if(contactView.getContactStack().size()>1){
                    backRoot.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void selectConfirm(ContactsResult contactsResult) {
                finishForResult(contactsResult);
            }

            @Override
            public void searchCancel() {

            }

        });
        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When handleBack declines, the header back button closes the screen directly.
                if(!handleBack())
                    finish();
            }
        });
        backRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                contactView.backToRoot();
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search screen gets a copy of the current params with needSearch on, plus the
                // department being viewed. If the stack is empty, peek throws, the exception is
                // caught, and the search starts from department 0 with no custom type.
                int currentDeptId = 0;
                String customTypeDept = null;
                ContactsParams contactsParams = new ContactsParams.Builder().setNeedSearch(true).setMode(params.getMode()).setPersonInfo(201).setDeptSelectAble(params.isDeptSelectAble())
                    .setStartDeptID(params.getStartDeptID()).setCustomPersonalContactEnable(params.isCustomPersonalContactEnable()).setAllDept(params.isAllDept())
                    .setCallbackIndex(params.getCallbackIndex()).setCustomDept(params.isCustomDept()).setCustomDeptIDs(params.getCustomDeptIDs()).
                    setJudgeImPermission(params.isJudgeImPermission()).setJudgeMailPermission(params.isJudgeMailPermission()).setSelectedPersons(params.getSelectedPersons())
                    .setAllowSelectSelf(params.isAllowSelectSelf()).setAtMost(params.getAtMost()).setSelectDeptContainChild(params.isSelectDeptContainChild())
                    .setCustomUserIDs(params.getCustomUserIDs()).setOnlySelectDeptments(params.isOnlySelectDeptments()).setSelectedDepts(params.getSelectedDeptIds()).build(MXContactsActivity.this);
                try{
                    // The department id is assigned before getCustomTypeDept runs, so a failure
                    // there still passes the real department id.
                    currentDeptId = contactView.getContactStack().peek().getDepartID();
                    customTypeDept = contactView.getCustomTypeDept();
                }catch(Exception e){
                    e.printStackTrace();
                    customTypeDept = null;
                }
                ContactSearchActivity.startContactSearchActivityForResult(MXContactsActivity.this, contactsParams, currentDeptId, customTypeDept, SEARCH_RESULT);
            }
        });

        mxSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same launch as the inline search bar, triggered from the header search button.
                int currentDeptId = 0;
                String customTypeDept = null;
                ContactsParams contactsParams = new ContactsParams.Builder().setNeedSearch(true).setMode(params.getMode()).setPersonInfo(201).setDeptSelectAble(params.isDeptSelectAble())
                        .setStartDeptID(params.getStartDeptID()).setCustomPersonalContactEnable(params.isCustomPersonalContactEnable()).setAllDept(params.isAllDept())
                        .setCallbackIndex(params.getCallbackIndex()).setCustomDept(params.isCustomDept()).setCustomDeptIDs(params.getCustomDeptIDs()).
                                setJudgeImPermission(params.isJudgeImPermission()).setJudgeMailPermission(params.isJudgeMailPermission()).setSelectedPersons(params.getSelectedPersons())
                        .setAllowSelectSelf(params.isAllowSelectSelf()).setAtMost(params.getAtMost()).setSelectDeptContainChild(params.isSelectDeptContainChild())
                        .setCustomUserIDs(params.getCustomUserIDs()).setOnlySelectDeptments(params.isOnlySelectDeptments()).setSelectedDepts(params.getSelectedDeptIds()).build(MXContactsActivity.this);
                try{
                    currentDeptId = contactView.getContactStack().peek().getDepartID();
                    customTypeDept = contactView.getCustomTypeDept();
                }catch(Exception e){
                    e.printStackTrace();
                    customTypeDept = null;
                }
                ContactSearchActivity.startContactSearchActivityForResult(MXContactsActivity.this, contactsParams, currentDeptId, customTypeDept, SEARCH_RESULT);
            }
        });

        allSelectedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle follows the all-selected state of the department on top of the stack.
                // The cast assumes multi-choice mode, where initHeaderView and goChildDept are the
                // places that can show this button.
                boolean isAllSelected = contactView.getContactStack().peek().isAllSelected();
                if(!isAllSelected){
                    ((MultiChoiceContactView)contactView).selectAll();
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_cancel_select_all);
                }else{
                    ((MultiChoiceContactView)contactView).cancelAll();
                    allSelectedBtn.setImageResource(R.drawable.mx_contact_select_all);
                }
            }
        });
    }
    
    /**
     * Attaches the caller's callbackIndex only when it is non-empty, then finishes and clears the
     * shared selection map.
     */
    protected void finishForResult(ContactsResult contactsResult) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_FOR_CHOICE, contactsResult);
        if(!TextUtils.isEmpty(params.getCallbackIndex()))
            intent.putExtra("callbackIndex", params.getCallbackIndex());
        setResult(RESULT_OK, intent);
        finish();
        ContactsDataHelper.getInstance().getSelectedContactsMap().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under both request codes are passed straight through to this activity's caller
        // as its own result.
        if(resultCode == RESULT_OK){
            if (requestCode == SEARCH_RESULT) {
                finishForResult((ContactsResult) data.getSerializableExtra(RESULT_FOR_CHOICE));
            } else if(requestCode == CUSTOM_DEPT_ACTIVITY_REQUEST_CODE){
                finishForResult((ContactsResult) data.getSerializableExtra(RESULT_FOR_CHOICE));
            }
        }else if(resultCode == 4) {
            // Merge the people picked in the search screen into the current selection
            ContactsResult contactsResult = (ContactsResult) data.getSerializableExtra(RESULT_FOR_CHOICE);
            java.util.List<IContact> contacts = WBPersonPO.parse(contactsResult.getPersonResult());
            for (IContact contact : contacts) {
                ContactPeople people = (ContactPeople) contact;
                Map map = ContactsDataHelper.getInstance().getSelectedContactsMap();
                boolean isContain;
                // With no limit (atMost 0) membership is checked by "user"+id; with a limit the
                // key also carries "-"+deptId, so person 42 in department 7 is looked up as
                // "user42-7". New entries are always stored under "user"+id, for example "user42".
                if(params.getAtMost() == 0) {
                    isContain = map.containsKey("user" + String.valueOf(people.getPerson_id()));
                }else{
                    isContain = map.containsKey("user" + String.valueOf(people.getPerson_id())+"-"+String.valueOf(people.getDept_id()));
                }
                if (!isContain) {
                    map.put("user" + String.valueOf(people.getPerson_id()), people);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes within 1000 ms of the last handled one are ignored; otherwise the time is stored
        // and the index bar is shown again after 250 ms.
        long currentTime = System.currentTimeMillis();
        if(currentTime-lastTimeClick<1000){
            return;
        }else{
            lastTimeClick = currentTime;
        }
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(contactView instanceof NormalContactView)
                    ((NormalContactView)contactView).showIndexBar();
            }
        }, 250);
    }
}
