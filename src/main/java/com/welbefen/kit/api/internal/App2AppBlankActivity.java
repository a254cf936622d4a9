/*
 * Intermediate activity that turns an app-to-app request, chosen by the integer extra app2appType,
 * into a launch of the matching screen: a contact picker, a conversation or share selector, or the
 * local address book. Share and plugin-message requests are forwarded and the activity finishes at
 * once. Picker requests wait for onActivityResult, where the picked people or contacts are
 * converted to public beans and handed to the callback registered under the caller's key. A
 * debugAppId extra also opens a debug HTML5 app when that id resolves inside the debug root.
 */
package com.welbefen.kit.api.internal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.LocalContactListActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class App2AppBlankActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything, including super.onCreate, runs inside this try, so a bad extra or a failed
        // launch is only logged; the activity is then neither finished nor forwarded anywhere.
        try {
            super.onCreate(savedInstanceState);
            String debugAppId = getIntent().getStringExtra("debugAppId");
            if (!TextUtils.isEmpty(debugAppId)) {
                handleDebugIntent(debugAppId);
            }
            // A missing extra gives -1, which falls to the default branch and finishes; this also
            // closes a debug launch that carries no app2appType, because handleDebugIntent does
            // not return from onCreate.
            int type = getIntent().getIntExtra("app2appType", -1);
            String mxinterface_selectuser_title;
            // The caller's callback key travels to the picker and back; onActivityResult reads it
            // from the result intent as callbackIndex to find the waiting callback.
            String callbackIndex = getIntent().getStringExtra("callbackKey");
            String app_name = getIntent().getStringExtra("com.welbefen.intent.share.APP_NAME");
            ShareLink shareLink;
            Intent intent;
            MXChatPluginMessge customMessageBean;
            switch (type) {
                // Contact picker: multi-choice uses mode 101 with request 18882, single choice
                // mode 102 with request 18881; the activity stays open until the picker returns.
                case 100:
                    boolean isMultiChoice = getIntent().getBooleanExtra("mxinterface_selectuser", false);
                    boolean isSelectAll = getIntent().getBooleanExtra("mxinterface_selectuser_all", false);
                    // Unchecked cast: the extra must be a serializable list of person id strings,
                    // or absent to start with nobody preselected.
                    List<String> personIds = (List<String>) getIntent().getSerializableExtra("mxinterface_selectuser_person_id");
                    mxinterface_selectuser_title = getIntent().getStringExtra("mxinterface_selectuser_title");

                    // 选择联系人
                    ContactsParams.Builder builder = new ContactsParams.Builder();
                    builder.setCallbackIndex(callbackIndex);
                    builder.setAllDept(isSelectAll);

                    // 设置标题，没有默认头部
                    if (mxinterface_selectuser_title != null && !"".equals(mxinterface_selectuser_title)) {
                        builder.setHeadTitle(mxinterface_selectuser_title);
                    }

                    // 设置进入时选中的人员
                    if (personIds != null) {
                        builder.setSelectedPersons(personIds);
                    }

                    if (isMultiChoice) {
                        // 选择联系人 - 多选
                        builder.setMode(101);
                        ContactIntentAdapter.getInstance().startContactActivityForResult(App2AppBlankActivity.this,
                                builder.build(App2AppBlankActivity.this), 18882);
                    } else {
                        // 选择联系人 - 单选
                        builder.setMode(102);
                        ContactIntentAdapter.getInstance().startContactActivityForResult(App2AppBlankActivity.this,
                                builder.build(App2AppBlankActivity.this), 18881);
                    }

                    break;
                // Share link goes to the conversation selector as data type 4, together with the
                // caller's confirm-after-share flag (false when absent) and app name.
                case 101:
                    shareLink = (ShareLink) getIntent().getSerializableExtra("SHARE_LINK");
                    //启动伮讯选人
                    Intent intent1 = new Intent(this, ConversationSelecterActivity.class);
                    intent1.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                    intent1.putExtra("app2app_data_type", 4);
                    boolean confirm = getIntent().getBooleanExtra("app2app_confirm_after_share", false);
                    intent1.putExtra("app2app_confirm_after_share", confirm);
                    intent1.putExtra("com.welbefen.intent.share.APP_NAME", app_name);
                    startActivity(intent1);
                    finish();
                    break;
                // Same share payload as case 101, but opened in the new-message share screen
                // instead of the conversation selector.
                case 102:
                    shareLink = (ShareLink) getIntent().getSerializableExtra("SHARE_LINK");
                    //启动伮讯选人
                    intent = new Intent(this, NewMessageShareGraphActivity.class);
                    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                    intent.putExtra("com.welbefen.intent.share.APP_NAME", app_name);
                    confirm = getIntent().getBooleanExtra("app2app_confirm_after_share", false);
                    intent.putExtra("app2app_confirm_after_share", confirm);
                    intent.putExtra("app2app_data_type", 4);

                    startActivity(intent);
                    finish();
                    break;
                // Like the contact picker, this branch keeps the activity alive and waits for
                // request 18884; a missing title extra passes page_title as null.
                case 103:
                    // 选择本地通讯录
                    intent = new Intent(this, LocalContactListActivity.class);
                    intent.putExtra("callbackIndex", callbackIndex);
                    String title = getIntent().getStringExtra("mxinterface_select_address_title");
                    intent.putExtra("page_title", title);
                    startActivityForResult(intent, 18884);
                    break;
                // Forwards a chat plugin message to the conversation selector as data type 6; no
                // callback key or app name is passed.
                case 104:
                    customMessageBean = (MXChatPluginMessge) getIntent().getSerializableExtra("CUSTOM_MESSAGE");
                    intent = new Intent(this, ConversationSelecterActivity.class);
                    intent.putExtra("MXKIT_PLUGIN_MESSAGE", customMessageBean);
                    intent.putExtra("app2app_data_type", 6);
                    startActivity(intent);
                    finish();
                    break;
                // Like case 101 but without passing app2app_confirm_after_share.
                case 105:
                    shareLink = (ShareLink) getIntent().getSerializableExtra("SHARE_LINK");
                    //启动伮讯选人
                    intent = new Intent(this, ConversationSelecterActivity.class);
                    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                    intent.putExtra("app2app_data_type", 4);
                    intent.putExtra("com.welbefen.intent.share.APP_NAME", app_name);
                    startActivity(intent);
                    finish();
                    break;
                // Unknown or missing types just close the activity.
                default:
                    finish();
                    break;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // With no result intent the activity finishes without looking up or calling any
            // callback.
            if (data == null) {
                finish();
                return;
            }
            switch (requestCode) {
                // Each picked LocalContact becomes an AddressContact carrying only its name and
                // phone.
                case 18884:
                    List<LocalContact> addressResult = (List<LocalContact>) data.getSerializableExtra("selected_local_contacts");
                    List<AddressContact> resultList = new ArrayList<AddressContact>();
                    for (int i = 0; i < addressResult.size(); i++) {
                        AddressContact addressContact = new AddressContact();
                        addressContact.setName(addressResult.get(i).getName());
                        addressContact.setPhoneNumber(addressResult.get(i).getPhone());
                        resultList.add(addressContact);
                    }
                    // The picker must return the index it was given under callbackIndex; a missing
                    // or unknown index gives a null callback and nothing is called, and a callback
                    // of another type is skipped too.
                    String callbackIndex = data.getStringExtra("callbackIndex");
                    MXApiCallback callback2 = MXCallbackHost.getInstance().popCallback(callbackIndex);

                    if (callback2 != null) {
                        if (callback2 instanceof AddressContactsCallback) {
                            ((AddressContactsCallback) callback2).onResult(resultList);
                        }
                    }
                    break;
                // Single choice: only the first picked person is used and passed on as one MXUser,
                // with cellvoice1 as the mobile number.
                case 18881:
                    ContactsResult result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                    List<WBPersonPO> wbPersonPO1 = result.getPersonResult();
                    WBPersonPO wbPersonPO = wbPersonPO1.get(0);
                    String callbackIndex1 = data.getStringExtra("callbackIndex");
                    MXUser mxUser = new MXUser();
                    mxUser.setId(wbPersonPO.getId());
                    mxUser.setEmail(wbPersonPO.getEmail());
                    mxUser.setName(wbPersonPO.getName());
                    mxUser.setLoginName(wbPersonPO.getLogin_name());
                    mxUser.setAvatarUrl(wbPersonPO.getAvatar_url());
                    mxUser.setDept_id(wbPersonPO.getDept_id());
                    mxUser.setDept_code(wbPersonPO.getDept_code());
                    mxUser.setDept_name(wbPersonPO.getDept_name());
                    mxUser.setMobile(wbPersonPO.getCellvoice1());
                    MXApiCallback callback1 = MXCallbackHost.getInstance().popCallback(callbackIndex1);

                    if (callback1 != null) {
                        if (callback1 instanceof UserCallback) {
                            ((UserCallback) callback1).onResult(mxUser);
                        }
                    }

                    break;
                // Multi choice: each picked person is converted field by field as in the single
                // case, and the whole list goes to the callback.
                case 18882:
                    result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                    List<WBPersonPO> wbPersonPOS = result.getPersonResult();
                    List<MXUser> mxUserList = new ArrayList<MXUser>();

                    for (int i = 0; i < wbPersonPOS.size(); i++) {
                        MXUser muser = new MXUser();
                        muser.setId(wbPersonPOS.get(i).getId());
                        muser.setEmail(wbPersonPOS.get(i).getEmail());
                        muser.setName(wbPersonPOS.get(i).getName());
                        muser.setLoginName(wbPersonPOS.get(i).getLogin_name());
                        muser.setAvatarUrl(wbPersonPOS.get(i).getAvatar_url());
                        muser.setDept_id(wbPersonPOS.get(i).getDept_id());
                        muser.setDept_code(wbPersonPOS.get(i).getDept_code());
                        muser.setDept_name(wbPersonPOS.get(i).getDept_name());
                        muser.setMobile(wbPersonPOS.get(i).getCellvoice1());
                        mxUserList.add(muser);
                    }

                    String callbackIndex2 = data.getStringExtra("callbackIndex");
                    MXApiCallback callback = MXCallbackHost.getInstance().popCallback(callbackIndex2);

                    if (callback != null) {
                        if (callback instanceof UserCallback) {
                            ((UserCallback) callback).onResult(mxUserList);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reached for every request code, including unknown ones, so the activity closes after
            // any result that was handled without an exception.
            finish();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }


    /**
     * Checks the debug app id before it is used in any path, then branches on the type
     * AppcenterUtils reports for it: a rejected id or empty type shows a toast and finishes,
     * APICloud finishes without launching, html5 opens the web container, and any other type does
     * nothing here.
     */
    private void handleDebugIntent(String debugAppId) {
        if (!isWithinDebugRoot(debugAppId)) {
            WBSysUtils.toast(this, "类型不合法", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        String appType =AppcenterUtils.getDebugAppType(this,debugAppId);
        if (TextUtils.isEmpty(appType)) {
            WBSysUtils.toast(this, "类型不合法", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        if ("APICloud".equals(appType)) {
            AppcenterUtils.getWebAppDebugRoot();
            //暂时不支持APICloud的Debug模式
            finish();
            return;
        }

        if ("html5".equals(appType)) {
            handleHtml5Debug(debugAppId);
        }

    }

    /**
     * Canonicalizes both the debug root and root/id, which resolves '..' segments and symbolic
     * links, then requires the app directory to lie strictly below the root; any I/O failure
     * rejects the id.
     */
    private boolean isWithinDebugRoot(String debugAppId) {
        try {
            File root = new File(AppcenterUtils.getWebAppDebugRoot()).getCanonicalFile();
            File appDir = new File(root, debugAppId).getCanonicalFile();
            String rootPath = root.getPath();
            // The trailing separator keeps a sibling from passing: with root /data/debug, id
            // ../debug2 gives /data/debug2 and id . gives /data/debug, neither starting with
            // /data/debug/, while id demo gives /data/debug/demo and passes.
            if (!rootPath.endsWith(File.separator)) {
                rootPath = rootPath + File.separator;
            }
            return appDir.getPath().startsWith(rootPath);
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
            return false;
        }
    }

    /**
     * Builds a file URL into the app's www folder and opens it in MXWebActivity in debug mode with
     * the app's plugin config; the root is prefixed as returned, with no separator added before
     * the id.
     */
    private void handleHtml5Debug(String debugAppId) {
        Intent intent = new Intent(this,MXWebActivity.class);
        String appCookieRoot = AppcenterUtils.getWebAppDebugRoot();
        AppPluginConfig config =AppcenterUtils.getDebugAppPluginConfig(this,debugAppId);
        String launchUrl = config.getLaunchUrl();
        if(TextUtils.isEmpty(launchUrl)) {
            launchUrl ="index.html";
        }
        intent.putExtra("debug",true);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL","file://"+appCookieRoot+debugAppId+File.separator+"www"+ File.separator+launchUrl);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG",config);
        startActivity(intent);
        finish();
    }
}
