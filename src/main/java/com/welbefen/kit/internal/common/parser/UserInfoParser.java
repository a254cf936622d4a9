/*
 * Maps fastjson objects about the logged-in user into UserAccount, UserIdentity, menu,
 * official-account and person beans. parseUserIdentity is the main path. Besides copying flat
 * fields, it gives joined_groups to helpers that build group and category beans, store the groups
 * in MXCacheManager's group cache, and fill the identity's display and joined group lists; it then
 * turns joined_domains into Domain entries on the identity. The other public methods each map a
 * single object, and each public method returns null for null input.
 */
package com.welbefen.kit.internal.common.parser;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.MenuInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

import java.util.ArrayList;
import java.util.List;

public class UserInfoParser {

    /**
     * Copies flat account fields; missing numbers and booleans become 0 and false.
     */
    public UserAccount parseUserAccount(JSONObject object) {
        if (object == null) {
            return null;
        }
        UserAccount user = new UserAccount();
        user.setAccount_id(object.getIntValue("account_id"));
        user.setEmail(object.getString("email"));
        user.setLogin_name(object.getString("login_name"));
        user.setFeedback_channel(object.getString("feedback_channel"));
        user.setPush_client_id(object.getIntValue("push_client_id"));
        user.setPush_channel_id(object.getString("push_channel_id"));
        user.setBind_id_number(object.getBooleanValue("bind_id_number"));
        return user;
    }

    /**
     * Builds an identity from flat fields, then fills groups through handleJoinedGroups, which
     * also writes to the group cache, and adds domains last.
     */
    public UserIdentity parseUserIdentity(Context context, JSONObject object) {
        if (object == null) {
            return null;
        }
        UserIdentity identity = new UserIdentity();
        identity.setId(object.getIntValue("id"));
        identity.setName(object.getString("name"));
        identity.setNetwork_id(object.getIntValue("network_id"));
        identity.setNetwork_name(object.getString("network_name"));
        identity.setNetwork_unique_name(object.getString("network_unique_name"));
        identity.setExternal_network(object.getBooleanValue("external_network"));
        identity.setAvatar_url(object.getString("avatar_url"));
        identity.setAdmin(object.getBooleanValue("admin"));
        identity.setType(object.getString("type"));
        handleJoinedGroups(identity, object.getJSONArray("joined_groups"));
        identity.setHome_user(object.getBooleanValue("home_user"));
        identity.setFollowing_feed_unseen_count(object.getIntValue("following_feed_unseen_count"));
        identity.setDept_id(object.getIntValue("dept_id"));
        identity.setDept_code(object.getString("dept_code"));
        identity.setDept_name(object.getString("dept_name"));
        identity.setTitle(object.getString("title"));


        identity.setArea_code(object.getString("area_code"));
        identity.setUtype(object.getIntValue("utype"));
        // dept_ref_id and id_number are set only when their key exists, so the identity keeps its
        // defaults otherwise.
        if (object.containsKey("dept_ref_id")) {
            identity.setDept_ref_id(object.getString("dept_ref_id"));
        }

        // The mobile number is read from the cellvoice1 key.
        identity.setMobile(object.getString("cellvoice1"));
        identity.setNick_name(object.getString("nickname"));
        identity.setDefault_domain_id(object.getIntValue("default_domain_id"));

        if (object.containsKey("id_number")) {
            identity.setId_number(object.getString("id_number"));
        }
        //handle for domains
        handleJoinedDomains(identity, object.getJSONArray("joined_domains"));
        return identity;
    }

    /**
     * 转换Json 成为ConversationOcuInfo
     */
    public ConversationOcuInfo parseOcuInfo(JSONObject object) {
        // Returns null both for null input and when the nested ocu_info object is absent.
        if (object == null) {
            return null;
        }
        JSONObject ocu_info = object.getJSONObject("ocu_info");
        if (ocu_info != null) {
            ConversationOcuInfo conversationOcuInfo = new ConversationOcuInfo();
            conversationOcuInfo.construct(ocu_info);
            return conversationOcuInfo;
        }
        return null;
    }

    /**
     * 转换Json 成为 MenuInfo
     */
    public MenuInfo parseMenuInfo(JSONObject object) {
        if (object == null) {
            return null;
        }
        MenuInfo menuInfo = new MenuInfo();
        menuInfo.setId(object.getIntValue("id"));// 菜单项菜单ID
        menuInfo.setName(object.getString("name"));// 菜单项名称
        menuInfo.setOrder(object.getIntValue("display_order"));// 菜单项排序
        menuInfo.setIdentifier(object.getString("identifier"));

        // Only the id of the nested official-account info is kept, as a string; without ocu_info
        // the ocuId stays unset.
        JSONObject ocu_info = object.getJSONObject("ocu_info");
        if (ocu_info != null) {
            ConversationOcuInfo conversationOcuInfo = new ConversationOcuInfo();
            conversationOcuInfo.construct(ocu_info);
            menuInfo.setOcuId(String.valueOf(conversationOcuInfo.getId()));
        }
        return menuInfo;
    }

    public ConversationMenuInfo parseOcuMenuInfo(JSONObject object) {
        if (object == null) {
            return null;
        }
        ConversationMenuInfo MenuInfo = new ConversationMenuInfo();
        MenuInfo.setId(object.getIntValue("id"));// 菜单项菜单ID
        MenuInfo.setName(object.getString("name"));// 菜单项名称
        MenuInfo.setAvatar_url(object.getString("avatar_url"));
        MenuInfo.setFollowed_by_current(object.getBooleanValue("followed_by_current"));
        MenuInfo.setType(object.getString("type"));

        // Follows the same rule as parseMenuInfo: only the nested info's id is kept, as a string.
        JSONObject ocu_info = object.getJSONObject("ocu_info");
        if (ocu_info != null) {
            ConversationOcuInfo conversationOcuInfo = new ConversationOcuInfo();
            conversationOcuInfo.construct(ocu_info);
            MenuInfo.setOcuId(String.valueOf(conversationOcuInfo.getId()));
        }
        return MenuInfo;
    }

    /**
     * 将此json转换成WBPersonPO,同时将role_code设置为3，即订阅号
     */
    public WBPersonPO parsePersonInfoFromOcu(JSONObject object) {
        if (object == null) {
            return null;
        }
        WBPersonPO person = new WBPersonPO();
        person.setRole_code(3);

        // Only four fields are copied from the object; the rest of the person keeps its defaults.
        person.setId(object.getIntValue("id"));
        person.setAvatar_url(object.getString("avatar_url"));
        person.setName(object.getString("name"));
        person.setCellvoice1(object.getString("cellvoice1"));
        return person;
    }

    /**
     * Entries whose type is anything other than "category" are plain groups. Category entries
     * carry nested groups, which are cached per category inside handleCategoryGroups. The joined
     * list holds category group ids first and plain group ids after them; for example, a category
     * with groups 5 and 6 plus plain group 9 gives ["5","6","9"], while the display groups hold
     * only ["9"].
     */
    private void handleJoinedGroups(UserIdentity identity, JSONArray array) {
        if (array == null) {
            return;
        }
        List<String> userGroups = new ArrayList<String>();
        List<UserGroupCategory> userGroupCategories = new ArrayList<UserGroupCategory>();
        List<String> userGroupIDs = new ArrayList<String>();
        List<GroupPO> groups = new ArrayList<>();
        for (JSONObject json : array.toJavaList(JSONObject.class)) {
            String type = json.getString("type");
            if (type == null || "".equals(type) || !"category".equals(type)) {
                GroupPO groupPO = new GroupPO();
                handleGroup(groupPO, json);
                groups.add(groupPO);
                userGroupIDs.add(String.valueOf(groupPO.getId()));
                continue;
            }
            UserGroupCategory userGroupCategory = new UserGroupCategory();
            userGroupCategory.setId(json.getIntValue("id"));
            userGroupCategory.setName(json.getString("name"));
            userGroupCategory.setCategory_type(json.getIntValue("category_type"));
            userGroupCategory.setOrder_number(json.getIntValue("order_number"));
            userGroupCategory.setLimit_size(json.getIntValue("limit_size"));
            userGroupCategory.setType(type);
            handleCategoryGroups(userGroupCategory, json.getJSONArray("groups"));
            userGroupCategories.add(userGroupCategory);
            // handleCategoryGroups leaves groups unset when the category has no groups array, so
            // the null check is needed before addAll.
            if (userGroupCategory.getGroups() != null && !userGroupCategory.getGroups().isEmpty()) {
                userGroups.addAll(userGroupCategory.getGroups());
            }
        }
        //cache GroupPO
        MXCacheManager.getInstance().cacheGroupList(groups);
        identity.setDisplayGroupCategories(userGroupCategories);// 保存UserGroupCategory
        identity.setDisplayGroups(userGroupIDs);// 保存group的id
        if (!userGroupIDs.isEmpty()) {
            userGroups.addAll(userGroupIDs);
        }// userGroups 用于缓存到本地
        identity.setJoined_groups(userGroups);
    }

    private void handleJoinedDomains(UserIdentity identity, JSONArray array) {
        if (array == null) {
            return;
        }
        for (JSONObject json : array.toJavaList(JSONObject.class)) {
            Domain domain = new Domain();
            handleDomain(domain, json);
            identity.addDomain(domain);
        }
    }

    /**
     * Tags each group with the category id, caches the groups, and stores only their ids as
     * strings on the category. A null array leaves the category's groups unset and caches nothing.
     */
    private void handleCategoryGroups(UserGroupCategory category, JSONArray groups) {
        if (groups == null) {
            return;
        }
        List<String> groupsList = new ArrayList<String>();
        List<GroupPO> displayGroups = new ArrayList<GroupPO>();
        for (JSONObject json : groups.toJavaList(JSONObject.class)) {
            GroupPO groupPO = new GroupPO();
            handleGroup(groupPO, json);
            groupPO.setCategory_id(category.getId());
            displayGroups.add(groupPO);
            groupsList.add(String.valueOf(groupPO.getId()));
        }
        // 将cateogory下的Groups进行缓存
        MXCacheManager.getInstance().cacheGroupList(displayGroups);
        category.setGroups(groupsList);
    }

    /**
     * Copies group fields, with has_joined always set to "true". limit_post_reply and
     * display_order use boxed getters, so a missing key gives null instead of false or 0.
     */
    private void handleGroup(GroupPO groupPO, JSONObject json) {
        if (json == null) {
            return;
        }
        groupPO.setId(json.getIntValue("id"));
        groupPO.setName(json.getString("name"));
        groupPO.setPublic(json.getBooleanValue("public"));
        groupPO.setUpdates_count(json.getIntValue("updates_count"));
        groupPO.setMembers_count(json.getIntValue("members_count"));
        groupPO.setApi_url(json.getString("api_url"));
        groupPO.setAvatar_url(json.getString("avatar_url"));
        groupPO.setWeb_url(json.getString("web_url"));
        groupPO.setAdmin(json.getBooleanValue("admin"));
        groupPO.setType(json.getString("type"));
        groupPO.setMain(json.getBooleanValue("main"));
        groupPO.setHas_joined("true");
        groupPO.setFree_leave(json.getBooleanValue("free_leave"));
        groupPO.setGroup_type(json.getString("group_type"));
        groupPO.setLimit_post(json.getBooleanValue("limit_post"));
        groupPO.setLimit_post_reply(json.getBoolean("limit_post_reply"));

        // Ids are stored as strings through toString; a missing array gives an empty list, never
        // null.
        JSONArray can_post_user_ids = json.getJSONArray("can_post_user_ids");
        List<String> userIds = new ArrayList<String>();
        if (can_post_user_ids != null) {
            for (int i = 0; i < can_post_user_ids.size(); i++) {
                userIds.add(can_post_user_ids.get(i).toString());
            }
        }
        groupPO.setCan_post_user_ids(userIds);
        groupPO.setDisplay_order(json.getInteger("display_order"));
    }

    /**
     * Copies domain fields one by one; a null entry leaves the Domain with its defaults, and it is
     * still added to the identity.
     */
    private void handleDomain(Domain domain, JSONObject json) {
        if (json == null) {
            return;
        }
        domain.setCan_exit(json.getBooleanValue("can_exit"));
        domain.setCreated_at(json.getString("created_at"));
        domain.setCustom_number(json.getString("custom_number"));
        domain.setDescription(json.getString("description"));
        domain.setDomain_type(json.getString("domain_type"));
        domain.setId(json.getIntValue("id"));
        domain.setName(json.getString("name"));
        domain.setNetwork_id(json.getIntValue("network_id"));
        domain.setParent_id(json.getIntValue("parent_id"));
        domain.setPhoto_url(json.getString("photo_url"));
        domain.setSerial_number(json.getString("002001001"));
        domain.setUpdated_at(json.getString("updated_at"));
    }
}
