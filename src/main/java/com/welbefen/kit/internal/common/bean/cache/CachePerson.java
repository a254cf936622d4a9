package com.welbefen.kit.internal.common.bean.cache;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.util.MXUrlUtils;

/**
 * A person as kept in the local person cache (cache_person_list table): the few fields shown next
 * to a message or a name.
 */
public class CachePerson {

    private int personID;
    private String name;
    private String pinyin;
    private String short_pinyin;
    private String avatar_url;
    private String login_name;
    /**
     * -1 marks "not given" (see parseJson). Keep this start value, or a missing role_code would
     * overwrite the stored role.
     */
    private int role_code = -1;

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getShort_pinyin() {
        return short_pinyin;
    }

    public void setShort_pinyin(String short_pinyin) {
        this.short_pinyin = short_pinyin;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public int getRole_code() {
        return role_code;
    }

    public void setRole_code(int role_code) {
        this.role_code = role_code;
    }

    /**
     * The avatar as a full address: a relative path is put under the server host.
     */
    public String getAvatar_url() {
        return MXUrlUtils.inspectUrl(avatar_url);
    }

    /**
     * The avatar as received, to be stored as it was.
     */
    public String getAvatarUrlForDB() {
        return avatar_url;
    }

    /**
     * Fills this person from a "user" reference of a server answer. A missing role_code stays -1,
     * so that saving keeps the role already stored.
     */
    public CachePerson parseJson(JSONObject json) {
        // json must not be null, or this first read throws NullPointerException. A missing id
        // gives 0, the fastjson default for getIntValue.
        personID = json.getIntValue("id");
        // Absent text keys give null and overwrite any earlier value. Only role_code is guarded
        // against this.
        name = json.getString("name");
        pinyin = json.getString("pinyin");
        short_pinyin = json.getString("short_pinyin");
        avatar_url = json.getString("avatar_url");
        login_name = json.getString("login_name");
        // containsKey is also true for an explicit null value. getIntValue then gives 0, not -1,
        // so the stored role would be replaced.
        if (json.containsKey("role_code")) {
            role_code = json.getIntValue("role_code");
        }
        // Returns this so that a new CachePerson can be filled and used in one expression, e.g.
        // new CachePerson().parseJson(user).
        return this;
    }
}
