package com.welbefen.kit.internal.common.util;

import android.content.Context;

import com.welbefen.kit.R;

/**
 * Which server files a file list shows; getDesc gives the title shown for the choice.
 */
public enum FileQueryType {
    FILE_FOLLOW_BY_ME(R.string.mx_file_query_follow_by_me),
    FILE_UPLOAD_BY_ME(R.string.mx_file_query_upload_by_me),
    FILE_OWN_BY_USERS(R.string.mx_file_query_own_by_users),
    FILE_GROUP(R.string.mx_file_query_group),
    FILE_ABOUT_TOPIC(R.string.mx_file_query_about_topic);

    /**
     * A string resource id, resolved on each call, so the title follows the given context's
     * language.
     */
    private final int desc;

    FileQueryType(int desc) {
        this.desc = desc;
    }

    public String getDesc(Context context) {
        return context.getString(desc);
    }
}
