/*
 * Serializable per-network profile of the user, filled through setters. Group membership is kept
 * as string ids in joined_groups, and getCurrentGroup combines it with the group cache of
 * MXCacheManager, so it returns a group only when both the membership list and the cache hold it.
 * Domains collect in domainMap through addDomain, keyed by the domain id as text and kept in
 * insertion order. The avatar field keeps the raw value: getAvatar_url resolves it for display,
 * while getAvatar_urlForDB returns it untouched.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.MXUrlUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user in one network: who the user is there, the department, the circle groups joined and
 * shown, and the domains joined.
 */
public class UserIdentity implements Serializable {

    private int id;
    private String name;
    private String nick_name;
    private String type;
    private int utype;
    private boolean admin;
    private String avatar_url;
    private String mobile;
    private String title;
    private String area_code;
    private String id_number;
    private int network_id;
    private String network_name;
    private String network_unique_name;
    private boolean external_network;
    private boolean home_user;
    private int following_feed_unseen_count;
    private int dept_id;
    private String dept_code;
    private String dept_name;
    private String dept_ref_id;
    private int default_domain_id;
    /**
     * getCurrentGroup looks ids up in this list, and a null list counts as no membership at all.
     */
    private List<String> joined_groups;
    /**
     * Kept apart from joined_groups; getCurrentGroup does not consult it.
     */
    private List<String> displayGroups;
    private List<UserGroupCategory> displayGroupCategories;
    /**
     * Starts as an empty LinkedHashMap so iteration follows the order domains were added;
     * setDomainMap may replace it with any map, including null, which addDomain handles.
     */
    private Map<String, Domain> domainMap = new LinkedHashMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUtype() {
        return utype;
    }

    public void setUtype(int utype) {
        this.utype = utype;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArea_code() {
        return area_code;
    }

    public void setArea_code(String area_code) {
        this.area_code = area_code;
    }

    public String getId_number() {
        return id_number;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    public int getNetwork_id() {
        return network_id;
    }

    public void setNetwork_id(int network_id) {
        this.network_id = network_id;
    }

    public String getNetwork_name() {
        return network_name;
    }

    public void setNetwork_name(String network_name) {
        this.network_name = network_name;
    }

    public String getNetwork_unique_name() {
        return network_unique_name;
    }

    public void setNetwork_unique_name(String network_unique_name) {
        this.network_unique_name = network_unique_name;
    }

    public boolean isExternal_network() {
        return external_network;
    }

    public void setExternal_network(boolean external_network) {
        this.external_network = external_network;
    }

    public boolean isHome_user() {
        return home_user;
    }

    public void setHome_user(boolean home_user) {
        this.home_user = home_user;
    }

    public int getFollowing_feed_unseen_count() {
        return following_feed_unseen_count;
    }

    public void setFollowing_feed_unseen_count(int following_feed_unseen_count) {
        this.following_feed_unseen_count = following_feed_unseen_count;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_code() {
        return dept_code;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getDept_ref_id() {
        return dept_ref_id;
    }

    public void setDept_ref_id(String dept_ref_id) {
        this.dept_ref_id = dept_ref_id;
    }

    public int getDefault_domain_id() {
        return default_domain_id;
    }

    public void setDefault_domain_id(int default_domain_id) {
        this.default_domain_id = default_domain_id;
    }

    public List<String> getJoined_groups() {
        return joined_groups;
    }

    public void setJoined_groups(List<String> joined_groups) {
        this.joined_groups = joined_groups;
    }

    public List<String> getDisplayGroups() {
        return displayGroups;
    }

    public void setDisplayGroups(List<String> displayGroups) {
        this.displayGroups = displayGroups;
    }

    public List<UserGroupCategory> getDisplayGroupCategories() {
        return displayGroupCategories;
    }

    public void setDisplayGroupCategories(List<UserGroupCategory> displayGroupCategories) {
        this.displayGroupCategories = displayGroupCategories;
    }

    public Map<String, Domain> getDomainMap() {
        return domainMap;
    }

    public void setDomainMap(Map<String, Domain> domainMap) {
        this.domainMap = domainMap;
    }

    /**
     * The avatar as a full address: a relative path is put under the server host.
     */
    public String getAvatar_url() {
        // Resolved on every call and never written back, which is what lets getAvatar_urlForDB
        // still return the received value.
        return MXUrlUtils.inspectUrl(avatar_url);
    }

    /**
     * The avatar as received, to be stored as it was.
     */
    public String getAvatar_urlForDB() {
        return avatar_url;
    }

    /**
     * Keyed by the domain id.
     */
    public void addDomain(Domain domain) {
        // Covers a null map left by setDomainMap, rebuilding it as an empty LinkedHashMap so
        // insertion order holds again.
        if (domainMap == null) {
            domainMap = new LinkedHashMap<>();
        }
        // A second domain with the same id replaces the first, and the key keeps its original
        // position: adding ids 3, 7, then 3 again leaves the order "3", "7", with the newer domain
        // under "3". A null domain throws here.
        domainMap.put(String.valueOf(domain.getId()), domain);
    }

    /**
     * The cached group with this id, but only if this identity has joined it; otherwise null.
     */
    public GroupPO getCurrentGroup(int groupId) {
        // Compared as text because joined_groups and the cache are both keyed by strings, so
        // groupId 42 is looked up as "42".
        String id = String.valueOf(groupId);
        // Membership is checked first, so a cached group that this identity has not joined is
        // never returned.
        if (joined_groups == null || !joined_groups.contains(id)) {
            return null;
        }
        // The cache itself may be null, and then the result is null, just as for a group that has
        // not been joined.
        Map<String, GroupPO> groups = MXCacheManager.getInstance().cachedGroups();
        return groups == null ? null : groups.get(id);
    }
}
