/*
 * Holds a circle group's server fields and gives groups an ordering by display order. Beyond plain
 * storage, setCan_post_user_ids rebuilds the id list as strings, and isLimit_post_reply maps an
 * absent flag to false. compareTo ranks groups by display_order with missing orders last, so
 * sorting a list of groups puts ordered groups first.
 */
package com.welbefen.kit.internal.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A circle group as the server describes it (in the user info, in references and in group lists).
 * Groups sort by their display order; a group without one comes last.
 */
public class GroupPO extends AbstractPO implements Comparable<GroupPO> {

    /**
     * Fixed serialVersionUID for Java serialization; changing it stops older serialized forms of
     * this class from loading.
     */
    private static final long serialVersionUID = -5203346478416230562L;

    private int id;
    private String name;
    private String avatar_url;
    private String api_url;
    private String web_url;
    private String type;
    private String group_type;
    private boolean main;
    private boolean admin;
    private boolean free_leave;
    /**
     * has_joined and has_joined_by are text as sent, not booleans, so compare them with equals.
     */
    private String has_joined;
    private String has_joined_by;
    private boolean limit_post;
    /**
     * Boxed Boolean, so an absent value stays null instead of false; isLimit_post_reply turns null
     * into false.
     */
    private Boolean limit_post_reply;
    private int members_count;
    private int updates_count;
    /**
     * Boxed Integer, so an absent order stays null, and compareTo sorts that case last.
     */
    private Integer display_order;
    private int category_id;
    private List<String> can_post_user_ids;
    /**
     * Unlike the other booleans this starts true, so it reads true unless it is set false.
     */
    private boolean showGroupName = true;
    private boolean isPublic;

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

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isFree_leave() {
        return free_leave;
    }

    public void setFree_leave(boolean free_leave) {
        this.free_leave = free_leave;
    }

    public String getHas_joined() {
        return has_joined;
    }

    public void setHas_joined(String has_joined) {
        this.has_joined = has_joined;
    }

    public String getHas_joined_by() {
        return has_joined_by;
    }

    public void setHas_joined_by(String has_joined_by) {
        this.has_joined_by = has_joined_by;
    }

    public boolean isLimit_post() {
        return limit_post;
    }

    public void setLimit_post(boolean limit_post) {
        this.limit_post = limit_post;
    }

    public void setLimit_post_reply(Boolean limit_post_reply) {
        this.limit_post_reply = limit_post_reply;
    }

    public void setMembers_count(int members_count) {
        this.members_count = members_count;
    }

    public void setUpdates_count(int updates_count) {
        this.updates_count = updates_count;
    }

    public void setDisplay_order(Integer display_order) {
        this.display_order = display_order;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this record.
     */
    public List<String> getCan_post_user_ids() {
        return can_post_user_ids;
    }

    public boolean isShowGroupName() {
        return showGroupName;
    }

    public void setShowGroupName(boolean showGroupName) {
        this.showGroupName = showGroupName;
    }

    /**
     * The server's "public" flag.
     */
    public boolean isPublic_group() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isLimit_post_reply() {
        // Null and false both give false; only a stored true gives true.
        return limit_post_reply != null && limit_post_reply;
    }

    /**
     * Ids are kept as text, whether they come as numbers or text.
     */
    public void setCan_post_user_ids(List<String> ids) {
        // A null input clears the field to null rather than to an empty list.
        if (ids == null) {
            this.can_post_user_ids = null;
            return;
        }
        // A new list is built, so later changes to the list passed in do not reach this field.
        List<String> list = new ArrayList<>();
        // The loop variable is Object because a parser can put numbers into a list typed as
        // List<String>. Reading those elements as String would throw ClassCastException. For
        // example, [12, "34"] becomes ["12", "34"], and a null element becomes the text "null".
        for (Object id : ids) {
            list.add(String.valueOf(id));
        }
        this.can_post_user_ids = list;
    }

    @Override
    public int compareTo(GroupPO other) {
        // A missing order counts as Integer.MAX_VALUE. For orders 3, null and 1, sorting gives 1,
        // 3, null, and two missing orders compare equal.
        int a = display_order == null ? Integer.MAX_VALUE : display_order;
        int b = other.display_order == null ? Integer.MAX_VALUE : other.display_order;
        // Integer.compare instead of a - b, since subtraction can overflow: MAX_VALUE - (-1) wraps
        // to MIN_VALUE and would flip the order.
        return Integer.compare(a, b);
    }
}
