/*
 * Applies server "sync" push payloads to the local account, caches, contact rows, group cache and
 * conversations. handleMessage accepts a message only when its "type" equals getMessageType(),
 * runs handleSyncMessage on its "data" object, then calls the listener. handleSyncMessage branches
 * on the payload's "object" field. Most branches walk an "attrs" array of entries holding
 * "method", "attribute" and "value", and write results back through MXCacheManager, MXCacheEngine
 * or DBStoreHelper. The private helpers rewrite stored conversations that involve a changed user,
 * and refreshConversation sets the refresh mark and reloads the chat list after such changes.
 */
package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ContactParser;
import com.welbefen.kit.internal.common.parser.UserInfoParser;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.ReflectUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps no instance state; every branch reads and writes the current UserAccount held by
 * MXCacheManager, so the updates only persist once cacheUser or the matching cache call runs.
 */
public class SystemSyncMessageHandler implements PushDataHandler {

    /**
     * Values of an attr entry's "method" field. The branches compare them with equals, so an entry
     * whose method is in different case matches none of them and is skipped.
     */
    public static String METHOD_NAME_ADD = "add";
    public static String METHOD_NAME_DELETE = "delete";
    public static String METHOD_NAME_CHANGE = "change";
    public static String METHOD_NAME_MERGE = "merge";

    /**
     * Returns true only for "sync" messages, so other handlers can take the rest. On a match the
     * listener's onFinish runs after handleSyncMessage returns, on the same thread, even when the
     * data is missing and nothing was applied.
     */
    @Override
    public boolean handleMessage(Context mXContext, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {


        MXLog.log("mxmessage", "[SystemSyncMessageHandler][handleMessage] " + "SystemSyncMessageHandler");

        // getMessageType() is the receiver of equals, so a message with no "type" compares against
        // null and is rejected instead of throwing.
        String messageType = message.getString("type");

        if (getMessageType().equals(messageType)) {
            JSONObject syncData = message.getJSONObject("data");
            handleSyncMessage(mXContext, syncData);
            listener.onFinish();
            return true;
        }
        return false;
    }

    /**
     * 处理同步消息并刷新
     */
    public void handleSyncMessage(Context mXContext, JSONObject data) {
        // No work is done without a payload or a logged-in account. Every branch below depends on
        // the account fetched here.
        if (data == null) {
            return;
        }
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return;
        }
        // The "object" field selects exactly one branch. An unknown or missing object type falls
        // through all of them and does nothing.
        String objType = data.getString("object");
        // One DBStoreHelper instance is fetched here and handed to the conversation helpers so
        // they share it.
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mXContext);
        // Conversation and "message" payloads are passed whole to ConversationMessageHelper with
        // the same arguments, so both are handled outside this class.
        if ("conversation".equals(objType)) {
            ConversationMessageHelper.getInstance().handleConversationMsg(mXContext, data, objType, account, null, true);
        } else if ("user".equals(objType)) {
            UserIdentity identity = null;
            String object_id = data.getString("object_id");
            // The person cache entry may be absent. In that case the person cache update and every
            // conversation rewrite below are skipped for this user.
            CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mXContext, object_id);

            String persoanl_network_id = data.getString("network_id");
            account.getCurrentIdentity().getId();
            // A user sync is applied only when the network id in the payload is a key of the
            // account's network map. Otherwise the whole payload is dropped.
            if (!account.getNetworkIdentifyMap().containsKey(persoanl_network_id)) {
                return;
            }
            // The map stores the local network identifier as a string, so it is parsed here. For
            // example a map entry "12" -> "3" gives network_identifier 3 for a payload with
            // network_id "12".
            int network_identifier = Integer.parseInt(account.getNetworkIdentifyMap().get(persoanl_network_id));
            JSONArray attrs = data.getJSONArray("attrs");
            // An empty attrs array changes nothing and sends no broadcasts.
            if (attrs.size() > 0) {

                Map<String, UserIdentity> userMap = account.getIdentityMap();
                // Looks for one of the account's own identities whose id equals the payload's
                // object_id. The loop does not break, so with duplicate ids the last match in map
                // order wins. A match sends the changes to the account; no match sends them to the
                // contact rows further down.
                for (Entry<String, UserIdentity> entry : userMap.entrySet()) {
                    UserIdentity v = entry.getValue();
                    if (v.getId() == Integer.parseInt(object_id)) {
                        identity = v;
                    }
                }
                for (int i = 0; i < attrs.size(); i++) {
                    JSONObject obj = (JSONObject) attrs.get(i);
                    String method = obj.getString("method");
                    String attribute = obj.getString("attribute");
                    // Single-valued attributes are read from index 0 of this array throughout the
                    // branch.
                    JSONArray value = obj.getJSONArray("value");

                    if (identity != null) {
                        // Email and login name are stored on the account itself. Every other
                        // attribute is written onto the matching identity through
                        // ReflectUtil.update, which receives the method so it can add, delete or
                        // change.
                        if(attribute.equals("email")){
                            account.setEmail(value.getString(0));
                        }else if(attribute.equals("login_name")) {
                            account.setLogin_name(value.getString(0));
                        }else {
                            ReflectUtil.update(method, identity, UserIdentity.class, attribute, value);
                        }
                    }

                    // The cached person gets each attribute as well. Avatar and name changes are
                    // copied into the stored conversations that list this user. A "delete" method
                    // on any attribute removes the user from conversations, once for each such
                    // entry.
                    if (person != null) {
                        ReflectUtil.update(method, person, CachePerson.class, attribute, value);
                        if (attribute.equals("avatar_url")) {
                            updateConversationAvatar(mXContext, Integer.parseInt(object_id), dbStoreHelper, value.getString(0), network_identifier);
                        } else if (attribute.equals("name")) {
                            updateConversationInterlocutorName(mXContext, Integer.parseInt(object_id), value.getString(0), dbStoreHelper);
                        }
                        if (!TextUtils.isEmpty(method) && METHOD_NAME_DELETE.equals(method)) {
                            deleteUserFromConversation(mXContext, Integer.parseInt(object_id), dbStoreHelper, network_identifier);
                        }
                    }
                }

                // The person and account are saved once, after the whole attrs batch, not once per
                // attribute.
                if (person != null) {
                    MXCacheEngine.getInstance(mXContext).saveCachePerson(person);
                }
                if (identity != null) {
                    MXCacheManager.getInstance().cacheUser(account);
                } else {
                    // Only when the user is not one of the account's own identities are the
                    // personal-contact and VIP-contact rows updated instead.
                    if (!account.getNetworkIdentifyMap().containsKey(persoanl_network_id)) {
                        return;
                    }
                    network_identifier = Integer.parseInt(account.getNetworkIdentifyMap().get(persoanl_network_id));
                    // Both rows are looked up by local network identifier and user id. Either may
                    // be null, and each is updated independently.
                    ContactPeople people = dbStoreHelper.queryPersonalPeopleConact(network_identifier, Integer.parseInt(object_id));
                    ContactPeople vipPeople = dbStoreHelper.queryVipPeopleConact(network_identifier, Integer.parseInt(object_id));
                    for (int i = 0; i < attrs.size(); i++) {
                        JSONObject obj = (JSONObject) attrs.get(i);
                        String attribute = obj.getString("attribute");
                        JSONArray value = obj.getJSONArray("value");
                        // The contact mail address is written by user id and network identifier
                        // whether or not either contact row exists.
                        if (attribute != null && attribute.equals("email")) {
                            DBStoreHelper.getInstance(mXContext).updateContactMailAddress(Integer.parseInt(object_id), network_identifier, value.getString(0));
                        }
                        // Maps sync attribute names to contact fields. For example "cellvoice1"
                        // sets the mobile number, "workvoice" the work number and "department" the
                        // department name. Attributes not listed leave the row unchanged.
                        if (people != null) {

                            if (attribute.equals("name")) {
                                people.setPerson_name(value.getString(0));
                            } else if (attribute.equals("cellvoice1")) {
                                people.setMobile_number(value.getString(0));
                            } else if (attribute.equals("preferred_mobile")) {
                                people.setPreferred_mobile(value.getString(0));
                            } else if (attribute.equals("pinyin")) {
                                people.setPinyin(value.getString(0));
                            } else if (attribute.equals("short_pinyin")) {
                                people.setShort_pinyin(value.getString(0));
                            } else if (attribute.equals("avatar_url")) {
                                people.setAvatar_url(value.getString(0));
                            } else if (attribute.equals("department")) {
                                people.setDept_name(value.getString(0));
                            }else if (attribute.equals("email")) {
                                people.setEmail(value.getString(0));
                            }else if (attribute.equals("workvoice")) {
                                people.setWork_number(value.getString(0));
                            }else if (attribute.equals("call_phones")) {
                                people.setCall_phones(value.getString(0));
                            }else if (attribute.equals("email_exts")) {
                                people.setEmail_exts(value.getString(0));
                            }else if (attribute.equals("title")) {
                                people.setTitle(value.getString(0));
                            }

                        }
                        // The VIP row uses the same mapping except for "title", which only the
                        // personal row receives.
                        if (vipPeople != null) {
                            if (attribute.equals("name")) {
                                vipPeople.setPerson_name(value.getString(0));
                            } else if (attribute.equals("cellvoice1")) {
                                vipPeople.setMobile_number(value.getString(0));
                            } else if (attribute.equals("preferred_mobile")) {
                                vipPeople.setPreferred_mobile(value.getString(0));
                            } else if (attribute.equals("pinyin")) {
                                vipPeople.setPinyin(value.getString(0));
                            } else if (attribute.equals("short_pinyin")) {
                                vipPeople.setShort_pinyin(value.getString(0));
                            } else if (attribute.equals("avatar_url")) {
                                vipPeople.setAvatar_url(value.getString(0));
                            } else if (attribute.equals("department")) {
                                vipPeople.setDept_name(value.getString(0));
                            }else if (attribute.equals("email")) {
                                vipPeople.setEmail(value.getString(0));
                            }else if (attribute.equals("workvoice")) {
                                vipPeople.setWork_number(value.getString(0));
                            }else if (attribute.equals("call_phones")) {
                                vipPeople.setCall_phones(value.getString(0));
                            }else if (attribute.equals("email_exts")) {
                                vipPeople.setEmail_exts(value.getString(0));
                            }

                        }
                    }
                    // Each row is written once after all attrs are applied. Writing the personal
                    // row also stores a contact refresh mark for that network.
                    if (people != null) {
                        dbStoreHelper.updateContactInfo(people);
                        MXPreferenceEngine.getInstance(mXContext).saveContactRefreshMark(network_identifier);
                    }
                    if (vipPeople != null) {
                        dbStoreHelper.updateVipContactInfo(vipPeople);
                    }
                }
                // The conversation refresh and the two refresh broadcasts run for every non-empty
                // batch, whether it changed an own identity or a contact. The broadcasts are
                // limited to the kit's signature permission.
                refreshConversation(mXContext);
                mXContext.sendBroadcast(new Intent("com.welbefen.action.message.refresh"), MXKit.getInstance().getAppSignaturePermission());
                mXContext.sendBroadcast(new Intent("com.welbefen.refresh.contact"), MXKit.getInstance().getAppSignaturePermission());

            }
        } else if ("current_user".equals(objType)) {
            // current_user payloads target one of the account's own identities, found by object_id
            // as in the user branch. It may be null when only "users" attributes are sent.
            UserIdentity identity = null;
            String object_id = data.getString("object_id");
            Map<String, UserIdentity> userMap = account.getIdentityMap();
            for (Entry<String, UserIdentity> entry : userMap.entrySet()) {
                UserIdentity v = entry.getValue();
                if (v.getId() == Integer.parseInt(object_id)) {
                    identity = v;
                }
            }
            JSONArray attrs = data.getJSONArray("attrs");
            if (attrs.size() > 0) {
                for (int i = 0; i < attrs.size(); i++) {
                    JSONObject obj = (JSONObject) attrs.get(i);
                    String method = obj.getString("method");
                    JSONArray value = obj.getJSONArray("value");
                    String attribute = obj.getString("attribute");
                    // 没有对应身份时只处理 users
                    if (identity == null && !attribute.equals("users")) {
                        // Returning here also abandons every later attr, the cacheUser call and
                        // the refreshUserInfo broadcast. Changes that earlier entries made to the
                        // in-memory account are then not passed to cacheUser by this call.
                        return;
                    }
                    if (attribute.equals("joined_groups")) {
                        // An added item that has a "category_type" is a group category carrying
                        // nested "groups". Any other item is a single group. The cached group map
                        // is edited in place and stored back once by cacheGroups after the loop.
                        if (method.equals(METHOD_NAME_ADD)) {
                            List<UserGroupCategory> categories = identity.getDisplayGroupCategories();
                            HashMap<String, GroupPO> groups = MXCacheManager.getInstance().cachedGroups();
                            for (int j = 0; j < value.size(); j++) {
                                JSONObject item = (JSONObject) value.get(j);
                                if (item.getString("category_type") != null) {
                                    String category_id = item.getString("id");
                                    // Finds an existing category with this id, or creates one and
                                    // appends it, so the fields below overwrite a known category
                                    // instead of adding a second one.
                                    UserGroupCategory category = getUserGroupCategoryByID(categories, Integer.parseInt(category_id));
                                    if (category == null) {
                                        category = new UserGroupCategory();
                                        categories.add(category);
                                    }
                                    category.setId(Integer.parseInt(category_id));
                                    if (item.containsKey("name"))
                                        category.setName(item.getString("name"));
                                    if (item.containsKey("category_type"))
                                        category.setCategory_type(Integer.parseInt(item.getString("category_type")));
                                    if (item.containsKey("type"))
                                        category.setType(item.getString("type"));
                                    if (item.containsKey("groups")) {
                                        JSONArray groupItems = item.getJSONArray("groups");
                                        for (int k = 0; k < groupItems.size(); k++) {
                                            JSONObject groupItem = (JSONObject) groupItems.get(k);
                                            String g_id = groupItem.getString("id");
                                            // Each nested group id is recorded on the category and
                                            // in the identity's joined groups. The group's JSON is
                                            // then merged by mapToBean into the cached GroupPO, or
                                            // into a new one, which is marked has_joined "true".
                                            category.getGroups().add(g_id);
                                            identity.getJoined_groups().add(g_id);
                                            GroupPO po = groups.get(g_id);
                                            if (po == null) {
                                                po = new GroupPO();
                                            }
                                            po = (GroupPO) po.mapToBean(groupItem);
                                            po.setHas_joined("true");
                                            groups.put(g_id, po);
                                        }
                                    }
                                } else {
                                    String g_id = item.getString("id");
                                    // A plain group is added only when the identity has a
                                    // display-group list that does not yet hold its id, so a
                                    // repeated add leaves the lists and the cache unchanged.
                                    if (identity.getDisplayGroups() != null && !identity.getDisplayGroups().contains(g_id)) {
                                        identity.getDisplayGroups().add(g_id);
                                        identity.getJoined_groups().add(g_id);
                                        GroupPO po = groups.get(g_id);
                                        if (po == null) {
                                            po = new GroupPO();
                                        }
                                        po = (GroupPO) po.mapToBean(item);
                                        po.setHas_joined("true");
                                        groups.put(g_id, po);
                                    }
                                }


                            }
                            MXCacheManager.getInstance().cacheGroups(groups);
                        } else if (method.equals(METHOD_NAME_DELETE)) {
                            List<UserGroupCategory> categories = identity.getDisplayGroupCategories();
                            List<String> displayGroups = identity.getDisplayGroups();
                            for (int j = 0; j < value.size(); j++) {
                                // String.valueOf turns numeric ids into their decimal text, so 42
                                // matches the stored string "42".
                                String group_id = String.valueOf(value.get(j));
                                if (displayGroups.contains(group_id)) {
                                    // List.remove(Object) drops only the first occurrence, so an
                                    // id listed twice leaves one copy.
                                    displayGroups.remove(group_id);
                                }
                                if (categories != null) {
                                    for (UserGroupCategory c : categories) {
                                        List<String> items = c.getGroups();
                                        if (items.contains(group_id)) {
                                            items.remove(group_id);
                                        }
                                    }
                                }
                                if (identity.getJoined_groups().contains(group_id)) {
                                    identity.getJoined_groups().remove(group_id);
                                }

                                // The cached message list key is the identity id, the literal
                                // "group" and the group id. For example identity 7 and group "42"
                                // give "7group42".
                                String key = identity.getId() + "group" + group_id;
                                MXCacheManager.getInstance().removeCachedMessageList(key);//清除缓存消息
                            }
                        }


                    } else if (attribute.equals("users")) {
                        if (method.equals(METHOD_NAME_DELETE)) {
                            // The first value is the id of the identity to remove. When no
                            // identity of the account matches, the method returns and the rest of
                            // the batch, the cacheUser call and the broadcast are skipped.
                            String identity_id = String.valueOf(value.get(0));
                            UserIdentity removed = null;
                            for (Entry<String, UserIdentity> entry : userMap.entrySet()) {
                                UserIdentity v = entry.getValue();
                                // This loop keeps its match apart from the outer identity, so the
                                // save after the attribute loop does not store the identity that
                                // was just removed from the account.
                                if (v.getId() == Integer.parseInt(identity_id)) {
                                    removed = v;
                                }
                            }
                            if (removed == null) {
                                return;
                            }
                            if (removed == identity) {
                                identity = null;
                            }
                            // Both the identity and its network info are removed under the
                            // identity's network id.
                            account.removeUserIdentify(removed.getNetwork_id());
                            account.removeNetworkInfo(removed.getNetwork_id());
                        } else if (method.equals(METHOD_NAME_ADD)) {
                            // The first value is parsed into a full identity. A network record is
                            // then built from that identity's network id, name and external flag,
                            // and linked back to it through with_user_id.
                            UserIdentity myIdentity = new UserInfoParser().parseUserIdentity(mXContext, value.getJSONObject(0));
                            account.addUserIdentify(myIdentity);
                            WBNetworkPO network = new WBNetworkPO();
                            network.setId(myIdentity.getNetwork_id());
                            network.setName(myIdentity.getNetwork_name());
                            network.setIs_external(myIdentity.isExternal_network());
                            network.setWith_user_id(myIdentity.getId());
                            account.addNetworkInfo(network);
                        }
                    } else if (attribute.equals("ocu_ids")) {
                        // An OCU delete removes the OCU owner info and deletes every OCU
                        // conversation stored for the current identity and that OCU. The chat list
                        // is refreshed only if a conversation was deleted. The reload broadcast is
                        // sent whenever the id is non-empty.
                        if (method.equals(METHOD_NAME_DELETE)) {
                            String ocuIDStr = String.valueOf(value.get(0));
                            if (ocuIDStr != null && !"".equals(ocuIDStr)) {
                                // The identity is non-null here because the check above returns
                                // for any attribute other than "users" when no identity was found.
                                dbStoreHelper.removeConversationOCUOwnerInfo(identity.getId(), Integer.parseInt(ocuIDStr));
                                List<Conversation> conversations = dbStoreHelper.queryOcuConversation(identity.getId(), Integer.parseInt(ocuIDStr));
                                if (conversations != null && !conversations.isEmpty()) {
                                    for (Conversation con : conversations) {
                                        dbStoreHelper.deleteConversation(con);
                                    }
                                    refreshConversation(mXContext);
                                }
                                Intent intent = new Intent("com.welbefen.refresh.ocuinfos");
                                // The extra key is read as spelled here, so a receiver must use
                                // the same spelling.
                                intent.putExtra("isNeedReoload", true);
                                mXContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
                            }
                        }
                    } else {
                        // Any other attribute is applied to the identity by reflection using the
                        // entry's method.
                        ReflectUtil.update(method, identity, UserIdentity.class, attribute, value);
                    }


                }
                // The identity is stored back under its network id as a string key, matching how
                // the identity map is read elsewhere in this handler; when only "users" attributes
                // arrived and none matched, identity is null here and nothing is stored back.
                if (identity != null) {
                    account.getIdentityMap().put(String.valueOf(identity.getNetwork_id()), identity);
                }
                MXCacheManager.getInstance().cacheUser(account);
                mXContext.sendBroadcast(new Intent("com.welbefen.refreshUserInfo"), MXKit.getInstance().getAppSignaturePermission());
            }
        } else if ("group".equals(objType)) {
            // Only groups already in the cache are updated; a sync for an uncached group is
            // ignored. Within the attrs only "change" entries are applied.
            String object_id = data.getString("object_id");
            JSONArray attrs = data.getJSONArray("attrs");
            GroupPO group = MXCacheManager.getInstance().cachedGroups().get(object_id);
            if (attrs.size() > 0) {
                if (group != null) {
                    for (int i = 0; i < attrs.size(); i++) {
                        JSONObject obj = (JSONObject) attrs.get(i);
                        String method = obj.getString("method");
                        if (method.equals(METHOD_NAME_CHANGE)) {
                            JSONArray value = obj.getJSONArray("value");
                            String attribute = obj.getString("attribute");
                            // These three attributes are set explicitly, with the user ids
                            // converted to strings. ReflectUtil.update below still runs for every
                            // change entry, these ones included.
                            if (attribute.equals("limit_post")) {
                                group.setLimit_post(value.getBoolean(0));
                            } else if (attribute.equals("limit_post_reply")) {
                                group.setLimit_post_reply(value.getBoolean(0));
                            } else if (attribute.equals("can_post_user_ids")) {
                                List<String> datas = new ArrayList<String>();
                                for (int j = 0; j < value.size(); j++) {
                                    datas.add(value.get(j).toString());
                                }
                                group.setCan_post_user_ids(datas);
                            }
                            ReflectUtil.update(method, group, GroupPO.class, attribute, value);
                        }
                    }
                    // The group is cached and the broadcast sent whenever the group is cached and
                    // attrs is non-empty, even if no entry was a "change".
                    MXCacheManager.getInstance().cacheGroup(group);
                    mXContext.sendBroadcast(new Intent("com.welbefen.refreshUserInfo"), MXKit.getInstance().getAppSignaturePermission());
                }
            }
        } else if ("ocu_sync_signal".equals(objType)) {
            //同步ocu数据
            String persoanl_network_id = data.getString("network_id");
            UserIdentity identity = account.getCurrentIdentity();
            int identity_id = identity.getId();
            int network_identifier = 0;
            // OCU data is refreshed only for a network the account belongs to. The network id is
            // passed both as the mapped local identifier and as the parsed server id.
            if (!account.getNetworkIdentifyMap().containsKey(persoanl_network_id)) {
                return;
            }
            network_identifier = Integer.parseInt(account.getNetworkIdentifyMap().get(persoanl_network_id));
            ConversationService dbhelper = new ConversationService();
            dbhelper.refreshOCUData(mXContext, network_identifier, Integer.parseInt(persoanl_network_id), "1");
        } else if ("app_sync_signal".equals(objType)) {
            //同步app数据
            String persoanl_network_id = data.getString("network_id");
            UserIdentity identity = account.getCurrentIdentity();
            int identity_id = identity.getId();
            int network_identifier = 0;
            // As with OCU sync, the network must be in the account's map before its app list is
            // reloaded with both ids. The null argument means this call is given no callback.
            if (!account.getNetworkIdentifyMap().containsKey(persoanl_network_id)) {
                return;
            }
            network_identifier = Integer.parseInt(account.getNetworkIdentifyMap().get(persoanl_network_id));
            AppCenterController.getInstance().loadCurrentNetworkApps(mXContext, network_identifier, Integer.parseInt(persoanl_network_id), null);

        } else if ("tunnel_white_list_sync_signal".equals(objType)) {
            //同步隧道白名单
            new WBUserService().syncTunnelWhiteList();

        } else if ("add_friend_signal".equals(objType)) {
            //添加好友
            int userID = 0;
            // The account is read again and must have a current identity. New contacts are stored
            // under that identity's id.
            UserAccount account1 = MXCacheManager.getInstance().getCurrentUser();
            if (account1 != null && null != account1.getCurrentIdentity()) {
                userID = account1.getCurrentIdentity().getId();
                JSONArray arr = data.getJSONObject("user_data").getJSONArray("items");
                // Parsed contacts are cast to ContactPeople before insertion, so the parser must
                // return only that type for these items. An empty or null result inserts nothing,
                // but the refresh broadcasts are still sent.
                List<IContact> contacts = new ContactParser().parseContactList(arr, -999);
                List<ContactPeople> personalList = null;
                if (contacts != null && !contacts.isEmpty()) {
                    personalList = new ArrayList<ContactPeople>();
                    for (IContact contact : contacts) {
                        personalList.add((ContactPeople) contact);
                    }
                    dbStoreHelper.insertPersonalContact(personalList, userID);
                }
                mXContext.sendBroadcast(new Intent("com.welbefen.action.message.refresh"), MXKit.getInstance().getAppSignaturePermission());
                mXContext.sendBroadcast(new Intent("com.welbefen.refresh.contact"), MXKit.getInstance().getAppSignaturePermission());
            }

        } else if ("network_sync_signal".equals(objType)) {
            //已在该网络中则无需重新获取身份
            String networkIdStr = data.getString("network_id");
            UserAccount account1 = MXCacheManager.getInstance().getCurrentUser();
            // A network already present in the account's map needs no identity reload. Otherwise
            // all identities are fetched again with a callback that ignores both outcomes.
            if (account1.getNetworkIdentifyMap().containsKey(String.valueOf(networkIdStr))) {
                return;
            }
            new WBUserService().getUserAllIdentify(new WBViewCallBack(mXContext) {
                @Override
                public void failure(MXError error) {
                }

                @Override
                public void success(Object obj) {
                }
            });
        } else if ("online_status".equals(objType)) {
            // fastjson's getIntValue returns 0 for a missing key, so a payload without these
            // fields reads as client type 0 with status 0.
            int clientType = data.getIntValue("client_type");
            int status = data.getIntValue("status");
            int accountId = 0;
            if (account != null) {
                accountId = account.getAccount_id();
            }
            // Without a cached status for this account the signal is dropped.
            PCOnlineStatus pcOnlineStatus = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
            if (pcOnlineStatus == null) {
                return;
            }
            // An offline signal from one client is ignored while the other client is marked
            // online, as the new status below would reset the other client's flag.
            if (pcOnlineStatus.isPc_online() && clientType == 0 && status == 0) {
                return;
            }
            if (pcOnlineStatus.isWeb_online() && clientType == 1 && status == 0) {
                return;
            }
            PCOnlineStatus newStatus = new PCOnlineStatus();
            // Client type 0 (web) sets the web flag and any other type (1, the desktop) sets the PC
            // flag; the new status object also resets whichever flag is not set here to its
            // default.
            if (clientType == 0) {
                newStatus.setWeb_online(status != 0 ? true : false);
            } else {
                newStatus.setPc_online(status != 0 ? true : false);
            }
            // The mute setting is carried over from the cached status. The flags for both clients
            // are set from this signal alone.
            newStatus.setMute_if_desktop_login(pcOnlineStatus.isMute_if_desktop_login());
            // Online: the desktop login status is set to the opposite of the mute setting. For
            // example mute true and status 1 pass false. Offline: it is always set to true.
            if (status != 0) {
                MXAPI.getInstance(mXContext).setDesktopLoginStatus(mXContext, accountId, !pcOnlineStatus.isMute_if_desktop_login());
            } else {
                MXAPI.getInstance(mXContext).setDesktopLoginStatus(mXContext, accountId, true);
            }
            // Once stored, the new status becomes the cached status that the next signal compares
            // against in the checks above.
            MXCacheManager.getInstance().setPCOnlineStatus(newStatus, accountId);
            ChatManager.OnlineStatusChangeListener onlineStatusChangeListener = MXUIEngine.getInstance().getChatManager().getOnlineStatusChangeListener();
            if (null != onlineStatusChangeListener) {
                // The listener gets the mute setting when the desktop went online, and no mute when offline.
                onlineStatusChangeListener.muteNewMessageNotification(status != 0 && pcOnlineStatus.isMute_if_desktop_login());
            }
        } else if ("message".equals(objType)) {
            ConversationMessageHelper.getInstance().handleConversationMsg(mXContext, data, objType, account, null, true);
        }
    }


    /**
     * Looks up a conversation by the parsed id and the network identifier and deletes it.
     */
    @SuppressWarnings("unused")
    private void removeConversation(Context mXContext, String externalNetworkId, int network_identifier) {
        Conversation conversation = DBStoreHelper.getInstance(mXContext).queryConversationByID(Integer.parseInt(externalNetworkId), network_identifier);
        DBStoreHelper.getInstance(mXContext).deleteConversation(conversation);
    }

    /**
     * Returns true as soon as any attr entry's method equals "add", otherwise false. An empty
     * array gives false.
     */
    private boolean isAddUser(JSONArray array) {
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = (JSONObject) array.get(i);
            String method = object.getString("method");
            if (method.equals(METHOD_NAME_ADD)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search that returns the first category whose id equals the given id, or null when
     * none does.
     */
    private UserGroupCategory getUserGroupCategoryByID(List<UserGroupCategory> categories, int _group_id) {
        Iterator<UserGroupCategory> iterator = categories.iterator();
        UserGroupCategory _category = null;
        while (iterator.hasNext()) {
            UserGroupCategory category = iterator.next();
            if (category.getId() == _group_id) {
                _category = category;
                break;
            }

        }
        return _category;
    }

    /**
     * Scans the current identity's conversations for ones whose comma-separated interlocutor ids
     * include this user as a whole token. For example "12,345" matches 12 but not 1. For each
     * match the image caches for the old avatar URL are cleared.
     */
    private void updateConversationAvatar(Context mXContext, int receiveUserId, DBStoreHelper dbStoreHelper, String value, int network_identifier) {
        int identity_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        List<Conversation> conversationList = dbStoreHelper.queryConversationList(identity_id);
        for (Conversation conversation : conversationList) {
            String interlocutor_user_ids = conversation.getInterlocutor_user_ids();
            if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
                String[] userIds = interlocutor_user_ids.split(",");
                List<String> userIdList = Arrays.asList(userIds);
                if (userIdList.contains(String.valueOf(receiveUserId))) {
                    WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url());
                    ImageUtil.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url(), network_identifier);
                    // Reaching a mail conversation that lists the user returns from the method, so
                    // conversations after it in the list are not visited.
                    if (isMailMessage(conversation)) {
                        return;
                    }
                    // Only one-to-one conversations take the user's avatar; multi-user
                    // conversations keep theirs.
                    if (!conversation.isMultiUser()) {
                        conversation.setAvatar_url(value);
                        dbStoreHelper.updateConversation(conversation, false);
                    }
                }
            }
        }
    }

    private boolean isMailMessage(Conversation conversation) {
        String custom_key = conversation.getCustom_key();
        if (TextUtils.isEmpty(custom_key)) return false;
        if (custom_key.startsWith("mxmail://")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same whole-token id match as the avatar update. Only one-to-one conversations are
     * renamed, but every matching conversation is written back.
     */
    private void updateConversationInterlocutorName(Context mXContext, int receiveUserId, String updateName, DBStoreHelper dbStoreHelper) {
        int identity_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        List<Conversation> conversationList = dbStoreHelper.queryConversationList(identity_id);
        for (Conversation conversation : conversationList) {
            String interlocutor_user_ids = conversation.getInterlocutor_user_ids();

            if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
                String[] userIds = interlocutor_user_ids.split(",");
                List<String> userIdList = Arrays.asList(userIds);
                if (userIdList.contains(String.valueOf(receiveUserId))) {
                    if (!conversation.isMultiUser()) {
                        conversation.setConversation_name(updateName);
                    }
                    dbStoreHelper.updateConversation(conversation, false);
                }
            }
        }
    }

    /**
     * Conversations are queried by the network identifier passed in, while the other helpers query
     * by the current identity id.
     */
    private void deleteUserFromConversation(Context context, int receiveUserId,
                                            DBStoreHelper dbStoreHelper, int network_identifier) {
        boolean hasChanged = false;
        List<Conversation> conversationList = dbStoreHelper.queryConversationList(network_identifier);
        for (Conversation conversation : conversationList) {
            String interlocutor_user_ids = conversation.getInterlocutor_user_ids();
            if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
                String[] userIds = interlocutor_user_ids.split(",");
                List<String> userIdList = Arrays.asList(userIds);
                if (userIdList.contains(String.valueOf(receiveUserId))) {
                    // Multi-user conversations get an id list without this user. For example
                    // "3,5,7" minus 5 builds "3,7," and the trailing comma is trimmed to "3,7". A
                    // conversation that held only this user ends with an empty list. Names are
                    // then rebuilt from the new ids.
                    if (conversation.isMultiUser()) {
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int i = 0; i < userIds.length; i++) {
                            // Each token is parsed as an integer, so the id list must contain only
                            // numeric ids.
                            if (receiveUserId != Integer.parseInt(userIds[i])) {
                                stringBuffer.append(userIds[i]);
                                stringBuffer.append(",");
                            }

                        }
                        String _left = stringBuffer.toString();
                        if (_left.indexOf(",") != -1) {
                            _left = _left.substring(0, _left.length() - 1);
                        }

                        conversation.setInterlocutor_user_ids(_left);
                        conversation.convertInterlocutor_user_name(context);
                    }
                    // Every matching conversation, one-to-one included, has its avatar cache
                    // cleared and is written back along with its interlocutor user names.
                    ImageUtil.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation.getAvatar_url(), network_identifier);
                    dbStoreHelper.updateConversation(conversation, true);
                    dbStoreHelper.updateConversationInterlocutorUserName(conversation);
                    hasChanged = true;
                }
            }
        }
        // The update broadcast and the unseen dispatch run only if a conversation changed. The
        // chat-list refresh below runs in every case.
        if (hasChanged) {
            context.sendBroadcast(new Intent("com.welbefen.action.conversation.update"));
            WBSysUtils.sendDispatchUnseen(context, false);
        }
        refreshConversation(context);
    }

    /**
     * 刷新对话和标记
     */
    private void refreshConversation(Context mXContext) {
        // Sets the conversation refresh mark before the chat list is reloaded, then dispatches the
        // unseen count.
        MXContext.getInstance().saveConversationRefreshMark();
        ChatController.getInstance().refreshChatList(mXContext);
        WBSysUtils.sendDispatchUnseen(mXContext, false);
    }

    @Override
    public String getMessageType() {
        // Compared in handleMessage against the push message's "type" field.
        return "sync";
    }

    /**
     * On success it refreshes conversations using the context held by WBViewCallBack, then runs
     * the base success. Failures are ignored.
     */
    class EmptyWBViewCallBack extends WBViewCallBack {

        public EmptyWBViewCallBack(Context context) {
            super(context);
        }

        @Override
        public void success(Object obj) {
            refreshConversation(mContext);
            super.success(obj);
        }

        @Override
        public void failure(MXError error) {
        }

    }
}
