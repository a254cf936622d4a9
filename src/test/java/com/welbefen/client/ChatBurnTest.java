package com.welbefen.client;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.im.ConversationSecretActivity;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.ChatArea;
import server.ChatPushArea;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 35: a secret message lisi sends is read on this device, then burnt here and on the server. */
public class ChatBurnTest extends ChatPushHost {

    @Test
    public void aReadSecretMessageBurnsAfterItsTime() throws Exception {
        connected();
        // lisi's app starts a secret chat with zhangsan and sends into it
        int secretChat = JSONObject.parseObject(request("GET", lisiToken(), "/api/v1/conversations/secret_chat?uid=101", null))
                .getIntValue("id");
        JSONObject sent = JSONObject.parseObject(post(lisiToken(), "/api/v1/conversations/secret_chat/" + secretChat + "/message",
                "message_type=text_message&body=Burn+after+reading"));
        ChatArea chat = server.area(ChatArea.class);

        // the secret list shows the chat; its row opens it
        Activity tab = ChatScreens.chatTab(main);
        MXUIEngine.getInstance().getChatManager().getOnSecretClickListener().onChatHeaderSecretClick();
        Activity secretList = AppHost.next(main);
        ListView rows = ChatScreens.conversationList(secretList);
        await(() -> ChatScreens.shown(rows).contains("Li Si"));
        assertTrue(ChatScreens.shown(rows).contains(AppHost.string(R.string.mx_conversation_secret)));
        ChatScreens.tap(rows, "Li Si");
        Activity secret = AppHost.next(secretList);
        assertTrue(secret instanceof ConversationSecretActivity);
        ListView messages = (ListView) secret.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Burn after reading"));

        // read: the receipt reaches the server, which burns its copy
        await(() -> server.area(ChatPushArea.class).readers(sent.getIntValue("id")).contains(101));
        assertTrue(chat.messages(secretChat).isEmpty());
        // the device's copy burns when its time is over
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        await(() -> !ChatScreens.shown(messages).contains("Burn after reading"));
    }

    @Test
    public void aClosedSecretChatIsNotKeptByItsCountdowns() throws Exception {
        connected();
        int secretChat = JSONObject.parseObject(request("GET", lisiToken(), "/api/v1/conversations/secret_chat?uid=101", null))
                .getIntValue("id");
        post(lisiToken(), "/api/v1/conversations/secret_chat/" + secretChat + "/message",
                "message_type=text_message&body=Burn+after+reading");
        ChatScreens.chatTab(main);
        MXUIEngine.getInstance().getChatManager().getOnSecretClickListener().onChatHeaderSecretClick();
        Activity secretList = AppHost.next(main);
        ListView rows = ChatScreens.conversationList(secretList);
        await(() -> ChatScreens.shown(rows).contains("Li Si"));
        ChatScreens.tap(rows, "Li Si");
        Activity secret = AppHost.next(secretList);
        ListView messages = (ListView) secret.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Burn after reading"));

        // the user leaves the chat: the countdowns keep none of its rows, nor with them the screen
        AppHost.close(secret);
        Map<?, ?> countdowns = ReflectionHelpers.getField(SecretChatTimerViewUpdate.getInstance(), "timerVOMap");
        for (Object countdown : countdowns.values()) {
            assertNotSame(secret, ReflectionHelpers.<View>getField(countdown, "timeDownView").getContext());
        }
    }
}
