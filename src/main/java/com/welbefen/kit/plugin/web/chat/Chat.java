/*
 * Dispatches chat actions from page script by method name to ChatApi or MXAPI, reading the first
 * argument either as a plain value or as a JSON object of named fields. It returns true for each
 * recognised name and false for an empty or unknown one, which Cordova reports back to the page as
 * an invalid action. Some branches answer the callback themselves and others hand it to the API
 * they call. chat passes no callback at all.
 */
package com.welbefen.kit.plugin.web.chat;

import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.plugin.api.chat.ChatApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends CordovaPlugin {

    @Override
    public boolean execute(String methodName, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(methodName)) return false;

        if (methodName.equals("deleteMsg")) {//根据ID删除消息
            String msgID = args.getString(0);
            boolean execResult = ChatApi.getInstance().deleteMsgByID(cordova.getActivity(), msgID);
            PluginResult pluginResult = null;
            // The result mirrors deleteMsgByID's boolean; keepCallback leaves the page's callback
            // open for later results.
            if (execResult) {
                pluginResult = new PluginResult(PluginResult.Status.OK);
            } else {
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        if (methodName.equals("chat")) {
            // Every argument is read as a string in order, so chat receives the raw argument list
            // at its full length.
            String[] userArgs = new String[args.length()];
            for (int i = 0; i < args.length(); i++) {
                userArgs[i] = args.getString(i);
            }
            ChatApi.getInstance().chat(cordova.getActivity(), userArgs);
            return true;
        }
        //创建图文消息
        if (methodName.equals("createGraph")) {

            JSONObject json = args.getJSONObject(0);
            // optString yields an empty string for any missing field, so these reads never fail on
            // absent keys.
            String title = json.optString("title");
            String image_url = json.optString("image_url");
            String url = json.optString("url");
            String app_url = json.optString("app_url");
            String description = json.optString("description");
            // A missing "uids" is taken as an empty list.
            JSONArray jSONArray = json.optJSONArray("uids");
            if (jSONArray == null) {
                jSONArray = new JSONArray();
            }
            String[] uids = new String[jSONArray.length()];
            for (int i = 0; i < jSONArray.length(); i++) {
                uids[i] = jSONArray.optString(i);
            }
            ChatApi.getInstance().createGraph(cordova.getActivity(), title, image_url, url, app_url, description, uids, callbackContext);
            return true;
        }
        if (methodName.equals("openConversation")) {
            JSONObject json = args.getJSONObject(0);
            if (json != null) {
                int conversationId = json.optInt("conversation_id");
                // optInt gives 0 for a missing or non-numeric id, so such input opens nothing and
                // no result is sent to the callback.
                if (conversationId > 0) {
                    MXAPI.getInstance(cordova.getActivity().getBaseContext()).openConversation(conversationId, callbackContext);
                }
            }
            return true;
        }
        //根据会话ID查询会话
        if (methodName.equals("getConversationByID")) {
            // A missing or non-numeric first argument becomes 0 and is still passed on.
            int conversationId = args.optInt(0);
            ChatApi.getInstance().getConversationByID(cordova.getActivity(), conversationId, callbackContext);
            return true;
        }
        //根据消息ID查询聊天消息
        if (methodName.equals("getMessagesByIds")) {
            // The first argument must be a JSON array; anything else throws JSONException out of
            // execute.
            JSONArray jsonArray = args.getJSONArray(0);
            ChatApi.getInstance().getMessagesByIds(cordova.getActivity(), jsonArray, callbackContext);
            return true;
        }

        if (methodName.equals("sendPluginMessage")) {
            JSONObject message = args.getJSONObject(0);
            int conversation_id = args.optInt(1);
            String key = message.optString("key");
            JSONObject data = message.optJSONObject("data");
            ChatApi.getInstance().sendPluginMessage(cordova.getActivity(), conversation_id, key, data, callbackContext);
            // OK is sent right after the hand-off, whatever sendPluginMessage does, and the
            // callback is kept open for further results.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        return false;
    }
}
