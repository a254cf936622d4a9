package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXUser;

import java.util.List;

/**
 * Gets the user (single selection or lookup) or the users (multiple selection) chosen.
 */
public interface UserCallback extends MXApiCallback {

    void onResult(MXUser user);

    void onResult(List<MXUser> users);
}
