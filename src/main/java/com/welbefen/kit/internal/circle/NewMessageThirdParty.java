/*
 * A message-composing screen whose content comes from a WebView page through a JavaScript bridge.
 * commit first uploads attachments. uploadAttachSuccess then records the ids and asks the page,
 * via Bridge.validate and Bridge.getContent, for a validation result and the content. The page
 * answers through JSBridge.sendReturnValue, which parses the body and "story", picks the target
 * group, and calls WBMessageService.createThirdPartyMessage. On success it returns the first
 * created message as "messagePO". selectUser opens the contact picker, and the chosen people are
 * pushed back to the page through Bridge.trigger.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.MiniApp;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageThirdParty extends NewMessageActivity {

  WebView webview;
  WBMessageService service;
  MiniApp thirdParty;
  /**
   * Ids from each successful upload are appended here and sent with createThirdPartyMessage.
   */
  ArrayList<String> attachIds = new ArrayList<String>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    service = new WBMessageService();
  }

  @Override
  public void commit() {

    // Sending is not done here: it continues in uploadAttachSuccess once the upload finishes.
    uploadAttach(false);
  }

  /**
   * Only the "multi" mode opens the picker; any other value does nothing.
   */
  public void selectUser(String mode) {
    if ("multi".equals(mode)) {
      ContactsParams params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).
          build(NewMessageThirdParty.this);
      ContactIntentAdapter.getInstance().startContactActivityForResult(this, params, 9);
    }
  }

  public void uploadAttachSuccess(ArrayList<String> ids) {
    super.uploadAttachSuccess(ids);
    attachIds.addAll(ids);
    //send request to webview to retrieve value
    webview.loadUrl("javascript:Bridge.validate()");
    webview.loadUrl("javascript:Bridge.getContent()");
    this.updateFileComplete();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) {
      return;
    }
    // 9 is the request code used by selectUser.
    if (requestCode == 9) {
      List<WBPersonPO> results = ((ContactsResult) data.getSerializableExtra("result_for_choice")).getPersonResult();
      String vals = "";
      // Builds a JS array literal; all but the last entry get a trailing comma. Example: two
      // people give [{id:1,name:"A",avr_url:"u1"},{id:2,name:"B",avr_url:"u2"}].
      int len = results.size();
      if (len > 0) {
        // names and avatar urls are quoted as JS string literals so they cannot break out of the script
        for (int i = 0; i < len - 1; i++) {
          WBPersonPO po = results.get(i);
          vals += "{id:" + po.getId() + ",name:" + JSONObject.quote(po.getName()) + ",avr_url:" + JSONObject.quote(po.getAvatar_url()) + "},";
        }
        vals +=
            "{id:" + results.get(len - 1).getId() + ",name:" + JSONObject.quote(results.get(len - 1).getName()) + ",avr_url:" +
                JSONObject.quote(results.get(len - 1).getAvatar_url()) + "}";
        vals = "[" + vals + "]";
        String method = "javascript:Bridge.trigger(\"native.selectUsers\"," + vals + ")";
        webview.loadUrl(method);
      }
    }
  }

  class JSBridge {

    /**
     * For "validate", any reply other than "true" is treated as an error message and shown as a
     * toast.
     */
    public void sendReturnValue(String operation, String vals) {
      if (operation.equals("validate") && !vals.equals("true")) {
        //show error to user
        WBSysUtils.toast(NewMessageThirdParty.this, vals, Toast.LENGTH_SHORT);
      }
      if (operation.equals("getContent") && vals != null) {
        try {

          JSONObject messageContent = new JSONObject(vals);
          String bodyText = messageContent.optString("body");
          // getJSONObject throws a JSONException when "story" is missing or not an object, which
          // the catch below logs.
          String story = messageContent.getJSONObject("story").toString();
          // The group is the user's selection when group choice is needed and one is set,
          // otherwise defaultGroupID; -1 means no receiver, so a toast is shown and nothing is
          // sent.
          int _groupId;
          if (isNeedGroupSelected && selectedGroup != null) {
            _groupId = selectedGroup.getId();
          } else {
            _groupId = defaultGroupID;
          }

          if (_groupId == -1) {
            WBSysUtils.toast(NewMessageThirdParty.this,
                getResources().getString(R.string.mx_toast_receiver_select)
                , Toast.LENGTH_SHORT);
            return;
          } else {
            final int groupId = _groupId;
            service.createThirdPartyMessage(groupId, bodyText, story, attachIds, selectedTopics,
                new WBViewCallBack(NewMessageThirdParty.this, true,
                    getResources().getString(R.string.mx_warning_dialog_title),
                    getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                  @Override
                  public void success(Object result) {
                    // The chosen group is stored before the result is returned and the screen
                    // closes.
                    storeSelectedGroup();

                    Intent intent = new Intent();
                    // The service result is taken as a list, and only its first element goes back
                    // to the caller.
                    intent.putExtra("messagePO", (Serializable) ((ArrayList) result).get(0));
                    NewMessageThirdParty.this.setResult(RESULT_OK, intent);
                    NewMessageThirdParty.this.finish();
                  }

                  @Override
                  public void failure(MXError error) {
                    super.failure(error);
                  }
                });
          }

        } catch (JSONException e) {
          MXLog.e("mx_app_warning", e);
        }
      }
    }
  }
}
