/*
 * Callbacks for handing a picked attachment view or chosen contacts to the host screen.
 */
package com.welbefen.kit.internal.circle;

import android.view.View;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.util.List;

public interface NewMessageBottomBarListener {
	public void onSelectedFile(View view);
	void onSelectedContact(List<WBPersonPO> contact);
}
