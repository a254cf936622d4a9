/*
 * Conversation helpers: turning user-id arrays into ContactPeople through the person cache and
 * back, building the chat input panel's menu list from resource arrays, detecting a one-to-one
 * conversation with the current identity, saving a bitmap into the video thumbnail cache, and
 * routing topic-message clicks to a native operation. Both people-extraction entry points go
 * through extractPeople, which can also report through a callback whether the current user
 * appeared among a group's members.
 */
package com.welbefen.kit.internal.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public final class ConversationUtils {
    private ConversationUtils() {
        throw new AssertionError();
    }

    /**
     * 从Conversation中提取出所有不同的联系人.
     *
     * @param context      上下文
     * @param conversation 会话
     * @return 联系人列表
     */
    public static List<ContactPeople> extractPeopleFromConversation(@NonNull Context context, @NonNull Conversation conversation) {
        // Uses the conversation's user_ids and passes no callback.
        return extractPeopleFromConversation(context, conversation, false, null);
    }

    /**
     * 从Conversation中提取出所有不同的联系人.
     *
     * @param context            上下文
     * @param conversation       会话
     * @param includeVisibleUser 是否使用VIP用户列表
     * @param back               回调是否包含当前用户
     * @return 联系人列表
     */
    @NonNull
    public static List<ContactPeople> extractPeopleFromConversation(@NonNull Context context, @NonNull Conversation conversation, boolean includeVisibleUser,
                                                                    MXCommonCallBack back) {
        // includeVisibleUser selects the VIP id list instead of user_ids; the callback starts with
        // containCurrentIdentity false.
        String[] user_ids = includeVisibleUser ? conversation.getVipIds() : conversation.getUser_ids();
        return extractPeople(context, conversation, user_ids, false, new LinkedList<ContactPeople>(), back);
    }

    @NonNull
    private static List<ContactPeople> extractPeople(Context context, Conversation conversation, String[] user_ids, boolean containCurrentIdentity,
                                                     List<ContactPeople> existingPeoples, MXCommonCallBack back) {
        Context applicationContext = context.getApplicationContext();
        if (user_ids != null && user_ids.length > 0) {
            MXPersonCacheHolder mxPersonCacheHolder = MXPersonCacheHolder.getInstance();
            // Each id found in the person cache adds one entry, in input order; ids missing from
            // the cache are skipped and no deduplication is done here.
            for (String user_id : user_ids) {
                CachePerson cachePerson = mxPersonCacheHolder.getCachePersonByID(applicationContext, user_id);
                if (cachePerson != null) {
                    ContactPeople contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
                    int personId = cachePerson.getPersonID();
                    // The flag turns true only for multi-user conversations whose member list
                    // contains current_user_id, and once set it stays true.
                    if (!containCurrentIdentity && conversation != null && conversation.isMultiUser() && personId == conversation.getCurrent_user_id()) {
                        containCurrentIdentity = true;
                    }
                    contactPeople.setAvatar_url(cachePerson.getAvatarUrlForDB());
                    contactPeople.setPerson_id(personId);
                    contactPeople.setPerson_name(cachePerson.getName());
                    contactPeople.setLogin_name(cachePerson.getLogin_name());
                    contactPeople.setPinyin(cachePerson.getPinyin());
                    contactPeople.setShort_pinyin(cachePerson.getShort_pinyin());
                    existingPeoples.add(contactPeople);
                }
            }
        }
        if (back != null) {
            // The callback fires even when user_ids is null or empty, then reporting the flag's
            // starting value.
            back.onSuccess(containCurrentIdentity);
        }
        return existingPeoples;
    }


    /**
     * 根据传入的uids集和，从本地缓存转换成ContactPeople的列表
     *
     * @param context 上下文
     * @param userIDs 用户uid集合
     * @return 联系人列表
     */
    @NonNull
    public static List<ContactPeople> extractPeopleFromUserIds(@NonNull Context context, @NonNull String[] userIDs) {
        // No conversation and a flag of true with no callback, so only the people list matters
        // here.
        return extractPeople(context, null, userIDs, true, new LinkedList<ContactPeople>(), null);
    }


    /***
     * 提取ContactPeople的UserID值
     * @param contactPeople  ContactPeople的列表对象
     * @return userIDS
     */
    @NonNull
    public static String[] extractUserIds(@NonNull List<ContactPeople> contactPeople) {
        // The result has the same length as the input; null entries leave null slots, so [12,
        // null, 7] becomes ["12", null, "7"].
        int size = contactPeople.size();
        String[] users = new String[size];
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                ContactPeople people = contactPeople.get(i);
                if (people != null) {
                    users[i] = people.getPerson_id() + "";
                }
            }
        }
        return users;
    }

    /**
     * Picks a top-level string array by conversation kind: a one-to-one chat with oneself, a
     * secret chat, an OCU conversation, or the default. Each listed key names a four-item array
     * resource holding name, type, visible flag and drawable name. Visible items are appended
     * after any existing menu entry with the same drawable id has been removed. Secret items are
     * dropped when the feature is off or the chat is a group, and topic items are kept only for
     * groups.
     */
    public static void generatePanelFlipper(Context context, Conversation conversation, List<ConversationMenuInfo> conversationMenus) {
        if (conversationMenus == null)
            return;
        String[] menus;
        if (!isBaseConversation(conversation)) {
            if (conversation.isSecretChat()) {
                menus = context.getResources().getStringArray(R.array.chat_panel_comment_secret_chat_visible);
            } else{
                if (conversation.isOCUConversation()) {
                    menus = context.getResources().getStringArray(R.array.chat_panel_comment_ocu_visible);
                } else {
                    menus = context.getResources().getStringArray(R.array.chat_panel_comment_visible);
                }
            }
        } else {
            menus = context.getResources().getStringArray(R.array.chat_panel_comment_base_visible);
        }
        int i;
        for (i = 0; i < menus.length; i++) {
            String key = menus[i];

            // Every key must name an array resource, since an identifier of 0 makes
            // obtainTypedArray throw.
            int resId = context.getResources().getIdentifier(key, "array", context.getPackageName());
            TypedArray t = context.getResources().obtainTypedArray(resId);
            if (t.length() != 4) {
                continue;
            }
            boolean shouldShow = false;
            shouldShow = t.getBoolean(2, shouldShow);
            if (!shouldShow)
                continue;
            ConversationMenuInfo item = new ConversationMenuInfo();

            String menuName = t.getString(0);
            String menuType = t.getString(1);
            String drawableName = t.getString(3);
            int drawableResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            item.setName(menuName);
            item.setType(menuType);
            // A drawable name of "0" means the item gets no icon id.
            if (!TextUtils.equals(drawableName, "0")) {
                item.setResId(drawableResId);
            }
            // Removes at most one existing entry, the first whose icon id matches, so calling this
            // again on the same list replaces entries instead of duplicating them.
            for (int j = 0; j < conversationMenus.size(); j++) {
                ConversationMenuInfo menu = conversationMenus.get(j);
                if (menu.getResId() == drawableResId) {
                    conversationMenus.remove(j);
                    break;
                }
            }
            boolean isSecretChatEnabled = MXUIEngine.getInstance().getChatManager().isSecretChatEnabled();
            boolean shouldAdd = true;
            if (menuType != null && "flipper_secret".equals(menuType) && !isSecretChatEnabled) {
                shouldAdd = false;
            } else if (menuType != null && "flipper_secret".equals(menuType) && isSecretChatEnabled && conversation.isMultiUser()) {
                shouldAdd = false;
            } else if ("create_a_topic".equals(item.getType())) {
                if (conversation.isMultiUser()) {
                    conversationMenus.add(item);
                }
                continue;
            }
            if (shouldAdd) {
                conversationMenus.add(item);
            }
        }
    }

    /**
     * True only for a one-to-one conversation whose interlocutor id is nonzero and equal to the
     * current identity's id. With no logged-in user or identity it is false. Interlocutor_user_ids
     * must parse as a single integer, or parseInt throws NumberFormatException.
     */
    public static boolean isBaseConversation(Conversation conversation) {
        if (conversation == null)
            return false;

        if (conversation.isMultiUser())
            return false;

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }
        return Integer.parseInt(conversation.getInterlocutor_user_ids()) != 0 && Integer.parseInt(conversation.getInterlocutor_user_ids()) == MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
    }

    /**
     * Writes a JPEG at quality 30 into the video thumbnail directory, named with the current
     * millisecond time. The bitmap is recycled on every path, so the caller must not use it
     * afterwards, and the path is returned even when the file could not be written.
     */
    public static String storeBitmap(Bitmap bitmap) {
        File file = new File(ConversationCacheUtil.getConversationVideoThumbailTemp(), "thumbail_" + System.currentTimeMillis());
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);// 把位图输出到指定的文件中
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
        return file.getAbsolutePath();
    }

    /**
     * 处理主题消息点击后的路由
     */
    public static void handleTopicsClick(Activity activity, String messageData, int conversationId) {
        if (TextUtils.isEmpty(messageData))
            return;

        // messageData must be JSON whose "key" is "create_a_topic" and whose "data" is itself a
        // JSON string carrying "app_url"; anything else returns without action.
        JSONObject obj = JSONObject.parseObject(messageData);
        if (obj == null || !"create_a_topic".equals(obj.getString("key"))) {
            return;
        }
        String data = obj.getString("data");
        if (TextUtils.isEmpty(data))
            return;
        obj = JSONObject.parseObject(data);
        String appUrl = obj.getString("app_url");

        // The extra parameters mark the operation as coming from a topic message in this
        // conversation before construct parses the URL.
        NativeOperation op = new NativeOperation();
        op.getExtParamMap().put("isConversationTopicMessage", "true");
        op.getExtParamMap().put("conversation_id", String.valueOf(conversationId));

        if (TextUtils.isEmpty(appUrl))
            return;

        op.construct(appUrl);
        // Dispatched with a null callback, so the caller gets no result.
        NativeOperationInvoker.getInstance().handleNativeInvoke(activity, op, null);

    }
}
