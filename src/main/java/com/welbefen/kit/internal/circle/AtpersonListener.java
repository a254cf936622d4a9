/*
 * A callback with one method that takes a list of WBPersonPO objects.
 */
package com.welbefen.kit.internal.circle;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.util.List;

public interface AtpersonListener {
    public void onAtPerson(List<WBPersonPO> postPattern);
}
