/*
 * Serializable holder pairing a plugin key with a message body, which it turns into a JSON
 * envelope with "data" and "key" fields.
 */
package com.welbefen.kit.ui.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;

public class MXChatPluginMessge implements Serializable {
    private static final long serialVersionUID = -560349503539734554L;
    private String messageBody;
    private String pluginKey;

    public MXChatPluginMessge(String messageBody, String pluginKey) {
        this.messageBody = messageBody;
        this.pluginKey = pluginKey;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * When the body parses as a JSON object, it is nested as an object; for example, body {"a":1}
     * with key "k" gives {"data":{"a":1},"key":"k"}. When parsing throws, the error is logged and
     * the raw body string is stored under "data" instead.
     */
    public String toJsonString() {
        JSONObject respose = new JSONObject();
        JSONObject body = null;
        try {
            body = JSON.parseObject(getMessageBody());
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        if (null != body) {
            respose.put("data", body);
        } else {
            respose.put("data", getMessageBody());
        }
        respose.put("key", getPluginKey());
        return respose.toJSONString();
    }
}
