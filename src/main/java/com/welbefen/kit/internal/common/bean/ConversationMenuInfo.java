/*
 * Describes one conversation menu entry: id, name, avatar, follow state, type, a resource id for
 * local entries, and an optional AppInfo. getAvatar_url resolves a relative avatar path against
 * the configured server host each time it is read. setAppInfo fills name and avatar from the app,
 * preferring its flipper avatar.
 */
package com.welbefen.kit.internal.common.bean;

import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;

import java.io.Serializable;

public class ConversationMenuInfo implements Serializable {
    private int id;
    private String name;
    private String avatar_url;
    private boolean followed_by_current;
    private String type;
    private String ocuId;
    private int resId;
    /**
     * 扩展信息，用于存储更加详细的appInfo的内容
     */
    private AppInfo appInfo;

    private static final long serialVersionUID = 4649879986335686418L;

    /**
     * Sets only the resource id; every other field keeps its default.
     */
    public ConversationMenuInfo(int resId) {
        this.resId = resId;
    }

    public ConversationMenuInfo() {

    }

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
        // Null and empty values are returned as they are, without the host prefix.
        if (avatar_url == null || "".equals(avatar_url)) {
            return avatar_url;
        } else {
            // Any value starting with "http", including https, is returned as is; a path such as
            // "/a.png" gets the server host prepended, and the host is read on every call.
            if (avatar_url.startsWith("http")) {
                return avatar_url;
            } else {
                return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
            }
        }
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public boolean isFollowed_by_current() {
        return followed_by_current;
    }

    public void setFollowed_by_current(boolean followed_by_current) {
        this.followed_by_current = followed_by_current;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOcuId() {
        return ocuId;
    }

    public void setOcuId(String ocuId) {
        this.ocuId = ocuId;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        // appInfo must be non-null; a null argument is stored and then throws NullPointerException
        // here. Name and avatar set earlier are overwritten.
        this.setName(this.appInfo.getName());
        String flipperAvatar = this.appInfo.getFlipper_avatar_url();
        // A null or empty flipper avatar falls back to the app's own avatar URL.
        if (TextUtils.isEmpty(flipperAvatar)) {
            this.setAvatar_url(this.appInfo.getAvatar_url());
        } else {
            this.setAvatar_url(flipperAvatar);
        }
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }
}
