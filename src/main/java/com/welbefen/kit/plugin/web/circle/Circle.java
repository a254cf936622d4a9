/*
 * Exposes two group actions, sending a text message to a group and switching to a group, both
 * forwarded to CircleApi with the activity; other method names return false.
 */
package com.welbefen.kit.plugin.web.circle;

import android.text.TextUtils;

import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.plugin.api.circle.CircleApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Circle extends CordovaPlugin {

    @Override
    public boolean execute(String methodName, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(methodName)) return false;
        if (methodName.equals("sendTextMessage")) {
            // getInt and getString throw JSONException for a missing or wrongly typed argument,
            // which leaves execute before CircleApi is called.
            int groupID = args.getInt(0);
            String mText = args.getString(1);
            CircleApi.getInstance().sendTextMessage(cordova.getActivity(), groupID, mText, callbackContext);
            return true;
        }
        if (methodName.equals("switchToGroup")) {
            int group_id = args.getInt(0);
            CircleApi.getInstance().switchToGroup(cordova.getActivity(), group_id);
            return true;
        }

        return false;
    }

    /**
     * Stores the group id under the current identity's id, so the cached user and its identity
     * must be present when this is called.
     */
    protected void storeSelectedGroup(int group_id) {
        MXPreferenceEngine.getInstance(cordova.getActivity().getBaseContext()).saveUserSelectedGroup(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), group_id);
    }
}
