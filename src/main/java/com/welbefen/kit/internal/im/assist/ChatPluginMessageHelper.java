/*
 * Sends "plugin_message" messages to the chat plugin whose key is in the message's JSON body.
 * Other message types, a body that can't be parsed, a missing key or an unregistered plugin each
 * return the original message unchanged. Otherwise the plugin's handleMessage result is returned
 * as it stands. Callers share one instance through getInstance.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.utils.logutils.MXLog;

public class ChatPluginMessageHelper {

  private static ChatPluginMessageHelper uniqueInstance;

  private static Object lock = new Object();

  public static ChatPluginMessageHelper getInstance() {
    // The null check and the creation both happen inside the lock, so two threads calling at once
    // for the first time still create just one instance.
    synchronized (lock) {
      if (uniqueInstance == null) {
        synchronized (lock) {
          uniqueInstance = new ChatPluginMessageHelper();
        }
      }
    }
    return uniqueInstance;
  }

  public ConversationMessage handlePluginMessage(Context context, ConversationMessage originMessage) {
    if (!"plugin_message".equals(originMessage.getMessage_type())) {
      return originMessage;
    }

    JSONObject msgInfo = null;
    try {
      msgInfo = JSON.parseObject(originMessage.getBody_text());
    } catch (Exception e) {
      // A body that isn't valid JSON is logged under the "mx_app_warning" tag rather than thrown,
      // and the message goes through unchanged.
      MXLog.e("mx_app_warning", e);
      return originMessage;
    }
    if (msgInfo == null) {
      return originMessage;
    }

    String pluginKey = msgInfo.getString("key");
    if (TextUtils.isEmpty(pluginKey)) {
      return originMessage;
    }

    // The plugin is looked up anew from the engine's chat manager on each call.
    MXChatPlugin plugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(pluginKey);
    if (plugin == null) {
      return originMessage;
    }
    return plugin.handleMessage(context, originMessage);
  }
}
