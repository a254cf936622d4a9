/*
 * Wraps an incoming JSON message as a runnable task ordered by the integer "seq" inside its "data"
 * object, so a natural-order priority queue yields smaller sequence numbers first. Subclasses
 * supply run() and can call getConversationMessage to parse that same "data" object.
 */
package com.welbefen.kit.core.concurrent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.parser.ConversationParser;

public abstract class MessagePriorityTask implements Runnable, Comparable<MessagePriorityTask> {

    private int priority;
    private JSONObject json;

    public MessagePriorityTask(JSONObject json) {
        // Requires a "data" object in the JSON.
        this.priority = json.getJSONObject("data").getIntValue("seq");
        this.json = json;
    }

    @Override
    public int compareTo(MessagePriorityTask another) {
        // Compares instead of subtracting, so extreme seq values cannot overflow; seq 3 against 7
        // returns -1.
        if (getPriority() > another.getPriority()) {
            return 1;
        } else if (getPriority() < another.getPriority()) {
            return -1;
        }
        return 0;
    }

    public ConversationMessage getConversationMessage() {
        JSONObject jsonObject = json.getJSONObject("data");
        // A new parser is built on every call, and the parsed message is not cached.
        ConversationParser conversationParser = new ConversationParser(true);
        return conversationParser.parseMessage(jsonObject);
    }

    public int getPriority() {
        return priority;
    }
}
