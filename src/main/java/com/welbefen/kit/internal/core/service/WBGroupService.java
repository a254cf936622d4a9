/*
 * Wraps the server's group endpoints for group listing, joining or leaving, members, creation,
 * deletion and renaming. Each method follows one pattern: it fills a RequestParams with the
 * method, the endpoint (with ids inserted into the path) and form parameters, then builds an
 * anonymous MXHttpCallBack. That callback converts the response into GroupPO, GroupMember or the
 * raw value and passes it to mCallBack. The view callback is attached before the HTTP client is
 * created and executed. Group creation and renaming also update the groups and current user held
 * by MXCacheManager, and creation with member ids goes on to call addGroupMember.
 */
package com.welbefen.kit.internal.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.GroupMember;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.parser.ContactParser;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WBGroupService {

    /**
     * Lists the groups for the current identity; the server's list sits under the "items" key of
     * the response and is turned into GroupPO objects before being reported.
     */
    public void getAllGroups(WBViewCallBack viewCallBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Reads the id from the cached current user's current identity, so a user with a current
        // identity must already be cached when this is called.
        params.add(new BasicNameValuePair("has_joined_by", String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId())));

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.GET_ALL_GROUPS);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {

                HashMap<String, Object> resulstMap = (HashMap<String, Object>) returnValue;
                GroupPO groupPO = new GroupPO();
                // collectionConvert maps every element of "items" to a GroupPO; the instance made
                // on the line above only serves as the receiver for that conversion.
                ArrayList<GroupPO> result = (ArrayList<GroupPO>) groupPO.collectionConvert(resulstMap.get("items"), GroupPO.class);
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The view callback is set before the client is built and run, so it is in place when the
        // response handler calls mCallBack.
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }

    /**
     * Uses one endpoint for both directions: isJoin true sends POST and false sends DELETE to
     * OPERATE_GROUPS with the group id in the path, with no form parameters.
     */
    public void joinGroup(String id, boolean isJoin, WBViewCallBack viewCallBack) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        RequestParams requestParams = new RequestParams();
        if (isJoin) {
            requestParams.setRequestType(MXMethod.POST);
        } else {
            requestParams.setRequestType(MXMethod.DELETE);
        }

        requestParams.setWbinterface(MXInterface.OPERATE_GROUPS.insertParam(id));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                // The response is expected to be a single JSON object that maps straight to the
                // group's fields.
                GroupPO po = (GroupPO) new GroupPO().mapToBean((JSONObject) returnValue);
                mCallBack.success(po);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }

    /**
     * Fetches a group's members, contacts and the current user's rights in that group, and wraps
     * them in one GroupMember.
     */
    public void getGroupMembers(final int group_id, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.GET_GROUP_MEMBERS.insertParam(group_id));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Asks the server to include administrators in the member list.
        params.add(new BasicNameValuePair("included_admin", "true"));
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                // A null response is reported as success with null instead of an empty
                // GroupMember, so callers must handle null.
                if (returnValue == null) {
                    mCallBack.success(null);
                } else {

                    JSONObject context = (JSONObject) returnValue;

                    ContactParser parser = new ContactParser();

                    // Users are added first and departments after, so the list keeps that order. A
                    // missing array is skipped, so a response with neither gives an empty list
                    // rather than failing.
                    List<IContact> data = new ArrayList<IContact>();
                    JSONArray users = context.getJSONArray("users");
                    if (null != users) {
                        data.addAll(parser.parseContactList(users, -999));
                    }

                    JSONArray departments = context.getJSONArray("departments");
                    if (null != departments) {
                        data.addAll(parser.parseContactList(departments, -999));
                    }

                    // fastjson's getBooleanValue yields false when the key is absent, so a missing
                    // flag counts as not admin and not free to leave.
                    boolean is_admin = context.getBooleanValue("is_admin");
                    boolean free_leave = context.getBooleanValue("free_leave");

                    GroupMember members = new GroupMember();
                    members.setAdmin(is_admin);
                    members.setFreeLeave(free_leave);
                    members.setMemberData(data);

                    mCallBack.success(members);

                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);

    }

    /**
     * Creates a private group and marks the current user as its admin and member in the cache.
     * When user_ids is non-empty it then adds those members, and the result reaches the caller
     * through addGroupMember's callback rather than this one.
     */
    public void creatNewGroup(final String newGroupName, final String user_ids, final WBViewCallBack viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setWbinterface(MXInterface.NEW_GROUP);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", newGroupName));
        // Every new group is created with these fixed settings: not public, not moderated, hidden,
        // and limit_size "0".
        params.add(new BasicNameValuePair("public", "false"));
        params.add(new BasicNameValuePair("moderated", "false"));
        params.add(new BasicNameValuePair("hidden", "true"));
        params.add(new BasicNameValuePair("limit_size", "0"));

        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {

                // The create response is an array, and only its first element is read as the new
                // group.
                JSONArray context = (JSONArray) returnValue;

                GroupPO groupPO = (GroupPO) new GroupPO().mapToBean(context.get(0));
                if (null != groupPO) {
                    // Cached groups are keyed by the group id as a string, the same key used by
                    // changeGroupName.
                    GroupPO cachedGroup = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(groupPO.getId()));

                    // If the group is already cached, the flags go on the cached copy, while the
                    // caller still receives the freshly parsed groupPO without them.
                    if (null != cachedGroup) {
                        cachedGroup.setAdmin(true);
                        cachedGroup.setFree_leave(true);
                        cachedGroup.setHas_joined("true");
                        MXCacheManager.getInstance().cacheGroup(cachedGroup);
                    } else {
                        groupPO.setAdmin(true);
                        groupPO.setFree_leave(true);
                        groupPO.setHas_joined("true");
                        MXCacheManager.getInstance().cacheGroup(groupPO);
                    }

                    UserAccount current_user = MXCacheManager.getInstance().getCurrentUser();
                    UserIdentity current_identity = current_user.getCurrentIdentity();
                    // Ids are added only when missing, so a repeated create response for the same
                    // id does not duplicate entries in the joined or displayed group lists.
                    if (!current_identity.getJoined_groups().contains(String.valueOf(groupPO.getId()))) {
                        current_identity.getJoined_groups().add(String.valueOf(groupPO.getId()));
                    }

                    if (!current_identity.getDisplayGroups().contains(String.valueOf(groupPO.getId()))) {
                        current_identity.getDisplayGroups().add(String.valueOf(groupPO.getId()));
                    }
                    // Stores the changed identity back under its network id before the whole user
                    // is re-cached on the next line.
                    current_user.getIdentityMap().put(String.valueOf(current_identity.getNetwork_id()), current_identity);

                    MXCacheManager.getInstance().cacheUser(current_user);

                    // A null or empty user_ids finishes here with the new group. Any other value
                    // chains a second request using the same view callback.
                    if (user_ids == null || "".equals(user_ids)) {
                        mCallBack.success(groupPO);
                    } else {
                        addGroupMember(String.valueOf(groupPO.getId()), user_ids, viewCallBack);
                    }

                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }

    /**
     * Adds members by POSTing a user_ids form value to the same OPERATE_GROUPS path that joinGroup
     * uses for joining.
     */
    public void addGroupMember(final String groupID, final String user_ids, WBViewCallBack viewCallBack) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setWbinterface(MXInterface.OPERATE_GROUPS.insertParam(groupID));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        params.add(new BasicNameValuePair("user_ids", user_ids));
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {

                JSONObject context = (JSONObject) returnValue;
                // The updated group is read from the "group" entry nested inside the response's
                // "meta" object.
                JSONObject meta = (JSONObject) context.get("meta");
                GroupPO groupPO = (GroupPO) new GroupPO().mapToBean(meta.get("group"));
                mCallBack.success(groupPO);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);

    }

    /**
     * Deletes a group and passes the server response on unconverted; the local group cache is not
     * touched here.
     */
    public void deleteGroup(final int groupID, WBViewCallBack viewCallBack) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.DELETE);
        requestParams.setWbinterface(MXInterface.DELETE_GROUP.insertParam(groupID));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {

                mCallBack.success(returnValue);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);

    }

    /**
     * Removes one user from a group, with both ids placed in the path. The updated group is read
     * from meta.group as in addGroupMember.
     */
    public void deleteGroupMember(final int groupID, final int userID, WBViewCallBack viewCallBack) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.DELETE);
        requestParams.setWbinterface(MXInterface.DELETE_GROUP_MEMBER.insertParam(groupID, userID));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                HashMap<String, Object> context = (HashMap<String, Object>) returnValue;
                JSONObject meta = (JSONObject) context.get("meta");
                GroupPO groupPO = (GroupPO) new GroupPO().mapToBean(meta.get("group"));
                mCallBack.success(groupPO);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);

    }

    /**
     * Renames a group with a PUT carrying the new name. The cached copy is changed only after the
     * server reports success.
     */
    public void changeGroupName(final int groupID, final String groupName, WBViewCallBack viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.PUT);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", groupName));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.CHANGE_GROUP_NAME.insertParam(groupID));

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {

                // A group that is not in the cache is left alone; only an existing cached copy
                // gets the new name and is stored again.
                GroupPO groupPO = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(groupID));
                if (groupPO != null) {
                    groupPO.setName(groupName);
                    MXCacheManager.getInstance().cacheGroup(groupPO);
                }
                // The caller receives the raw server response, not the updated GroupPO.
                mCallBack.success(returnValue);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }
}
