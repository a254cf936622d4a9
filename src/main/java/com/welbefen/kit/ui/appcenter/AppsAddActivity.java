/*
 * Lets the current user pick app-store apps that are not yet installed and add them. On create it
 * fetches these apps through AppCenterController into appList, which AppsAddAdapter shows as rows
 * with checkboxes; ticking boxes shows or hides the title-bar confirm button through
 * OnCheckBoxClickListener. Confirming sends the selected app ids to AppCenterService.AddApp. The
 * reply is parsed into AppInfo records and public-account owners, which are stored, and the merged
 * app list goes to updateAppList before the main screen opens. Tapping a row opens
 * AppDetailActivity instead, and an OK result from it finishes this screen with RESULT_OK.
 */
package com.welbefen.kit.ui.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class AppsAddActivity extends BaseActivity {

    private ListView listView = null;
    private ImageButton leftbutton = null;
    private TextView system_titleName = null;
    private ImageView nodata = null;
    private ProgressBar loading = null;
    private UserAccount currentUserInfo = null;
    /**
     * Backs both row clicks and the adapter, which holds this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    List<AppInfo> appList = new ArrayList<AppInfo>();
    private AppsAddAdapter adapter = null;
    private AppCenterService appCenterService = null;
    /**
     * Result sent on back or on the left button; it stays RESULT_CANCELED until sendSuccessIntent
     * sets RESULT_OK just before finishing.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private OnCheckBoxClickListener listener;
    private MXThemeTitleBarButton rightButton;
    /**
     * Collects the AppInfo records that updateAppList writes after an add; it is filled from the
     * selection in addApps and then from the server reply, where an entry with a matching app id
     * is replaced.
     */
    private List<AppInfo> allNeedUpdateDBApps = new ArrayList<AppInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first: it binds listView, which the next lines use, and it creates the
        // checkbox listener that prepareViewData later passes to the adapter.
        initView();
        appCenterService = new AppCenterService();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes appList directly, since no header views are added to this list.
                AppInfo appInfo = appList.get(position);
                enterAddPersonDetail(appInfo);
            }
        });
        loadData();
    }

    private void initView() {
        setContentView(R.layout.mx_contact_search_star);
        nodata = (ImageView) findViewById(R.id.nodata);
        loading = (ProgressBar) findViewById(R.id.firstloading);
        listView = (ListView) findViewById(R.id.contact_list);
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        rightButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_save_button);
        leftbutton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_app_add_confirm);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setResult(resultCode);
                finish();

            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter stays null until the first successful load builds it, so a tap before
                // then does nothing.
                if (adapter == null) {
                    return;
                }
                List<AppInfo> selectedApps = adapter.getSelectedApps();
                addApps(selectedApps);
            }
        });
        system_titleName = (TextView) findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_str_tittle_add_app);
        // This runs after the visibility call above, so the confirm button starts hidden, in its
        // disabled colour, until a checkbox is ticked.
        refreshAddBtn(true);
        // Adapter rows report whether the selection is now empty (true) or not, and this shows or
        // hides the confirm button.
        listener = new OnCheckBoxClickListener() {

            @Override
            public void onCheckBoxClick(boolean disable) {
                refreshAddBtn(disable);
            }
        };
    }

    /**
     * Opens the detail screen with request code REQUEST_LOAD_PUBLIC_INFO, so an OK result from it
     * closes this screen with RESULT_OK.
     */
    private void enterAddPersonDetail(AppInfo appInfo) {
        Intent intent = new Intent(AppsAddActivity.this, AppDetailActivity.class);
        intent.putExtra("INTENT_APPSTORE_APP", appInfo);
        startActivityForResult(intent, REQUEST_LOAD_PUBLIC_INFO);
    }

    private static final int REQUEST_LOAD_PUBLIC_INFO = 1003;

    private void loadData() {
        appList.clear();
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // On success, a null result shows the empty image without building an adapter. Any other
        // result replaces the list and builds a new adapter, even when the list is empty. On
        // failure the server message is toasted and the spinner is hidden, and the empty image
        // keeps its current visibility.
        WBViewCallBack callback = new WBViewCallBack(this) {
            @Override
            public void success(Object result) {
                loading.setVisibility(View.GONE);
                if (result == null) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<AppInfo> appInfos = (ArrayList<AppInfo>) result;
                    appList.clear();
                    appList.addAll(appInfos);
                    if (appList.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                    } else {
                        nodata.setVisibility(View.GONE);
                    }
                    prepareViewData();
                }
            }

            @Override
            public void failure(MXError mxError) {
                WBSysUtils.toast(context, String.valueOf(mxError.getMessage()), Toast.LENGTH_SHORT);
                loading.setVisibility(View.GONE);
            }
        };
        // Needs a cached current user with a current identity, whose id selects whose
        // not-installed apps are fetched.
        AppCenterController.getInstance().loadAppsFromServer(MXInterface.APPSTORE_APPS_NOT_INSTALLED, currentUserInfo.getCurrentIdentity().getId(), -1, callback);
    }

    private void prepareViewData() {
        // A fresh adapter is built for each load, which discards any earlier checkbox selection.
        adapter = new AppsAddAdapter(this, appList);
        adapter.setListener(listener);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consumes the back key so the caller gets resultCode instead of the default back
            // handling.
            case KeyEvent.KEYCODE_BACK:
                setResult(resultCode);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks success and closes this screen; onActivityResult calls it when the detail screen
     * returns RESULT_OK.
     */
    public void sendSuccessIntent() {
        resultCode = Activity.RESULT_OK;
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores every non-OK result; only an OK from the REQUEST_LOAD_PUBLIC_INFO screen ends this
        // screen.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_LOAD_PUBLIC_INFO) {
            sendSuccessIntent();
        }
    }

    private void addApps(List<AppInfo> appInfo) {
        // Builds a comma-separated id list that ends with a comma: selected ids "a1" and "b2" give
        // "a1,b2,", and an empty selection gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (AppInfo info : appInfo) {
            sb.append(info.getApp_id());
            sb.append(",");
            // A type 0 app is queued for the database write after it takes in any sub-app ids that
            // the stored copy lists and it lacks; for example, stored [x, y] and selected [y]
            // become [y, x].
            if (info.getType() == 0) {
                AppInfo queryApp = DBStoreHelper.getInstance(AppsAddActivity.this).queryAppById(info.getCurrent_user_id(), info.getApp_id());
                if (queryApp == null) {
                    allNeedUpdateDBApps.add(info);
                } else {
                    // keep the sub apps already stored locally
                    if (queryApp.getApps() != null && !queryApp.getApps().isEmpty()) {
                        for (String app_id : queryApp.getApps()) {
                            if (!info.getApps().contains(app_id)) {
                                info.getApps().add(app_id);
                            }
                        }
                    }
                    allNeedUpdateDBApps.add(info);
                }


            }
        }
        // The reply is parsed only on success; failure is left to the base callback's own
        // handling.
        WBViewCallBack callback = new WBViewCallBack(this) {
            @Override
            public void success(Object result) {
                super.success(result);
                parseAddResponseObj(result);
            }

            @Override
            public void failure(MXError mxError) {
                super.failure(mxError);
            }
        };
        // The id list and the current identity's id go to the server in one call.
        appCenterService.AddApp(sb.toString(), currentUserInfo.getCurrentIdentity().getId(), callback);
    }

    private void parseAddResponseObj(Object result) {

        // Re-reads the current user instead of using currentUserInfo; with no user or identity,
        // nothing is stored and the main screen is not opened.
        UserAccount userInfo = MXCacheManager.getInstance().getCurrentUser();
        if (userInfo == null || userInfo.getCurrentIdentity() == null) {
            return;
        }
        final int userId = userInfo.getCurrentIdentity().getId();
        // A single object is handled as one added app, and an array as one entry per app, each
        // handled the same way.
        if (result instanceof JSONObject) {
            JSONObject value = (JSONObject) result;

            handleAppsObject(value, userId);

            handleOcuObject(value, userId, AppsAddActivity.this);
        } else if (result instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) result;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                handleAppsObject(object, userId);
                handleOcuObject(object, userId, AppsAddActivity.this);
            }
        }

        // Runs after every entry is parsed, so the list holds the selection queued in addApps
        // merged with the server's copies.
        AppCenterController.getInstance().updateAppList(AppsAddActivity.this, allNeedUpdateDBApps);

        // This screen neither sets a result nor finishes itself here.
        MXKit.getInstance().switchToMainScreen(AppsAddActivity.this);

    }

    private void handleAppsObject(JSONObject value, final int userId) {
        // An entry with a negative status or no app object is skipped, and the add listener is not
        // notified for it.
        int status = value.getIntValue("status");
        if (status < 0) {
            return;
        }
        JSONObject app = (JSONObject) value.get("app");
        if (app == null) {
            return;
        }

        // Server keys map onto AppInfo setters: id goes to oid and display_order to app_order, and
        // missing numeric keys read as 0 through getIntValue.
        AppInfo appInfo = new AppInfo();
        appInfo.setDescription(app.getString("description"));
        appInfo.setApp_id(app.getString("app_id"));
        appInfo.setType(app.getIntValue("type"));
        appInfo.setOid(app.getIntValue("id"));
        appInfo.setAvatar_url(app.getString("avatar_url"));
        appInfo.setName(app.getString("name"));
        appInfo.setNetwork_id(app.getIntValue("network_id"));
        appInfo.setAndroid_launcher(app.getString("android_launcher"));
        appInfo.setIs_default_install(app.getBooleanValue("is_default_install"));
        appInfo.setPackage_name(app.getString("package_name"));
        appInfo.setUpgrade_info_url(app.getString("upgrade_info_url"));
        appInfo.setUrl(app.getString("url"));
        appInfo.setVersion(app.getString("version"));
        appInfo.setVersion_code(app.getIntValue("version_code"));
        appInfo.setShow_in_flipper(app.getIntValue("show_in_flipper"));
        appInfo.setFlipper_avatar_url(app.getString("flipper_avatar_url"));
        appInfo.setApp_order(app.getIntValue("display_order"));
        // A missing or null auth_enable counts as false.
        appInfo.setAuth_enable(app.getBoolean("auth_enable") != null ? app.getBoolean("auth_enable").booleanValue() : false);
        appInfo.setCurrent_user_id(userId);
        List<String> categories = new ArrayList<String>();
        // A missing categories array gives an empty list rather than null.
        JSONArray array = app.getJSONArray("categories");
        if (array != null) {
            for (int j = 0; j < array.size(); j++) {
                categories.add(array.getString(j));
            }
        }
        appInfo.setCategories(categories);
        appInfo.setMax_version_fingerprint(app.getString("max_version_fingerprint"));
        // The size arrives as a string; a non-numeric value is logged and the size is left unset.
        String max_version_size = app.getString("max_version_size");
        if (!TextUtils.isEmpty(max_version_size)) {
            try {
                appInfo.setMax_version_size(Long.parseLong(max_version_size));
            } catch (Exception ex) {
                MXLog.e("mx_app_warning", ex);
            }
        }

        // replace an entry with the same app id, otherwise append
        int index = containApp(allNeedUpdateDBApps, appInfo);
        if (index == -1) {
            allNeedUpdateDBApps.add(appInfo);
        } else {
            // Replacing removes the old entry and appends the new one, so it moves to the end:
            // with [A, B] and a new A', the list becomes [B, A'].
            allNeedUpdateDBApps.remove(index);
            allNeedUpdateDBApps.add(appInfo);
        }

        // Any app-add listener registered on the UI engine's AppCenterManager is told of each
        // parsed app after it is queued.
        AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
        AppCenterManager.OnAppAddListener onAppAddListener = appCenterManager.getOnAppAddListener();
        if (onAppAddListener != null) {
            onAppAddListener.onAdd(appInfo);
        }
    }

    private void handleOcuObject(JSONObject value, final int userId, Context context) {
        // An entry without an ocu object adds no owner.
        JSONObject ocu = (JSONObject) value.get("ocu");
        if (ocu == null) {
            return;
        }
        ConversationOCUOwner owner = new ConversationOCUOwner();
        owner.setRole_code(3);
        owner.setPublic_person_id(ocu.getIntValue("id"));
        owner.setAvatar_url(ocu.getString("avatar_url"));
        owner.setPerson_name(ocu.getString("name"));
        owner.setCurrent_user_id(userId);
        JSONObject ocuInfo = ocu.getJSONObject("ocu_info");
        // Without ocu_info the owner is still synced, but it has no ocu id or type.
        if (ocuInfo != null) {
            ConversationOcuInfo info = new ConversationOcuInfo();
            info.construct(ocuInfo);
            info.setOcuUserID(owner.getPublic_person_id());
            // The ocu id and type are copied to the owner as strings, and the info is cached under
            // the current user's id through both cache calls.
            owner.setOcuID(String.valueOf(info.getId()));
            owner.setOcuType(String.valueOf(info.getOcu_type()));
            MXCacheManager.getInstance().cacheOcu(info, userId);
            MXCacheManager.getInstance().cacheOcuinfo(info, userId);
        }
        DBStoreHelper.getInstance(context).syncConversationOCUOwner(owner);
    }

    /**
     * Scans the list in order, comparing app ids with TextUtils.equals, so two null ids count as a
     * match; it returns the first matching index, or -1.
     */
    private int containApp(List<AppInfo> appInfoList, AppInfo appInfo) {
        for (int i = 0; i < appInfoList.size(); i++) {
            AppInfo info = appInfoList.get(i);
            if (TextUtils.equals(info.getApp_id(), appInfo.getApp_id())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * true hides the button entirely (GONE) and sets the disabled colour; false restores white
     * text and shows the button.
     */
    private void refreshAddBtn(boolean disable) {
        if (disable) {
            rightButton.setTextColor(getResources().getColor(R.color.mx_app_add_confirm_disable));
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.mx_white));
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented in initView; AppsAddAdapter calls it after each checkbox toggle, passing whether
     * the selection is now empty.
     */
    public interface OnCheckBoxClickListener {
        void onCheckBoxClick(boolean disable);
    }

}
